/*
 * Checks that MeetingFragment.BundleArgs survive a full parcel round trip. They are put into a
 * Bundle, written to a Parcel, rewound and read back, and the configuration's account id, URL and
 * token lambda must still give the original values.
 */
package io.syretix.android

import android.os.Bundle
import android.os.Parcel
import io.syretix.android.MeetingFragment.BundleArgs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    @Test
    fun bundleArgsAndTheirTokenLambdaSurviveABundleRoundTrip() {
        val token = "token-of-ada"
        val args = BundleArgs(roomName = "daily", configuration = Configuration("acc-1", { token }, "http://127.0.0.1:1"))
        val parcel = Parcel.obtain()
        Bundle().apply { putParcelable(MeetingFragment.KEY_ARGS, args) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The read-back Bundle needs a class loader that can find BundleArgs before getParcelable
        // can rebuild it.
        val bundle = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = BundleArgs::class.java.classLoader }

        val back = bundle.getParcelable<BundleArgs>(MeetingFragment.KEY_ARGS)!!
        // copy swaps in the read-back configuration, so this compares only the other fields; the
        // configuration is checked by its values below.
        assertEquals(args.copy(configuration = back.configuration), back)
        assertEquals(listOf("acc-1", "http://127.0.0.1:1", token),
            back.configuration.run { listOf(accountId, mediaManagementUrl, getToken()) })
    }
}
