/*
 * Draws the diary on the Us tab: a row that reads the shared diary's state and opens it, and the
 * sheet that lists the opened pages, newest first. A sealed page shows only that it is sealed; a
 * failed first load offers a reload.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker
import com.selmelio.core.DiaryUi
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DiaryEntry
import com.selmelio.core.model.Stage

/** Who the diary lives with: the partner's name, or you. */
@Composable
private fun livesWith(couple: CoupleState): String =
    if (couple.myPet.livesWithId == couple.me.id) stringResource(R.string.diary_lives_with_you)
    else stringResource(R.string.diary_lives_with, couple.partner.name)

/** The diary row: title, a line on the newest page (or what the diary is), and a tap that opens it. */
@Composable
fun DiaryRow(state: DiaryUi, couple: CoupleState, onOpen: () -> Unit) {
    // Looked up once and used both in the title line and as the signature name, so every label
    // names the pet the same way.
    val pet = stringResource(R.string.diary_your_pet)
    // The first page counts as the newest, so the subtitle depends on the pages arriving newest
    // first, the order the sheet lists them in.
    val newest = state.pages.firstOrNull()
    // The order of cases matters: an egg-stage pet always gets the egg subtitle, even with pages.
    // Otherwise only an unsealed newest page gives the wrote line. A sealed newest page, or no
    // pages at all, falls back to the general subtitle.
    val subtitle = when {
        couple.myPet.stage == Stage.EGGY -> stringResource(R.string.diary_egg_sub)
        newest != null && !newest.isLocked -> stringResource(R.string.diary_row_wrote, pet)
        else -> stringResource(R.string.diary_row_subtitle)
    }
    // The whole row is one button: the 48 dp minimum height keeps the touch target usable, and the
    // click label and Button role tell accessibility services what a tap does. A null indication
    // means no ripple is drawn.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .sticker(Color.White, radius = 16.dp, lift = 3.dp)
            .clickable(
                remember { MutableInteractionSource() },
                null,
                onClickLabel = stringResource(R.string.diary_row_hint),
                role = Role.Button,
                onClick = onOpen,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InkText("📔", SelmelioType.body(22f))
        Column(Modifier.weight(1f)) {
            InkText(stringResource(R.string.diary_row_label, pet), SelmelioType.body(15f, FontWeight.Black))
            // The two secondary lines fade differently, 0.7 for the subtitle and 0.5 for who the
            // diary lives with, so the subtitle reads as the more important one.
            InkText(subtitle, SelmelioType.body(12f, FontWeight.Bold).fade(0.7f))
            InkText(livesWith(couple), SelmelioType.body(12f, FontWeight.Bold).fade(0.5f))
        }
    }
}

/** The diary sheet: loading, unreachable, egg and empty states, else the pages. */
@Composable
fun DiarySheet(state: DiaryUi, couple: CoupleState, onClose: () -> Unit, onReload: () -> Unit) {
    val pet = stringResource(R.string.diary_your_pet)
    // No banner is ever passed, so its dismiss callback has nothing to do.
    PaperSheet(
        title = stringResource(R.string.diary_title, pet),
        onClose = onClose,
        banner = null,
        onDismissBanner = {},
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InkText(livesWith(couple), SelmelioType.body(13f, FontWeight.Bold).fade(0.6f))
            // The checks run in order and only the first match shows. With no pages, a failure
            // wins over the loading state, so a failed first load offers a reload instead of
            // loading forever. An unloaded diary shows loading. A loaded diary shows the egg text
            // for an egg-stage pet and the empty text otherwise. Once any page exists, the list
            // shows regardless of the failed or loaded flags.
            when {
                state.pages.isEmpty() && state.failed -> {
                    InkText(stringResource(R.string.diary_unreachable), SelmelioType.body(16f, FontWeight.Black))
                    SoftButton(stringResource(R.string.diary_try_again), Color.White, onReload)
                }
                state.pages.isEmpty() && !state.loaded ->
                    InkText(stringResource(R.string.diary_loading), SelmelioType.body(16f, FontWeight.Black))
                state.pages.isEmpty() && couple.myPet.stage == Stage.EGGY -> {
                    InkText(stringResource(R.string.diary_egg_title), SelmelioType.body(18f, FontWeight.Black))
                    InkText(stringResource(R.string.diary_egg_sub), SelmelioType.body(14f, FontWeight.Bold).fade(0.7f))
                }
                state.pages.isEmpty() -> {
                    InkText(stringResource(R.string.diary_empty_title), SelmelioType.body(18f, FontWeight.Black))
                    InkText(stringResource(R.string.diary_empty_sub), SelmelioType.body(14f, FontWeight.Bold).fade(0.7f))
                }
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keying by page id lets rows keep their place as pages are added. Two pages
                    // with the same id would make the lazy list throw.
                    items(state.pages, key = { it.id }) { DiaryPageCard(it, pet) }
                }
            }
        }
    }
}

/** One page: its day, then the text signed by the pet, or the sealed line. */
@Composable
private fun DiaryPageCard(entry: DiaryEntry, pet: String) {
    // A page can be absent even when the entry is not marked locked.
    val page = entry.page
    Column(
        Modifier
            .fillMaxWidth()
            .sticker(Color.White, radius = 16.dp, lift = 3.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The day label is shown on every entry, sealed or not.
        InkText(stringResource(R.string.diary_page_label, entry.day), SelmelioType.body(13f, FontWeight.Black).fade(0.6f))
        // A sealed entry and an entry without page content both show the sealed line, so page.text
        // below is only read when a page exists.
        if (entry.isLocked || page == null) {
            InkText(stringResource(R.string.diary_page_locked), SelmelioType.body(15f, FontWeight.Bold))
        } else {
            InkText(page.text, SelmelioType.body(16f, FontWeight.Bold))
            // The signature uses the same pet label as the sheet title.
            InkText(stringResource(R.string.diary_signature, pet), SelmelioType.body(14f, FontWeight.Black))
        }
    }
}
