/*
 * Makes setLoves on the bound view model callable as a (String) -> Unit object that forwards each
 * string.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel

private class MakePetSetLovesAgain(vm: MakePetViewModel) : (String) -> Unit by vm::setLoves
