package com.selmelio.app.shop

import com.selmelio.core.model.Gear

// wears the gear with the default finish
suspend fun wearGear(store: ShopStore, gear: Gear) { store.wear(gear) }
