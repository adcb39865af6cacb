package com.selmelio.app.pair

import com.selmelio.core.art.EggWrap

/** Holds wraps in memory only. */
class InMemoryWrapStore(
    override var inviteWrap: EggWrap = EggWrap.RIBBON,
    override var receivedWrap: EggWrap = EggWrap.RIBBON,
) : WrapStore
