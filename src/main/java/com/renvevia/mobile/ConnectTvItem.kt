package com.renvevia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Shows the connect-TV card, which opens the add-TV route when clicked. */
private class ConnectTvItem(
    private val session: Session,
    private val push: (LiteRoute) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Passes whether the session can manage; the click opens add-TV either way.
        ConnectTvCard(
            canAdd = session.canManage,
            onAdd = { push(LiteRoute.AddTv) },
        )
    }
}
