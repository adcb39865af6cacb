package com.selmelio.app.nearby

/**
 * Whether the BLE radio can be used. A missing or revoked permission is
 * reported as [Denied]; `Off` is only reported when the capability is not
 * there (no BLE advertiser/scanner on this device, or Bluetooth itself is off).
 */
enum class NearbyAccess {
    /** Not yet determined. */
    Unknown,

    /** Ready to advertise and scan. */
    Allowed,

    /** A BLE permission is missing or was refused. */
    Denied,

    /**
     * The permissions are granted, but advertising/scanning cannot happen
     * here: Bluetooth is off, or there is no BLE advertiser/scanner on this
     * device. This is a capability state, not a denied-permission state.
     */
    Off,
}
