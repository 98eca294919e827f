/*
 * Runs an int-parameterised action on a MainActivity, picked by a byte selector: change ownership,
 * read a list and post it for rendering, or show a toast. Callers must set activity and value
 * before run.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.widget.Toast
import io.github.dorrovio.mibandoplusbridge.fly.voice.AivsStreamParser

/** Runs one of the [MainActivity] actions that take an int [value], selected by [classId]. */
class MainActivityValueAction(val classId: Byte) : Runnable {
    /**
     * Accessing this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var activity: MainActivity
    var value: Int = 0

    override fun run() {
        val mainActivity = activity
        when (classId.toInt()) {
            0 -> {
                mainActivity.changeOwnership(value, false)
            }
            1 -> {
                val aivsStreamParser = AivsStreamParser(mainActivity)
                // Holding AivsStreamParser.LOCK keeps this read from overlapping other code
                // synchronized on it.
                val list = synchronized(AivsStreamParser.LOCK) {
                    aivsStreamParser.read()
                }
                val main = mainActivity.main
                val lambda = LoadedListRenderer(0)
                lambda.host = mainActivity
                lambda.items = list
                // value is handed on as the renderer's generation.
                lambda.generation = value
                main.post(lambda)
            }
            else -> {
                // Any classId except 0 or 1 ends here; a positive value picks the first message,
                // while zero or a negative value picks the second.
                Toast.makeText(mainActivity, if (value > 0) "语音样本已清理" else "语音样本目录已是空的", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
