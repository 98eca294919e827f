/*
 * Builds BridgeScreen views inside a plain AppCompatActivity and inspects the resulting views
 * directly. The first test assembles the device-log screen from sections, a title, a chip, a
 * caption, body text and actions. It then checks the Compose top bar's semantics text, the
 * column's alternating header and section children, an action's click and a chip's tone change.
 * The second test checks that a toggle row keeps a new state only when its listener returns true.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.hchen.himiuix.widget.MiuixTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BridgeScreenTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * idleFor a second rather than idle, so work posted up to a second ahead also runs before the
     * checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun buildsTheDeviceLogScreenLayout() {
        // What the device-log screen builds.
        val screen = BridgeScreen.attach(activity, "拉取设备日志")
        val device = screen.section("设备")
        screen.title(device, "正在读取手环…")
        val chip = screen.chip(device, "检查连接")
        screen.caption(device, "")
        val output = screen.section("日志内容")
        screen.bodyText(output, "请求手环导出完整 log 目录。")
        val actions = screen.section("操作")
        var pulls = 0
        screen.action(actions, "开始拉取", Runnable { pulls++ }, 1)
        screen.action(actions, "尝试重新连接", Runnable { }, 2)
        screen.action(actions, "再次分享上次日志", Runnable { }, 2)
        idle()

        // The top bar's first child is a ComposeView whose first child is the Compose root; its
        // merged semantics nodes give the title text.
        val barRoot = (screen.topBar!!.getChildAt(0) as ComposeView).getChildAt(0) as RootForTest
        val texts = barRoot.semanticsOwner.getAllSemanticsNodes(true)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        assertTrue(texts.toString(), "拉取设备日志" in texts)

        val column = screen.column
        // Each section adds two children, its header then its body, so three sections put headers
        // at 0, 2, 4 and bodies at 1, 3, 5.
        assertEquals(listOf("设备", "日志内容", "操作"),
            (0 until column.childCount step 2).map { (column.getChildAt(it) as MiuixTextView).text.toString() })
        assertEquals(listOf(device, output, actions), (1 until column.childCount step 2).map { column.getChildAt(it) })
        assertEquals(3, actions.childCount)

        // performClick is true only if a listener ran; pulls reaching 1 shows that the first
        // action's Runnable was the one called.
        assertTrue(actions.getChildAt(0).performClick())
        assertEquals(1, pulls)

        val neutral = chip.currentTextColor
        screen.setChip(chip, "已连接", `BridgeScreen$Tone`.POSITIVE)
        assertEquals("已连接", chip.text.toString())
        // Only a change from the neutral color is checked, not a particular value.
        assertNotEquals(neutral, chip.currentTextColor)
    }

    @Test
    fun toggleRowKeepsAChangeOnlyWhenItsListenerAccepts() {
        val screen = BridgeScreen(activity)
        val card = screen.card(screen.column)
        // A listener returning false refuses the change, so after toggle() the switch is back
        // unchecked.
        val refused = screen.toggleRow(card, "睡眠保护", "", false) { false }
        refused.toggle.toggle()
        assertFalse(refused.toggle.isChecked)
        val asked = mutableListOf<Boolean>()
        val accepted = screen.toggleRow(card, "音乐", "摘要", false) { asked += it; true }
        accepted.toggle.toggle()
        assertTrue(accepted.toggle.isChecked)
        // The accepting listener is called exactly once, with the new value true.
        assertEquals(listOf(true), asked)
    }
}
