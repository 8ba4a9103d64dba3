/*
 * Requests microphone and camera access from a fragment, toasting each refused permission and
 * running an optional callback once both are held.
 */
package io.syretix.android.util

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun Fragment.requestNeededPermissions(onPermissionsGranted: (()-> Unit)? = null){
    // Registered on each call, so this must run before the fragment starts, as the Activity Result
    // API requires.
    val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            grants.forEach { (permission, granted) ->
                if (!granted)
                    Toast.makeText(
                        requireActivity(),
                        "Missing permission: $permission",
                        Toast.LENGTH_SHORT
                    ).show()

            }
            onPermissionsGranted?.let {
                // One refused permission skips the callback, though the toasts above still show.
                if (grants.all { it.value }) {
                    it.invoke()
                }
            }
        }
    val neededPermissions = listOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA,
    ).filter {
        // Only permissions not yet held are requested, avoiding a redundant dialog.
        ContextCompat.checkSelfPermission(requireActivity(), it) ==
                PackageManager.PERMISSION_DENIED
    }.toTypedArray()

    // we ask for permissions all at the same time!
    if (neededPermissions.isNotEmpty())
        // Launches only when something is missing; otherwise the callback runs at once without a
        // dialog.
        requestPermissionLauncher.launch(neededPermissions)
    else onPermissionsGranted?.invoke()
}
