package io.github.dorrovio.mibandoplusbridge.fly.integration

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateAuditStore
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateReview

/**
 * Step review approval of the details page. classId 1 runs on the reader: it approves the review,
 * tells the import of it, then posts kind 0 to the main thread, which ends the run and reloads the
 * reviews.
 */
class StepReviewApproval(private val classId: Byte) : Runnable {
    lateinit var activity: BandDetailsActivity
    lateinit var review: StepAggregateReview

    override fun run() {
        when (classId.toInt()) {
            0 -> {
                activity.approvingStepAudit = false
                activity.loadStepReviews()
            }

            else -> {
                try {
                    StepAggregateAuditStore(activity).approve(review.accountHash, review.queuedDevice, review.fingerprint)
                    activity.contentResolver.notifyChange(HealthQueueProvider.STEP_AUDIT_URI, null)
                } catch (failure: RuntimeException) {
                    MacIds.line(activity, "STEP_AUDIT_APPROVE_FAILED " + failure.message)
                }
                val done = StepReviewApproval(0)
                done.activity = activity
                activity.runOnUiThread(done)
            }
        }
    }
}
