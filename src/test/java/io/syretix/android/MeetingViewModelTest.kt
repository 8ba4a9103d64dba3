package io.syretix.android

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.livekit.android.room.Room
import io.syretix.android.service.ForegroundService
import io.syretix.android.stubs.StandInServer
import io.syretix.android.stubs.guest
import io.syretix.android.stubs.installDevices
import io.syretix.android.stubs.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    private val store = ViewModelStore()
    private val guests = mutableListOf<Room>()

    @Before
    fun devices() = installDevices(app)

    @After
    fun stop() {
        store.clear()
        guests.forEach { it.disconnect(); it.release() }
        server.close()
    }

    /** The view model as MeetingFragment builds it, for ada in a new room. */
    private fun meeting(configuration: Configuration = Configuration(getToken = { "ada" }, mediaManagementUrl = server.url)): MeetingViewModel =
        ViewModelProvider(store, viewModelFactory { initializer { MeetingViewModel(null, null, true, configuration, app) } })[MeetingViewModel::class.java]

    /**
     * A published video track shows the meeting has joined and is publishing, so tests start from
     * a live room.
     */
    private fun connected() = meeting().also { vm -> waitFor { vm.room.localParticipant.videoTrackPublications.isNotEmpty() } }

    private fun MeetingViewModel.order() = sortedParticipants.value.map { it.identity?.value }

    @Test
    fun connectsPublishesAndEndsTheMeeting() {
        val vm = meeting()
        // observeForever delivers the current value at once and then every change, so each list
        // records the whole history.
        val (mic, camera) = listOf(vm.micEnabled, vm.cameraEnabled).map { states -> mutableListOf<Boolean>().also { states.observeForever(it::add) } }
        waitFor { camera.size == 2 }
        // Each state emitted true twice.
        assertEquals(listOf(listOf(true, true), listOf(true, true)), listOf(mic, camera))
        assertTrue(vm.room.localParticipant.isMicrophoneEnabled && vm.room.localParticipant.isCameraEnabled)
        // Robolectric only records the start, so the test builds and starts the service itself to
        // check that it posts a foreground notification.
        val started = shadowOf(app).nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // Clearing the store must leave the room disconnected and stop the service.
        store.clear()
        assertEquals(Room.State.DISCONNECTED, vm.room.state)
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun newcomersAreAppendedTheLoudestLeadsAndLeaversDropOut() {
        val vm = connected()
        guests += server.guest("bob")
        // The local participant sits second, so the first guest goes ahead of ada.
        waitFor { vm.order() == listOf("bob", "ada") }
        val cid = server.guest("cid").also { guests += it }
        waitFor { vm.order() == listOf("bob", "ada", "cid") }
        server.setAudioLevel("cid", 0.6f)
        // Once speaking, cid leads, and silent bob falls behind ada.
        waitFor { vm.order() == listOf("cid", "ada", "bob") }
        assertEquals("cid", vm.primarySpeaker.value?.identity?.value)
        cid.disconnect()
        waitFor { vm.order() == listOf("bob", "ada") }
        // primarySpeaker follows the head of the order, so it passes to bob when cid leaves.
        assertEquals("bob", vm.primarySpeaker.value?.identity?.value)
    }

    @Test
    fun speakersLeadByLevelThenTheRestWithTheLocalParticipantSecond() {
        val vm = connected()
        listOf("bob", "cid", "dee").forEach { guests += server.guest(it) }
        waitFor { vm.order() == listOf("bob", "ada", "cid", "dee") }
        server.setAudioLevel("bob", 0.3f)
        server.setAudioLevel("dee", 0.8f)
        // Speakers come first by level, so dee at 0.8 goes before bob at 0.3. ada keeps second
        // place, and silent cid comes last.
        waitFor { vm.order() == listOf("dee", "ada", "bob", "cid") }
        server.setAudioLevel("bob", 0.9f)
        waitFor { vm.order() == listOf("bob", "ada", "dee", "cid") }
    }

    @Test
    fun aRefusedJoinLandsInError() {
        // An empty token makes the join fail.
        val refused = meeting(Configuration(getToken = { "" }, mediaManagementUrl = server.url))
        waitFor { refused.error.value != null }
        assertTrue(refused.error.value is JoinFailed)
    }
}
