/*
 * Declares the suspend calls a device app makes to the server: pairing, fetching content, voice,
 * reports, keys, offline bundles and game results. Every call except startPairing, pairingStatus
 * and gameResults passes a deviceId and deviceToken pair. Only reportProblem has a body, so
 * implementations may leave it out.
 */
package com.renvevia.shared

import org.json.JSONException

/**
 * The API the device apps talk to the server through.
 */
interface DeviceApi {
    /** A screen asks for a pairing code, then polls until a phone has claimed it. */
    suspend fun startPairing(): PairStartResponse
    suspend fun pairingStatus(code: String, pairingSecret: String): PairStatusResponse
    suspend fun next(deviceId: String, deviceToken: String, appVersion: String): NextResponse
    suspend fun voice(deviceId: String, deviceToken: String, text: String): VoiceAction
    @Throws(JSONException::class)
    suspend fun report(deviceId: String, deviceToken: String,
                       plays: List<PlayReport>, acks: List<String>, error: String?,
                       capabilities: DeviceCapabilities? = null,
                       health: DeviceHealth? = null,
                       sync: SyncStatus? = null,
                       local: LocalInfo? = null,
                       localEvents: List<LocalEvent> = emptyList())
    suspend fun localKey(deviceId: String, deviceToken: String): LocalKey
    suspend fun offline(deviceId: String, deviceToken: String): OfflineBundle
    suspend fun gameResults(code: String): GameResults
    /**
     * Returns the same GameResults type that gameResults(code) fetches, for the game named by
     * code.
     */
    @Throws(JSONException::class)
    suspend fun reportHands(deviceId: String, deviceToken: String,
                            code: String, counts: List<Int>): GameResults
    /**
     * Sends one PoseRound per call for the game named by code.
     */
    @Throws(JSONException::class)
    suspend fun reportPoseRound(deviceId: String, deviceToken: String,
                                code: String, round: PoseRound): GameResults
    /** Unsupported unless an implementation overrides it. */
    suspend fun reportProblem(deviceId: String, deviceToken: String, category: String,
                              message: String?, diagnostics: Map<String, Any?>,
                              screenshot: ByteArray?): String =
        throw UnsupportedOperationException("reportProblem")
}
