/*
 * Holds the account ID, a token-supplying function and the media management URL as one parcelable
 * value, with defaults for both strings.
 */
package io.syretix.android

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

const val defaultAccountId = "YOUR_ACCOUNT_ID"
const val defaultMediaManagementUrl = "https://api.mediaservice.example"

@Parcelize
data class Configuration(
    val accountId: String = defaultAccountId,
    val getToken: () -> String,
    val mediaManagementUrl: String = defaultMediaManagementUrl
) : Parcelable
