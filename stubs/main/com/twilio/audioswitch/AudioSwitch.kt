// Stand-in for com.github.davidliu:audioswitch, the fork that LiveKit's AudioSwitchHandler uses (JitPack only,
// not Maven Central). It lists the devices that the AudioManager and the package manager report, and routes
// to the selected one; only the members that LiveKit and this project call.
package com.twilio.audioswitch

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager

sealed class AudioDevice(val name: String) {
    class BluetoothHeadset : AudioDevice("Bluetooth")
    class WiredHeadset : AudioDevice("Wired Headset")
    class Earpiece : AudioDevice("Earpiece")
    class Speakerphone : AudioDevice("Speakerphone")

    override fun equals(other: Any?) = other?.javaClass == javaClass
    override fun hashCode() = name.hashCode()
    override fun toString() = name
}

abstract class AbstractAudioSwitch(
    private val context: Context,
    loggingEnabled: Boolean,
    audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    var preferredDeviceList: List<Class<out AudioDevice>>,
) {
    var manageAudioFocus = true
    var audioMode = AudioManager.MODE_IN_COMMUNICATION
    var focusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
    var audioStreamType = AudioManager.STREAM_VOICE_CALL
    var audioAttributeUsageType = 2
    var audioAttributeContentType = 1
    var forceHandleAudioRouting = false
    var availableAudioDevices: List<AudioDevice> = emptyList(); private set
    var selectedAudioDevice: AudioDevice? = null; private set
    private var userSelected: AudioDevice? = null
    private var listener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private val audioManager get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Lists the devices once here and again only on selectDevice; the library's switch also
     * listens for headsets plugging in and out, which this stub never notices.
     */
    fun start(listener: (audioDevices: List<AudioDevice>, selectedAudioDevice: AudioDevice?) -> Unit) {
        this.listener = listener
        enumerate()
    }

    fun stop() {
        deactivate()
        listener = null
    }

    /**
     * Only sets the mode here; the library's activate also requests audio focus, so
     * manageAudioFocus, focusMode and the fields beside them are never read.
     */
    fun activate() {
        audioManager.mode = audioMode
    }

    private fun deactivate() {
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        userSelected = audioDevice
        enumerate()
    }

    @Suppress("DEPRECATION")
    private fun enumerate() {
        val devices = listOfNotNull(
            AudioDevice.BluetoothHeadset().takeIf { audioManager.isBluetoothScoOn },
            AudioDevice.WiredHeadset().takeIf { audioManager.isWiredHeadsetOn },
            AudioDevice.Earpiece().takeIf { context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) },
            AudioDevice.Speakerphone(),
        )
        availableAudioDevices = devices
        selectedAudioDevice = userSelected?.takeIf { it in devices }
            ?: preferredDeviceList.firstNotNullOfOrNull { type -> devices.firstOrNull { type.isInstance(it) } }
            ?: devices.first()
        audioManager.isSpeakerphoneOn = selectedAudioDevice is AudioDevice.Speakerphone
        listener?.invoke(devices, selectedAudioDevice)
    }
}

class AudioSwitch(c: Context, l: Boolean, f: AudioManager.OnAudioFocusChangeListener, p: List<Class<out AudioDevice>>) :
    AbstractAudioSwitch(c, l, f, p)

class LegacyAudioSwitch(c: Context, l: Boolean, f: AudioManager.OnAudioFocusChangeListener, p: List<Class<out AudioDevice>>) :
    AbstractAudioSwitch(c, l, f, p)

class CommDeviceAudioSwitch(c: Context, l: Boolean, f: AudioManager.OnAudioFocusChangeListener, p: List<Class<out AudioDevice>>) :
    AbstractAudioSwitch(c, l, f, p)
