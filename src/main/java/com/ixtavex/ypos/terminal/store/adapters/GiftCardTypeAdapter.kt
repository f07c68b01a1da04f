/*
 * Shows gift card types in a RecyclerView and lets a tap make one of them the selected type on the
 * shared IssueCardOperation object. Assigning giftCardTypes rebinds every row, and each row
 * remembers the type it shows and marks itself selected when that type equals
 * issueCardViewHolder.selectedType. A click only writes selectedType, so rows already on screen
 * change their look only when updateSelection is called or when they are bound again. The adapter
 * keeps the RecyclerView it is attached to so that updateSelection can walk the visible rows.
 */
package com.ixtavex.ypos.terminal.store.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.core.models.GiftCardType
import com.ixtavex.ypos.terminal.store.giftcard.IssueCardOperation

class GiftCardTypeAdapter(val issueCardViewHolder: IssueCardOperation, private val fragment: BaseFragment) : RecyclerView.Adapter<GiftCardTypeAdapter.GiftCardTypeViewHolder>() {
    /**
     * Assigning a new list triggers a full rebind; changes made to a list without assigning it
     * again are not reported to the RecyclerView.
     */
    var giftCardTypes: List<GiftCardType> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Set only while the adapter is attached; while it is null, updateSelection does nothing.
     */
    private var recyclerView: RecyclerView? = null

    override fun getItemCount(): Int {
        return giftCardTypes.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    fun updateSelection() {
        val recyclerView: RecyclerView? = recyclerView
        if (recyclerView != null) {
            // Walks only the child views currently laid out; a row off screen picks up the
            // selection in updateSelected when it is next bound.
            for (i in 0 until recyclerView.childCount) {
                val vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
                if (vh is GiftCardTypeViewHolder) {
                    vh.updateSelected()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftCardTypeAdapter.GiftCardTypeViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.giftcardtype_li, parent, false)
        return GiftCardTypeViewHolder(view)
    }

    override fun onBindViewHolder(holder: GiftCardTypeAdapter.GiftCardTypeViewHolder, position: Int) {
        holder.bind(giftCardTypes[position])
    }

    inner class GiftCardTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameView = view.findViewById<TextView>(R.id.name)
        private val amountView = view.findViewById<TextView>(R.id.amount)
        /**
         * Assigned in bind; the click listener and updateSelected both read it.
         */
        private lateinit var giftCardType: GiftCardType
        init {
            view.setOnClickListener {
                issueCardViewHolder.selectedType = giftCardType
            }
        }

        fun bind(giftCardType: GiftCardType) {
            this.giftCardType = giftCardType
            nameView.text = giftCardType.name
            amountView.text = Formatter.formatAmount(giftCardType.value)
            updateSelected()
        }

        fun updateSelected() {
            // Compares with ==, that is equals, against whatever type the operation currently
            // holds, including null.
            itemView.isSelected = giftCardType == issueCardViewHolder.selectedType
        }
    }
}
