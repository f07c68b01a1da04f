/*
 * Turns a HaveCalls state into RecyclerView rows, with one CallerStateView per call, each bound to
 * its ManagedCall through a ListItem wrapper. updateCalls replaces the whole list and redraws
 * every row, so no row carries over from an earlier state.
 */
package com.ixtavex.ypos.terminal.floatcaller.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerController
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerState
import com.ixtavex.ypos.terminal.floatcaller.view.CallerStateView
import com.ixtavex.ypos.terminal.floatcaller.view.FloatCallerView

class FloatCallerAdapter(
        private val floatCallerView: FloatCallerView,
        private val controller: FloatCallerController
) : RecyclerView.Adapter<FloatCallerAdapter.ViewHolder>() {

    private var items = emptyList<ListItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // Casts the parent's context, so the RecyclerView must sit in a BaseActivity, or this
        // throws ClassCastException.
        val callerStateView = CallerStateView(parent.context as BaseActivity, controller)
        return ViewHolder(callerStateView)

    }

    override fun getItemCount() = items.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }


    fun updateCalls(state: FloatCallerState.HaveCalls) {

        val listItems = state.calls.map { ListItem(it) }

        items = listItems

        // This is a full refresh with no diffing, so any change in the call list rebinds all rows.
        notifyDataSetChanged()
    }

    class ViewHolder(private val mcView: CallerStateView) : BaseViewHolder(mcView) {

        private lateinit var listItem: ListItem

        fun bind(listItem: ListItem) {
            this.listItem = listItem
            mcView.bind(listItem.managedCall)

        }
    }
}
