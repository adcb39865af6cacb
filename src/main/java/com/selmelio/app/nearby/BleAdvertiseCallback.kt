/*
 * Defines an AdvertiseCallback that overrides nothing; BleNearbyRadio keeps it as the handle for
 * stopping.
 */
package com.selmelio.app.nearby

import android.bluetooth.le.AdvertiseCallback

class BleAdvertiseCallback internal constructor() : AdvertiseCallback()
