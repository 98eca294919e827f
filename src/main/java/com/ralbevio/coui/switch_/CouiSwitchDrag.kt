/*
 * Holds one switch gesture's state: its phase, a horizontal and a vertical spring, the travel, the
 * start position and the pointer-down point. finishAttachment can be passed as the end callback of
 * both springs because it completes only once neither is running.
 */
package com.ralbevio.coui.switch_

import com.ralbevio.coui.motion.CouiSpring

class CouiSwitchDrag {
    lateinit var phase: Phase
    lateinit var horizontal: CouiSpring
    lateinit var vertical: CouiSpring
    var travel = 0f
    var start = 0f
    var downX = 0f
    var downY = 0f
    var deltaSatisfied = false
    var onPositionChanged: ((Float) -> Unit)? = null
    lateinit var onAttached: () -> Unit

    fun finishAttachment() {
        if (phase != Phase.Attach) return
        // Whichever spring stops first returns here, and the later one performs the change from
        // Attach to Idle.
        if (horizontal.animation.isRunning || vertical.animation.isRunning) return
        phase = Phase.Idle
        onAttached()
    }

    enum class Phase { Idle, Drag, Attach }
}
