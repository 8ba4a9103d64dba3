// Stand-in for Groupie's adapter (com.github.lisawray.groupie is served on JitPack only, not Maven Central).
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.viewbinding.BindableItem
import com.xwray.groupie.viewbinding.GroupieViewHolder

open class GroupieAdapter : RecyclerView.Adapter<GroupieViewHolder<*>>() {
    private var items: List<BindableItem<*>> = emptyList()

    /** Replaces the items, notifying only what the diff against the current items finds changed. */
    fun update(newItems: Collection<BindableItem<*>>) {
        val old = items
        items = newItems.toList()
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = items.size
            // Items count as the same only when they are one instance, unlike Groupie, which
            // matches items by id and layout; so a rebuilt item for an unchanged row is removed
            // and reinserted here.
            override fun areItemsTheSame(o: Int, n: Int) = old[o] === items[n]
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == items[n]
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size
    override fun getItemViewType(position: Int) = items[position].getLayout()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupieViewHolder<*> =
        items.first { it.getLayout() == viewType }
            .createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: GroupieViewHolder<*>, position: Int) = items[position].bindHolder(holder, position)

    override fun onViewRecycled(holder: GroupieViewHolder<*>) = holder.unbindItem()
}
