package com.renvevia.mobile

/**
 * A game, as the phone knows it while it is being filled in.
 *
 * `options` may still contain blank entries; poses are kept in their own list.
 */
data class PollDraft(
  val kind: GameKind = GameKind.Poll,
  val question: String = "",
  val options: List<String> = listOf("", ""),
  /** Index in `options`, or -1. */
  val correct: Int = -1,
  val poses: List<String> = emptyList(),
  val handsUp: Boolean = false,
) {
  val filledOptions: List<String> get() = options.map { it.trim() }.filter { it.isNotEmpty() }

  // --- Limits ----------------------------------------------------
  val canAddOption: Boolean get() = kind.hasAnswers && options.size < (if (handsUp) MAX_HAND_OPTIONS else MAX_OPTIONS)

  /**
   * Counts blank entries too, so the list never drops below MIN_OPTIONS slots.
   */
  val canRemoveOption: Boolean get() = options.size > MIN_OPTIONS

  /** Why a draft might not launch, or null. */
  val problem: Problem? get() {
    if (question.isBlank()) return Problem.NoQuestion
    if (question.length > MAX_QUESTION) return Problem.QuestionTooLong

    if (kind == GameKind.Requests || kind == GameKind.Mirror) return null // they have no answers to check

    if (kind == GameKind.Pose) return if (poses.isEmpty()) Problem.NoPoses else null

    if (filledOptions.size < MIN_OPTIONS) return Problem.TooFewOptions
    // Options are compared trimmed and lowercased, so "Yes" and " yes" count as duplicates.
    if (filledOptions.map { it.lowercase() }.toSet().size != filledOptions.size) {
      return Problem.DuplicateOptions
    }

    // `getOrNull` also covers -1 and out-of-range indices, which report NoAnswer.
    if (kind == GameKind.Trivia && options.getOrNull(correct).isNullOrBlank()) {
      return Problem.NoAnswer
    }

    // Options added before hands were switched on can exceed the hand limit, so it is checked here
    // as well.
    if (handsUp && filledOptions.size > MAX_HAND_OPTIONS) return Problem.TooManyForHands
    return null
  }

  val requestOptions: List<String> get() = when (kind) {
    GameKind.Pose -> poses
    GameKind.Poll, GameKind.Trivia -> filledOptions
    else -> emptyList()
  }

  /**
   * Index of the correct answer among the options actually sent, or -1.
   * Blank options before it are not counted.
   */
  val correctAmongFilled: Int get() {
    if (correct < 0 || options.getOrNull(correct).isNullOrBlank()) return -1
    // Counts the non-blank entries before `correct`; e.g. options ["Red", "", "Blue"] with correct
    // 2 gives 1.
    return options.take(correct).count { it.isNotBlank() }
  }

  // --- Transforms ------------------------------------------------
  fun withKind(k: GameKind): PollDraft = copy(
    kind = k,
    correct = if (k == GameKind.Trivia) correct else -1,
    poses = if (k == GameKind.Pose && poses.isEmpty()) DEFAULT_POSES else poses,
    handsUp = handsUp && k.hasAnswers,
  )

  fun togglePose(id: String): PollDraft = when {
    id in poses -> copy(poses = poses - id)
    // A pose that is already present is removed; a new one is added only while under
    // MAX_POSE_ROUNDS.
    poses.size < MAX_POSE_ROUNDS -> copy(poses = poses + id)
    else -> this
  }

  fun setOption(i: Int, text: String): PollDraft {
    val next = options.toMutableList()
    // Text is cut to MAX_OPTION characters; an index outside `options` throws.
    next[i] = text.take(MAX_OPTION)
    return copy(options = next)
  }

  fun addOption(): PollDraft = if (!canAddOption) this else copy(options = options + "")

  fun removeOption(i: Int): PollDraft {
    if (!canRemoveOption) return this
    // Keeps `correct` on the same text: removing index 1 when correct is 3 moves it to 2, and
    // removing the correct option clears it.
    var nextCorrect = when {
      correct == i -> -1
      correct > i -> correct - 1
      else -> correct
    }
    return copy(options = options.filterIndexed { idx, _ -> idx != i }, correct = nextCorrect)
  }

  enum class Problem {
    NoQuestion, QuestionTooLong, TooFewOptions, DuplicateOptions,
    NoAnswer, NoPoses, TooManyForHands,
  }

  companion object {
    const val MIN_OPTIONS = 2
    const val MAX_OPTIONS = 6
    const val MAX_QUESTION = 140
    const val MAX_OPTION = 40
    const val MAX_POSE_ROUNDS = 8

    /** Most options allowed when answering with hands. */
    const val MAX_HAND_OPTIONS = 4

    fun from(t: GameTemplate) = PollDraft(
      kind = t.kind,
      question = t.question,
      options = if (!t.kind.hasAnswers) listOf("", "") else t.options.ifEmpty { listOf("", "") },
      correct = if (t.kind == GameKind.Trivia) t.correct else -1,
      poses = if (t.kind == GameKind.Pose) t.options else emptyList(),
      handsUp = t.handsUp,
    )

    /** Option label for an index: 0 -> "A", 1 -> "B", ... */
    fun letter(i: Int): String = (i + 65).toChar().toString()

    fun templates(eventKind: String?) = GameTemplates.forEvent(eventKind)

    val DEFAULT_POSES = listOf("hands_up", "heart", "t_pose")
  }
}
