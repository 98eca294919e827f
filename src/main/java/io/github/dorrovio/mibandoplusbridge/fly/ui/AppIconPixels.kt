package io.github.dorrovio.mibandoplusbridge.fly.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * The app icon of [packageName] drawn at [size] x [size], as ARGB pixels row by row, for the
 * band's notification icon. An unknown package throws NameNotFoundException.
 */
fun argb(size: Int, context: Context, packageName: String): IntArray {
    val icon = context.packageManager.getApplicationIcon(packageName)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    icon.setBounds(0, 0, size, size)
    icon.draw(Canvas(bitmap))
    val pixels = IntArray(size * size)
    bitmap.getPixels(pixels, 0, size, 0, 0, size, size)
    bitmap.recycle()
    return pixels
}
