/*
 * Immutable snapshot of one event: schedule, playlist, upload settings, screens, guest links and
 * counters; times stay strings, and the last three fields have defaults.
 */
package com.renvevia.shared

data class VenueEvent(
  val id: String,
  val name: String,
  val kind: String,
  val startsAt: String,
  val endsAt: String,
  val playlistId: String,
  val uploadUrl: String,
  val moderateUploads: Boolean,
  val screens: List<EventScreen>,
  val guestLinks: List<GuestLink>,
  val pendingUploads: Int,
  val liveNow: Boolean,
  val expiredUploads: Int = 0,
  val archived: Boolean = false,
  val deletesAt: String? = null
)
