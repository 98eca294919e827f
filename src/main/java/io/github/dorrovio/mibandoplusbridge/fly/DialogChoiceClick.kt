/*
 * Handles clicks for four kinds of dialog. classId picks the branch, and the untyped first and
 * second fields hold that branch's context, cast on each click. Both fields must be set before any
 * click, or the lateinit reads throw. Branch 1 and the fallback branch use the clicked position as
 * an index into second's string array.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.content.DialogInterface
import android.content.SharedPreferences
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateReview
import io.github.dorrovio.mibandoplusbridge.fly.integration.BandDetailsActivity
import io.github.dorrovio.mibandoplusbridge.fly.integration.StepReviewApproval
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingActivity
import java.lang.invoke.VarHandle

class DialogChoiceClick(val classId: Byte) : DialogInterface.OnClickListener {
    lateinit var first: Any
    lateinit var second: Any

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (classId) {
            0.toByte() -> (first as SharedPreferences).edit().putString("dismissed", second as String).apply()
            1.toByte() -> (first as MainActivity).importFromDatabase((second as Array<String>)[which])
            2.toByte() -> {
                val app = first as BandDetailsActivity
                val review = second as StepAggregateReview
                val executor = app.reader
                // The approving flag keeps a second approval from starting while one runs, and
                // nothing is queued on a shut-down executor.
                if (!app.approvingStepAudit && !executor.isShutdown) {
                    app.approvingStepAudit = true
                    app.loadStepReviews()
                    val task = StepReviewApproval(1)
                    task.activity = app
                    task.review = review
                    // Orders the writes of activity and review before the executor hand-off, so
                    // the worker thread sees both fields set.
                    VarHandle.storeStoreFence()
                    executor.execute(task)
                }
            }
            else -> (first as OnboardingActivity).importBinding((second as Array<String>)[which])
        }
    }

}
