/*
 * Renders the welcome sign-in screen: a tilted wordmark, a tagline and pitch, a Google button, an
 * email link, an optional developer sign-in row, a hint and a footer, all stacked inside
 * SignInPage. The caller owns the busy flag and the callbacks, and busy disables every action on
 * the screen. The only local state is the developer name, which WelcomeScreen holds and hands to
 * DevRow. That name reaches onDev only when the developer button is pressed. GoogleButton and
 * DevRow are private helpers driven entirely by the parameters passed down.
 */
package com.selmelio.app.signin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker

/**
 * First screen. Built from the shared design system (PillButton, TextAction, the scribbly
 * InkSpinner, sticker cards, SelmelioType).
 *
 *  - Google is the primary action (a white "G" Google button), shown when a client id is set;
 *  - Email is secondary (a TextAction underline link with a mail glyph).
 */
@Composable
fun WelcomeScreen(
    busy: Boolean,
    onEmail: () -> Unit,
    onGoogle: () -> Unit,
    onDev: (String) -> Unit,
    googleClientId: String = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com",
    showDev: Boolean = false,
) {
    // Saved with rememberSaveable so typed text survives recreation; it starts empty and is read
    // only when the developer button fires.
    var name by rememberSaveable { mutableStateOf("") }
    // Used only for the footer text, drawn at 80% alpha.
    val ink = Color(0xFF2B1236)
    // Read once per composition; at a scale of 2.0 the wordmark becomes 64 / 2 = 32sp, which draws
    // at the same pixel size as 64sp at scale 1.0.
    val fontScale = LocalDensity.current.fontScale
    SignInPage(gap = 36.dp) {
        // Wordmark: the size is divided by the font scale so it stays the same on screen
        // whatever the system font scale is.
        val capScaleSp = (64f / fontScale).sp
        // The accessibility label sits on the Box, replacing the semantics of both InkText copies.
        val wordmarkLabel = stringResource(R.string.welcome_wordmark)
        // Holds two overlapping copies of the wordmark, and the -4 degree rotation tilts both
        // together.
        Box(
            modifier = Modifier
                .rotate(-4f)
                .padding(bottom = 6.dp)
                .clearAndSetSemantics {
                    // Both copies are hidden from accessibility, so this single label is what a
                    // screen reader announces.
                    contentDescription = wordmarkLabel
                    // Marking it as a heading lets screen-reader users jump to it by heading
                    // navigation.
                    heading()
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn first and shifted 5dp right and down in pink, so the second copy covers it and
            // it shows as an offset shadow.
            InkText(
                "selmelio",
                style = SelmelioType.shout(64f).copy(color = Color(0xFFFF5FA2), fontSize = capScaleSp),
                modifier = Modifier.offset(5.dp, 5.dp),
            )
            // Keeps the style's own colour and is drawn last, on top of the pink copy.
            InkText("selmelio", style = SelmelioType.shout(64f).copy(fontSize = capScaleSp))
        }

        // Pitch
        InkText(
            stringResource(R.string.welcome_tagline),
            modifier = Modifier.rotate(-2f).sticker(Color(0xFFFFD23F), 18.dp, 4.dp).padding(horizontal = 18.dp, vertical = 8.dp),
            style = SelmelioType.body(19f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )
        // Fills the width, so its white sticker card spans the whole column.
        InkText(
            stringResource(R.string.welcome_pitch),
            modifier = Modifier.fillMaxWidth().sticker(Color.White, 24.dp).padding(18.dp),
            style = SelmelioType.body(18f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )

        // Google first (only when a client id is set), email sign-in as a secondary TextAction below it.
        if (googleClientId.isNotEmpty()) GoogleButton(busy, onGoogle)
        // Always shown, even when the Google button is hidden; the -6dp offset pulls it up toward
        // the element above, and it is disabled while busy.
        TextAction(
            stringResource(R.string.welcome_email), onEmail, enabled = !busy,
            modifier = Modifier.fillMaxWidth().offset(y = (-6).dp),
            iconId = R.drawable.ic_email,
        )

        // Only a true showDev composes the developer row; otherwise it takes no space at all.
        if (showDev) {
            // The setter lambda writes straight into the saved name, and the last lambda reads the
            // name at tap time rather than when the row was composed.
            DevRow(name, { name = it }, busy, { onDev(name) })
        }

        // iPhone hint below the action buttons.
        InkText(
            stringResource(R.string.welcome_iphone_hint),
            modifier = Modifier.rotate(-1.5f).padding(top = 4.dp),
            style = SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
        )

        // Footer text is drawn in the dark ink colour at 80% alpha.
        InkText(
            stringResource(R.string.welcome_footer),
            style = SelmelioType.body(13f, FontWeight.Black).copy(
                color = ink.copy(alpha = .8f), textAlign = TextAlign.Center,
            ),
        )
    }
}

/**
 * "Continue with Google": a white button with the "G" mark, styled like the doodle elements
 * (ink border + dark text). Shows a spinner in place of the mark while busy.
 */
@Composable
private fun GoogleButton(busy: Boolean, onClick: () -> Unit) {
    // One string serves as both the visible label and the Row's content description.
    val label = stringResource(R.string.welcome_google)
    val ink = Color(0xFF1F1F1F)
    // The minimum height of 56dp lets the button grow taller with larger text, and clickable is
    // disabled while busy.
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
        .background(Color.White, RoundedCornerShape(18.dp))
        .border(3.dp, Color(0xFF2B1236), RoundedCornerShape(18.dp))
        .clickable(enabled = !busy, role = Role.Button, onClick = onClick)
        .semantics { contentDescription = label }
        .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically) {
        // The spinner takes the mark's place at the same 20dp size, so the label does not shift
        // when busy toggles.
        if (busy) InkSpinner(size = 20.dp, color = ink)
        else Image(painter = painterResource(R.drawable.ic_google_g), contentDescription = null, modifier = Modifier.size(20.dp).clearAndSetSemantics(  ) {})
        InkText(label, style = SelmelioType.body(17f, FontWeight.Black).copy(color = ink))
    }
}

/**
 * Lays out a name field and a sign-in button, both disabled while busy; the layout choice is made
 * on every recomposition from the current font scale.
 */
@Composable
private fun DevRow(name: String, onName: (String) -> Unit, busy: Boolean, onGo: () -> Unit) {
    // At a font scale of 1.5x or more the field and the button stack vertically instead of
    // sharing one row.
    if (LocalDensity.current.fontScale >= 1.5f) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The same string is passed twice, for the label and the placeholder, and the Done IME
            // action does not itself call onGo.
            InkField(name, onName, stringResource(R.string.dev_name), stringResource(R.string.dev_name), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), minHeight = 46.dp, radius = 14.dp, enabled = !busy)
            PillButton(stringResource(R.string.dev_sign_in), onGo, enabled = !busy, minHeight = 46.dp, fill = Color(0xFFC9F5DF))
        }
    } else {
        // The Row is used below a font scale of 1.5.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f) gives the field whatever width remains after the fixed 140dp button and
            // the 10dp gap.
            InkField(name, onName, stringResource(R.string.dev_name), stringResource(R.string.dev_name), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), minHeight = 46.dp, radius = 14.dp, modifier = Modifier.weight(1f), enabled = !busy)
            PillButton(stringResource(R.string.dev_sign_in), onGo, enabled = !busy, modifier = Modifier.width(140.dp), minHeight = 46.dp, fill = Color(0xFFC9F5DF))
        }
    }
}
