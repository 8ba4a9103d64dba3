package io.syretix.android

import androidx.lifecycle.LiveData
import io.syretix.android.models.TurnServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.PeerConnection

/**
 * Each TurnServer becomes one IceServer carrying its urls and that server's username and password.
 */
fun List<TurnServer>.toICEServers(): List<PeerConnection.IceServer> = this.map {
    PeerConnection.IceServer.builder(it.urls)
        .setUsername(it.username)
        .setPassword(it.password)
        .createIceServer()
}.toList()

// Expose as the read-only type.
internal fun <T> LiveData<T>.hide(): LiveData<T> = this
internal fun <T> MutableStateFlow<T>.hide(): StateFlow<T> = this
