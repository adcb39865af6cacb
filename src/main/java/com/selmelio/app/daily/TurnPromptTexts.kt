/*
 * Maps a prompt format and a numeric id to its fixed English prompt text. Each format has its own
 * list, and the id is simply a position in that list. Lookups never throw: an id outside the list
 * gives null, and the caller is left to handle the missing prompt.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.TurnFormat

/**
 * Prompt text for each [TurnFormat], looked up by prompt id.
 */
object TurnPromptTexts {

    /**
     * There are sixty doodle prompts, so valid DOODLE ids are 0 to 59. An id is a list position,
     * so inserting or reordering entries changes what an existing id returns, while appending
     * keeps earlier ids stable.
     */
    private val DOODLE = listOf(
        "draw your pet in a tiny hat",
        "draw what you ate today",
        "draw our next snack",
        "draw a very sleepy cloud",
        "draw a flower for me",
        "draw your mood as weather",
        "draw a house for our pets",
        "draw the moon with a face",
        "draw a cat doing yoga",
        "draw a heart with legs",
        "draw your favorite shoes",
        "draw a sandwich with feelings",
        "draw the view from your window",
        "draw a tiny dragon",
        "draw us on a picnic",
        "draw a mug of cozy",
        "draw a fish in a bowtie",
        "draw a balloon with a secret",
        "draw your pet's dream",
        "draw a bumpy road trip",
        "draw a ghost who is shy",
        "draw the silliest hat",
        "draw a sleepy sun",
        "draw a bee in love",
        "draw your morning face",
        "draw a snail with a jetpack",
        "draw a cake for no reason",
        "draw a rainy day nap",
        "draw a robot with a crush",
        "draw a tree hugging a tree",
        "draw something round and happy",
        "draw a tiny castle",
        "draw a duck on a bike",
        "draw the best pillow",
        "draw a star wearing socks",
        "draw your day in one squiggle",
        "draw a mountain with a scarf",
        "draw a puddle jumper",
        "draw a frog on a lily",
        "draw a kiss in a bottle",
        "draw a cloud with a cold",
        "draw our dream couch",
        "draw a pizza with a smile",
        "draw a bird singing to you",
        "draw a sneaky cookie",
        "draw a lighthouse of love",
        "draw a bear in a teacup",
        "draw an umbrella for two",
        "draw the coziest blanket",
        "draw a cactus who wants hugs",
        "draw a rocket to my heart",
        "draw a sleepy bunny",
        "draw a very proud egg",
        "draw a rainbow in a hurry",
        "draw a snowman in summer",
        "draw a wobbly tower",
        "draw a tiny garden",
        "draw a sleepy whale",
        "draw a dancing noodle",
        "draw a gift with a bow",
    )

    /**
     * This list also has sixty entries, ids 0 to 59, indexed independently of the doodle list, so
     * the same id names unrelated prompts in different formats. The same position rule applies
     * when editing it.
     */
    private val WORD = listOf(
        "one word for your mood",
        "a word that means home",
        "a word for our next trip",
        "a snack you could eat now",
        "a word that makes you smile",
        "your pet's secret name",
        "a color you love today",
        "a word for how i feel",
        "a silly sound word",
        "an animal you would be",
        "a word for a cozy night",
        "a word for the weekend",
        "a food that feels like a hug",
        "a word for our love",
        "a word for tomorrow",
        "a place you would nap",
        "a word you say too much",
        "a word that sounds cute",
        "a word for rainy days",
        "a word for sunshine",
        "a drink you need now",
        "a word for my laugh",
        "a word for your day",
        "a song title in one word",
        "a word for a long hug",
        "a flower for me",
        "a weather for today",
        "a word that starts with m",
        "a word that starts with s",
        "a word for butterflies",
        "a word for sleepy",
        "a word for a surprise",
        "a word for adventure",
        "a word for dessert",
        "a word for midnight",
        "a word for morning",
        "a word for a kiss",
        "a word for giggles",
        "a word for our pets",
        "a word for snuggles",
        "a word for a good friend",
        "a word for a warm blanket",
        "a word for a long walk",
        "a word for popcorn",
        "a word for a movie night",
        "a word for stars",
        "a word for a tiny win",
        "a word for a big feeling",
        "a word for playful",
        "a word for brave",
        "a word for gentle",
        "a word for sparkly",
        "a word for a lazy sunday",
        "a word for mischief",
        "a word for sweet dreams",
        "a word for you",
        "a word for us",
        "a word for a hello",
        "a word for a goodnight",
        "a word for a little joy",
    )

    /**
     * There are only forty dares, ids 0 to 39, so an id that is valid for DOODLE or WORD, such as
     * 45, returns null here.
     */
    private val DARE = listOf(
        "do a silly dance and tell me",
        "send a hug in your best voice",
        "make a funny face and keep it",
        "tell your pet a secret",
        "drink a glass of water for me",
        "stretch like a cat",
        "hum a song for ten seconds",
        "do five jumping jacks",
        "smile at a stranger",
        "write a tiny compliment for someone",
        "text a friend something kind",
        "take a deep breath, three times",
        "tidy one small corner",
        "step outside for a minute",
        "eat something colorful",
        "say i love you out loud",
        "walk like a penguin",
        "wave at the sky",
        "do a happy shimmy",
        "tell me your best joke",
        "give yourself a high five",
        "make your bed super fancy",
        "dance while you brush your teeth",
        "say thank you to something",
        "sing the alphabet backwards, almost",
        "balance on one foot",
        "make up a handshake",
        "hug a pillow like it's me",
        "do your best sleepy yawn",
        "pretend to be a pet for a minute",
        "find something blue",
        "find something cute nearby",
        "tell a stranger's dog hi",
        "pick a new favorite song",
        "write my name in the air",
        "do a slow motion run",
        "wiggle your toes",
        "tell me one thing you're proud of",
        "say something nice to the mirror",
        "put on silly socks",
    )

    /**
     * The when is an expression over the enum with no else branch, so adding a TurnFormat constant
     * stops compiling until it gets a list here.
     */
    fun text(format: TurnFormat, id: Int): String? = when (format) {
        // getOrNull returns null for negative ids too; for example, text(DOODLE, 0) is "draw your
        // pet in a tiny hat" and text(DOODLE, 60) is null.
        TurnFormat.DOODLE -> DOODLE.getOrNull(id)
        // text(WORD, 59) gives "a word for a little joy", the last entry, and 60 falls off the
        // end.
        TurnFormat.WORD -> WORD.getOrNull(id)
        // text(DARE, 39) gives "put on silly socks", while text(DARE, -1) gives null rather than
        // throwing.
        TurnFormat.DARE -> DARE.getOrNull(id)
    }
}
