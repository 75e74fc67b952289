/*
 * Holds a fixed catalogue of game presets and picks the ones offered for a given event kind. Each
 * GameTemplate carries a set of kind strings in fits. forEvent filters the catalogue twice against
 * that set, once for curated games and once for a general fallback set. It then joins the two
 * lists, curated first, and drops repeated ids. Catalogue order is kept in both lists, so it is
 * also the order in which the presets come out.
 */
package com.renvevia.mobile

object GameTemplates {
    /**
     * Event kind keys are matched by exact, case-sensitive string equality inside fits, so a kind
     * of "Wedding" matches none of these presets.
     */
    private const val WEDDING = "wedding"
    private const val BIRTHDAY = "birthday"

    /** Crowd size threshold. */
    const val MIN_CROWD = 10

    /**
     * One shared set for conference and meeting, so either kind gets the same six curated presets:
     * c-qa, c-pulse, c-from, c-next, c-founded and c-pose.
     */
    private val WORK = setOf("conference", "meeting")

    /**
     * Ids must stay unique: forEvent deduplicates by id and keeps the first match, so a later
     * entry with a repeated id would never be offered. For trivia, correct is an index into
     * options; for example, 1 picks "Saffron" in a-saffron.
     */
    val all: List<GameTemplate> = listOf(
        // --- Wedding ---
        GameTemplate("w-cry", GameKind.Poll, "Who will cry first today? 😭",
            listOf("Bride", "Groom", "Bride's parents", "Groom's parents"),
            fits = setOf(WEDDING)),
        GameTemplate("w-dance", GameKind.Poll, "Best dance move tonight? 💃",
            listOf("Bhangra", "Naagin", "Couple's waltz", "Uncle's freestyle"),
            fits = setOf(WEDDING, BIRTHDAY), handsUp = true),
        GameTemplate("w-honeymoon", GameKind.Poll, "Where should the honeymoon be? ✈️",
            listOf("Maldives", "Bali", "Switzerland", "Goa"),
            fits = setOf(WEDDING)),
        GameTemplate("w-wishes", GameKind.Requests, "Leave a wish for the couple 💌",
            fits = setOf(WEDDING)),
        GameTemplate("w-met", GameKind.Trivia, "Where did the couple first meet? 💞",
            listOf("College", "Office", "At a wedding", "Through family"), 0, setOf(WEDDING),
            needsYourAnswers = true),
        GameTemplate("w-years", GameKind.Trivia, "How long have they been together? ⏳",
            listOf("1–2 years", "3–5 years", "6–9 years", "10+ years"), 0, setOf(WEDDING),
            needsYourAnswers = true),

        // --- Birthday ---
        GameTemplate("b-wish", GameKind.Requests, "Send a birthday wish 🎉",
            fits = setOf(BIRTHDAY)),
        GameTemplate("b-cake", GameKind.Poll, "Which cake should we cut first? 🍰",
            listOf("Chocolate", "Red velvet", "Butterscotch", "Fruit"),
            fits = setOf(BIRTHDAY), handsUp = true),
        GameTemplate("b-age", GameKind.Trivia, "Guess the birthday star's age! 🎂",
            listOf("Under 25", "25–35", "36–50", "Forever young"), 0, setOf(BIRTHDAY),
            needsYourAnswers = true),

        // --- Conference / Meeting ---
        GameTemplate("c-qa", GameKind.Requests,
            "Ask the speaker a question 🙋 (repeats count as upvotes)", fits = WORK),
        GameTemplate("c-pulse", GameKind.Poll, "How's the session so far? 👍",
            listOf("Loving it", "Good", "Too fast", "Too slow"),
            fits = WORK, handsUp = true),
        GameTemplate("c-from", GameKind.Poll, "Where are you joining from? 🌍",
            listOf("North", "South", "East", "West", "Overseas"), fits = WORK),
        GameTemplate("c-next", GameKind.Poll, "Which topic should we take next? 🗳️",
            listOf("Topic A", "Topic B", "Topic C"), fits = WORK,
            needsYourAnswers = true),
        GameTemplate("c-founded", GameKind.Trivia, "When was our company founded? 🏢",
            listOf("Before 2000", "2000–2009", "2010–2019", "2020 or later"), 0, WORK,
            needsYourAnswers = true),

        // --- General (every event) ---
        GameTemplate("a-song", GameKind.Requests, "Request a song for the DJ 🎧",
            fits = setOf(GameTemplate.ANY, GameTemplate.EVERYDAY)),
        GameTemplate("a-food", GameKind.Poll, "Rate tonight's food 🍽️",
            listOf("Amazing", "Good", "Okay", "Need more chaat!"), fits = setOf(GameTemplate.ANY)),
        GameTemplate("a-chai", GameKind.Poll, "Chai or coffee? ☕",
            listOf("Chai", "Coffee", "Both!", "Neither"),
            fits = setOf(GameTemplate.ANY, GameTemplate.EVERYDAY), handsUp = true),
        GameTemplate("a-music", GameKind.Poll, "Which music next? 🎶",
            listOf("Bollywood", "Punjabi", "Retro", "English pop"),
            fits = setOf(GameTemplate.ANY, GameTemplate.EVERYDAY), handsUp = true),
        GameTemplate("a-saffron", GameKind.Trivia, "Which spice is the world's most expensive? 🌶️",
            listOf("Cardamom", "Saffron", "Vanilla", "Cinnamon"), 1, setOf(GameTemplate.ANY, GameTemplate.EVERYDAY)),
        GameTemplate("a-pink", GameKind.Trivia, "Which city is called the Pink City? 🏰",
            listOf("Udaipur", "Jaipur", "Jodhpur", "Bikaner"), 1, setOf(GameTemplate.ANY, GameTemplate.EVERYDAY)),
        GameTemplate("a-states", GameKind.Trivia, "How many states does India have? 🇮🇳",
            listOf("26", "28", "29", "30"), 1, setOf(GameTemplate.ANY, GameTemplate.EVERYDAY)),

        // --- Everyday hangouts (shops, cafés, dining) ---
        GameTemplate("e-menu", GameKind.Poll, "What should we add to the menu? 🍽️",
            listOf("Pav bhaji", "Dosa", "Momos", "Chole bhature"), fits = setOf(GameTemplate.EVERYDAY)),
        GameTemplate("e-visit", GameKind.Poll, "How was your visit today? ⭐",
            listOf("Loved it", "Good", "Could be better"), fits = setOf(GameTemplate.EVERYDAY)),

        // --- Camera games ---
        GameTemplate("w-pose", GameKind.Pose, "Couple-goals pose-off! 📸",
            listOf("heart", "hands_up", "flex", "y_pose"), fits = setOf(WEDDING)),
        GameTemplate("w-mirror", GameKind.Mirror, "Welcome to the wedding! Wave hello 👋",
            fits = setOf(WEDDING)),
        GameTemplate("b-pose", GameKind.Pose, "Party freeze! Strike the pose 🎉",
            listOf("hands_up", "one_hand_up", "t_pose", "hands_on_hips", "heart"), fits = setOf(BIRTHDAY)),
        GameTemplate("c-pose", GameKind.Pose, "Team energy check ⚡",
            listOf("hands_up", "hands_on_hips", "flex"), fits = WORK),
        GameTemplate("a-pose", GameKind.Pose, "Strike a pose! 📸",
            listOf("hands_up", "t_pose", "heart", "flex", "y_pose"),
            fits = setOf(GameTemplate.ANY, GameTemplate.EVERYDAY)),
        GameTemplate("a-mirror", GameKind.Mirror, "Say hi to the camera! 👋",
            fits = setOf(GameTemplate.ANY, GameTemplate.EVERYDAY)),
    )

