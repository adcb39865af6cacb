/*
 * Turns the view model's dismissMessage into a no-argument function object that forwards each
 * call.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel

private class MakePetDismissMessage(vm: MakePetViewModel) : () -> Unit by vm::dismissMessage
