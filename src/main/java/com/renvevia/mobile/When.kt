package com.renvevia.mobile

import androidx.annotation.StringRes

/**
 * The timing choices offered on the sheet; [label] is the text shown for each.
 */
internal enum class When(@StringRes val label: Int) {
    /**
     * Entry order fixes each choice's ordinal and its place in entries; reordering changes both.
     */
    NowUntil(R.string.sheet_now_until),
    Repeat(R.string.sheet_repeat),
    Once(R.string.sheet_once)
}
