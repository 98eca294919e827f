package io.github.dorrovio.mibandoplusbridge.fly

import androidx.appcompat.app.AppCompatActivity
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.data.MiFitnessDatabase
import java.util.concurrent.Executors

/** The main screen; main-screen part B writes its pages. The tile opens it when the band link may not run. */
class MainActivity : AppCompatActivity() {
    /** The single worker that runs the screen's blocking actions. */
    val worker = Executors.newSingleThreadExecutor()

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
