package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.renvevia.shared.Feature

// Label of the support card's toggle: "hide" when open; otherwise, if some
// features have issues, how many are fine, else a plain "show all".
@Composable
internal fun RowScope.SupportCardLabel(
    issues: List<Feature>,
    fine: List<Feature>,
    open: MutableState<Boolean>,
) = Text(
    when {
        // Open takes precedence over any issue count.
        open.value -> stringResource(R.string.hide)
        // Shows the count of fine features, e.g. 5 with 2 issues shows 5.
        issues.isNotEmpty() -> stringResource(R.string.support_show_ready, fine.size)
        else -> stringResource(R.string.support_show_all)
    },
)
