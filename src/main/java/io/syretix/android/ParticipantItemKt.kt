package io.syretix.android

import android.view.View

fun View.visibleOrInvisible(visible: Boolean) {
    visibility = if (visible) {
        View.VISIBLE
    } else {
        // INVISIBLE keeps the view's layout space, so neighbours do not shift.
        View.INVISIBLE
    }
}
