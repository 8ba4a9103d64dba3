// Stand-in for the servers that a meeting talks to and that can't be had here: the Media Management
// Server's POST /v1/accounts/{accountId}/rooms/join, and a LiveKit server's WebSocket signal endpoint
// speaking LiveKit's own protobuf messages. It listens on 127.0.0.1 on a free port and keeps accounts,
// rooms and participants in memory, from what its clients send. No media flows.
package io.syretix.android.stubs

import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import livekit.LivekitModels.ParticipantInfo
import livekit.LivekitModels.ParticipantPermission
import livekit.LivekitModels.SpeakerInfo
import livekit.LivekitModels.TrackInfo
import livekit.LivekitRtc.JoinResponse
import livekit.LivekitRtc.ParticipantUpdate
import livekit.LivekitRtc.SignalRequest
import livekit.LivekitRtc.SignalResponse
import livekit.LivekitRtc.SpeakersChanged
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.net.InetAddress

/**
 * [turnUrls] and the [transcription] url and provider are the settings that every joinInfo carries.
 * A join answers with a room token that names the room and the caller; the signal endpoint reads both
 * from it.
 */
class StandInServer(
    private val turnUrls: List<String> = listOf("turn:127.0.0.1:3478"),
    private val transcription: Pair<String, String> = "ws://127.0.0.1:9/transcription" to "stand-in",
) : AutoCloseable {
    private class Room(val id: String, val name: String, val password: String?) {
        val peers = mutableListOf<StandInServer.Peer>()
    }

    private val server = MockWebServer()
    private val accounts = mutableMapOf<String, MutableList<Room>>()
    private var count = 0

    /** The Media Management URL, for Configuration.mediaManagementUrl. */
    val url get() = "http://127.0.0.1:${server.port}"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@StandInServer) {
                // Every WebSocket upgrade goes to the signal endpoint whatever its path, and every
                // other request goes to the join endpoint, where a LiveKit server answers
                // signalling only on its /rtc path.
                if (request.getHeader("Upgrade").equals("websocket", true)) signal(request) else join(request)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The requests that the Media Management endpoint received, oldest first. */
    fun takeRequest(): RecordedRequest = server.takeRequest()

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private fun join(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments
        if (request.method != "POST" || path.size != 5 || path[0] != "v1" || path[1] != "accounts" || path.drop(3) != listOf("rooms", "join")) {
            return status(404)
        }
        val caller = request.getHeader("Authorization").orEmpty().substringAfter("Bearer ", "").trim()
        if (caller.isEmpty()) return status(401)
        val body = Json.parseToJsonElement(request.body.clone().readUtf8()).jsonObject
        fun field(key: String) = body[key]?.jsonPrimitive?.contentOrNull
        val rooms = accounts.getOrPut(path[2]) { mutableListOf() }
        val room = if (body["autoCreate"]?.jsonPrimitive?.boolean == true) {
            Room("RM_${++count}", "room-$count", field("password")).also { rooms += it }
        } else {
            rooms.firstOrNull { it.id == field("id") || it.name == field("name") } ?: return status(404)
        }
        if (room.password != null && room.password != field("password")) return status(403)
        return MockResponse().setBody(buildJsonObject {
            putJsonObject("data") {
                putJsonObject("joinInfo") {
                    put("token", "${room.id}/$caller")
                    put("webSocketUrl", "ws://127.0.0.1:${server.port}")
                    putJsonArray("turnServers") {
                        addJsonObject {
                            putJsonArray("urls") { turnUrls.forEach { add(it) } }
                            put("username", caller)
                            put("password", "turn-${room.id}")
                        }
                    }
                    put("forceEdge", false)
                    putJsonObject("transcription") {
                        put("url", transcription.first)
                        put("provider", transcription.second)
                    }
                }
                putJsonObject("room") {
                    put("id", room.id)
                    put("name", room.name)
                }
            }
        }.toString())
    }

    private fun signal(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization").orEmpty().substringAfter("Bearer ")
        // The token is read as a room id and an identity, split at the first slash, with no
        // signature or expiry check. A LiveKit server, by contrast, only accepts signed JWT access
        // tokens.
        val room = accounts.values.flatten().firstOrNull { it.id == token.substringBefore("/") } ?: return status(401)
        return MockResponse().withWebSocketUpgrade(Peer(room, token.substringAfter("/")))
    }

    /** Sets what the microphone of [identity] picks up; the room hears it as SpeakersChanged. */
    fun setAudioLevel(identity: String, level: Float) = synchronized(this) {
        val peer = accounts.values.flatten().flatMap { it.peers }.first { it.info.identity == identity }
        val speaker = SpeakerInfo.newBuilder().setSid(peer.info.sid).setLevel(level).setActive(level > 0)
        peer.room.peers.forEach { it.send(SignalResponse.newBuilder().setSpeakersChanged(SpeakersChanged.newBuilder().addSpeakers(speaker))) }
    }

    private inner class Peer(val room: Room, identity: String) : WebSocketListener() {
        private lateinit var socket: WebSocket
        val info: ParticipantInfo.Builder = ParticipantInfo.newBuilder().setSid("PA_${++count}").setIdentity(identity)
            .setName(identity).setState(ParticipantInfo.State.JOINED).setJoinedAt(System.currentTimeMillis() / 1000)
            .setPermission(ParticipantPermission.newBuilder().setCanPublish(true).setCanSubscribe(true).setCanPublishData(true))

        fun send(message: SignalResponse.Builder) {
            socket.send(message.build().toByteArray().toByteString())
        }

        /** Tells the others in the room what changed about this participant. */
        private fun changed() {
            info.version = info.version + 1
            val update = SignalResponse.newBuilder().setUpdate(ParticipantUpdate.newBuilder().addParticipants(info))
            room.peers.filter { it !== this }.forEach { it.send(update) }
        }

        private fun leave() {
            if (room.peers.remove(this)) {
                info.state = ParticipantInfo.State.DISCONNECTED
                changed()
            }
        }

        // LiveKit's client drops what arrives before newWebSocket has returned to it; a real server's
        // answer takes a round trip, one on loopback may not, so the join answers after a short while.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Thread.sleep(200)
            synchronized(this@StandInServer) {
                socket = webSocket
                send(SignalResponse.newBuilder().setJoin(JoinResponse.newBuilder()
                    .setRoom(livekit.LivekitModels.Room.newBuilder().setSid(room.id).setName(room.name))
                    .setParticipant(info).addAllOtherParticipants(room.peers.map { it.info.build() })
                    .setServerVersion("1.9.0").setPingInterval(10).setPingTimeout(20)))
                info.state = ParticipantInfo.State.ACTIVE
                room.peers += this
                changed()
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(this@StandInServer) {
            val request = SignalRequest.parseFrom(bytes.toByteArray())
            // Trickle candidates, subscription requests and all other messages are ignored, and
            // the stub never opens the subscriber connection with an offer of its own, unlike a
            // LiveKit server, which starts that connection itself.
            when (request.messageCase) {
                // The answer is the client's own offer with only its DTLS role changed, so it
                // keeps the client's ICE credentials, fingerprint and m-lines, where a LiveKit
                // server answers with its own.
                SignalRequest.MessageCase.OFFER -> send(SignalResponse.newBuilder()
                    .setAnswer(request.offer.toBuilder().setType("answer").setSdp(request.offer.sdp.replace("a=setup:actpass", "a=setup:active"))))
                SignalRequest.MessageCase.ADD_TRACK -> request.addTrack.let {
                    val track = TrackInfo.newBuilder().setSid("TR_${++count}").setName(it.name).setType(it.type)
                        .setSource(it.source).setMuted(it.muted).setWidth(it.width).setHeight(it.height).build()
                    info.addTracks(track)
                    send(SignalResponse.newBuilder().setTrackPublished(livekit.LivekitRtc.TrackPublishedResponse.newBuilder().setCid(it.cid).setTrack(track)))
                    changed()
                }
                SignalRequest.MessageCase.MUTE -> {
                    val index = info.tracksList.indexOfFirst { it.sid == request.mute.sid }
                    if (index >= 0) info.setTracks(index, info.getTracks(index).toBuilder().setMuted(request.mute.muted))
                    changed()
                }
                SignalRequest.MessageCase.PING_REQ -> send(SignalResponse.newBuilder().setPongResp(livekit.LivekitRtc.Pong.newBuilder()
                    .setLastPingTimestamp(request.pingReq.timestamp).setTimestamp(System.currentTimeMillis())))
                SignalRequest.MessageCase.LEAVE -> leave()
                else -> {}
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@StandInServer) {
            leave()
            webSocket.close(1000, null)
            Unit
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@StandInServer) { leave() }
    }

    override fun close() = server.shutdown()
}
