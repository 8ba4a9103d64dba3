/*
 * Builds the meeting screen once per fresh start. The intent extras become
 * MeetingFragment.BundleArgs, whose configuration returns the token read at launch and falls back
 * to defaultMediaManagementUrl when the intent has none. The fragment is then added over the whole
 * content area and onto the back stack.
 */
package io.syretix.android

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity

/**
 * The sample app's start: shows MeetingFragment for the room (roomId, roomName or autoCreate), the
 * token and the mediaManagementUrl that its intent carries.
 */
class SampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again here would stack a second meeting screen.
        if (savedInstanceState != null) return
        val token = intent.getStringExtra("token").orEmpty()
        val args = MeetingFragment.BundleArgs(
            intent.getStringExtra("roomId"),
            intent.getStringExtra("roomName"),
            intent.getBooleanExtra("autoCreate", false),
            Configuration(
                getToken = { token },
                mediaManagementUrl = intent.getStringExtra("mediaManagementUrl") ?: defaultMediaManagementUrl
            )
        )
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, MeetingFragment().apply { arguments = bundleOf(MeetingFragment.KEY_ARGS to args) })
            .addToBackStack(null)
            .commit()
    }
}
