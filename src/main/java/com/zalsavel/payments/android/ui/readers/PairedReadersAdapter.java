/*
 * Shows paired card readers in a RecyclerView list, with a fixed header row first and an
 * add-reader row last. The owner passes two click callbacks at construction and supplies display
 * data through setReaders as ReaderInfo values. getItemViewType maps each position to one of three
 * row kinds, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills reader
 * rows and wires the clicks. A reader click reports that reader's tag, and the add row calls the
 * no-argument callback.
 */
package com.zalsavel.payments.android.ui.readers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.zalsavel.payments.android.ui.R;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

final class PairedReadersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Called with the tag of the clicked reader row.
     */
    private final Function1<String, Unit> onReaderClick;
    private final Function0<Unit> onAddReaderClick;

    /**
     * Starts empty, so before the first setReaders call the list still shows two rows: the header
     * and the add button.
     */
    private List<ReaderInfo> readers = CollectionsKt.emptyList();

    public PairedReadersAdapter(final LayoutInflater inflater, final Function1<? super String, Unit> onReaderClick, final Function0<Unit> onAddReaderClick) {
        this.inflater = inflater;
        // The cast only narrows the wildcard type. It holds because this callback is only ever
        // invoked with a String tag.
        this.onReaderClick = (Function1<String, Unit>) onReaderClick;
        this.onAddReaderClick = onAddReaderClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RecyclerView.ViewHolder holder;
        // These codes match the ones getItemViewType returns, and RecyclerView passes one of them
        // back here.
        switch (viewType) {
            case 0:
                holder = new HeaderViewHolder(inflater.inflate(R.layout.pairing_fragment_paired_readers_item_header, parent, false));
                break;
            case 1:
                holder = new AddButtonViewHolder(inflater.inflate(R.layout.pairing_fragment_paired_readers_item_add_button, parent, false));
                break;
            case 2:
                holder = new ReaderViewHolder(inflater.inflate(R.layout.pairing_fragment_paired_readers_item, parent, false));
                break;
            default:
                // Cannot be reached while getItemViewType only returns 0, 1 or 2.
                throw new AssertionError();
        }
        return holder;
    }

    // Readers plus the header row and the add button row
    @Override
    public int getItemCount() {
        return readers.size() + 2;
    }

    // 0: header (first row), 1: add button (last row), 2: reader
    @Override
    public int getItemViewType(final int position) {
        // With three readers the count is five: position 0 is the header, positions 1 to 3 are
        // readers, and position 4 (size + 1) is the add button. With no readers, position 1 is the
        // add button.
        if (position == 0) {
            return 0;
        } else if (position == readers.size() + 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatch is by holder type, and header rows need no binding. Reader positions are
        // shifted by one for the header, so position 1 reads readers index 0.
        if (holder instanceof ReaderViewHolder) {
            ((ReaderViewHolder) holder).bind(readers.get(position - 1), onReaderClick);
        } else if (holder instanceof AddButtonViewHolder) {
            ((AddButtonViewHolder) holder).bind(onAddReaderClick);
        }
    }

    /**
     * Keeps the given list by reference. The full refresh rebinds every row, header and add button
     * included, because no per-item change is computed.
     */
    public final void setReaders(final List<ReaderInfo> readers) {
        this.readers = readers;
        notifyDataSetChanged();
    }

    /**
     * Static row whose layout holds all its content, so nothing is bound to it.
     */
    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(final View itemView) {
            super(itemView);
        }
    }

    static final class AddButtonViewHolder extends RecyclerView.ViewHolder {
        private final Button addButton;

        public AddButtonViewHolder(final View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.pairing_paired_reader_add_reader_button);
        }

        public final void bind(final Function0<Unit> onAddReaderClick) {
            // The listener is set on each bind, so a recycled holder calls the callback held by
            // the current adapter.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    onAddReaderClick.invoke();
                }
            });
        }
    }

    static final class ReaderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView readerImage;
        private final TextView readerName;
        private final TextView readerModelName;
        private final TextView connectionState;
        private final ImageView batteryLevel;
        private final ImageView updateState;

        public ReaderViewHolder(final View itemView) {
            super(itemView);
            readerImage = itemView.findViewById(R.id.pairing_paired_item_reader_image);
            readerName = itemView.findViewById(R.id.pairing_paired_item_reader_name);
            readerModelName = itemView.findViewById(R.id.pairing_paired_item_reader_model_name);
            connectionState = itemView.findViewById(R.id.pairing_paired_item_connection_state);
            batteryLevel = itemView.findViewById(R.id.pairing_paired_item_battery_level);
            updateState = itemView.findViewById(R.id.pairing_paired_item_update_state_image);
        }

        public final void bind(final ReaderInfo info, final Function1<? super String, Unit> onReaderClick) {
            // Replaced on every bind, so a recycled row reports the tag of the reader it now
            // shows, not the one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onReaderClick.invoke(info.getTag());
                }
            });

            readerImage.setImageResource(info.getReaderImage());
            // The model name string resource also serves as the image's accessibility description.
            readerImage.setContentDescription(readerImage.getContext().getString(info.getReaderModelName()));

            readerModelName.setText(info.getReaderModelName());
            readerName.setText(info.getReaderName());

            connectionState.setBackgroundResource(info.getConnectionStateBackground());
            connectionState.setText(info.getConnectionStateDescription());
            // This value is a color int, not a resource id, unlike the background and description
            // set just above.
            connectionState.setTextColor(info.getConnectionStateTextColor());

            // Recycled holders keep their last state, so both branches set visibility explicitly.
            // INVISIBLE rather than GONE keeps the icon's layout space, so the row does not shift.
            if (info.getBatteryLevelImage() != null) {
                batteryLevel.setImageResource(info.getBatteryLevelImage());
                batteryLevel.setVisibility(View.VISIBLE);
            } else {
                batteryLevel.setVisibility(View.INVISIBLE);
            }

            AnimatedVectorDrawableCompat updateStateImage = info.getUpdateStateImage();
            if (updateStateImage != null) {
                updateState.setImageDrawable(updateStateImage);
                updateState.setVisibility(View.VISIBLE);
                // Skipping start when the animation is already running stops it from restarting
                // each time the row is rebound.
                if (!updateStateImage.isRunning()) {
                    updateStateImage.start();
                }
            } else {
                updateState.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Immutable display data for one reader row. Most int fields are Android resource ids: a
     * drawable for the image, and string resources for the model name and connection description.
     * connectionStateTextColor is a resolved color value instead.
     */
    public static final class ReaderInfo {
        /**
         * Identifier passed to the reader click callback.
         */
        private final String tag;
        private final String readerName;
        private final int readerImage;
        private final int readerModelName;
        private final int connectionStateTextColor;
        private final int connectionStateBackground;
        private final int connectionStateDescription;
        /**
         * Drawable resource id, or null to hide the battery icon.
         */
        private final Integer batteryLevelImage;
        /**
         * Null hides the update indicator. When one is present, it is started on bind.
         */
        private final AnimatedVectorDrawableCompat updateStateImage;

        public ReaderInfo(final String tag,
                          final String readerName,
                          final int readerImage,
                          final int readerModelName,
                          final int connectionStateTextColor,
                          final int connectionStateBackground,
                          final int connectionStateDescription,
                          final Integer batteryLevelImage,
                          final AnimatedVectorDrawableCompat updateStateImage) {
            this.tag = tag;
            this.readerName = readerName;
            this.readerImage = readerImage;
            this.readerModelName = readerModelName;
            this.connectionStateTextColor = connectionStateTextColor;
            this.connectionStateBackground = connectionStateBackground;
            this.connectionStateDescription = connectionStateDescription;
            this.batteryLevelImage = batteryLevelImage;
            this.updateStateImage = updateStateImage;
        }

        public final String getTag() {
            return tag;
        }

        public final String getReaderName() {
            return readerName;
        }

        public final int getReaderImage() {
            return readerImage;
        }

        public final int getReaderModelName() {
            return readerModelName;
        }

        public final int getConnectionStateTextColor() {
            return connectionStateTextColor;
        }

        public final int getConnectionStateBackground() {
            return connectionStateBackground;
        }

        public final int getConnectionStateDescription() {
            return connectionStateDescription;
        }

        public final Integer getBatteryLevelImage() {
            return batteryLevelImage;
        }

        public final AnimatedVectorDrawableCompat getUpdateStateImage() {
            return updateStateImage;
        }
    }
}
