package com.selmelio.app.widget

import android.content.Context
import com.selmelio.app.R

/**
 * The strings a poke button shows and reads out.
 */
object PokeText {

    /** The button's label, before or after the poke is sent. */
    fun label(context: Context, sent: Boolean): String =
        context.getString(if (sent) R.string.widget_poke_sent else R.string.widget_poke_label)

    /** The button's accessibility description, naming the pet. */
    fun description(context: Context, button: PokeButton, sent: Boolean): String =
        context.getString(
            if (sent) R.string.widget_poke_sent_a11y else R.string.widget_poke_a11y,
            button.madeName,
        )
}
