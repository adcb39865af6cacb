/*
 * Makes setEars on the bound view model callable as a (Ears) -> Unit object that forwards each
 * value.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.core.model.Ears

private class MakePetSetEarsAgain(vm: MakePetViewModel) : (Ears) -> Unit by vm::setEars
