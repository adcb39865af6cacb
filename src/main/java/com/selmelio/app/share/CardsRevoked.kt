package com.selmelio.app.share

import java.io.IOException

/** Thrown when the session that made a card has ended. */
class CardsRevoked : IOException("the session that made this card has ended")
