/*
 * Shows a title-less dialog built from the confirm layout, with three buttons that each close it;
 * only the positive button also runs onConfirm.
 */
package io.syretix.android

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import io.syretix.android.databinding.ConfirmDialogBinding

fun showConfirmDialog(
    context: Context,
    onConfirm: () -> Unit
) {
    val inflater = LayoutInflater.from(context)
    val binding = ConfirmDialogBinding.inflate(inflater)
    val dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(binding.root)
    }

    binding.positiveButton.setOnClickListener {
        // Dismissal comes first, so the dialog is already closed when onConfirm runs.
        dialog.dismiss()
        onConfirm()
    }

    binding.negativeButton.setOnClickListener {
        dialog.dismiss()
    }

    binding.closeButton.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()

}
