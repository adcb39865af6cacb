/*
 * Turns sign-in screen events into coroutines on viewModelScope, with each public entry launching
 * a suspend worker such as refreshNow or verifyNow. Pairing results decide the next screen: a key
 * returned by refresh switches state to the key-move screen, while no key syncs the pair screen
 * and flushes pending visits.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.core.crypto.PairingLink
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SignInViewModel : ViewModel() {

}
