/*
 * Makes setHue on the bound view model callable as a (Hue) -> Unit object that forwards each
 * value.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.core.model.Hue

private class MakePetSetHueAgain(vm: MakePetViewModel) : (Hue) -> Unit by vm::setHue
