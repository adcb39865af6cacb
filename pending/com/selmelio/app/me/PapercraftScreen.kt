/*
 * Spare copy: the dialog body of PapercraftContent as first found, built on a PaperDialogBody and
 * model members (state, moodCaption, mark, font, thumb, setMark, setNames, openInViewer,
 * printAndScrapbook, layoutRenderedAt) that PapercraftModel does not have. PapercraftContent in
 * pending/ now hosts PapercraftContentBody instead.
 */
package com.selmelio.app.me

@Composable
internal fun PapercraftContent(
    model: PapercraftModel,
    onClose: () -> Unit,
    scrollToControls: Boolean = false,
) {
    // Remembered so the receiver gets the same lambda instance across recompositions until the
    // model changes.
    val onChosen = remember(model) { { model.chosen() } }
    CardChosenReceiver(onChosen)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = BgColor, border = BorderStroke(1.dp, HairlineColor),
        ) {
            PaperDialogBody(
                state = model.state, mood = model.mood, moodCaption = model.moodCaption,
                mark = model.mark, font = model.font, thumb = model.thumb,
                twoUp = model.pets.size == 2, petNames = model.names,
                onMood = model::select, onMark = model::setMark, onNames = model::setNames,
                onOpen = model::openInViewer, onPrint = model::printAndScrapbook, onClose = onClose,
                onPreviewLayoutChanged = model::layoutRenderedAt, scrollToControls = scrollToControls,
            )
        }
    }
}
