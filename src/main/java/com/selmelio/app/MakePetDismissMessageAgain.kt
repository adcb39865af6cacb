/*
 * Makes dismissMessage on the bound view model callable as a no-argument function object.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel

private class MakePetDismissMessageAgain(vm: MakePetViewModel) : () -> Unit by vm::dismissMessage
