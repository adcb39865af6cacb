/*
 * Bundles the recorder and handlers that squeak-clip controls call; a caller passes only the ones
 * it needs, and the rest do nothing.
 */
package com.selmelio.app.pet

/** Squeak-clip callbacks. Every one defaults to a no-op. */
class SqueakActions(
    val recorder: SqueakRecorder =
        object : SqueakRecorder {
            /**
             * The default recorder never starts, and its stop always yields null, so no clip
             * results.
             */
            override fun start(onLimit: () -> Unit) = false

            override fun stop(): Recorded? = null

            override fun cancel() {}
        },
    val onAdd: (ByteArray) -> Unit = {},
    val onReplace: (Int, ByteArray) -> Unit = { _, _ -> },
    val onRemove: (Int) -> Unit = {},
    val onPlayLocal: (ByteArray) -> Unit = {},
    val onPlayKey: (String) -> Unit = {},
    val onStopPlay: () -> Unit = {},
    val onMicDenied: (Boolean) -> Unit = {},
    val onHint: (Int?) -> Unit = {},
    val owner: () -> Int = { 0 },
)
