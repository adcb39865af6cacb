package com.selmelio.app.pair

import com.selmelio.core.art.EggWrap

/** Where the egg wraps used for inviting and receiving are kept. */
interface WrapStore {
    /** The egg this account is inviting with. */
    var inviteWrap: EggWrap

    /** An egg this account received. */
    var receivedWrap: EggWrap
}
