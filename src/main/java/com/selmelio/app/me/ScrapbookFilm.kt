/*
 * The hatch film under a scrapbook page. filmInputs picks which pet, maker and egg wrap a
 * "hatched" entry's film is made from. rememberScrapbookFilmDeps builds the dependencies the
 * viewer gets: one HatchFilmJob per watched page, drawing into the cache's films folder.
 * ScrapbookFilmSection keeps one ScrapbookPageFilm per page: it renders the film while the page is
 * showing (or once watch is tapped), plays the finished file once and then holds its last frame,
 * and offers share; a jammed render or a failed playback shows a retry.
 */
package com.selmelio.app.me

import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.pet.HatchFilmJob
import com.selmelio.app.pet.MediaCodecFilmEncoder
import com.selmelio.app.pet.platformFrames
import com.selmelio.app.pet.rememberFilmShare
import com.selmelio.core.art.HatchFilm
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.art.EggWrap
import com.selmelio.core.model.Mood
import com.selmelio.core.model.ScrapbookEntry
import java.io.File

/**
 * The film of a "hatched" entry: my pet came from the egg my partner made and wrapped for me,
 * their pet from the egg I made and wrapped for them. Any other entry, or a pet that is not one of
 * the couple's two, has no film.
 */
fun filmInputs(entry: ScrapbookEntry, couple: CoupleState, receivedWrap: EggWrap, inviteWrap: EggWrap): FilmInputs? {
    if (entry.kind != "hatched") return null
    return when (entry.petId) {
        couple.myPet.id -> FilmInputs(couple.myPet, couple.partner.name, receivedWrap)
        couple.theirPet.id -> FilmInputs(couple.theirPet, couple.me.name, inviteWrap)
        else -> null
    }
}

/** The scrapbook's film dependencies; each watched page gets its own job. */
@Composable
fun rememberScrapbookFilmDeps(receivedWrap: EggWrap, inviteWrap: EggWrap, onShared: () -> Unit): ScrapbookFilmDeps {
    val context = LocalContext.current
    return remember(receivedWrap, inviteWrap, onShared) {
        ScrapbookFilmDeps(
            receivedWrap = receivedWrap,
            inviteWrap = inviteWrap,
            onShared = onShared,
            newJob = { inputs ->
                HatchFilmJob(
                    File(context.cacheDir, "films"),
                    { MediaCodecFilmEncoder() },
                    platformFrames(
                        context,
                        { HatchFilm.Facts(inputs.pet.design.name, inputs.maker, true) },
                        { inputs.wrap },
                        { inputs.pet.look(Mood.RADIANT) },
                    ),
                )
            },
        )
    }
}

/** The film strip under one page, [width] wide. */
@Composable
fun ScrapbookFilmSection(
    inputs: FilmInputs,
    deps: ScrapbookFilmDeps,
    visible: Boolean,
    width: Dp,
    animationsOff: Boolean,
) {
    val scope = rememberCoroutineScope()
    // One film per page, kept while the page is composed and discarded when it leaves.
    val film = remember(inputs, deps) { ScrapbookPageFilm(deps.newJob, scope) }
    DisposableEffect(film) { onDispose { film.leave() } }
    var watching by remember(film) { mutableStateOf(deps.startOnOpen) }
    // The render starts once the page is showing and watch was asked for.
    LaunchedEffect(film, visible, watching) { if (visible && watching) film.watch(inputs) }
    val job by film.job.collectAsState()
    val state = job?.state?.collectAsState()?.value
    val share = rememberFilmShare(deps.onShared)
    val ink = Color(0xFF2B1236)
    Column(
        Modifier
            .width(width)
            .sticker(Color.White, 20.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val file = state?.file
        when {
            !watching -> {
                val hint = stringResource(R.string.scrapbook_film_watch_hint)
                Chip(
                    stringResource(R.string.scrapbook_film_watch),
                    Modifier
                        .clickable { watching = true }
                        .semantics { onClick(label = hint) { watching = true; true } },
                    fill = Color(0xFFFFD23F),
                )
            }
            state?.failed == true -> {
                InkText(stringResource(R.string.hatch_film_jammed), SelmelioType.body(14f, FontWeight.Bold).copy(color = ink))
                Chip(stringResource(R.string.card_retry), Modifier.clickable { film.leave(); film.watch(inputs) })
            }
            file != null -> {
                InkText(stringResource(R.string.scrapbook_film_ready), SelmelioType.hand(18f).copy(color = ink))
                FilmPlayer(file, film, animationsOff)
                Chip(stringResource(R.string.scrapbook_film_share), Modifier.clickable { share(file) }, fill = Color(0xFFC9F5DF))
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InkSpinner(size = 18.dp)
                val progress = state?.progress
                InkText(
                    if (progress == null) stringResource(R.string.hatch_film_making)
                    else stringResource(R.string.hatch_film_percent, (progress * 100).toInt()),
                    SelmelioType.body(14f, FontWeight.Bold).copy(color = ink),
                )
            }
        }
    }
}

/**
 * Plays [file] once and then holds its last frame; a later prepare (after a configuration change)
 * seeks to the end instead of replaying. With animations off the film is shown at its last frame.
 */
@Composable
private fun FilmPlayer(file: File, film: ScrapbookPageFilm, animationsOff: Boolean) {
    val playback = remember(file) { FilmPlayback().also { if (animationsOff) it.prepared() } }
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                setOnPreparedListener { player ->
                    when (playback.prepared()) {
                        PrepareAction.START -> start()
                        PrepareAction.SEEK_TO_END -> player.seekTo(player.duration)
                    }
                }
                setOnCompletionListener { playback.completed() }
                setOnErrorListener { _, _, _ -> film.playbackFailed(); true }
                setVideoPath(file.absolutePath)
            }
        },
        modifier = Modifier.aspectRatio(1f),
    )
}
