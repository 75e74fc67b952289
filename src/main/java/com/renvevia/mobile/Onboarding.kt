package com.renvevia.mobile

import com.renvevia.shared.LocalStore

/**
 * Onboarding state kept in [LocalStore]: whether the first-run tour is pending
 * and whether the setup checklist has been hidden.
 *
 * Every flag is scoped to the signed-in user ([who]), so two users on one
 * device keep separate flags.
 */
object Onboarding {

    /** The [LocalStore] key the signed-in user's id is kept under. */
    const val KEY_USER_ID = "user_id"

    /**
     * Who the onboarding flags belong to: the signed-in user, falling back to
     * the account id, or an empty string when neither is stored.
     */
    private fun who(store: LocalStore?): String {
        // With no store there is no user to scope by, so the id falls back to empty.
        val s = store ?: return ""
        // The signed-in user id takes precedence; the account id is used only when no user id is
        // stored.
        return s.getString(KEY_USER_ID) ?: s.getString("account_id") ?: ""
    }

    /** Is the first-run tour queued for this user? */
    fun firstRunPending(store: LocalStore?): Boolean {
        val s = store ?: return false
        // Only the exact value "pending" counts, so "done" and a missing preference both read as
        // false.
        return s.getPreference("first_run_" + who(s)) == "pending"
    }

    /** Queue the first-run tour for this user. */
    fun startFirstRun(store: LocalStore?): Unit? =
        store?.putPreference("first_run_" + who(store), "pending")

    /** Mark the first-run tour as finished for this user. */
    fun endFirstRun(store: LocalStore?): Unit? =
        store?.putPreference("first_run_" + who(store), "done")

    /** Has the setup checklist been hidden for this user? */
    fun checklistHidden(store: LocalStore?): Boolean =
        store?.getPreference("checklist_hidden_" + who(store)) == "1"

    /** Hide the setup checklist for this user. */
    fun hideChecklist(store: LocalStore?): Unit? =
        store?.putPreference("checklist_hidden_" + who(store), "1")
}
