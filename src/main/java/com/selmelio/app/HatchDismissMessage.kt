/*
 * Turns the hatch view model's dismissMessage into a no-argument function object that forwards
 * each call.
 */
package com.selmelio.app

import com.selmelio.app.pet.HatchViewModel

private class HatchDismissMessage(vm: HatchViewModel) : () -> Unit by vm::dismissMessage
