/*
 * Holds five composable lambdas, each rendering one localized Text label in a RowScope content
 * slot. They are built once when the object initializes, so every use shares one instance rather
 * than allocating a new lambda per composition.
 */
package com.renvevia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Button labels shared by the update policy dialogs; skipping and tracing come from the Compose compiler.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsUpdatePolicy {
    /**
     * The cast exposes each lambda as a function of the RowScope, the Composer and an Int, the
     * shape a RowScope content slot is called with.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1229460913, false, @Composable { _: RowScope ->
        Text(stringResource(id = R.string.update_now))
    }) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(689236915, false, @Composable { _: RowScope ->
        Text(stringResource(id = R.string.help_open))
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Each block reads only a string resource and captures no outer values.
     */
    internal var lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-541640344, false, @Composable { _: RowScope ->
        Text(stringResource(id = R.string.sign_out))
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Shows the same update_now label as lambda_1 but is a separate instance with its own key.
     */
    internal var lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-220887884, false, @Composable { _: RowScope ->
        Text(stringResource(id = R.string.update_now))
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * stringResource resolves the label against the current configuration, so it follows the
     * active locale.
     */
    internal var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-438589361, false, @Composable { _: RowScope ->
        Text(stringResource(id = R.string.update_later))
    }) as Function3<RowScope, Composer, Int, Unit>
}
