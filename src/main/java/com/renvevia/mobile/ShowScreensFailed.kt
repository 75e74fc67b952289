package com.renvevia.mobile

/** Informational snackbar for best-effort per-screen assignment failures; the event was created. */
internal suspend fun showScreensFailed(session: Session, screensFailed: String) {
    // Names no screens; only the caller-supplied text is shown.
    session.snackbar.showSnackbar(screensFailed)
}
