package io.syretix.android

import android.net.Uri
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val mediaManagementApiVersion = "v1"

/**
 * This is a minimal client for Media Management Server.
 * Authentication was excluded, we expect access token to be provided for endpoints.
 * Only `POST /rooms/join` endpoint was implemented, which takes care of connecting user to room (and allows to create them).
 */
class MediaClient(private val configuration: Configuration) {
    /**
     * Responses may carry fields the wrapper lacks; ignore them instead of failing to decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun joinRoom(
        roomId: String? = null,
        roomName: String? = null,
        autoCreate: Boolean = false,
        password: String? = null
    ): JoinResponse {
        // make sure that either roomId/roomName or the autoCreate flag was set, but not both
        if (autoCreate == (roomId != null || roomName != null)) {
            throw InvalidMediaClientParameters("Neither room name or room id was provided")
        }
        val requestBody = JoinRequest(roomId, roomName, autoCreate, password)
        val request = buildUrl("rooms", "join")
            .httpPost()
            .appendHeader("Authorization", "Bearer ${configuration.getToken()}")
            .jsonBody(Json.encodeToString(requestBody))

        // The request runs on the IO dispatcher, so callers can invoke joinRoom from the main
        // thread.
        val (_, response, result) = withContext(Dispatchers.IO) {
            request.awaitResponseResult(StringDeserializer(Charsets.UTF_8))
        }

        // Only 200 and 201 count as success; any other status, including other 2xx codes, throws.
        if (!(listOf(200, 201).contains(response.statusCode))) {
            throw JoinFailed("Join failed. Response status code: ${response.statusCode}")
        }

        // The payload is read from the wrapper's data field; get() throws if the body could not be
        // read.
        return json.decodeFromString<JoinResponseWrapper>(result.get()).data
    }

    /**
     * Base URL B with accountId a1 and segments "rooms", "join" gives B/v1/accounts/a1/rooms/join.
     */
    private fun buildUrl(vararg pathSegments: String): String = Uri.parse(configuration.mediaManagementUrl)
        .buildUpon()
        .appendPath(mediaManagementApiVersion)
        .appendPath("accounts")
        .appendPath(configuration.accountId).apply {
            pathSegments.forEach { appendPath(it) }
        }
        .build().toString()
}
