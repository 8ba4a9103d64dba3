/*
 * Shows a modal list of the view model's audio devices by name, hands the tapped device to the
 * audio handler, then closes the dialog. The device list is read only once, when the dialog is
 * built, so devices that appear or disappear while it is open are not reflected.
 */
package io.syretix.android.dialog

import android.app.AlertDialog
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import io.syretix.android.MeetingViewModel

fun Fragment.showSelectAudioDeviceDialog(meetingViewModel: MeetingViewModel) {
    val builder = AlertDialog.Builder(requireContext())
    builder.setTitle("Select Audio Device")

    val audioHandler = meetingViewModel.audioHandler
    val audioDevices = audioHandler.availableAudioDevices
    val arrayAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.select_dialog_item)
    arrayAdapter.addAll(audioDevices.map { deviceInfo -> deviceInfo.name })

    builder.setAdapter(arrayAdapter) { dialog, index ->
        audioHandler.selectDevice(audioDevices[index])
        dialog.dismiss()
    }


    builder.show()
}
