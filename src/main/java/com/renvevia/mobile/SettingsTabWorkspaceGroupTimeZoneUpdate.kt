package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.Account

/**
 * Workspace group tz-update helper. Pushes the picker's
 * selection to the account and stores the returned account in
 * [account].
 */
suspend fun settingsTabUpdateTimeZone(
    session: Session,
    timezone: String,
    account: MutableState<Account?>,
) {
    // Only the timezone is sent. The server's returned account, not the picker value, becomes
    // local state.
    val updated = session.api.updateAccount(
        session.token,
        timezone = timezone,
    )
    account.value = updated
}
