/*
 * Spare copy: the body of SelmelioApp's screen switch as it stood in SelmelioAppKt.kt. It routes
 * screens and view-model members of another app (DraftScreen, TabbedHome, WaitingForKitScreen,
 * TapToStartScreen, SignInScreen, vm.petKit, vm.detail, vm.feel, Screen.Move/BootKeys ...) that
 * exist nowhere in this code. SelmelioApp now hands each screen to SelmelioAppScreen (from
 * SelmelioAppKt.2.kt), which routes this app's Screen values. Not compiled.
 */
package com.selmelio.app

private fun foreignScreenSwitch() {
            when (s) {
                // Draws nothing while resuming on Welcome.
                null -> Unit
                // The draft editor plays squeaks through draftActions but records memos with
                // actions.recorder and plays them through the shared memos, so draft audio also
                // stops any memo in progress.
                Screen.Draft -> DraftScreen(
                    detail = draftState.detail,
                    phase = draftState.phase,
                    card = draftMakeState.card,
                    actions = draftActions,
                    memos = memos,
                    memoRecorder = actions.recorder,
                    onDraftMemo = vm.detail::recordDraftMemo,
                    onAddSticker = vm.detail::addDraftSticker,
                    onRemoveSticker = vm.detail::removeDraftSticker,
                    onAppearance = vm.detail::setDraftAppearance,
                    onWearables = vm.detail::setDraftWearables,
                    onBg = vm.detail::setDraftBg,
                    onSticker = vm.rewards::placeDraftSticker,
                    onStatus = vm.detail::setDraftStatus,
                    onLimits = vm.detail::setDraftLimits,
                    onSeal = vm.detail::seal,
                    onBack = vm.detail::backFromDraft,
                )
                // initialTab is passed only once homeOpenedOnce is true, and is null before that;
                // loadGrowth is taken from vm.detailLoaders(null) on each recomposition, while
                // loadExplore and loadExpression call detailLoaders only when invoked; a reaction
                // falls back to the SNAP_SELF entry when the key has none; chatReady is false when
                // login is null or when either its familyId or petId is empty.
                Screen.Home -> TabbedHome(
                    loadKit = vm.petKit,
                    foodFor = vm.detail::foodState,
                    memos = memos,
                    memoRecorder = actions.recorder,
                    cameraCapture = remember { AndroidCameraCapture(context.applicationContext) },
                    onVisitError = vm::showMessage,
                    forgetFood = vm.detail::forgetFood,
                    sweepFood = vm.detail::sweepFood,
                    anyTime = talkState.anyTime,
                    maxSqueakMs = SqueakActions.SQUEAK_MAX_MS,
                    actions = talkActions,
                    onAddAnyTime = vm.talk::addAnyTime,
                    onRemoveAnyTime = vm.talk::removeAnyTime,
                    onMoveAnyTime = vm.talk::moveAnyTime,
                    state = state,
                    onRevealParent = vm.requestEmail,
                    paired = pairingState.paired,
                    loadDictionary = vm.petDictionary,
                    onShow = { pet, gesture -> vm.show(pet, gesture, GestureSource.PARENT_APP) },
                    loadFixits = vm.detail::fixitsFor,
                    showToy = vm.detail::showToy,
                    loadSupply = vm.detail::supplyFor,
                    showSupply = vm.detail::showSupply,
                    loadExplore = { vm.detailLoaders(it).loadExplore() },
                    goExplore = vm.detail::goExplore,
                    missionPick = vm.detail::missionPick,
                    continueMission = vm.detail::continueMission,
                    closeMission = vm.detail::closeMission,
                    otherUsersHere = state.otherUsersHere,
                    loadFeelings = vm.detail::loadFeelings,
                    feel = vm.feel::feel,
                    deletePet = vm.detail::deletePet,
                    deleteRadio = vm.detail::deleteRadio,
                    radio = vm.detail.radio,
                    hearRadio = vm.hearRadio,
                    loadExpression = { pet, mood, ref -> vm.detailLoaders(pet).loadExpression(mood, ref) },
                    loadGrowth = vm.detailLoaders(null).loadGrowth,
                    memberModifier = { pet, gesture -> vm.detail.member(pet, gesture) },
                    feelModifier = { pet, mood -> vm.feel.latest(pet, mood) },
                    talkPulse = vm.talkPulses,
                    talkTarget = { vm.detail.tileAt(it) },
                    onSeeAll = { pet, loaders, openThreads ->
                        vm.seeAllPulses(
                            pet, state.login?.familyId.orEmpty(), loaders.loadActivity,
                            vm.detail.threadsTarget(openThreads),
                        )
                    },
                    recentMessages = state.recentMessages,
                    recentVersion = state.recentVersion,
                    onMarkRecentsRead = vm::onMarkRecentsRead,
                    activitySince = state.activitySince,
                    markActivitySeen = vm::markActivitySeen,
                    onMenuAction = { action ->
                        when (action) {
                            // Only these menu actions are handled here; any other SettingsAction
                            // reaches the else branch and does nothing at this level.
                            SettingsAction.LoseSession -> vm.loseSession()
                            SettingsAction.SignOut -> vm.signOut()
                            SettingsAction.DeviceOff -> vm.deviceOff()
                            SettingsAction.FreezeAll -> vm.freezeAll()
                            SettingsAction.ThawAll -> vm.thawAll()
                            SettingsAction.Rotate -> vm.rotate()
                            SettingsAction.Unpair -> vm.unpair()
                            SettingsAction.ShowedPairingCode -> vm.showedPairingCode()
                            else -> Unit
                        }
                    },
                    initialTab = (requestedTabState.value ?: state.requestedTab)
                        .takeIf { state.homeOpenedOnce },
                    onTabChosen = { vm.onTabChosen(it) },
                    initialEvent = requestedEventState.value ?: state.requestedEvent,
                    petName = state.login?.pet?.name.orEmpty(),
                    chatReady = state.login?.let { it.familyId.isNotEmpty() && it.petId.isNotEmpty() } ?: false,
                    thread = state.thread,
                    dialogue = state.threadDialogue,
                    canPost = state.canPost,
                    reported = { state.reportedKeys[it] == true },
                    reaction = { state.reactions[it] ?: state.reactions[SNAP_SELF] },
                    onReact = vm::onReact,
                    onThreadSince = vm::onThreadSince,
                    onPost = vm::onPost,
                    onReportMessage = vm::onReportMessage,
                    onReadMessage = vm::onReadMessage,
                    onMarkSeen = vm::onMarkSeen,
                    onSeen = vm::onSeen,
                    onDelivered = vm::onDelivered,
                    onTimedOut = vm::onTimedOut,
                    delete = { kind, chapterId -> vm.deleteChapter(chapterId, kind) },
                    editChapter = { kind, id, text -> vm.editChapter(id, text, kind) },
                    addChapter = { kind, id, text -> vm.addChapter(id, text, kind) },
                )
                // onSet gets the step as a string; valueOf throws on a name that is not a Step
                // constant, runCatching turns that into null, and the call is then skipped instead
                // of crashing.
                Screen.Make -> MakePetScreen(
                    card = makeState.card,
                    kit = makeState.kit,
                    recording = makeState.recording,
                    peek = makeState.peek,
                    maxSqueakMs = SqueakActions.SQUEAK_MAX_MS,
                    actions = actions,
                    onStep = vm.make::setStep,
                    onPick = vm.make::pick,
                    onShiftTone = vm.make::shiftTone,
                    onSet = { s, kind, index ->
                        runCatching { MakePetViewModel.Step.valueOf(s) }.getOrNull()?.let { step ->
                            vm.make.set(step, kind, index)
                        }
                    },
                    onWearable = vm.make::toggleWearable,
                    onPeek = vm.make::peek,
                    onBg = vm.make::setBg,
                    onName = vm.make::setName,
                    onSpecies = vm.make::setSpecies,
                    onRandom = vm.make::randomize,
                    onHatch = vm.make::hatch,
                )
                // Waiting shows the forecast and home reference and can ask the model to resend
                // the hatch.
                Screen.Waiting -> WaitingForKitScreen(forecast = state.forecast, homeRef = state.homeRef, resendHatch = vm::resendHatch)
                // helloPhrase is null and heardNames is empty when state.hearing is null;
                // forgetPlayed clears the shared memo state so a finished hello memo is not
                // treated as still playing.
                Screen.Hatch -> HatchScreen(
                    phase = hatchState.phase,
                    card = hatchState.card,
                    helloPhrase = state.hearing?.let { helloPhrase(it.pet.name) },
                    actions = actions,
                    heardNames = state.hearing?.heardNames.orEmpty(),
                    onTypeHello = vm.hatch::commitTyped,
                    onHearHello = vm.hatch::settle,
                    onCommitScript = vm.hatch::commitScript,
                    forgetPlayed = memos::forget,
                    onHearHoot = vm.hatch::hearHoot,
                    onSqueakHoot = vm.hatch::squeakHoot,
                    onDiedDown = vm.hatch::diedDown,
                    onReady = { vm.leaveHatch(it) },
                )
                // Move lists the user's pets and hands thaw and add requests back to the view
                // model.
                Screen.Move -> MovePetSheet(
                    pets = state.pets,
                    thaw = vm::thaw,
                    addPet = vm::addPet,
                )
                // MoveKeys and BootKeys show the same screen with the same inputs and differ only
                // in the back flag given to startKeys; MoveKeys is also a forward screen for the
                // confirm haptic while BootKeys is not.
                Screen.MoveKeys -> TapToStartScreen(
                    screen = s,
                    phase = state.facePhase,
                    child = state.child,
                    email = state.email,
                    code = state.code,
                    busy = state.busy,
                    resending = state.resending,
                    message = state.message,
                    onStartAuth = vm::startAuth,
                    onStartMigration = vm::startMigration,
                    onStartNewFamily = vm::startNewFamily,
                    onCode = vm::onCode,
                    onActivate = { vm.startKeys(back = true) },
                )
                // Same wiring as MoveKeys, but activation calls startKeys with back set to false.
                Screen.BootKeys -> TapToStartScreen(
                    screen = s,
                    phase = state.facePhase,
                    child = state.child,
                    email = state.email,
                    code = state.code,
                    busy = state.busy,
                    resending = state.resending,
                    message = state.message,
                    onStartAuth = vm::startAuth,
                    onStartMigration = vm::startMigration,
                    onStartNewFamily = vm::startNewFamily,
                    onCode = vm::onCode,
                    onActivate = { vm.startKeys(back = false) },
                )
                else -> SignInScreen(
                    screen = s,
                    phase = state.facePhase,
                    child = state.child,
                    email = state.email,
                    code = state.code,
                    busy = state.busy,
                    resending = state.resending,
                    message = state.message,
                    onStartAuth = vm::startAuth,
                    onStartMigration = vm::startMigration,
                    onStartNewFamily = vm::startNewFamily,
                    onCode = vm::onCode,
                    onActivate = vm::activate,
                )
            }
}
