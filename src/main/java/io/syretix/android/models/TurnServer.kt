/*
 * Holds one TURN server's URLs and credentials, serializable via kotlinx.serialization.
 */
package io.syretix.android.models

import kotlinx.serialization.Serializable

@Serializable
data class TurnServer(
    val urls : List<String>,
    val username: String,
    val password: String
)
