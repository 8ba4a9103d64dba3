/*
 * Holds the data for joining a meeting, decoded with kotlinx.serialization. No field has a
 * default, so input missing any key fails to decode.
 */
package io.syretix.android.models

import kotlinx.serialization.Serializable

@Serializable
data class JoinInfo(val token: String,
                    val webSocketUrl: String,
                    val turnServers: List<TurnServer>,
                    val forceEdge: Boolean,
                    val transcription: Transcription)
