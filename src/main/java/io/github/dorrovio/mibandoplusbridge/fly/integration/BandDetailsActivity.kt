package io.github.dorrovio.mibandoplusbridge.fly.integration

import androidx.appcompat.app.AppCompatActivity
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
}
