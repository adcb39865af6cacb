package com.selmelio.app.home

/**
 * Which baby phase the phone shows at rest: the egg or the revealed baby.
 */
enum class BabyShownPhase {
    /** Laid / pending: the egg. */
    EGG,

    /** Hatched: the revealed baby, at rest. */
    HATCHED,
}
