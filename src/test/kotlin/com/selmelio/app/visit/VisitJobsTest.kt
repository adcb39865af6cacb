package com.selmelio.app.visit

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.selmelio.core.api.LiveConnection
import com.selmelio.core.api.LiveMessage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import androidx.compose.ui.test.hasContentDescription
import com.selmelio.app.FromStart
import com.selmelio.app.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitJobsTest : FromStart() {
    init {
        // On a phone androidx.startup brings the process lifecycle up with the process (the live line follows it);
        // Robolectric starts no providers, so the host does what ProcessLifecycleInitializer does.
        val context = ApplicationProvider.getApplicationContext<Context>()
        for (name in listOf("androidx.lifecycle.LifecycleDispatcher", "androidx.lifecycle.ProcessLifecycleOwner")) {
            Class.forName(name).getDeclaredMethod("init", Context::class.java).apply { isAccessible = true }.invoke(null, context)
        }
    }

    /** Job 2: holding together with the other phone makes a hug; both thumbs down make a thumb kiss, over the live line. */
    @Test
    fun hugAndThumbKiss() {
        val partner = home()
        val open = AtomicBoolean()
        val frames = CopyOnWriteArrayList<LiveMessage>()
        val line = LiveConnection(partner.api, { frames += it }, { open.set(it) }, log = {})
        line.connect()
        try {
            until("partner live") { open.get() }
            tap(hasContentDescription(text(R.string.tab_visit)))
            // The hug button loses its "reconnecting" once the app's own line is up.
            val hug = hasContentDescription(text(R.string.hug_a11y))
            reach(hug)
            line.sendHold(true)
            app.onNode(hug).scrolled().performSemanticsAction(SemanticsActions.OnClick)
            until("partner sees the squeeze") { frames.any { it is LiveMessage.Squeeze } }
            until("hug") { partner.api.events().events.any { it.isHug } }
            app.onNode(hug).performSemanticsAction(SemanticsActions.OnClick)
            line.sendHold(false)

            tap(hasContentDescription(text(R.string.together_tab_kiss_a11y), substring = true))
            line.sendTouch(0.5, 0.5)
            val pad = hasContentDescription(text(R.string.thumb_a11y), substring = true)
            reach(pad)
            app.onNode(pad).scrolled().performSemanticsAction(SemanticsActions.OnClick)
            until("thumb kiss") { frames.any { it is LiveMessage.ThumbKiss } }
            until("kiss kept") { partner.api.events().events.any { it.isThumbKiss } }
        } finally {
            line.shutdown()
        }
    }
}
