/*
 * Declares, as an interface of suspend functions, the calls the app makes to its server beyond the
 * device-side ones it inherits, so every call must run inside a coroutine and the transport is
 * left to the implementation. Most calls take the signed-in user's token as their first argument.
 * claimPairing, pairPreview and publishNow take it later in the list. login, signUp,
 * forgotPassword, authConfig, clientPolicy, uiSettings and a few others take no token at all. Many
 * calls that change a device, loop, event or media item return the affected object, such as a
 * TvLoop, VenueEvent, MediaAsset or DeviceResponse.
 */
package com.renvevia.shared

import java.io.InputStream
import org.json.JSONException

/**
 * The app-facing API surface, on top of the device-side [DeviceApi].
 */
interface ApiClient : DeviceApi {
    /**
     * position defaults to 0 and keep to null, so the shortest call passes only the token, device
     * id and media id, and gets back that device's TvLoop.
     */
    suspend fun addToLoop(userToken: String, deviceId: String, mediaId: String, position: Int = 0, keep: String? = null): TvLoop
    suspend fun aiJobs(userToken: String): List<AiJob>
    suspend fun analytics(userToken: String, days: Int): AnalyticsSummary
    suspend fun askForHelp(userToken: String, category: String, subject: String, message: String, diagnostics: Map<String, Any?>): SupportTicket
    suspend fun assignScreen(userToken: String, eventId: String, deviceId: String): VenueEvent
    suspend fun auditLog(userToken: String): List<AuditEntry>
    suspend fun authConfig(): AuthConfig
    suspend fun changePassword(userToken: String, current: String, newPassword: String)
    /**
     * beforeIso defaults to null and limit to 30; a caller who wants a different window must pass
     * both itself.
     */
    suspend fun chatMedia(userToken: String, beforeIso: String? = null, limit: Int = 30): List<MediaAsset>
    /**
     * Unlike most calls, userToken comes third here, after the pairing code and name, so
     * positional callers must keep that order; replaces is optional and defaults to null.
     */
    suspend fun claimPairing(code: String, name: String, userToken: String, replaces: String? = null): DeviceResponse
    suspend fun clearPublish(userToken: String, deviceId: String)
    suspend fun clientPolicy(): ClientPolicy
    suspend fun createAnnouncement(userToken: String, text: String, bgColor: String? = null, language: String? = null, eventId: String? = null, adhoc: Boolean = false): MediaAsset
    suspend fun createEvent(userToken: String, name: String, kind: String, startsAtIso: String, endsAtIso: String, moderateUploads: Boolean): VenueEvent
    /**
     * correct defaults to -1 and handsUp to false here, while createTrivia below declares correct
     * with no default, so every trivia caller must supply one.
     */
    suspend fun createGame(userToken: String, kind: String, question: String, options: List<String>, correct: Int = -1, handsUp: Boolean = false, eventId: String? = null): GameSession
    suspend fun createGroup(userToken: String, name: String, deviceIds: List<String>): ScreenGroup
    suspend fun createGuestLink(userToken: String, eventId: String, label: String): GuestLink
    suspend fun createPlaylist(userToken: String, name: String, items: List<PlaylistItem>, eventId: String? = null): Playlist
    @Throws(JSONException::class)
    suspend fun createPoll(userToken: String, question: String, options: List<String>, eventId: String? = null): GameSession
    @Throws(JSONException::class)
    suspend fun createRequestBoard(userToken: String, prompt: String, eventId: String? = null): GameSession
    suspend fun createSchedule(userToken: String, entry: ScheduleEntry): ScheduleEntry
    @Throws(JSONException::class)
    suspend fun createTrivia(userToken: String, question: String, options: List<String>, correct: Int, eventId: String? = null): GameSession
    suspend fun deleteEvent(userToken: String, eventId: String)
    suspend fun deleteGroup(userToken: String, groupId: String)
    suspend fun deleteLoop(userToken: String, deviceId: String)
    suspend fun deleteMedia(userToken: String, mediaId: String)
    suspend fun deletePlaylist(userToken: String, playlistId: String)
    suspend fun deleteSchedule(userToken: String, scheduleId: String)
    suspend fun device(userToken: String, deviceId: String): DeviceResponse
    suspend fun events(userToken: String): List<VenueEvent>
    suspend fun forgotPassword(email: String): String
    suspend fun games(userToken: String, scope: String? = null): List<GameSession>
    suspend fun getMedia(userToken: String, mediaId: String): MediaAsset
    suspend fun groups(userToken: String): List<ScreenGroup>
    suspend fun guestPhotos(userToken: String, eventId: String): List<MediaAsset>
    suspend fun invite(userToken: String, email: String, password: String, role: String): TeamMember
    suspend fun inviteByLink(userToken: String, email: String, role: String, sendEmail: Boolean = true): TeamInvite
    suspend fun joinWaitlist(name: String, email: String, phone: String, purpose: String)
    suspend fun languagesJson(): String
    suspend fun listDevices(userToken: String): List<DeviceResponse>
    /**
     * status and scope are both optional and default to null; games and playlists take the same
     * kind of optional scope.
     */
    suspend fun listMedia(userToken: String, status: String? = null, scope: String? = null): List<MediaAsset>
    suspend fun localKey(userToken: String): LocalKey
    suspend fun login(email: String, password: String): AuthResponse
    suspend fun logout(userToken: String)
    suspend fun makeMediaEveryday(userToken: String, mediaId: String): MediaAsset
    suspend fun makePlaylistEveryday(userToken: String, playlistId: String): Playlist
    suspend fun me(userToken: String): Me
    suspend fun mediaByFingerprint(userToken: String, sha256: String): List<MediaAsset>
    suspend fun optimiseMedia(userToken: String, mediaId: String): MediaAsset
    suspend fun pairPreview(code: String, userToken: String): PairPreview
    suspend fun playlist(userToken: String, playlistId: String): Playlist
    suspend fun playlists(userToken: String, scope: String? = null): List<Playlist>
    suspend fun poses(userToken: String): List<PoseInfo>
    /**
     * publishMedia and publishPlaylist address one device, while their ToGroup counterparts take a
     * ScreenGroup id; only the media variants take durationMinutes, which defaults to 0 in both.
     */
    suspend fun publishMedia(userToken: String, deviceId: String, mediaId: String, durationMinutes: Int = 0)
    suspend fun publishMediaToGroup(userToken: String, groupId: String, mediaId: String, durationMinutes: Int = 0)
    /**
     * Unlike publishMedia, this takes a title and a media URL rather than a media id, and
     * userToken comes last.
     */
    suspend fun publishNow(deviceId: String, title: String, mediaUrl: String, userToken: String)
    suspend fun publishPlaylist(userToken: String, deviceId: String, playlistId: String)
    suspend fun publishPlaylistToGroup(userToken: String, groupId: String, playlistId: String)
    suspend fun removeMember(userToken: String, userId: String)
    suspend fun renameMedia(userToken: String, mediaId: String, title: String): MediaAsset
    suspend fun renewMedia(userToken: String, mediaId: String): MediaAsset
    suspend fun replySupport(userToken: String, id: String, message: String): SupportTicket
    suspend fun resendInvite(userToken: String, userId: String, sendEmail: Boolean = true): TeamInvite
    suspend fun revokeGuestLink(userToken: String, eventId: String, token: String)
    suspend fun rotateLocalKey(userToken: String): LocalKey
    suspend fun schedules(userToken: String, eventId: String? = null): List<ScheduleEntry>
    suspend fun sendCommand(userToken: String, deviceId: String, type: String)
    // Backends without a server-info endpoint fall back to an empty description.
    suspend fun serverInfo(): ServerInfo = ServerInfo()
    suspend fun setCountAudience(userToken: String, deviceId: String, on: Boolean): DeviceResponse
    suspend fun setEventPlaylist(userToken: String, eventId: String, items: List<PlaylistItem>)
    suspend fun setGameOpen(userToken: String, gameId: String, open: Boolean): GameSession
    suspend fun setGuestCast(userToken: String, deviceId: String, on: Boolean): DeviceResponse
    suspend fun setLoopItemTime(userToken: String, deviceId: String, mediaId: String, durationSec: Int): TvLoop
    suspend fun setMediaStatus(userToken: String, mediaId: String, status: String): MediaAsset
    suspend fun setMediaTiming(userToken: String, mediaId: String, minSec: Int, maxSec: Int): MediaAsset
    suspend fun setRole(userToken: String, userId: String, role: String): TeamMember
    suspend fun setSupportAccess(userToken: String, hours: Int): SupportAccess
    suspend fun setTeammatePassword(userToken: String, userId: String, password: String)
    suspend fun setupVenue(userToken: String, name: String, businessType: String, timezone: String): Account
    suspend fun signUp(accountName: String, email: String, password: String, inviteCode: String? = null, timezone: String? = null): AuthResponse
    suspend fun signupMode(): String
    suspend fun submitAiJob(userToken: String, prompt: String, template: String, language: String, eventId: String? = null): AiJob
    suspend fun supportAccess(userToken: String): SupportAccess
    suspend fun supportRequest(userToken: String, id: String): SupportTicket
    suspend fun supportRequests(userToken: String): List<SupportTicket>
    suspend fun syncDevice(userToken: String, deviceId: String, now: Boolean = false)
    suspend fun syncGroup(userToken: String, groupId: String): Int
    suspend fun takeOffLoop(userToken: String, deviceId: String, mediaId: String): TvLoop
    suspend fun team(userToken: String): List<TeamMember>
    suspend fun timeline(userToken: String, deviceId: String, date: String? = null): Timeline
    suspend fun tvLoop(userToken: String, deviceId: String): TvLoop
    /**
     * The annotation lets Java callers catch ApiException, which extends IOException and carries
     * the HTTP status; it does not change how Kotlin code calls this function.
     */
    @Throws(ApiException::class)
    suspend fun uiSettings(): UiSettings
    suspend fun unassignScreen(userToken: String, eventId: String, deviceId: String): VenueEvent
    suspend fun unpair(userToken: String, deviceId: String)
    /**
     * All four settings are nullable and default to null, so a caller names only the ones it
     * passes; updateDevice follows the same pattern for its four fields.
     */
    suspend fun updateAccount(userToken: String, timezone: String? = null, fallbackPlaylistId: String? = null, eventRetentionDays: Int? = null, downloads: DownloadSettings? = null): Account
    suspend fun updateDevice(userToken: String, deviceId: String, name: String? = null, fallbackPlaylistId: String? = null, place: String? = null, display: String? = null): DeviceResponse
    /**
     * Unlike updateAccount and updateDevice, name and items have no defaults, so every caller must
     * pass both explicitly, even when a value is null.
     */
    suspend fun updatePlaylist(userToken: String, playlistId: String, name: String?, items: List<PlaylistItem>?): Playlist
    /**
     * The file content arrives through open, a function that returns an InputStream, so the
     * implementation decides when to obtain the stream instead of being handed one already open.
     * Because open is the last parameter, callers can pass it as a trailing lambda. onProgress is
     * optional and receives a Long.
     */
    suspend fun uploadMedia(userToken: String, fileName: String, mimeType: String, title: String, eventId: String? = null, adhoc: Boolean = false, onProgress: ((Long) -> Unit)? = null, open: () -> InputStream): MediaAsset
}
