/*
 * Runs MediaClient.joinRoom against a StandInServer given two TURN URLs and a transcription
 * endpoint. It checks how a successful join is decoded, which argument mixes throw
 * InvalidMediaClientParameters, and how a refused join fails. Each client's bearer token is just
 * the caller's name, on account acc-7.
 */
package io.syretix.android

import io.syretix.android.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaClientTest {
    private val server = StandInServer(listOf("turn:127.0.0.1:3478", "turns:127.0.0.1:5349"), "ws://127.0.0.1:9/t" to "captions")

    private fun client(caller: String) = MediaClient(Configuration("acc-7", { caller }, server.url))

    @After
    fun stop() = server.close()

    @Test
    fun joinByNameAfterAutoCreateDecodesTheJoinInfo() = runBlocking {
        // ada auto-creates the room first; the expected RM_1 tokens show bob joining that same
        // room by name.
        val token = client("ada").joinRoom(autoCreate = true, password = "pw").joinInfo.token
        val joinInfo = client("bob").joinRoom(roomName = "room-1", password = "pw").joinInfo

        assertEquals("RM_1/ada", token)
        assertEquals("RM_1/bob", joinInfo.token)
        // The websocket URL is the server URL with http turned into ws.
        assertEquals(server.url.replace("http", "ws"), joinInfo.webSocketUrl)
        assertEquals(false, joinInfo.forceEdge)
        assertEquals(listOf("ws://127.0.0.1:9/t", "captions"), joinInfo.transcription.run { listOf(url, provider) })
        // Both TURN URLs fold into a single ICE server that shares one username and password.
        val ice = joinInfo.turnServers.toICEServers().single()
        assertEquals(listOf("turn:127.0.0.1:3478", "turns:127.0.0.1:5349"), ice.urls)
        assertEquals(listOf("bob", "turn-RM_1"), listOf(ice.username, ice.password))

        // Drops ada's recorded request so that the next one taken is bob's.
        server.takeRequest()
        val request = server.takeRequest()
        assertEquals("/v1/accounts/acc-7/rooms/join", request.path)
        assertEquals("Bearer bob", request.getHeader("Authorization"))
        // Joining by name sends the id as an explicit null.
        assertEquals("""{"id":null,"name":"room-1","password":"pw"}""", request.body.readUtf8())
    }

    @Test
    fun eitherARoomOrAutoCreateMustBeGiven() {
        // Giving neither a room nor autoCreate is rejected, and so is giving a room id together
        // with autoCreate.
        assertThrows(InvalidMediaClientParameters::class.java) { runBlocking { client("ada").joinRoom() } }
        assertThrows(InvalidMediaClientParameters::class.java) { runBlocking { client("ada").joinRoom(roomId = "RM_1", autoCreate = true) } }
    }

    @Test
    fun aRefusedJoinFailsWithItsStatus() = runBlocking<Unit> {
        client("ada").joinRoom(autoCreate = true, password = "pw")
        val failure = runCatching { client("bob").joinRoom(roomName = "room-1", password = "wrong") }.exceptionOrNull()
        assertEquals("Join failed. Response status code: 403", (failure as JoinFailed).message)
    }
}
