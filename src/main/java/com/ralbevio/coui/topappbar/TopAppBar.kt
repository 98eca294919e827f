/*
 * Builds Compose top app bars: a fixed-height bar, a large bar whose height, title position and
 * title scale follow a collapsing scroll state, and a round or capsule floating button for toolbar
 * actions. Both public bars wrap AppBarLayout in TopAppBarSurface, and AppBarLayout measures its
 * three children by fixed index while interpolating by the state's collapsedFraction.
 * LargeTopAppBar checks its heights and font sizes, then hands the heights and state to
 * CouiCollapsingRangeSync from a SideEffect. TopAppBarButton must sit where
 * LocalCouiToolbarBackdrop is provided, because it renders through floatingSurfaces on that
 * backdrop. withTitleOverrides merges caller title styles into the system title style.
 */
package com.ralbevio.coui.topappbar

import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.LoadedFontFamily
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.util.lerp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.floatingSurfaces
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.effect.rememberMaskProgress
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.navigation.surface
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.text.rememberCouiSystemTextStyle
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.LocalCouiDarkTheme
import com.ralbevio.coui.theme.NativeCouiStyle
import com.ralbevio.coui.theme.colorSchemeFor

/**
 * Shared layout for both bars, placing a navigation slot, an actions row and a title in one custom
 * Layout. The content block must keep the order navigation, actions, title, because the measure
 * policy reads measurables[0], [1] and [2] by index.
 */
