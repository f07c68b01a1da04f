/*
 * Shows scanned readers in a RecyclerView, with a header row at position 0 and an invisible
 * placeholder row after the last reader. Callers stage a list with setReaders, then call
 * dispatchUpdates. That call diffs the staged list against the shown one by address, flags readers
 * not shown before to animate, and pushes the changes to the adapter. onBindViewHolder plays each
 * entrance animation once, then clears the flag. ReaderViewHolder fills a row and reports clicks
 * with the reader's address.
 */
package com.zalsavel.payments.android.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.zalsavel.payments.android.ui.R

internal class ScanningReadersAdapter(
    private val inflater: LayoutInflater,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Staged list from setReaders; nothing on screen changes until dispatchUpdates copies it into
     * displayedReaders.
     */
    private var readers = listOf<ReaderInfo>()
    /**
     * The list the adapter currently shows; reader i sits at adapter position i + 1 because of the
     * header.
     */
    private var displayedReaders = listOf<ReaderInfo>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.pairing_fragment_scanning_item_header, parent, false))
            VIEW_TYPE_BOTTOM_PLACEHOLDER -> PlaceholderViewHolder(inflater.inflate(R.layout.pairing_fragment_scanning_item, parent, false))
            VIEW_TYPE_READER -> ReaderViewHolder(inflater.inflate(R.layout.pairing_fragment_scanning_item, parent, false))
            else -> throw AssertionError()
        }
    }

    /**
     * Adds the header and the bottom placeholder, so 3 readers give 5 items, with readers at
     * positions 1 to 3.
     */
    override fun getItemCount(): Int = displayedReaders.size + 2

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_HEADER
            // The placeholder always takes the last position, for example 4 when there are 3
            // readers.
            displayedReaders.size + 1 -> VIEW_TYPE_BOTTOM_PLACEHOLDER
            else -> VIEW_TYPE_READER
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReaderViewHolder) {
            // Subtracts the header row to index into displayedReaders.
            val readerPosition = position - 1
            val displayedReader = displayedReaders[readerPosition]
            holder.bind(displayedReader, displayedReader.animate)
            // Clears the flag in a new list copy, so a rebind after scrolling does not replay the
            // entrance animation.
            if (displayedReader.animate) {
                displayedReaders = displayedReaders.toMutableList().also {
                    it[readerPosition] = displayedReader.copy(animate = false)
                }
            }
        }
    }

    fun setReaders(readers: List<ReaderInfo>): ScanningReadersAdapter {
        this.readers = readers
        return this
    }

    fun dispatchUpdates() {
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            // The diff covers the header and the readers but not the placeholder, so diff index i
            // lines up with adapter position i.
            override fun getOldListSize(): Int = displayedReaders.size + 1
            override fun getNewListSize(): Int = readers.size + 1
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when {
                oldItemPosition == 0 && newItemPosition == 0 -> true
                oldItemPosition == 0 || newItemPosition == 0 -> false
                else -> displayedReaders[oldItemPosition - 1].address == readers[newItemPosition - 1].address
            }

            // Contents are compared by address only, so a reader whose name or image changes gets
            // no change notification from the diff.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when {
                oldItemPosition == 0 && newItemPosition == 0 -> true
                oldItemPosition == 0 || newItemPosition == 0 -> false
                else -> displayedReaders[oldItemPosition - 1].address == readers[newItemPosition - 1].address
            }
        })

        // Readers that were not displayed before are flagged to animate in
        displayedReaders = readers.map { reader ->
            if (displayedReaders.any { it.address == reader.address }) {
                reader
            } else {
                reader.copy(animate = true)
            }
        }

        // The diff is calculated before displayedReaders is replaced and dispatched after it, so
        // rebinds triggered here read the new list and its animate flags.
        diff.dispatchUpdatesTo(this)
    }

    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private class PlaceholderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // INVISIBLE rather than GONE, so the row still takes up its height at the end of the
            // list.
            view.visibility = View.INVISIBLE
        }
    }

    private class ReaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImageView: ImageView = view.findViewById(R.id.pairing_scanning_item_reader_image)
        private val modelNameView: TextView = view.findViewById(R.id.pairing_scanning_item_reader_model_name)
        private val readerNameView: TextView = view.findViewById(R.id.pairing_scanning_item_reader_name)
        private val animatedBackground: View = view.findViewById(R.id.pairing_scanning_item_animated_background)
        private val container: ViewGroup = view.findViewById(R.id.pairing_scanning_item_container)
        private val transition: Transition = TransitionInflater.from(view.context).inflateTransition(R.transition.pairing_scanning_list_item_animation)

        fun bind(reader: ReaderInfo, animate: Boolean) {
            // The default transition animates the visibility change made just below.
            TransitionManager.beginDelayedTransition(container)
            if (animate) {
                // Hides the row now and shows it on the next animation frame under the inflated
                // transition, so the row animates in instead of appearing at once.
                container.visibility = View.INVISIBLE
                container.postOnAnimation {
                    TransitionManager.beginDelayedTransition(container, transition)
                    container.visibility = View.VISIBLE
                }
            } else {
                container.visibility = View.VISIBLE
            }

            // Per-reader transition names let a shared-element transition match this row's image
            // and background views.
            ViewCompat.setTransitionName(readerImageView, reader.readerImageTransitionName)
            ViewCompat.setTransitionName(animatedBackground, reader.backgroundTransitionName)

            // A new listener is set on each bind, so a recycled row reports the reader it
            // currently shows.
            itemView.setOnClickListener(ReaderClickListener(reader))
            readerImageView.setImageResource(reader.readerImage)
            readerImageView.contentDescription = readerImageView.context.getString(reader.readerModelName)
            modelNameView.setText(reader.readerModelName)
            readerNameView.text = reader.code
        }

        private class ReaderClickListener(private val info: ReaderInfo) : View.OnClickListener {
            override fun onClick(view: View) {
                info.onClick(info.address)
            }
        }
    }

    /**
     * The adapter changes animate through copy, so the reader instances passed to setReaders keep
     * their own flag.
     */
    data class ReaderInfo(val onClick: (String) -> Unit, val address: String, val code: String, val readerImageTransitionName: String, val backgroundTransitionName: String, val readerImage: Int, val readerModelName: Int, var animate: Boolean = false)

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_BOTTOM_PLACEHOLDER = 1
        private const val VIEW_TYPE_READER = 2
    }
}
