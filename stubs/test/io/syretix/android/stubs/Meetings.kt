// Part of the start and the tests here: runs meetings of the sample app and of other clients against the
// stand-ins, under Robolectric, the Android host.
package io.syretix.android.stubs

import android.content.Intent
import android.os.Looper
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.syretix.android.Configuration
import io.syretix.android.MediaClient
import io.syretix.android.MeetingFragment
import io.syretix.android.SampleActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Idles the main looper until [condition] holds, for 15 seconds at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Another client, [name], joined to [roomName] (or to a new room) and connected to its LiveKit room. */
fun StandInServer.guest(name: String, roomName: String? = "room-1"): Room = runBlocking {
    val joinInfo = MediaClient(Configuration(getToken = { name }, mediaManagementUrl = url)).joinRoom(roomName = roomName, autoCreate = roomName == null).joinInfo
    LiveKit.create(RuntimeEnvironment.getApplication()).also { it.connect(joinInfo.webSocketUrl, joinInfo.token) }
}

/** The sample app, launched as its launcher would, for [token] in [roomName]. */
fun StandInServer.launch(token: String, roomName: String = "room-1"): ActivityController<SampleActivity> =
    Robolectric.buildActivity(SampleActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SampleActivity::class.java)
        .putExtra("roomName", roomName).putExtra("token", token).putExtra("mediaManagementUrl", url)).setup()

val SampleActivity.meeting get() = supportFragmentManager.fragments.filterIsInstance<MeetingFragment>().single()
