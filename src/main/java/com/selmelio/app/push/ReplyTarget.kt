package com.selmelio.app.push

/** Everything an in-notification reply needs: the couple to target, the partner bond to
 *  attach it to, and the id of the key that seals it. */
data class ReplyTarget(val coupleId: String, val bondId: String?, val keyId: String?)
