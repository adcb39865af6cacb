/*
 * Only Propose carries data; Accept and Drop are singletons without parameters.
 */
package com.selmelio.app.home

/**
 * One baby-ceremony verb with its call parameters.
 */
sealed interface BabyCall {
    class Propose(
        val sealed: String,
    ) : BabyCall

    data object Accept : BabyCall

    data object Drop : BabyCall
}
