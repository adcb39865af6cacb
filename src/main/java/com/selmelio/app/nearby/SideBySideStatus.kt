/*
 * Holds nearby access and the last reported instant, defaulting to Unknown and null.
 */
package com.selmelio.app.nearby

import java.time.Instant

data class SideBySideStatus(val access: NearbyAccess = NearbyAccess.Unknown, val last: Instant? = null)
