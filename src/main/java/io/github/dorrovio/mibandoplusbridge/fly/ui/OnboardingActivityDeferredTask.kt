/*
 * Runnable carrying deferred work whose kind is picked by the constructor id, with its inputs
 * placed in the untyped fields before it runs. Id 0 asks the onboarding activity to fit the
 * welcome video into its frame using the two ints. Any other id encodes an icon and queues it on
 * the live service's command queue, passing the response to the service's completion handler.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui

import android.content.ContextWrapper
import android.widget.FrameLayout
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService

class OnboardingActivityDeferredTask(private val classId: Byte) : Runnable {
    /**
     * The casts in run require these fields to hold the types each branch expects; a mismatch
     * throws ClassCastException.
     */
    var first: ContextWrapper? = null
    var second: Any? = null
    var third: Any? = null
    var firstInt = 0
    var secondInt = 0

    override fun run() {
        when (classId.toInt()) {
            0 -> (first as OnboardingActivity).fitVideo(
                second as FrameLayout,
                third as WelcomeVideoView,
                firstInt,
                secondInt
            )

            else -> {
                val dataHandle = first as BandLiveService
                val iconHandle = second as String
                val iconClient = third as SppDiagnosticClient
                val iconHeight = firstInt
                val iconWidth = secondInt
                val service = BandLiveService.instance
                try {
                    val upload = BleV1Codec.encode(iconHeight, iconHeight, iconWidth, argb(iconHeight, dataHandle, iconHandle))
                    val iqueue = dataHandle.commands
                    // Skipping the send when the queue is missing or the client was replaced, and
                    // on an encode failure, clears the busy flag so another upload can start.
                    if (iqueue == null || dataHandle.client !== iconClient) {
                        dataHandle.iconUploadBusy.set(false)
                    } else {
                        iqueue.request(
                            BleV1Codec.request(upload),
                            22,
                            0
                        ).whenComplete { response, error ->
                            dataHandle.onIconUploadComplete(iconClient, upload, response, error)
                        }
                    }
                } catch (failure: RuntimeException) {
                    dataHandle.iconUploadBusy.set(false)
                    MacIds.line(dataHandle, "ICON_ENCODE " + failure.javaClass.simpleName)
                }
                return
            }
        }
    }
}
