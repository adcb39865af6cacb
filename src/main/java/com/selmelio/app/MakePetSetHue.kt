/*
 * Turns the view model's setHue into a (Hue) -> Unit object that forwards each chosen Hue.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.core.model.Hue

private class MakePetSetHue(vm: MakePetViewModel) : (Hue) -> Unit by vm::setHue
