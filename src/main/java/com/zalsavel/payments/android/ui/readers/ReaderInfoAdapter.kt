/*
 * Builds the card-reader detail screen as a RecyclerView list of typed rows: text details, image
 * details, an up-to-date marker, an update-progress row and a forget button. The caller supplies
 * the whole list through setItems. Each ItemType carries the integer view type that
 * onCreateViewHolder maps to a layout and holder class, so those numbers and the casts in
 * onBindViewHolder must stay in step. Holders are reused across rows, so the progress row caches
 * its tint in a view tag and the forget row rebinds its click listener each time. Clicks on the
 * forget button are passed to onForgetClick with that row's reader.
 */
package com.zalsavel.payments.android.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.ui.R

internal class ReaderInfoAdapter(
        private val inflater: LayoutInflater,
        private val onForgetClick: (CardReaderState) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced wholesale by setItems; it starts empty, so the list shows no rows until then.
     */
    private var items: List<ItemType> = listOf()

    /**
     * The viewType values 0 to 4 are the keys matched in onCreateViewHolder; a new row kind needs
     * its own number there as well.
     */
    sealed class ItemType(val viewType: Int) {
        class DetailText(@StringRes val title: Int, val description: String) : ItemType(0)
        class DetailImage(@StringRes val title: Int, @DrawableRes val image: Int) : ItemType(1)
        object UpToDate : ItemType(2)
        class Updating(val progress: Int, val progressTitle: String, @ColorRes val progressColor: Int, @DrawableRes val readerImage: Int, @StringRes val description: Int?) : ItemType(3)
        class ForgetButton(val reader: CardReaderState) : ItemType(4)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * An unknown view type can only come from an ItemType not listed here, and it fails with
     * AssertionError.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> DetailTextViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_detail_text, parent, false))
        1 -> DetailImageViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_detail_image, parent, false))
        2 -> UpToDateViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_up_to_date, parent, false))
        3 -> UpdatingViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_updating, parent, false))
        4 -> ForgetButtonViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_forget_button, parent, false))
        else -> throw AssertionError()
    }

    /**
     * Each cast assumes the holder was created for the viewType of the item at this position.
     * UpToDateViewHolder has nothing to bind, so it has no branch.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DetailTextViewHolder -> holder.bind(items[position] as ItemType.DetailText)
            is DetailImageViewHolder -> holder.bind(items[position] as ItemType.DetailImage)
            is UpdatingViewHolder -> holder.bind(items[position] as ItemType.Updating)
            is ForgetButtonViewHolder -> holder.bind(items[position] as ItemType.ForgetButton, onForgetClick)
        }
    }

    /**
     * Every row is refreshed because no diff is computed between the old and new lists.
     */
    fun setItems(newItems: List<ItemType>) {
        items = newItems
        notifyDataSetChanged()
    }

    private class DetailTextViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val titleView = itemView.findViewById<TextView>(R.id.pairing_reader_info_detail_title)
        private val descriptionView = itemView.findViewById<TextView>(R.id.reader_info_detail_description)

        fun bind(text: ItemType.DetailText) {
            titleView.setText(text.title)
            descriptionView.setText(text.description)
        }
    }

    private class DetailImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val titleView = itemView.findViewById<TextView>(R.id.pairing_reader_info_detail_title)
        private val imageView = itemView.findViewById<ImageView>(R.id.pairing_reader_info_detail_image)

        fun bind(image: ItemType.DetailImage) {
            titleView.setText(image.title)
            imageView.setImageResource(image.image)
        }
    }

    private class UpToDateViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private class UpdatingViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val readerImageView = itemView.findViewById<ImageView>(R.id.pairing_reader_info_updating_reader_image)
        private val progressTitleView = itemView.findViewById<TextView>(R.id.pairing_reader_info_updating_progress_title)
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.pairing_reader_info_updating_progress)
        private val descriptionView = itemView.findViewById<TextView>(R.id.pairing_reader_info_updating_description)

        /**
         * A progress of -1 means unknown progress. For example, 40 shows a determinate bar at 40,
         * while -1 switches to an indeterminate bar, which is set only if the bar is not
         * indeterminate already.
         */
        fun bind(updating: ItemType.Updating) {
            readerImageView.setImageResource(updating.readerImage)
            progressTitleView.setText(updating.progressTitle)

            applyTint(progressBar, updating.progressColor)
            if (updating.progress != -1) {
                progressBar.isIndeterminate = false
                progressBar.progress = updating.progress
            } else if (!progressBar.isIndeterminate) {
                progressBar.isIndeterminate = true
            }

            // A null description hides the view with GONE, so it takes no space and a reused
            // holder does not show an earlier row's text.
            if (updating.description != null) {
                descriptionView.setText(updating.description)
                descriptionView.setVisibility(View.VISIBLE)
            } else {
                descriptionView.setVisibility(View.GONE)
            }
        }

        /**
         * The last applied color resource is stored in a tag on the bar, so rebinding a recycled
         * holder with the same color skips the lookup and retinting. A different resource retints
         * both the determinate and indeterminate drawables and updates the tag.
         */
        private fun applyTint(bar: ProgressBar, @ColorRes colorRes: Int) {
            if (bar.getTag(R.id.progress_bar_tint_color) != colorRes) {
                val context = bar.context

                val color = ContextCompat.getColor(context, colorRes)

                val progressDrawable = DrawableCompat.wrap(bar.progressDrawable)
                val indeterminateDrawable = DrawableCompat.wrap(bar.indeterminateDrawable)

                DrawableCompat.setTint(progressDrawable, color)
                DrawableCompat.setTint(indeterminateDrawable, color)

                bar.setTag(R.id.progress_bar_tint_color, colorRes)
            }
        }
    }

    class ForgetButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val button = itemView.findViewById<Button>(R.id.pairing_reader_info_forget_button)

        /**
         * Setting the listener on each bind replaces the one from the holder's previous row, so
         * the callback receives this item's reader.
         */
        fun bind(item: ItemType.ForgetButton, onForgetClick: (CardReaderState) -> Unit) {
            button.setOnClickListener {
                onForgetClick(item.reader)
            }
        }
    }
}
