/*
 * Shows the confirmation after a treat is sent: a drawing of their pet next to a bold title naming
 * them and a handwritten line quoting the treat. It extends BoxScope, so it can only be placed
 * inside a Box, and both texts share one ink colour defined at file level.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.Treat

// Sticker card content shown after a treat was sent: their happy pet next to two lines of text.
@Composable
private fun BoxScope.SentToastContent(
    design: PetDesign,
    state: CoupleState,
    themName: String,
    nameYou: String,
    treat: Treat,
) {
    Row(
        modifier = Modifier.padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(64.dp)) {
            // The mood is always HAPPY here, whatever the pet's current state; hue and ears come
            // from design, while the outfit comes from state.theirPet.
            drawPet(PetLook(design.hue, design.ears, Mood.HAPPY, state.theirPet.outfit), 0.0)
        }
        Column {
            InkText(
                stringResource(R.string.shop_sent_title, themName),
                SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
            )
            // The arguments nameYou, treat.phrase and treat.emoji fill the placeholders of
            // shop_sent_line in that order.
            InkText(stringResource(R.string.shop_sent_line, nameYou, treat.phrase, treat.emoji), SelmelioType.hand(20f).copy(color = ink))
        }
    }
}

/**
 * Kept at file level so both text lines use one colour.
 */
private val ink = Color(0xFF2B1236)
