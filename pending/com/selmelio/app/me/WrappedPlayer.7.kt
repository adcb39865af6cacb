/*
 * Spare copies: the Done, Again and Save wrappers of WrappedPlayer's Buttons as first found, built on
 * a Button/RPButtonTier pair, WrappedShareModel.onShare and Tag_WrappedSave that the project does
 * not have. Buttons in pending/ now uses buttonsDone, buttonsAgain and buttonsSaveAll, which use
 * the project's PillButton and SoftButton.
 */
package com.selmelio.app.me

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Dp

/**
 * Vertical padding is added on top of the caller's modifier, so in any layout only the Done button
 * grows by this amount above and below.
 */
@Composable
private fun ButtonsDone(text: String, onClose: () -> Unit, padding: Dp, modifier: Modifier) =
    Button(RPButtonTier.TERTIARY, text, onClose, Icons.Rounded.Close, enabled = true, modifier.padding(vertical = padding))


/**
 * Always enabled; the caller's modifier alone decides whether it fills the width or shares a row
 * by weight.
 */
@Composable
private fun ButtonsAgain(text: String, onAgain: () -> Unit, modifier: Modifier) =
    Button(RPButtonTier.SECONDARY, text, onAgain, Icons.Rounded.Refresh, enabled = true, modifier)


// Disabled until a share model exists; the a11y label and click hint replace the visible label.
@Composable
private fun ButtonsSave(label: String, printing: Boolean, share: WrappedShareModel?, a11yLabel: String, hint: String, modifier: Modifier) =
    Button(RPButtonTier.PRIMARY, label, { share?.onShare() }, if (printing) Icons.Rounded.Check else Icons.Rounded.Download, enabled = share != null, modifier = modifier
        .testTag(Tag_WrappedSave)
        .semantics(mergeDescendants = true, properties = {
            contentDescription = a11yLabel
            role = Role.Button
            onClick(hint) { share?.onShare(); share != null }
        }))
