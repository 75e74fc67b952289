package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.Account
import com.renvevia.shared.DownloadSettings

/**
 * Workspace group downloads-update helper. Pushes the resolved
 * DownloadSettings to the account and stores the returned
 * account in [account].
 */
suspend fun settingsTabUpdateDownloads(
    session: Session,
    downloads: DownloadSettings,
    account: MutableState<Account?>,
) {
    // Only the download settings are sent. If the call throws, the stored account keeps its
    // previous value.
    val updated = session.api.updateAccount(
        session.token,
        downloads = downloads,
    )
    account.value = updated
}
