/*
 * Turns the view model's setEars into a (Ears) -> Unit object that forwards each chosen Ears
 * value.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.core.model.Ears

private class MakePetSetEars(vm: MakePetViewModel) : (Ears) -> Unit by vm::setEars