@Composable
internal fun AppBarLayout(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    colors: CouiTopAppBarColors,
    windowInsets: WindowInsets,
    expandedHeight: Dp,
    collapsedHeight: Dp,
    state: CouiCollapsingAppBarState?,
    titleTextStyle: TextStyle = TextStyle.Default,
    collapsedTitleTextStyle: TextStyle = TextStyle.Default,
) {
    // Only a bar with a taller expanded height counts as large; TopAppBar passes equal heights, so
    // it never scales or moves its title.
    val large = expandedHeight > collapsedHeight
    val density = LocalDensity.current
    val compactTitleStyle = rememberCouiSystemTextStyle(0)
    // The compact style is always resolved, even for large bars, because its font size is the
    // shrink target when no collapsed font size is given.
    val baseStyle = if (large) rememberCouiSystemTextStyle(2) else compactTitleStyle
    var titleStyle = baseStyle.copy(color = colors.titleColor).withTitleOverrides(
        overrides = titleTextStyle,
        density = density,
        familyFallback = baseStyle.fontFamily
    )
    // The collapsed font size is split out: it drives the scroll-time scale below, while the other
    // collapsed fields decide the style switch. For TextStyle(fontSize = 20.sp),
    // collapsedOverrides equals TextStyle.Default, so the title only scales toward 20sp and never
    // switches style.
    val collapsedFontSize = collapsedTitleTextStyle.fontSize
    val collapsedOverrides =
        if (collapsedFontSize == TextUnit.Unspecified) collapsedTitleTextStyle
        else collapsedTitleTextStyle.copy(fontSize = TextUnit.Unspecified)
    // The collapsed overrides only take effect once the bar is fully collapsed
    val useCollapsedStyle = if (collapsedOverrides != TextStyle.Default) {
        // derivedStateOf makes recomposition follow the true/false edge at fraction 1, not every
        // fraction change while scrolling.
        val collapsed by remember(state) {
            derivedStateOf { (state?.collapsedFraction ?: 0f) >= 1f }
        }
        collapsed
    } else {
        false
    }
    // Once fully collapsed, the whole collapsedTitleTextStyle, font size included, is applied, so
    // the title renders at its collapsed size directly and titleScale stays 1.
    if (useCollapsedStyle) {
        titleStyle = titleStyle.withTitleOverrides(
            overrides = collapsedTitleTextStyle,
            density = density,
            familyFallback = baseStyle.fontFamily
        )
    }

    // The policy captures these values, so any change builds a new policy; collapsedFraction is
    // not captured but read from state inside measure.
    val measurePolicy = remember(
        expandedHeight,
        collapsedHeight,
        state,
        large,
        collapsedFontSize,
        compactTitleStyle,
        density,
        titleStyle,
        useCollapsedStyle
    ) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // A large bar with no state stays fully expanded (0). A non-large bar always uses
                // the collapsed positions (1).
                val scrollFraction = if (large) state?.collapsedFraction ?: 0f else 1f
                // Minimums are dropped so each slot measures at its own size instead of being
                // stretched to the bar's minimum.
                val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                val navigationPlaceable = measurables[0].measure(looseConstraints)
                val actionsPlaceable = measurables[1].measure(looseConstraints)
                val collapsedHeightPx = collapsedHeight.roundToPx()
                // Height eases linearly from expanded to collapsed. With 112dp and 64dp at
                // fraction 0.5 it is 88dp, rounded to pixels and clamped into the incoming
                // constraints.
                val layoutHeight = lerp(expandedHeight, collapsedHeight, scrollFraction).roundToPx()
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                // The room left between the icons, floored at 0 when the icons are wider than the
                // bar; only the non-large title is limited to it.
                val collapsedTitleWidth =
                    (constraints.maxWidth - navigationPlaceable.width - actionsPlaceable.width)
                        .coerceAtLeast(0)
                val titlePlaceable = measurables[2].measure(
                    if (large) looseConstraints
                    else looseConstraints.copy(maxWidth = collapsedTitleWidth)
                )
                // An expanded title shrinks towards the collapsed font size while scrolling
                val titleScale = if (large && !useCollapsedStyle) {
                    // Shrinks toward the explicit collapsed size if given, otherwise toward the
                    // compact style's size.
                    val targetSize =
                        if (collapsedFontSize == TextUnit.Unspecified) compactTitleStyle.fontSize
                        else collapsedFontSize
                    // Only sp sizes are divided. At fraction 0.5, a 34sp title aiming for 17sp
                    // gets lerp(1, 0.5, 0.5) = 0.75.
                    if (targetSize.isSp && titleStyle.fontSize.isSp) {
                        lerp(
                            1f,
                            with(density) { targetSize.toPx() / titleStyle.fontSize.toPx() },
                            scrollFraction
                        )
                    } else {
                        1f
                    }
                } else {
                    1f
                }

                // The bar always takes the full max width; only its height changes.
                return layout(constraints.maxWidth, layoutHeight) {
                    // Icons are centred in a strip of collapsed height at the top, not in the
                    // current height, so they stay put while the bar shrinks.
                    navigationPlaceable.placeRelative(
                        0,
                        (collapsedHeightPx - navigationPlaceable.height) / 2
                    )
                    actionsPlaceable.placeRelative(
                        constraints.maxWidth - actionsPlaceable.width,
                        (collapsedHeightPx - actionsPlaceable.height) / 2
                    )
                    // The title slides from the start edge to just past the navigation icon as the
                    // bar collapses.
                    val titleX = lerp(0, navigationPlaceable.width, scrollFraction)
                    // Vertically it moves from sitting on the bar's bottom edge to being centred
                    // in the collapsed strip. layoutHeight shrinks at the same time, so both ends
                    // of this interpolation move together.
                    val titleY = lerp(
                        layoutHeight - titlePlaceable.height,
                        (collapsedHeightPx - titlePlaceable.height) / 2,
                        scrollFraction
                    )
                    // Scaling happens in a graphics layer, so the measured title size is
                    // unchanged. The origin at the left edge and mid-height keeps that edge
                    // anchored while the text shrinks.
                    titlePlaceable.placeRelativeWithLayer(titleX, titleY) {
                        scaleX = titleScale
                        scaleY = titleScale
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                }
            }
        }
    }

    Layout(
        content = {
            Box {
                // Each slot gets its own content color through the local, which
                // defaultToolbarStyle reads for buttons placed in that slot.
                CompositionLocalProvider(
                    LocalCouiToolbarContentColor provides colors.navigationIconColor
                ) {
                    navigationIcon()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                CompositionLocalProvider(
                    LocalCouiToolbarContentColor provides colors.actionIconColor
                ) {
                    actions()
                }
            }
            Box(modifier = Modifier.semantics { heading() }) {
                // takeOrElse falls back to the bar's title color when the merged style leaves the
                // color unspecified.
                NativeCouiStyle.ProvideContent(
                    titleStyle.color.takeOrElse { colors.titleColor },
                    titleStyle,
                    false,
                    title
                )
            }
        },
        modifier = Modifier.windowInsetsPadding(windowInsets),
        measurePolicy = measurePolicy
    )
}

