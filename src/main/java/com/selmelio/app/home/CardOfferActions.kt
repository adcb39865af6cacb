package com.selmelio.app.home

/** What the offer card asks of Home. */
class CardOfferActions(
    val onOpen: (CardOffer) -> Unit = {},
    val onDismiss: (CardOffer) -> Unit = {},
)
