/*
 * Lays out the signed-in app: the selected tab's body above a bar of the five tabs. The Home body
 * stacks the top bar, any message or notice, the bond strip and the home cards over the room
 * backdrop. Every tab body arrives as a lambda, so only the selected one composes, and every tap
 * goes back out through the callbacks; the selected tab itself is owned by the caller.
 */
package com.selmelio.app.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker
import com.selmelio.app.shop.RoomUi
import com.selmelio.core.model.Season

/** Cell size of the room backdrop's gingham behind the Home body. */
private val ROOM_CELL = 30.dp

/**
 * The tabbed home. A null [state] means the home state has not arrived yet, so the Home body shows
 * a spinner under the bars. [requestedTab] is a tab someone asked to open (a push, a shortcut);
 * it is handed to [onSelectTab] once and then reported handled. [onTabShown] runs each time the
 * selected tab becomes [shownTab].
 */
@Composable
fun TabsScreen(
    state: HomeState?,
    onRefresh: () -> Unit,
    modifier: Modifier,
    tab: Tab,
    message: String?,
    onOpenAccount: () -> Unit,
    topBar: @Composable () -> Unit,
    usTab: @Composable () -> Unit,
    homeTab: @Composable () -> Unit,
    chatTab: @Composable () -> Unit,
    treatsTab: @Composable () -> Unit,
    notice: Int?,
    onClearNotice: () -> Unit,
    questionCard: @Composable () -> Unit = {},
    turnCard: @Composable () -> Unit = {},
    bondStrip: @Composable () -> Unit = {},
    partnerBondOpen: Boolean = true,
    onOpenMoodPicker: () -> Unit = {},
    onOpenPartnerMood: () -> Unit = {},
    accountPane: @Composable () -> Unit = {},
    onOpenRoom: () -> Unit = {},
    onOpenShelf: () -> Unit = {},
    onOpenSeason: () -> Unit = {},
    seasonOpen: Boolean = false,
    onSeasonSeen: (Season) -> Unit = {},
    cardOfferActions: CardOfferActions = CardOfferActions(),
    room: RoomUi? = null,
    shownTab: Tab? = null,
    onTabShown: () -> Unit = {},
    requestedTab: Tab? = null,
    onRequestedTabHandled: () -> Unit = {},
    stickerActions: StickerPetActions? = null,
    moodRow: @Composable () -> Unit = {},
    dayScene: @Composable () -> Unit = {},
    visitors: @Composable () -> Unit = {},
    gameInvitation: @Composable () -> Unit = {},
    cuddleOpen: Boolean = false,
    daySceneOpen: Boolean = false,
    babyActions: BabyHomeActions = BabyHomeActions(),
    onSelectTab: (Tab) -> Unit = {},
    visitTab: @Composable () -> Unit = {},
) {
    // The home state is fetched again each time this screen enters composition.
    LaunchedEffect(Unit) { onRefresh() }
    // A requested tab is opened once, then handed back as handled.
    LaunchedEffect(requestedTab) {
        if (requestedTab != null) {
            onSelectTab(requestedTab)
            onRequestedTabHandled()
        }
    }
    LaunchedEffect(tab, shownTab) { if (tab == shownTab) onTabShown() }
    // The season counts as seen once its sheet is open.
    val season = state?.season
    LaunchedEffect(seasonOpen, season) { if (seasonOpen && season != null) onSeasonSeen(season) }
    // While a full-screen scene lies over Home, the tabs underneath are hidden from screen readers.
    val covered = cuddleOpen || daySceneOpen || seasonOpen
    Column(modifier.fillMaxSize()) {
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .semantics { if (covered) invisibleToUser() },
        ) {
            when (tab) {
                Tab.Home -> HomeBody(
                    state, message, notice, onClearNotice, onOpenAccount, topBar, homeTab, questionCard, turnCard,
                    bondStrip, partnerBondOpen, onOpenMoodPicker, onOpenPartnerMood, onOpenRoom, onOpenShelf,
                    onOpenSeason, cardOfferActions, room, stickerActions, moodRow, dayScene, visitors, gameInvitation,
                    babyActions, onSelectTab,
                )
                Tab.Visit -> visitTab()
                Tab.Chat -> chatTab()
                Tab.Us -> Column(Modifier.fillMaxSize()) {
                    usTab()
                    accountPane()
                }
                Tab.Treats -> treatsTab()
            }
        }
        TabBar(tab, onSelectTab, Modifier.semantics { if (covered) invisibleToUser() })
    }
}

