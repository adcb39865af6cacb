/*
 * Normalizes a raw baby name with BabyRules, wraps it in BabyInfo, and seals it as JSON bound to
 * the BABY context and the couple id.
 */
package com.selmelio.core.crypto

import com.selmelio.core.model.BabyInfo
import com.selmelio.core.rules.BabyRules

/**
 * Seals the baby's normalized name as JSON under the BABY context.
 */
object BabySeal {

    fun seal(rawName: String, key: CoupleKey, coupleId: String): String =
        key.sealJson(BabyInfo(BabyRules.babyName(rawName)), BabyInfo.serializer(), SealContext.BABY, coupleId)
}
