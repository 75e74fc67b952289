package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.Account

/**
 * Workspace group day-update helper. Pushes the picker's day
 * number to the account and stores the returned account in
 * [account].
 */
suspend fun settingsTabUpdateDay(
    session: Session,
    day: Int,
    account: MutableState<Account?>,
) {
    // Only the number of days history is kept is sent. If the call throws, the stored account
    // stays unchanged.
    val updated = session.api.updateAccount(
        session.token,
        eventRetentionDays = day,
    )
    account.value = updated
}
