/*
 * Adapts platform scan results to the plain UUID-list-and-RSSI callback that NearbyRadio.scan
 * takes.
 */
package com.selmelio.app.nearby

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

/** Forwards each scan result that carries service UUIDs: the UUIDs,
 *  upper-cased, together with the result's RSSI. */
class BleScanCallback internal constructor(
    private val onReading: (List<String>, Int) -> Unit,
) : ScanCallback() {
    override fun onScanResult(
        callbackType: Int,
        result: ScanResult,
    ) {
        // With no scan record or no service UUIDs, the method returns without calling onReading;
        // upper-casing makes UUID strings compare the same whatever the platform's case.
        val uuids =
            result.scanRecord
                ?.serviceUuids
                ?.map { it.uuid.toString().uppercase() }
                ?: return
        onReading(uuids, result.rssi)
    }
}
