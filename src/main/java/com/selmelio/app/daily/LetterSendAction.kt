/*
 * Copies the model's text, photo, memo, draft and opening day into a single send call on the
 * store, then resets the sending flag whatever the result.
 */
package com.selmelio.app.daily

// Sealing the letter: store it, and close the sheet only when the store reports success.
class LetterSendAction(
    private val store: LetterStore,
    private val model: LetterComposerModel,
    private val close: () -> Unit,
) {
    suspend fun run() {
        val text = model.text
        val photo = model.photo
        val memo = model.memo
        val day = model.dayToSend(LetterWhen.today()).toString()
        val draft = model.draft
        val ok = store.send(
            text,
            photo,
            memo,
            day,
            draft,
        )
        // This is cleared on failure too, so canSend can become true again and the user can retry.
        model.sending = false
        if (ok) close()
    }
}
