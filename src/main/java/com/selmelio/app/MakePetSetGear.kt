/*
 * Turns the view model's setGear into a (Gear) -> Unit object that forwards each chosen Gear
 * value.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.core.model.Gear

private class MakePetSetGear(vm: MakePetViewModel) : (Gear) -> Unit by vm::setGear
