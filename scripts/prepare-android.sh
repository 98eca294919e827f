#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes, rewrites their resources for Debian's aapt (v1), makes R and
# target/resources.apk, and stages into target/staged/main the sources that build: all of
# src/main/java but the README's left-out list.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/staged"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/staged/main"

res_args=() packages=()
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  # aapt v1 knows API 29: folders for API 30 and up go
  find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)' -exec rm -rf {} +
  perl -0777 -i -e '
    my %macro;
    my @files = @ARGV;
    for my $f (@files) { open my $h, "<", $f or die; local $/; my $s = <$h>;
      while ($s =~ /<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/gs) { $macro{$1} = $2 } }
    for my $f (@files) {
      open my $h, "<", $f or die; local $/; my $s = <$h>; close $h;
      $s =~ s/^[^\n]*android:lStar[^\n]*\n//mg;
      $s =~ s/<id\s+name="([^"]+)"\s*\/>/<item name="$1" type="id"\/>/g;
      $s =~ s{(<attr\b[^>]*)}{ my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; $a }ge;
      $s =~ s/^[^\n]*<macro\s[^\n]*<\/macro>[^\n]*\n//mg;
      $s =~ s/\@macro\/([A-Za-z0-9_.]+)/$macro{$1}/g;
      $s =~ s/"\@id\//"\@+id\//g if $f !~ m{/values[^/]*/[^/]+$};
      $s =~ s/<dimen\s+name="([^"]+)"\s*>([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
      open $h, ">", $f or die; print $h $s; close $h;
    }' $(find "$d/res" -name '*.xml')
  res_args+=(-S "$d/res")
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.apk"
# aapt v1 drops android:lStar (API 31), yet AndroidX's colour-state-list inflater reads its index: give it the
# index of the library's own lStar attribute
find "$T/generated-sources/r" -name R.java -exec perl -i -pe \
  's/^(\s*)public static int ColorStateListItem_lStar = (\d+);/$&\n$1public static int ColorStateListItem_android_lStar = $2;/' {} +

# the left-out list: README lines "- `path or pattern` ..." under the heading "Left out"
mapfile -t left < <(sed -n '/^## Left out/,/^## /s/^- `\([^`]*\)`.*/\1/p' README.md)
cd src/main/java
find . -type f -printf '%P\n' | while IFS= read -r f; do
  for p in "${left[@]}"; do [[ $f == $p ]] && continue 2; done
  mkdir -p "../../../$T/staged/main/$(dirname "$f")" && cp "$f" "../../../$T/staged/main/$f"
done
