package io.github.dorrovio.mibandoplusbridge.fly

import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.data.MiFitnessDatabase
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen
import java.util.concurrent.Executors

/** The main screen; main-screen part B writes its pages. The tile opens it when the band link may not run. */
class MainActivity : AppCompatActivity() {
    /** The single worker that runs the screen's blocking actions. */
    val worker = Executors.newSingleThreadExecutor()

    /** The voice assistant page and its history views, and the history load they wait for; part B fills them. */
    var voiceHistoryList: ViewGroup? = null
    var voiceHistorySummary: TextView? = null
    var voiceHistoryRequest = 0
    lateinit var voiceAssistantPage: BridgeScreen

    /** Imports the band of that MAC from Mi Fitness's database on the worker; a failure is logged with its code. */
    fun importFromDatabase(mac: String) {
        worker.execute {
            try {
                MiFitnessDatabase.importBand(this, mac)
            } catch (failure: MiFitnessDatabase.Failure) {
                MacIds.line(this, "BINDING_IMPORT_FAILED " + failure.code)
            }
        }
    }
}
