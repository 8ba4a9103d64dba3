// The sample app's start here, with Robolectric as its Android host: it starts the stand-ins, launches
// SampleActivity against them with a room name and a token, lets a second client join the room and speak,
// prints what the meeting screen shows, and ends. README: mvn -B test -Dtest=SampleStart
package io.syretix.android.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.iconics.view.IconicsImageView
import io.syretix.android.R
import io.syretix.android.SyretixIcons
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SampleStart {
    private fun icons(text: CharSequence) = text.map { c -> SyretixIcons.characters.entries.firstOrNull { it.value == c }?.key ?: c }.joinToString("")

    private fun tile(view: View): String {
        fun text(id: Int) = view.requireViewById<TextView>(id).text
        fun indicator(id: Int) = view.requireViewById<IconicsImageView>(id).run { "${icon?.icon?.name}${if (isShown) "" else " (hidden)"}" }
        return "name=${text(R.id.name)} initial=${text(R.id.initial)} mute=${indicator(R.id.mute_indicator)} " +
            "speaking=${indicator(R.id.speaking_indicator)} video=${if (view.requireViewById<View>(R.id.renderer).isShown) "shown" else "hidden"}"
    }

    private fun tiles(root: View, id: Int) = root.requireViewById<RecyclerView>(id).run { (0 until childCount).map { tile(getChildAt(it)) } }

    @Test
    fun start() {
        installDevices(RuntimeEnvironment.getApplication())
        StandInServer().use { server ->
            val bob = server.guest("bob", roomName = null)
            val activity = server.launch("ada").get()
            val root = activity.meeting.requireView()
            waitFor { tiles(root, R.id.audience_row).size == 2 }
            server.setAudioLevel("bob", 0.7f)
            waitFor { tiles(root, R.id.speaker_view).firstOrNull()?.contains("wave_on") == true }

            println("== Meeting screen")
            tiles(root, R.id.audience_row).forEach { println("audience: $it") }
            tiles(root, R.id.speaker_view).forEach { println("speaker:  $it") }
            (root.requireViewById<ViewGroup>(R.id.controls_box)).run { (0 until childCount).map { getChildAt(it) as TextView } }.forEach {
                println("button ${activity.resources.getResourceEntryName(it.id)}: ${icons(it.text)}${if (it.isEnabled) "" else " (disabled)"}")
            }
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
            bob.disconnect()
            bob.release()
        }
    }
}
