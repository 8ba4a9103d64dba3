/*
 * Joins a meeting through MediaClient, connects a LiveKit Room with the returned URL, token and
 * TURN servers, then publishes the microphone and camera. The init block starts collectors in
 * viewModelScope that log errors, keep a sorted participant list and primary speaker, and route
 * room events, then calls connectToRoom. It also starts ForegroundService, and onCleared
 * disconnects and releases the room and stops that service. The error flow is written by a failed
 * connect and by FailedToConnect events, and dismissError clears it.
 */
package io.syretix.android

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.util.flow
import io.syretix.android.models.TurnServer
import io.syretix.android.service.ForegroundService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection
import timber.log.Timber

/**
 * Holds the active [Room] object and makes it available for our UI.
 * we also handle errors and make them available for the UI to display.
 * And we handle audio focus, by using [AudioSwitchHandler].
 *
 */
class MeetingViewModel(
    private val roomId: String? = null,
    private val roomName: String? = null,
    private val autoCreate: Boolean = false,
    configuration: Configuration,
    application: Application
) : AndroidViewModel(application) {
    /**
     * Used only by connectToRoom to get the join info for the room.
     */
    private val mediaClient = MediaClient(configuration)

    // Creates audioHandler to alter the audioFocus
    val audioHandler = AudioSwitchHandler(application)
    /**
     * Compares the selected device's name with the exact string, so a null selected device gives
     * false.
     */
    fun isEarPieceSelected() = audioHandler.selectedAudioDevice?.name == "Earpiece"

    /**
     * The LiveKit Room object for the current meeting.
     */
    val room = LiveKit.create(
        appContext = getApplication(),
        options = RoomOptions(adaptiveStream = true, dynacast = true),
        overrides = LiveKitOverrides(audioOptions = AudioOptions(audioHandler = audioHandler))
    )

    /**
     * Flow of the local participant followed by all remote participants in the room.
     */
    private val participants: Flow<List<Participant>> = room::remoteParticipants.flow.map {
        // mapNotNull over the keys drops any key whose lookup returns null, and the local
        // participant always comes first.
        listOf<Participant>(room.localParticipant) + it.keys.mapNotNull(it::get)
    }

    /**
     * Kept across emissions so that participants who stay in the room keep their earlier order
     * when the comparator ties.
     */
    private val mutableSortedParticipants = MutableStateFlow<List<Participant>>(listOf())
    val sortedParticipants = mutableSortedParticipants.hide()

    /**
     * Null means there is no error to show.
     */
    private val mutableError = MutableStateFlow<Throwable?>(null)
    val error = mutableError.hide()

    private val mutablePrimarySpeaker = MutableStateFlow<Participant?>(null)
    val primarySpeaker: StateFlow<Participant?> = mutablePrimarySpeaker

    /**
     * Only its updates matter here: they trigger a re-sort, and the ordering itself reads
     * isSpeaking and audioLevel.
     */
    private val activeSpeakers: StateFlow<List<Participant>> = room::activeSpeakers.flow

    /**
     * Starts at true before any track exists; connectToRoom and setMicEnabled overwrite it.
     */
    private val mutableMicEnabled = MutableLiveData(true)
    val micEnabled = mutableMicEnabled.hide()

    private val mutableCameraEnabled = MutableLiveData(true)
    val cameraEnabled = mutableCameraEnabled.hide()

    private val mutableFlipVideoButtonEnabled = MutableLiveData(true)
    val flipButtonVideoEnabled = mutableFlipVideoButtonEnabled.hide()

    init {
        viewModelScope.launch {
            launch {
                // wait for errors in the error flow, and log them.
                error.collect {
                    Timber.e(it)
                }
            }

            launch {
                // Fires when either flow emits; it.first is the current participant list from the
                // room.
                combine(participants, activeSpeakers, ::Pair).collect {
                    // (code runs here when either participants or activeSpeakers update)

                    // drop participants that are no longer in the room.
                    val toUpdate = sortedParticipants.value.toMutableList()
                    // Matches by identity, so a participant object that has been replaced but
                    // keeps the same identity stays in place.
                    toUpdate.removeIf { pu -> it.first.none { p -> pu.identity == p.identity } }
                    // add new participants to the end of the list.
                    val newParticipants = it.first.filterNot { p -> toUpdate.contains(p) }
                    // contains uses equality, so only participants not already in the list are
                    // appended, keeping their room order.
                    toUpdate.addAll(newParticipants)

                    // sort the list.
                    if (toUpdate.count() > 1) {
                        // sortWith is stable. Screen sharers come first, then speakers by
                        // descending audioLevel, then everyone else. For example, A speaking at
                        // 0.2, B speaking at 0.7, C silent and D sharing sort to D, B, A, C.
                        toUpdate.sortWith { a, b ->
                            when {
                                a.isScreenShareEnabled && !b.isScreenShareEnabled -> {
                                    -1
                                }
                                !a.isScreenShareEnabled && b.isScreenShareEnabled -> {
                                    1
                                }
                                a.isSpeaking && !b.isSpeaking -> {
                                    -1
                                }
                                !a.isSpeaking && b.isSpeaking -> {
                                    1
                                }
                                a.isSpeaking && b.isSpeaking -> {
                                    // Arguments are reversed so that the louder speaker comes
                                    // first.
                                    b.audioLevel.compareTo(a.audioLevel)
                                }
                                else -> 0
                            }
                        }

                        val localParticipantIndex = toUpdate.indexOfFirst { p ->
                            p is LocalParticipant
                        }

                        // put local participant at the second position.
                        if (localParticipantIndex > -1 && localParticipantIndex != 1) {
                            val localParticipant = toUpdate.removeAt(localParticipantIndex)
                            toUpdate.add(1, localParticipant)
                        }
                    }

                    mutableSortedParticipants.value = toUpdate
                    // Null only when the list is empty.
                    mutablePrimarySpeaker.value = toUpdate.firstOrNull()
                }
            }

            launch {
                // A failed connection goes to the error flow, which the first collector logs.
                // Other events are logged only when a Timber tree is planted.
                room.events.events.collect { event ->
                    if (event is RoomEvent.FailedToConnect) {
                        mutableError.value = event.error
                    } else {
                        Timber.takeIf { it.treeCount > 0 }?.e("Room event: $event")
                    }
                }
            }

            // Runs after the three child coroutines are launched; this outer coroutine suspends
            // here until joining and publishing finish or fail.
            connectToRoom()
        }

        // Start the foreground service for the meeting.
        val foregroundServiceIntent = Intent(getApplication(), ForegroundService::class.java)
        // From API 26 a service that must run in the foreground is started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.startForegroundService(foregroundServiceIntent)
        } else {
            application.startService(foregroundServiceIntent)
        }
    }

    /**
     * Any exception from joining, connecting or enabling tracks is caught and stored in the error
     * flow instead of being thrown.
     */
    private suspend fun connectToRoom()
    {
        try {
            val joinResponse = mediaClient.joinRoom(roomId, roomName, autoCreate)
            val joinInfo = joinResponse.joinInfo
            // With autoSubscribe false, the room does not subscribe to remote tracks on its own.
            val connectOptions = ConnectOptions(
                autoSubscribe = false, iceServers = joinInfo.turnServers.toICEServers()
            )
            room.connect(
                joinInfo.webSocketUrl,
                joinInfo.token,
                connectOptions
            )

            // Create and publish audio/video tracks
            val localParticipant = room.localParticipant
            localParticipant.setMicrophoneEnabled(true)
            // This posts the state of the published track, not the requested true. The participant's
            // isMicrophoneEnabled and isCameraEnabled follow it only later, from a flow.
            mutableMicEnabled.postValue(localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.muted == false)
            localParticipant.setCameraEnabled(true)
            // muted == false is false when no camera publication exists, so a camera that failed
            // to publish shows as off.
            mutableCameraEnabled.postValue(localParticipant.getTrackPublication(Track.Source.CAMERA)?.muted == false)
        } catch (e: Throwable) {
            mutableError.value = e
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The room is disconnected first and then released.
        room.disconnect()
        room.release()

        // Stop the foreground service.
        val foregroundServiceIntent = Intent(getApplication(), ForegroundService::class.java)
        getApplication<Application>().stopService(foregroundServiceIntent)
    }

    fun setMicEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val localParticipant = room.localParticipant
            localParticipant.setMicrophoneEnabled(enabled)
            // Posts the requested value once the call returns, rather than reading the publication
            // state as connectToRoom does.
            mutableMicEnabled.postValue(enabled)
        }
    }

    fun setCameraEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val localParticipant = room.localParticipant
            localParticipant.setCameraEnabled(enabled)
            mutableCameraEnabled.postValue(enabled)
        }
    }

    /**
     * Returns silently when no camera is published or its track is not a LocalVideoTrack.
     */
    fun flipCamera() {
        val videoTrack =
            room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
                ?: return

        // switch to new device
        val newPosition = when (videoTrack.options.position) {
            CameraPosition.FRONT -> CameraPosition.BACK
            CameraPosition.BACK -> CameraPosition.FRONT
            else -> null
        }
        // A position other than FRONT or BACK passes null.
        videoTrack.switchCamera(position = newPosition)
    }

    fun dismissError() {
        mutableError.value = null
    }
}

/**
 * Copies each TurnServer's urls, username and password into an IceServer, keeping list order; an
 * empty list gives an empty list.
 */
fun List<TurnServer>.toICEServers(): List<PeerConnection.IceServer> = map {
    PeerConnection.IceServer.builder(it.urls)
        .setUsername(it.username)
        .setPassword(it.password)
        .createIceServer()
}

// Expose as the read-only type.
private fun <T> LiveData<T>.hide(): LiveData<T> = this
private fun <T> MutableStateFlow<T>.hide(): StateFlow<T> = this
