/*
 * Holds two shared string constants used as scope values.
 */
package com.renvevia.shared

object Scope {
    const val EVERYDAY = "everyday"
    const val ALL = "all"
}
