package io.syretix.android

import io.syretix.android.models.JoinInfo
import kotlinx.serialization.Serializable

/** Response from request to join */
@Serializable
data class JoinResponse(val joinInfo: JoinInfo)
