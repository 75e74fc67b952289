/*
 * Builds the message text with sentMessage from the context, device response and TV loop, then
 * shows it in the session's snackbar.
 */
package com.renvevia.mobile

import android.content.Context
import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.TvLoop

internal suspend fun sendNextSnackbar(session : Session,
    context : Context , result : DeviceResponse , tvLoop : TvLoop)
{
  session.snackbar.showSnackbar(sentMessage(
      context ,
      result ,
      tvLoop))
}
