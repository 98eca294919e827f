package io.github.dorrovio.mibandoplusbridge.fly.integration

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateReview
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The band's details page. First form, with what the step review's approval (MainActivityLambda4
 * case 2) uses; the band-details issue writes the page and its review list.
 */
class BandDetailsActivity : AppCompatActivity() {
    /** The single worker that reads and approves step reviews off the main thread. */
    val reader: ExecutorService = Executors.newSingleThreadExecutor()

    /** Set while an approval runs, so repeated clicks start no second one. */
    var approvingStepAudit = false

    /** Reloads the step reviews shown; the band-details issue writes the list it fills. */
    fun loadStepReviews() {
    }

    // First forms of what LoadedListRenderer's sleep line and review list read (main-screen part B).
    lateinit var screen: BridgeScreen
    lateinit var sleepFragments: TextView
    lateinit var stepReviews: LinearLayout
    var sleepFragmentGeneration = 0
    var reviewGeneration = 0

    /** Approves the review of that day through MainActivityLambda4 case 2. */
    fun confirmStepAudit(review: StepAggregateReview) {
        val approve = io.github.dorrovio.mibandoplusbridge.fly.MainActivityLambda4(2)
        approve.first = this
        approve.second = review
        approve.onClick(android.app.Dialog(this), 0)
    }

    companion object {
        /** A review's day (an epoch day) as shown. */
        @JvmStatic
        fun stepDate(date: Long): String = LocalDate.ofEpochDay(date).toString()
    }
}
