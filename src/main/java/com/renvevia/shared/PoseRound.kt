package com.renvevia.shared

/** One round: the target pose, how many matched it, out of how many people. */
data class PoseRound(val pose: String, val matched: Int, val people: Int)
