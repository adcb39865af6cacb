/*
 * Lists the banner states; the enum sets no priority among them.
 */
package com.selmelio.app.game

/**
 * What the banner should show.
 */
enum class Mode {
    OFFLINE,
    RECONNECTING,
    INVITED_ME,
    WAITING,
    GAME_ON,
    AWAY,
    IDLE,
}
