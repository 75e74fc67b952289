/*
 * Holds ready-made composable label lambdas, each drawing one Text from a localized string
 * resource. Because each lambda is stored in an object property, callers that pass it as slot
 * content hand Compose the same instance every time instead of a fresh lambda on each
 * recomposition. Lambdas with a RowScope receiver fit slots that lay their content out in a row,
 * and the receiverless ones fit slots that take a plain composable.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Composable lambda singletons for the button and dialog labels of LiteTvs.kt.
 */
internal object ComposableSingletonsLiteTvs {

    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.lite_reinstall))
    }

    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(R.string.lite_download_for)
        )
    }

    internal val `lambda-3`: @Composable (() -> Unit) = {
        Text(stringResource(R.string.lite_gms_unavailable))
    }

    internal val `lambda-4`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.lite_open_full))
    }

    /**
     * Shows the same back string as lambda-11, so editing that resource changes both labels.
     */
    internal val `lambda-5`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.back))
    }

    /**
     * The inner stringResource result for player_name becomes the format argument of tvsetup_link,
     * so the player name is substituted into this label.
     */
    internal val `lambda-6`: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(R.string.tvsetup_link, stringResource(R.string.player_name))
        )
    }

    internal val `lambda-7`: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(R.string.send_video)
        )
    }

    internal val `lambda-8`: @Composable (() -> Unit) = {
        Text(
            stringResource(R.string.lite_show_qr)
        )
    }

    internal val `lambda-9`: @Composable (() -> Unit) = {
        Text(
            stringResource(R.string.cancel)
        )
    }

    internal val `lambda-10`: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(R.string.lite_send_file)
        )
    }

    internal val `lambda-11`: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(R.string.back)
        )
    }

    internal val `lambda-12`: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(R.string._1080p)
        )
    }
}
