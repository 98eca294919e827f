package io.github.dorrovio.mibandoplusbridge.fly.integration

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.github.dorrovio.mibandoplusbridge.fly.LoadedListRenderer
import io.github.dorrovio.mibandoplusbridge.fly.DialogChoiceClick
import io.github.dorrovio.mibandoplusbridge.fly.data.BandCatalog
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository
import io.github.dorrovio.mibandoplusbridge.fly.data.HealthQueueDatabase
import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateAuditStore
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateReview
import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthSleepPlan
import io.github.dorrovio.mibandoplusbridge.fly.service.WeatherSync
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen
import io.github.dorrovio.mibandoplusbridge.fly.ui.`BridgeScreen$MiuixCard`
import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The band's details page: its name, how often the last night's sleep sync was interrupted, and the
 * step totals waiting for the user's review. Lists are read on [reader] and rendered by
 * LoadedListRenderer (1 sleep, 2 reviews), which drops results of an older generation.
 */
class BandDetailsActivity : AppCompatActivity() {
    lateinit var screen: BridgeScreen

    /** The single worker that reads and approves step reviews off the main thread. */
    val reader: ExecutorService = Executors.newSingleThreadExecutor()

    /** Set while an approval runs, so repeated clicks start no second one. */
    var approvingStepAudit = false
    lateinit var sleepFragments: TextView
    var sleepFragmentGeneration = 0
    lateinit var stepReviews: `BridgeScreen$MiuixCard`
    var reviewGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = BridgeScreen.attach(this, "手环详情")
        val state = LocalPrefs.open(this, "band-state")
        val name = BandCatalog.displayName(state.getString("modelId", ""), state.getString("name", ""))
        screen.title(screen.section("设备"), name.ifBlank { "已登记手环" })
        val sleep = screen.section("睡眠")
        screen.caption(sleep, "手环分段上传睡眠时，健康按整夜合并导入。")
        sleepFragments = screen.bodyText(sleep, "")
        sleepFragments.visibility = View.GONE
        stepReviews = screen.card(screen.column)
        stepReviews.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        val generation = ++sleepFragmentGeneration
        val deviceId = BandStateRepository(this).deviceId()
        reader.execute {
            val render = LoadedListRenderer(1)
            render.host = this
            render.items = try {
                OHealthSleepPlan.nights(sleepRecords(deviceId))
            } catch (failure: Exception) {
                MacIds.line(this, "SLEEP_FRAGMENTS_READ_FAILED " + WeatherSync.code(failure))
                emptyList<OHealthSleepPlan.Night>()
            }
            render.generation = generation
            runOnUiThread(render)
        }
        loadStepReviews()
    }

    override fun onDestroy() {
        reader.shutdown()
        super.onDestroy()
    }

    /** The band's sleep records in the health queue. */
    private fun sleepRecords(deviceId: String): List<HealthRecord> {
        val records = ArrayList<HealthRecord>()
        HealthQueueDatabase(this).use { queue ->
            queue.readableDatabase.query(
                "records", arrayOf("record"), "deviceId = ? AND kind = ?", arrayOf(deviceId, "sleep"),
                null, null, "startMs"
            ).use { rows ->
                while (rows.moveToNext()) records.add(HealthRecord.fromJson(JSONObject(rows.getString(0))))
            }
        }
        return records
    }

    /** Reloads the reviews of the band's device in the account that last reported them; none without one. */
    fun loadStepReviews() {
        if (reader.isShutdown) return
        val generation = ++reviewGeneration
        val account = LocalPrefs.open(this, "health-import").getString("accountHash", "")
        val deviceId = BandStateRepository(this).deviceId()
        reader.execute {
            val render = LoadedListRenderer(2)
            render.host = this
            render.items = if (account.isEmpty()) emptyList() else try {
                StepAggregateAuditStore(this).entries(account, deviceId).filter { it.review != null }
            } catch (failure: RuntimeException) {
                MacIds.line(this, "STEP_AUDIT_READ_FAILED " + WeatherSync.code(failure))
                emptyList()
            }
            render.generation = generation
            runOnUiThread(render)
        }
    }

    /** Asks before the day's total is corrected to the minute and device records. */
    fun confirmStepAudit(review: StepAggregateReview) {
        val approve = DialogChoiceClick(2)
        approve.first = this
        approve.second = review
        MaterialAlertDialogBuilder(this)
            .setTitle("校正${stepDate(review.date)}的步数？")
            .setMessage(
                "分钟和设备记录 ${review.expectedSteps} 步，健康合并 ${review.combinedSteps} 步，" +
                    "手机汇总 ${review.phoneSteps} 步。确认后健康会按 ${review.expectedSteps} 步校正当天汇总。"
            )
            .setPositiveButton("确认校正", approve)
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        /** The day of an epoch day, as 12月17日. */
        @JvmStatic
        fun stepDate(epochDay: Long): String =
            LocalDate.ofEpochDay(epochDay).format(DateTimeFormatter.ofPattern("M月d日", Locale.CHINA))
    }
}
