/*
 * Holds three fixed composable lambdas, one for each of the send screen's loading, no-camera and
 * no-passcode states, so callers reuse the same instances. Each lambda calls Hero with a mood, a
 * chip string and a colour, then Title. The loading lambda also adds a spinner row whose
 * accessibility label stands in for its visible text.
 */
package com.selmelio.app.keymove

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.signin.Title
import com.selmelio.core.model.Mood

/** Fixed content for the send screen's loading, no-camera and no-passcode states. */
internal object ComposableSingletonsKeyMoveSendScreenKt {
    /**
     * This is the only state with content below the title: a 20 dp spinner beside the checking
     * text, spaced 10 dp apart.
     */
    val loadingContent: @Composable () -> Unit = {
        Hero(Mood.HAPPY, stringResource(id = R.string.keysend_chip_loading), Color(0xFFC8D2FF))
        Title(title = stringResource(id = R.string.keysend_title_loading))
        val checkingA11y = stringResource(id = R.string.keysend_checking_a11y)
        // The row is read as a single node with the accessibility label; the visible text is silenced.
        Row(
            modifier = Modifier.semantics(mergeDescendants = true) {
                // The label is read before this block because stringResource is composable and
                // cannot be called inside the non-composable semantics lambda.
                contentDescription = checkingA11y
            },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InkSpinner(20.dp)
            // The empty clearAndSetSemantics block removes this text's own semantics, so a screen
            // reader announces only the row's label and not the checking text a second time.
            InkText(
                stringResource(id = R.string.keysend_checking),
                SelmelioType.body(17f, FontWeight.Black).copy(textAlign = TextAlign.Center),
                Modifier.clearAndSetSemantics { },
            )
        }
    }

    /**
     * This state and the no-passcode state pass a sub line to Title in addition to its title.
     */
    val noCameraContent: @Composable () -> Unit = {
        Hero(Mood.SLEEPY, stringResource(id = R.string.keysend_nocamera_chip), Color.White)
        Title(title = stringResource(id = R.string.keysend_nocamera_title), sub = stringResource(id = R.string.keysend_nocamera_line))
    }

    val noPasscodeContent: @Composable () -> Unit = {
        Hero(Mood.SCRUFFY, stringResource(id = R.string.keysend_nopass_chip), Color(0xFFFFD23F))
        Title(title = stringResource(id = R.string.keysend_nopass_title), sub = stringResource(id = R.string.keysend_nopass_line))
    }
}
