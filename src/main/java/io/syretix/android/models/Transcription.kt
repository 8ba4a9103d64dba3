/*
 * Two required strings, nested inside JoinInfo when decoded.
 */
package io.syretix.android.models

import kotlinx.serialization.Serializable

@Serializable
data class Transcription(val url: String,
                         val provider: String)
