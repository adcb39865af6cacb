/*
 * Implements NearbyRadio over Android's Bluetooth LE APIs and holds at most one live advertise
 * callback and one live scan callback, so each start first stops the one before it. access()
 * checks runtime permissions before it touches the adapter. It then requires Bluetooth to be on,
 * with both an advertiser and a scanner present. advertise and scan store their callback before
 * starting and clear it if the platform throws. The stop methods clear the field first, then ask
 * the platform to stop with that same callback object.
 */
package com.selmelio.app.nearby

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

/**
 * The one place the app touches the BLE radio: it advertises a service UUID
 * and scans for matching service UUIDs.
 *
 * Every call is treated as fallible. Not every handset has a BLE advertiser
 * (the platform reports `bluetoothLeAdvertiser == null` on some), Bluetooth
 * can be toggled off mid-session, and the permissions can be revoked — in each
 * case the call degrades to a no-op and `access()` keeps saying so.
 */
class BleNearbyRadio(
    private val context: Context,
) : NearbyRadio {
    /**
     * Non-null only while an advertise started here may be running; stopAdvertising needs this
     * exact object to stop it.
     */
    private var advertiseCallback: AdvertiseCallback? = null
    /**
     * Non-null only while a scan started here may be running; stopScan hands this same object back
     * to the scanner.
     */
    private var scanCallback: ScanCallback? = null

    /**
     * Looked up again on every read, never cached; without a BluetoothManager it is null.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    override fun access(): NearbyAccess {
        // BLUETOOTH_SCAN and BLUETOOTH_ADVERTISE must both be granted; if either is missing the
        // result is Denied before any adapter call.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN,
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return NearbyAccess.Denied
        }

        // No adapter at all is a capability gap, so it yields Off, not Denied.
        val bluetooth = adapter ?: return NearbyAccess.Off
        // Reading adapter state can still throw SecurityException, and that is reported as Denied.
        return try {
            // Allowed needs all three checks to pass; for example, Bluetooth enabled with no
            // advertiser still gives Off.
            if (!bluetooth.isEnabled ||
                bluetooth.bluetoothLeAdvertiser == null ||
                bluetooth.bluetoothLeScanner == null
            ) {
                NearbyAccess.Off
            } else {
                NearbyAccess.Allowed
            }
        } catch (e: SecurityException) {
            NearbyAccess.Denied
        }
    }

    override fun advertise(uuid: String) {
        // Starting again replaces any earlier advertise, so this object runs at most one.
        stopAdvertising()
        try {
            // Without an advertiser the method returns quietly after the stop, leaving the field
            // null.
            val advertiser = adapter?.bluetoothLeAdvertiser ?: return

            val settings =
                AdvertiseSettings
                    .Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(false)
                    .build()
            // Only the service UUID goes into the packet; ParcelUuid.fromString throws
            // IllegalArgumentException on a malformed string, caught below.
            val data =
                AdvertiseData
                    .Builder()
                    .addServiceUuid(ParcelUuid.fromString(uuid))
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .build()

            val callback = BleAdvertiseCallback()
            // Set before the start call, so a throw from that call is undone by the catch.
            advertiseCallback = callback
            advertiser.startAdvertising(settings, data, callback)
        } catch (e: SecurityException) {
            // A failed start leaves nothing to stop, so the field goes back to null.
            advertiseCallback = null
        } catch (e: IllegalStateException) {
            advertiseCallback = null
        } catch (e: IllegalArgumentException) {
            advertiseCallback = null
        }
    }

    override fun stopAdvertising() {
        // Stops only what this object started; a second call returns at once.
        val callback = advertiseCallback ?: return
        // Cleared before the platform call, so the field is null even if stopping throws.
        advertiseCallback = null
        try {
            // If the adapter or advertiser has gone, the null-checked chain skips the stop.
            adapter?.bluetoothLeAdvertiser?.stopAdvertising(callback)
        } catch (e: SecurityException) {
            // Revoking the permission mid-session (or the radio going away mid-call)
            // means this call has nothing left to stop — same graceful no-op the
            // class doc promises, with no throw.
        } catch (e: IllegalStateException) {
        }
    }

    override fun scan(
        uuids: Set<String>,
        onReading: (List<String>, Int) -> Unit,
    ) {
        // Replaces any running scan, so only one onReading is ever fed at a time.
        stopScan()
        try {
            val scanner = adapter?.bluetoothLeScanner ?: return
            // One filter per UUID; an empty set gives an empty filter list.
            val filters =
                uuids.map { uuid ->
                    ScanFilter
                        .Builder()
                        .setServiceUuid(ParcelUuid.fromString(uuid))
                        .build()
                }
            val settings =
                ScanSettings
                    .Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()

            // Results reach onReading through BleScanCallback, which drops results that carry no
            // service UUIDs.
            val callback = BleScanCallback(onReading)
            // Stored before startScan; the catches below clear it if the start throws.
            scanCallback = callback
            scanner.startScan(filters, settings, callback)
        } catch (e: SecurityException) {
            scanCallback = null
        } catch (e: IllegalStateException) {
            scanCallback = null
        } catch (e: IllegalArgumentException) {
            scanCallback = null
        }
    }

    override fun stopScan() {
        // Returns at once when no scan started here; the field is cleared before the platform
        // call.
        val callback = scanCallback ?: return
        scanCallback = null
        try {
            adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (e: SecurityException) {
            // Permission revoked mid-session — nothing left to stop.
        } catch (e: IllegalStateException) {
            // Radio going away mid-call — nothing left to stop.
        }
    }
}
