/*
 * Counts a media state as settled once it is Ready or Failed.
 */
package com.selmelio.app.me

import com.selmelio.app.chat.MediaState

private val zinePhotoSettled: suspend (MediaState) -> Boolean = { state ->
    state is MediaState.Ready || state is MediaState.Failed
}