    /**
     * The presets for an event kind: games curated for the kind (or for
     * "everyday" when there is no kind) come first, then the general sets —
     * the "any" set for a named kind, the "everyday" set otherwise — without
     * duplicates.
     */
    fun forEvent(eventKind: String?): List<GameTemplate> {
        // A null kind is treated as everyday here, but an explicit "everyday" string behaves
        // differently below, because the general filter checks the raw eventKind.
        val kind = eventKind ?: GameTemplate.EVERYDAY
        // Presets that also carry ANY are left to the general list, so curated holds only
        // kind-specific games. For example, "wedding" yields eight, while "any" or an unknown kind
        // such as "concert" yields none.
        val curated = all.filter { kind in it.fits && GameTemplate.ANY !in it.fits }
        // && binds tighter than ||, so this reads as (named kind and ANY) or (null kind and
        // EVERYDAY). A named kind, even "everyday", gets all nine ANY presets including a-food. A
        // null kind gets the ten EVERYDAY presets, which leave out a-food but include e-menu and
        // e-visit.
        val general = all.filter { eventKind != null && GameTemplate.ANY in it.fits ||
            eventKind == null && GameTemplate.EVERYDAY in it.fits }
        // distinctBy keeps the first copy, so overlaps keep their curated position. With a null
        // kind, e-menu and e-visit sit in both lists, and the result is 2 curated plus the 8
        // remaining general presets, 10 in all.
        return (curated + general).distinctBy { it.id }
    }
}
