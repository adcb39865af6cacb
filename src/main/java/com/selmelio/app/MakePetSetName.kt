/*
 * Turns the view model's setName into a (String) -> Unit object that forwards each typed name.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel

private class MakePetSetName(vm: MakePetViewModel) : (String) -> Unit by vm::setName
