/*
 * Pairs a start and a stop for advertising and for scanning, with an access check callers can
 * consult before starting.
 */
package com.selmelio.app.nearby

/**
 * The radio-touching seam: advertising a service UUID and scanning for
 * service UUIDs. [BleNearbyRadio] implements it over Bluetooth LE.
 */
interface NearbyRadio {
    /** Whether advertising and scanning are possible right now. */
    fun access(): NearbyAccess

    /** Advertise [uuid] until [stopAdvertising]. */
    fun advertise(uuid: String)

    /**
     * In BleNearbyRadio, a call with nothing running returns at once.
     */
    fun stopAdvertising()

    /** Scan for [uuids]. Reports each matching scan result's service-UUID
     *  list together with its RSSI. */
    fun scan(
        uuids: Set<String>,
        onReading: (List<String>, Int) -> Unit,
    )

    /**
     * In BleNearbyRadio, stops the scan whose callback feeds onReading; with no scan running it
     * returns at once.
     */
    fun stopScan()
}
