package io.github.dorrovio.mibandoplusbridge.fly

import android.content.DialogInterface
import android.content.SharedPreferences

/**
 * Cancelling stores the same "dismissed" value as a DialogChoiceClick click with classId 0, so
 * cancelling counts as dismissing.
 */
class DismissOnCancel : DialogInterface.OnCancelListener {
    lateinit var preferences: SharedPreferences
    lateinit var dismissed: String

    override fun onCancel(dialog: DialogInterface) {
        preferences.edit().putString("dismissed", dismissed).apply()
    }

}
