package com.selmelio.core.art

/** A face's eyes. */
enum class Eyes { NORMAL, SQUINT, HEARTS, SPIRAL, HAPPY, ANGRY, SPARKLE, WIDE, SHUT, SLEEP }