/**
 * Collapsing variant. With a null scrollBehavior there is no state, so the layout stays fully
 * expanded.
 */
@Composable
fun LargeTopAppBar(
    modifier: Modifier,
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: CouiTopAppBarScrollBehavior?,
    isDark: Boolean,
    colors: CouiTopAppBarColors = CouiTopAppBarDefaults.colors(isDark),
    windowInsets: WindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
        .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top),
    expandedHeight: Dp = CouiTopAppBarDefaults.expandedHeight,
    collapsedHeight: Dp = CouiTopAppBarDefaults.collapsedHeight,
    backdrop: CouiBackdrop,
    titleTextStyle: TextStyle = TextStyle.Default,
    collapsedTitleTextStyle: TextStyle = TextStyle.Default,
) {
    // Throws IllegalArgumentException during composition unless both heights are finite, the
    // collapsed height is positive and the expanded height is strictly larger.
    require(
        expandedHeight.value.isFinite() && collapsedHeight.value.isFinite() &&
            collapsedHeight > 0.dp && expandedHeight > collapsedHeight
    ) {
        "\u5c55\u5f00\u9ad8\u5ea6\u5fc5\u987b\u5927\u4e8e\u6536\u8d77\u9ad8\u5ea6\uff0c\u4e14\u9ad8\u5ea6\u5fc5\u987b\u662f\u6709\u9650\u6b63\u6570"
    }
    val titleFontSize = titleTextStyle.fontSize
    val collapsedFontSize = collapsedTitleTextStyle.fontSize
    // Each title font size must be Unspecified or a finite positive sp. The layout divides by the
    // title size in px and skips scaling for non-sp units.
    require(
        titleFontSize == TextUnit.Unspecified ||
            (titleFontSize.isSp && titleFontSize.value.isFinite() && titleFontSize.value > 0f)
    ) {
        "\u5c55\u5f00\u5b57\u53f7\u5fc5\u987b\u4e3a Unspecified \u6216\u6709\u9650\u6b63\u6570 sp"
    }
    require(
        collapsedFontSize == TextUnit.Unspecified ||
            (collapsedFontSize.isSp && collapsedFontSize.value.isFinite() && collapsedFontSize.value > 0f)
    ) {
        "\u6536\u8d77\u5b57\u53f7\u5fc5\u987b\u4e3a Unspecified \u6216\u6709\u9650\u6b63\u6570 sp"
    }
    val density = LocalDensity.current
    val state = scrollBehavior?.state
    // Written after each successful composition rather than during it: the state's range follows
    // the two heights.
    SideEffect {
        // A fresh object is filled and invoked on every successful composition. The state may be
        // null here.
        CouiCollapsingRangeSync(0).also {
            it.state = state
            it.density = density
            it.expandedHeight = expandedHeight
            it.collapsedHeight = collapsedHeight
        }()
    }
    // The surface always fills the width, whatever width the caller's modifier asks for.
    TopAppBarSurface(
        modifier = modifier.fillMaxWidth(),
        backdrop = backdrop,
        color = colors.backgroundColor,
        isDark = isDark,
    ) {
        AppBarLayout(
            title = title,
            navigationIcon = navigationIcon,
            actions = actions,
            colors = colors,
            windowInsets = windowInsets,
            expandedHeight = expandedHeight,
            collapsedHeight = collapsedHeight,
            state = state,
            titleTextStyle = titleTextStyle,
            collapsedTitleTextStyle = collapsedTitleTextStyle
        )
    }
}

/**
 * Single-height bar: both heights are the default collapsed height and there is no state, so the
 * layout uses the collapsed positions and limits the title to the space between the icons.
 */
@Composable
fun TopAppBar(
    modifier: Modifier,
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    isDark: Boolean,
    colors: CouiTopAppBarColors = CouiTopAppBarDefaults.colors(isDark),
    windowInsets: WindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
        .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top),
    backdrop: CouiBackdrop,
) {
    TopAppBarSurface(
        modifier = modifier.fillMaxWidth(),
        backdrop = backdrop,
        color = colors.backgroundColor,
        isDark = isDark
    ) {
        AppBarLayout(
            title = title,
            navigationIcon = navigationIcon,
            actions = actions,
            colors = colors,
            windowInsets = windowInsets,
            expandedHeight = CouiTopAppBarDefaults.collapsedHeight,
            collapsedHeight = CouiTopAppBarDefaults.collapsedHeight,
            state = null
        )
    }
}

