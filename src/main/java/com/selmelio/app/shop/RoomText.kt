package com.selmelio.app.shop

import android.content.Context
import androidx.annotation.StringRes

/** A string resource with format arguments, resolved against a Context when shown. */
data class RoomText(@param:StringRes val id: Int, val args: List<Any> = emptyList()) {
	/** Nested texts get resolved; everything else passes through. */
	fun resolve(context: Context): String = context.getString(id, *args.map { (it as? RoomText)?.resolve(context) ?: it }.toTypedArray())
}
