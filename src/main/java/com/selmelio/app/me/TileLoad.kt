/*
 * A Done with a null bitmap marks a finished decode that produced nothing, unlike Loading.
 */
package com.selmelio.app.me

import android.graphics.Bitmap

/**
 * The tile decode as a state: still loading, or done with its bitmap.
 */
private sealed interface TileLoad {
    data object Loading : TileLoad

    class Done(val bitmap: Bitmap?) : TileLoad
}
