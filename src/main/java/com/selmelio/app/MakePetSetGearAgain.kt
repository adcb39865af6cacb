/*
 * Makes setGear on the bound view model callable as a (Gear) -> Unit object that forwards each
 * value.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.core.model.Gear

private class MakePetSetGearAgain(vm: MakePetViewModel) : (Gear) -> Unit by vm::setGear