/** The Home tab's body, scrolling over the room backdrop. */
@Composable
private fun HomeBody(
    state: HomeState?,
    message: String?,
    notice: Int?,
    onClearNotice: () -> Unit,
    onOpenAccount: () -> Unit,
    topBar: @Composable () -> Unit,
    homeTab: @Composable () -> Unit,
    questionCard: @Composable () -> Unit,
    turnCard: @Composable () -> Unit,
    bondStrip: @Composable () -> Unit,
    partnerBondOpen: Boolean,
    onOpenMoodPicker: () -> Unit,
    onOpenPartnerMood: () -> Unit,
    onOpenRoom: () -> Unit,
    onOpenShelf: () -> Unit,
    onOpenSeason: () -> Unit,
    cardOfferActions: CardOfferActions,
    room: RoomUi?,
    stickerActions: StickerPetActions?,
    moodRow: @Composable () -> Unit,
    dayScene: @Composable () -> Unit,
    visitors: @Composable () -> Unit,
    gameInvitation: @Composable () -> Unit,
    babyActions: BabyHomeActions,
    onSelectTab: (Tab) -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        if (room != null) HomeRoomBackdrop(room, ROOM_CELL, Modifier.fillMaxSize())
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val cardWidth = maxWidth - 32.dp
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                topBar()
                if (message != null) Banner(message, onOpenAccount)
                if (notice != null) Banner(pluralStringResource(R.plurals.streak_saved, notice, notice), onClearNotice)
                bondStrip()
                if (state == null) {
                    val loading = stringResource(R.string.home_loading_a11y)
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = 160.dp).semantics { contentDescription = loading },
                        contentAlignment = Alignment.Center,
                    ) { InkSpinner(28.dp) }
                    return@Column
                }
                // The pet, with the sticker menu offered to screen readers as custom actions.
                val stickerA11y = stickerActions?.let { stickerCustomActions(it) }
                Box(
                    Modifier.fillMaxWidth().semantics {
                        if (stickerA11y != null) customActions = stickerA11y
                    },
                ) { homeTab() }
                state.rescue?.let { rescue ->
                    StreakRescueCard(rescue, onVisit = { onSelectTab(Tab.Visit) })
                }
                state.offer?.let { offer ->
                    CardOfferSticker(
                        offer,
                        state.petName,
                        cardWidth,
                        cardOfferActions.onOpen,
                        cardOfferActions.onDismiss,
                        Modifier.padding(horizontal = 16.dp),
                    )
                }
                // The mood stickers, the baby and the visitors belong to the partner bond only.
                if (partnerBondOpen) {
                    if (state.myVibe == null && !state.practice) {
                        SoftButton(stringResource(R.string.daily_mood_title), Color.White, onOpenMoodPicker, Modifier.padding(horizontal = 16.dp))
                    }
                    // My mood sticker opens the picker again; the partner's bubble opens their mood card.
                    if (!state.practice && (state.myVibe != null || state.partnerMood != null)) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (state.myVibe != null) MoodStickerButton(state.myVibe, onOpenMoodPicker)
                            state.partnerMood?.let { PartnerMoodBubble(it, state.partnerName, onOpenPartnerMood, Modifier.weight(1f)) }
                        }
                    }
                    HomeBabyCard(state, babyActions)
                    visitors()
                }
                gameInvitation()
                turnCard()
                questionCard()
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    EntryCard(stringResource(R.string.room_entry_title), stringResource(R.string.room_entry_sub), onOpenRoom, Modifier.weight(1f))
                    EntryCard(stringResource(R.string.shelf_entry_title), stringResource(R.string.shelf_entry_sub), onOpenShelf, Modifier.weight(1f))
                }
                if (state.season != null) {
                    SoftButton(stringResource(R.string.season_goal_title), Color(0xFFFFE694), onOpenSeason, Modifier.padding(horizontal = 16.dp))
                }
            }
        }
        // The mood row (the cuddle scene) and the day scene, partner bond only, lie over the
        // scrolling body: their cards scroll on their own and can't be measured inside the body's
        // scroll.
        if (state != null && partnerBondOpen) {
            Box(
                Modifier.fillMaxWidth().semantics {
                    customActions = listOf(
                        androidx.compose.ui.semantics.CustomAccessibilityAction(state.partnerName) {
                            onOpenPartnerMood(); true
                        },
                    )
                },
            ) { moodRow() }
            dayScene()
        }
    }
}

/** The baby: the naming card while one is offered, the hatched baby once there is one. */
@Composable
private fun HomeBabyCard(state: HomeState, actions: BabyHomeActions) {
    val baby = state.baby ?: return
    val card = baby.card
    if (card != null) {
        BabyProposalCard(
            card,
            baby.coupleId,
            state.partnerName,
            baby.name.ifEmpty { null },
            actions.busy,
            actions.onPropose,
            actions.onAccept,
            actions.onDrop,
            Modifier.padding(horizontal = 16.dp),
            actions.announce,
            actions.prefillName,
        )
    }
    baby.hatched?.let { BabyBuddy(it, Modifier.padding(horizontal = 16.dp)) }
}

/** A one-line sticker banner; tapping it runs [onTap]. */
@Composable
private fun Banner(text: String, onTap: () -> Unit) {
    InkText(
        text,
        SelmelioType.body(15f, FontWeight.Black),
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .sticker(Color(0xFFFFE4CF), radius = 16.dp, lift = 3.dp)
            .clickable(remember { MutableInteractionSource() }, null, role = Role.Button, onClick = onTap)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
}

/** A small card that opens one of the shared spaces. */
@Composable
private fun EntryCard(title: String, subtitle: String, onOpen: () -> Unit, modifier: Modifier) {
    Column(
        modifier
            .sticker(Color.White, radius = 18.dp, lift = 3.dp)
            .clickable(remember { MutableInteractionSource() }, null, role = Role.Button, onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        InkText(title, SelmelioType.body(15f, FontWeight.Black))
        InkText(subtitle, SelmelioType.hand(16f))
    }
}

/** The bottom bar: one drawn icon and label per tab; the selected tab is fully opaque. */
@Composable
private fun TabBar(selected: Tab, onSelect: (Tab) -> Unit, modifier: Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .sticker(Color.White, radius = 24.dp, lift = 0.dp)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        Tab.entries.forEach { tab ->
            val label = stringResource(tab.label)
            val isSelected = tab == selected
            val alpha = if (isSelected) 1f else 0.45f
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clickable(remember { MutableInteractionSource() }, null, role = Role.Tab) { onSelect(tab) }
                    .clearAndSetSemantics {
                        contentDescription = label
                        role = Role.Tab
                        this.selected = isSelected
                        onClick(label) { onSelect(tab); true }
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Canvas(Modifier.size(28.dp)) { drawTabIcon(tab, alpha) }
                InkText(label, SelmelioType.body(11f, FontWeight.Black).let { it.copy(color = it.color.copy(alpha = alpha)) })
            }
        }
    }
}
