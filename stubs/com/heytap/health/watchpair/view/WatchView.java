/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). Draws the picture of device mMac into image. */
package com.heytap.health.watchpair.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class WatchView {
    public String mMac;
    public final ImageView image;
    public String shownUrl = "";
    public boolean model3d;

    public WatchView(Context context, String mac) {
        mMac = mac;
        image = new ImageView(context);
    }

    /** The 2D and 3D picture URLs; the 2D one is drawn when it is a content URI. */
    public void setImageUrl(String url2d, String url3d) {
        shownUrl = url2d;
        if (!url2d.startsWith("content:")) return;
        try (InputStream in = image.getContext().getContentResolver().openInputStream(Uri.parse(url2d))) {
            image.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            image.setImageDrawable(null);
        }
    }

    public void f(boolean show3d) {
        model3d = show3d;
    }

    /** Draws the picture into another view. */
    public void drawInto(ImageView target) {
        target.setImageDrawable(image.getDrawable());
    }
}
