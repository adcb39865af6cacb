/*
 * Lists the three end titles that GameCopy.endTitle chooses among.
 */
package com.selmelio.core.model

enum class GameEndTitle {
    FINISHED,
    EXPIRED,
    OVER,
}