/**
 * Builds the button style from the ambient theme. It uses the explicit dark-theme local when
 * provided, otherwise the configuration's night-mode bit.
 */
@Composable
private fun defaultToolbarStyle(): CouiToolbarStyle {
    val dark = LocalCouiDarkTheme.current
        ?: ((LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES)
    val density = LocalDensity.current.density
    val contourGlowEnabled = LocalCouiContourGlowEnabled.current
    val scheme = colorSchemeFor(dark)
    // The providers are remembered against what they capture, so the style's lambdas stay the same
    // object across recompositions until a key changes.
    val material: (Boolean) -> CouiFloatingMaterial = remember(dark) {
        CouiTopAppBarButtonMaterialProvider(dark)
    }
    val shadow: (Boolean) -> CouiFloatingShadow = remember(dark, density, contourGlowEnabled) {
        CouiTopAppBarButtonShadowProvider(dark, density, contourGlowEnabled)
    }
    return CouiToolbarStyle(
        dark = dark,
        circleShape = CouiTopAppBarButtonDefaults.circleShape,
        material = material,
        shadow = shadow,
        contentColor = LocalCouiToolbarContentColor.current.takeOrElse { scheme.onSurface },
        textStyle = CouiTheme.typography.body,
        cursorColor = scheme.accent,
        contourGlowEnabled = contourGlowEnabled
    )
}

/**
 * Floating toolbar button, 40dp by default, drawn through floatingSurfaces on the toolbar
 * backdrop, with touch, press, hover and focus feedback.
 */
@Composable
fun TopAppBarButton(
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true,
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer(1) },
    style: CouiToolbarStyle = defaultToolbarStyle(),
    content: @Composable () -> Unit,
) {
    // Throws IllegalStateException when no backdrop is provided by an enclosing scope.
    val backdrop = checkNotNull(LocalCouiToolbarBackdrop.current) {
        "\u9876\u680f\u6309\u94ae\u5fc5\u987b\u4f4d\u4e8e\u9876\u680f\u6548\u679c\u4f5c\u7528\u57df\u5185"
    }
    val dark = style.dark
    val contourGlowEnabled = style.contourGlowEnabled
    // Starts at zero size, so the first frame has equal sides and uses the circle shape until
    // onSizeChanged reports the real size.
    var buttonSize by remember { mutableStateOf(IntSize.Zero) }
    // A non-square button is drawn as a capsule
    val capsule = buttonSize.width != buttonSize.height
    val shape: Shape = if (capsule) CouiCapsuleShape else style.circleShape
    // Material and shadow are requested again from the style whenever the circle and capsule
    // decision flips.
    val material = remember(style, capsule) { style.material(capsule) }
    val shadow = remember(style, capsule) { style.shadow(capsule) }
    val layer = rememberGraphicsLayer()
    val touchMotion = rememberCouiTouchMotion(enabled)
    val pressMotion = rememberCouiPressMotion()
    val interactionSource = remember { MutableInteractionSource() }
    val (spotlightModifier, drawSpotlight) =
        rememberCouiSpotlight(enabled, SpotlightPreset.OpaqueSmall2, dark)
    val contentColor = style.contentColor

    // The layout modifier drops incoming minimums and reports the child's own size, so a parent's
    // minimum cannot stretch the 40dp size that follows.
    val surfaceModifier = modifier
        .then(
            Modifier.layout { measurable, constraints ->
                val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                layout(placeable.width, placeable.height) {
                    placeable.placeRelative(0, 0)
                }
            }
        )
        .size(40.dp)
        .onSizeChanged { buttonSize = it }
        .drawWithCache {
            val outline = shape.createOutline(size, layoutDirection, this)
            val outlinePath = Path().apply { addOutline(outline) }
            onDrawWithContent {
                drawContent()
                clipPath(outlinePath) { drawSpotlight?.invoke(this) }
            }
        }
    // The lambda reads buttonSize when invoked, so it sees the latest size without being
    // recreated; capsule is a key so it is rebuilt when the shape flips.
    val surfaceScale = remember(touchMotion, pressMotion, capsule) {
        { surface(Rect(Offset.Zero, buttonSize.toSize()), touchMotion, pressMotion, 2f, true) }
    }
    // Throws IllegalArgumentException unless the renderer is standalone.
    require(renderer.standalone)
    // Wrapped as a one-element list to match the single-surface lists passed to floatingSurfaces.
    val surfaceScales = remember(surfaceScale) { { listOf(surfaceScale()) } }

    Box(
        modifier = surfaceModifier.floatingSurfaces(
            backdrop,
            renderer,
            listOf(material),
            listOf(shape),
            listOf(shadow),
            listOf(layer),
            false,
            null,
            surfaceScales
        )
    ) {
        // Hover and focus come from the same interaction source that hoverable and clickable
        // report to.
        val isHovered by interactionSource.collectIsHoveredAsState()
        val isFocused by interactionSource.collectIsFocusedAsState()
        val hoverProgress = rememberMaskProgress(enabled && isHovered)
        val focusProgress = rememberMaskProgress(enabled && isFocused)
        Row(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The touch and press transforms are applied before drawing, so both the
                    // recorded layer and the overlay move with them.
                    touchMotion.applyTo(this)
                    pressMotion.applyTo(this)
                }
                .couiTouchMotion(touchMotion, enabled, false, null)
                .couiPressMotion(pressMotion, enabled)
                .then(spotlightModifier)
                .drawWithContent {
                    // Content is recorded into the same layer handed to floatingSurfaces and then
                    // drawn here, so both render the same recording.
                    layer.record { this@drawWithContent.drawContent() }
                    drawLayer(layer)
                }
                .clip(shape)
                .hoverable(interactionSource, enabled)
                .drawBehind {
                    // The stronger of hover and focus wins. At progress 0.5 the tint alpha is
                    // 0.05, white on dark themes and black otherwise.
                    val progress = maxOf(hoverProgress.value, focusProgress.value)
                    drawRect(
                        color = if (dark) Color.White else Color.Black,
                        alpha = 0.1f * progress
                    )
                }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A disabled button keeps 38% of the content alpha: 1.0 becomes 0.38.
            val color =
                if (enabled) contentColor
                else contentColor.copy(alpha = contentColor.alpha * 0.38f)
            NativeCouiStyle.ProvideContent(color, style.textStyle, false) {
                content()
            }
        }
    }
}

