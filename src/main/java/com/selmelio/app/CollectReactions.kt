package com.selmelio.app

import com.selmelio.app.live.LiveReaction
import com.selmelio.app.pet.ReactionSqueaks
import com.selmelio.app.signin.SignInViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects [LiveReaction]s and plays each one through [ReactionSqueaks],
 * launching every playback in [scope] so collection never waits on a sound.
 */
suspend fun collectReactions(vm: SignInViewModel, scope: CoroutineScope, squeaks: ReactionSqueaks): Nothing =
    vm.live.reactions.collect { r ->
        scope.launch { squeaks.play(r) }
    }
