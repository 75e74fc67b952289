/*
 * Shows the given why text unchanged in the session's snackbar.
 */
package com.renvevia.mobile

internal suspend fun sendNextWhy(session : Session , why : String)
{
  session.snackbar.showSnackbar(why)
}
