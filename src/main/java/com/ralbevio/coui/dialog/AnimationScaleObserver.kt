/*
 * Reads the global animator duration scale once for each signal received on the channel and emits
 * it, falling back to 1 when the setting is absent. The observer stays registered only while the
 * loop runs.
 */
package com.ralbevio.coui.dialog

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

private suspend inline fun FlowCollector<Float>.emitAnimatorScale(
    resolver: ContentResolver,
    uri: Uri,
    observer: ContentObserver,
    channel: Channel<Unit>,
    context: Context
) {
    resolver.registerContentObserver(uri, false, observer)
    try {
        for (ignored in channel) {
            emit(
                Settings.Global.getFloat(
                    context.contentResolver,
                    "animator_duration_scale",
                    1f
                )
            )
        }
    } finally {
        // Runs whether the loop ends because the channel closed or because collection was
        // cancelled, so the observer never outlives the collector.
        resolver.unregisterContentObserver(observer)
    }
}
