/*
 * Gives the view model's setLoves the shape of a (String) -> Unit object, which forwards each
 * invocation to it.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel

private class MakePetSetLoves(vm: MakePetViewModel) : (String) -> Unit by vm::setLoves
