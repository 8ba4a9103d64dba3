package io.syretix.android

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.iconics.view.IconicsImageView
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.util.LoggingLevel
import io.syretix.android.stubs.StandInServer
import io.syretix.android.stubs.guest
import io.syretix.android.stubs.installDevices
import io.syretix.android.stubs.launch
import io.syretix.android.stubs.meeting
import io.syretix.android.stubs.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeetingFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * Set by open, which every test calls first; stop reads bob and controller, so a test that
     * skipped open would fail in teardown.
     */
    private lateinit var bob: Room
    private lateinit var controller: ActivityController<SampleActivity>
    private val activity get() = controller.get()
    private val viewModel get() = activity.meeting.viewModel

    @After
    fun stop() {
        controller.pause().stop().destroy()
        bob.disconnect()
        bob.release()
        server.close()
    }

    /** The meeting screen of ada, whom bob awaits in the room he made. */
    private fun open(token: String = "ada", grant: Boolean = true): View {
        // With grant false no permission is given, so the fragment's request stays open for the
        // test to answer.
        installDevices(app, grant)
        bob = server.guest("bob", roomName = null)
        controller = server.launch(token)
        return activity.meeting.requireView()
    }

    /**
     * Searches only the row's current child views, so it gives null until the adapter has bound a
     * tile with that name; callers wrap it in waitFor.
     */
    private fun View.tile(name: String) = requireViewById<RecyclerView>(R.id.audience_row).run {
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it.requireViewById<TextView>(R.id.name).text == name }
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    /**
     * Name of the glyph in the view's IconicsDrawable, or null when the view holds none.
     */
    private fun View.icon(id: Int) = requireViewById<IconicsImageView>(id).icon?.icon?.name

    @Test
    fun theScreenOpensAndAsksForTheMicrophoneAndCamera() {
        open(grant = false).requireViewById<View>(R.id.controls_box)
        assertEquals(LoggingLevel.VERBOSE, LiveKit.loggingLevel)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO, CAMERA), request.requestedPermissions.toList())
        // The microphone is granted and the camera denied, so only the denied permission should be
        // toasted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("Missing permission: $CAMERA"))
        assertFalse(ShadowToast.showedToast("Missing permission: $RECORD_AUDIO"))
    }

    @Test
    fun tilesShowWhoIsThereMutedSpeakingOrWithoutVideo() {
        val root = open()
        waitFor { root.tile("YOU") != null && root.tile("bob") != null }
        // The local tile's initial comes from ada's name, not from its YOU label.
        assertEquals(listOf("a", "b"), listOf(root.tile("YOU")!!.text(R.id.initial), root.tile("bob")!!.text(R.id.initial)))
        // A remote participant without a name gets an empty label and ? as its initial.
        viewModel.room.remoteParticipants.values.single().name = null
        waitFor { root.tile("")?.text(R.id.initial) == "?" }

        assertEquals(View.INVISIBLE, root.tile("YOU")!!.requireViewById<View>(R.id.mute_indicator).visibility)
        viewModel.setMicEnabled(false)
        waitFor { root.tile("YOU")!!.requireViewById<View>(R.id.mute_indicator).visibility == View.VISIBLE }

        // A level of 0.5 marks ada as speaking: her tile gains the sound wave glyph and a purple5
        // border.
        server.setAudioLevel("ada", 0.5f)
        waitFor { root.tile("YOU")!!.icon(R.id.speaking_indicator) == "zks_sound_wave_on" }
        val border = root.tile("YOU")!!.background as GradientDrawable
        assertEquals(app.getColor(R.color.purple5), border.color!!.defaultColor)

        assertEquals(View.VISIBLE, root.tile("YOU")!!.requireViewById<View>(R.id.renderer).visibility)
        viewModel.setCameraEnabled(false)
        waitFor { root.tile("YOU")!!.requireViewById<View>(R.id.renderer).visibility == View.INVISIBLE }
    }

    @Test
    fun theMicButtonTurnsTheMicOffAndOnAndItsIconFollows() {
        val mic = open().requireViewById<TextView>(R.id.mic)
        waitFor { viewModel.room.localParticipant.isMicrophoneEnabled }
        mic.performClick()
        waitFor { !viewModel.room.localParticipant.isMicrophoneEnabled && mic.text.toString() == "\uE819" }
        mic.performClick()
        waitFor { viewModel.room.localParticipant.isMicrophoneEnabled && mic.text.toString() == "\uE81A" }
    }

    @Test
    fun theCameraButtonTurnsTheCameraOffAndOnAndFlipIsEnabledOnlyWhileItIsOn() {
        val root = open()
        val (camera, flip) = listOf(R.id.camera, R.id.flip_camera).map { root.requireViewById<TextView>(it) }
        waitFor { viewModel.room.localParticipant.isCameraEnabled && flip.isEnabled }
        camera.performClick()
        waitFor { !viewModel.room.localParticipant.isCameraEnabled && camera.text.toString() == "\uE807" && !flip.isEnabled }
        camera.performClick()
        waitFor { viewModel.room.localParticipant.isCameraEnabled && camera.text.toString() == "\uE808" && flip.isEnabled }
    }

    @Test
    fun theFlipButtonSwitchesBetweenFrontAndBackCameras() {
        val flip = open().requireViewById<View>(R.id.flip_camera)
        waitFor { viewModel.room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track != null }
        // The same track object is kept across flips; only the position in its options changes.
        val camera = viewModel.room.localParticipant.getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack
        assertEquals(CameraPosition.FRONT, camera.options.position)
        flip.performClick()
        waitFor { camera.options.position == CameraPosition.BACK }
        flip.performClick()
        waitFor { camera.options.position == CameraPosition.FRONT }
    }

    @Test
    fun theAudioButtonListsTheDevicesAndSelectsThePickedOne() {
        // Must be set before open: the audio switch lists the earpiece only when telephony is
        // present, which gives the two devices waited for below.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val button = open().requireViewById<TextView>(R.id.audio_select)
        waitFor { viewModel.audioHandler.availableAudioDevices.size == 2 }
        button.performClick()
        assertEquals("\uE831", button.text.toString())
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Select Audio Device", shadowOf(dialog).title)
        val devices = dialog.listView.adapter.run { (0 until count).map { getItem(it) } }
        // Earpiece comes before Speakerphone because that is the order the audio switch enumerates
        // them.
        assertEquals(listOf("Earpiece", "Speakerphone"), devices)

        shadowOf(dialog.listView).performItemClick(0)
        waitFor { viewModel.audioHandler.selectedAudioDevice?.name == "Earpiece" }
        button.performClick()
        // The button glyph follows the selected device, so it differs once Earpiece is picked.
        assertEquals("\uE832", button.text.toString())
    }

    @Test
    fun exitLeavesOnlyWhenConfirmed() {
        val exit = open().requireViewById<View>(R.id.exit)
        // Cancel and close must leave the fragment on the back stack (count 1), and only confirm
        // pops it (count 0), so confirm is tried last.
        for (id in listOf(R.id.negative_button, R.id.close_button, R.id.positive_button)) {
            exit.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.requireViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
            assertEquals(if (id == R.id.positive_button) 0 else 1, activity.supportFragmentManager.backStackEntryCount)
        }
    }

    @Test
    fun aRefusedJoinShowsOneErrorToastAndClearsTheError() {
        // An empty token is refused with 401, as the expected toast text below shows.
        open(token = "")
        waitFor { ShadowToast.shownToastCount() > 0 }
        // Waits again after the first toast so that a second one would have time to appear; a
        // count of 1 then shows the error is toasted only once.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Error: ${JoinFailed::class.java.name}: Join failed. Response status code: 401", ShadowToast.getTextOfLatestToast())
        // The view model's error is expected back to null once the toast has been shown.
        assertNull(viewModel.error.value)
    }
}
