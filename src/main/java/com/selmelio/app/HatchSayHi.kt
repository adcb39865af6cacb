/*
 * Turns the hatch view model's sayHi into a no-argument function object that forwards each call.
 */
package com.selmelio.app

import com.selmelio.app.pet.HatchViewModel

private class HatchSayHi(vm: HatchViewModel) : () -> Unit by vm::sayHi
