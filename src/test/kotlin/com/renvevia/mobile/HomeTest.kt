package com.renvevia.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Home tab's getting-started checklist (J9). */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppHarness() {
    @Test
    fun aChecklistStepOpensItsScreen() {
        val token = venue()
        pairedTv(token)
        launch(token)
        see(text(R.string.checklist_progress, 1, 5))
        // The last step still open is inviting the team.
        tap(text(R.string.settings_see_all))
        see(text(R.string.invite_send))
    }
}
