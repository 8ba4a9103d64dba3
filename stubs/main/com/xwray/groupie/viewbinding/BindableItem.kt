// Stand-in for Groupie's viewbinding items (com.github.lisawray.groupie is served on JitPack only, not Maven Central).
package com.xwray.groupie.viewbinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

open class GroupieViewHolder<T : ViewBinding>(val binding: T) : RecyclerView.ViewHolder(binding.root) {
    internal var item: BindableItem<T>? = null

    internal fun unbindItem() {
        item?.unbind(this)
        item = null
    }
}

/**
 * Items here have no id, unlike Groupie's items, whose getId drives the adapter's diff.
 */
abstract class BindableItem<T : ViewBinding> {
    abstract fun getLayout(): Int
    protected abstract fun initializeViewBinding(view: View): T
    abstract fun bind(viewBinding: T, position: Int)
    open fun unbind(viewHolder: GroupieViewHolder<T>) {}

    internal fun createViewHolder(view: View) = GroupieViewHolder(initializeViewBinding(view))

    @Suppress("UNCHECKED_CAST")
    internal fun bindHolder(holder: GroupieViewHolder<*>, position: Int) {
        holder as GroupieViewHolder<T>
        if (holder.item !== this) holder.unbindItem()
        holder.item = this
        bind(holder.binding, position)
    }
}
