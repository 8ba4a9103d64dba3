// Stand-in for com.mikepenz:iconics-views 5.x (not on Maven Central; 4.0.2 there breaks on iconics-core 5.3.0):
// views whose "{prefix-icon}" text, or iiv_icon attribute, is drawn from a registered icon font.
package com.mikepenz.iconics.view

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.utils.buildIconics
import com.mikepenz.iconics.utils.icon

private fun CharSequence?.iconics() = if (isNullOrEmpty()) this else buildIconics()

open class IconicsButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {
    override fun setText(text: CharSequence?, type: BufferType?) = super.setText(text.iconics(), type)
}

open class IconicsCompoundButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    CompoundButton(context, attrs) {
    override fun setText(text: CharSequence?, type: BufferType?) = super.setText(text.iconics(), type)
}

open class IconicsImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    open var icon: IconicsDrawable?
        get() = drawable as? IconicsDrawable
        set(value) = setImageDrawable(value)

    init {
        // Reads only iiv_icon; the library's view also takes styling attributes such as iiv_color
        // and iiv_size, which this stub ignores.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(resources.getIdentifier("iiv_icon", "attr", context.packageName)))
        icon = IconicsDrawable(context).apply { a.getString(0)?.let { icon(it) } }
        a.recycle()
    }
}