/**
 * Applies a caller's title overrides on top of this style. It first rescales font size and line
 * height, then merges the remaining fields. If the font size changes, this style's fontSize and
 * lineHeight are converted to px, so both must be sp.
 */
fun TextStyle.withTitleOverrides(
    overrides: TextStyle,
    density: Density,
    familyFallback: FontFamily?
): TextStyle {
    val overrideSize = overrides.fontSize
    // An overridden font size scales the line height proportionally
    val sized =
        if (overrideSize == TextUnit.Unspecified || overrideSize == this.fontSize) this
        else {
            // The line height keeps its ratio to the font size: 34sp with a 41sp line height
            // overridden to 17sp gives a 20.5sp line height.
            val lineHeightPx = with(density) { this@withTitleOverrides.lineHeight.toPx() }
            this.copy(
                fontSize = overrideSize,
                lineHeight = with(density) {
                    (overrideSize.toPx() * lineHeightPx / this@withTitleOverrides.fontSize.toPx()).toSp()
                }
            )
        }
    // With no overrides the size step is all that applies, and with Default overrides that step
    // returns this style unchanged.
    if (overrides == TextStyle.Default) return sized
    // A weight or style without a family cannot be applied to a loaded font family
    val fontFamily =
        if (overrides.fontFamily == null && this.fontFamily is LoadedFontFamily &&
            (overrides.fontWeight != null || overrides.fontStyle != null)
        ) FontFamily.SansSerif
        else overrides.fontFamily
    // Font size is cleared before the merge so the size chosen above survives. With no override
    // weight, Bold is forced only when a family is being applied and this style still has the
    // fallback family.
    return sized.merge(overrides.copy(
        fontSize = TextUnit.Unspecified,
        fontWeight = overrides.fontWeight
            ?: if (fontFamily != null && this.fontFamily == familyFallback) FontWeight.Bold
            else null,
        fontFamily = fontFamily
    ))
}
