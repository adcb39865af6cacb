/*
 * Maps a String to the ByteArray that api.media returns for it.
 */
package com.selmelio.app.signin

import com.selmelio.core.api.Api

private class SignInMedia(private val api: Api) : (String) -> ByteArray by api::media
