/*
 * Feeds a RecyclerView list of reader models. The list has a header at position 0, one row per
 * ReaderInfo, and a buy-reader button as the last row. setItems swaps the whole backing list and
 * redraws every row. Reader rows show the model's image, name and either its connection type or a
 * detected-readers label with an animated icon. Tapping a row passes its ReaderModel to that
 * item's own callback, and the buy row calls the single adapter-wide onBuyClick.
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

import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.ui.R;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

final class AvailableModelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Starts empty, so the list first shows only the header and the buy row (a count of 2). It
     * holds the caller's list by reference.
     */
    private List<ReaderInfo> items;
    /**
     * This one callback is attached to the buy button each time that row is bound.
     */
    private final Function0<Unit> onBuyClick;

    public AvailableModelsAdapter(LayoutInflater inflater, Function0<Unit> onBuyClick) {
        this.inflater = inflater;
        this.onBuyClick = onBuyClick;
        items = CollectionsKt.emptyList();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These numbers must match getItemViewType; any other value throws an AssertionError.
        switch (viewType) {
            case 0:
                return new HeaderViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item_header, parent, false));
            case 1:
                return new BuyButtonViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item_buy_button, parent, false));
            case 2:
                return new ReaderViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item, parent, false));
            default:
                throw new AssertionError();
        }
    }

    // Header and buy button rows surround the reader rows
    public int getItemCount() {
        // For example, 3 readers give 5 rows.
        return items.size() + 2;
    }

    // 0 = header, 1 = buy button (last row), 2 = reader
    public int getItemViewType(int position) {
        // With 3 items, position 0 is the header, positions 1 to 3 are readers and position 4 (3 +
        // 1) is the buy button. With an empty list, position 1 is the buy button.
        if (position == 0) {
            return 0;
        } else if (position == items.size() + 1) {
            return 1;
        } else {
            return 2;
        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reader rows are shifted by one for the header, so position 1 binds items.get(0). The
        // header holder needs no binding.
        if (holder instanceof ReaderViewHolder) {
            ((ReaderViewHolder) holder).bind(items.get(position - 1));
        } else if (holder instanceof BuyButtonViewHolder) {
            ((BuyButtonViewHolder) holder).bind(onBuyClick);
        }
    }


    public final void setItems(List<ReaderInfo> items) {
        this.items = items;
        // Every row is rebound with no diffing. Because the list is kept by reference, later
        // changes to it appear only after another notify.
        notifyDataSetChanged();
    }


    /**
     * An immutable bundle of data for one reader row. The three ints are resource ids, used as an
     * image and as strings. A null detectedReaders means the row shows its connection type instead
     * of the detected label.
     */
    public static final class ReaderInfo {
        private final ReaderModel readerModel;
        private final Function1<ReaderModel, Unit> onClick;
        private final int readerImage;
        private final int readerModelName;
        private final int connectionTypeName;
        private final String detectedReaders;
        private final AnimatedVectorDrawableCompat detectedReadersDrawable;

        public ReaderInfo(ReaderModel readerModel, Function1<? super ReaderModel, Unit> onClick, int
                readerImage, int readerModelName, int connectionTypeName, String detectedReaders, AnimatedVectorDrawableCompat
                                  detectedReadersDrawable) {
            this.readerModel = readerModel;
            // This unchecked cast narrows the ? super ReaderModel wildcard. The function is only
            // invoked with the item's own ReaderModel, in ReaderViewHolder.bind.
            this.onClick = (Function1<ReaderModel, Unit>) onClick;
            this.readerImage = readerImage;
            this.readerModelName = readerModelName;
            this.connectionTypeName = connectionTypeName;
            this.detectedReaders = detectedReaders;
            this.detectedReadersDrawable = detectedReadersDrawable;
        }

        public final ReaderModel getReaderModel() {
            return readerModel;
        }

        public final Function1<ReaderModel, Unit> getOnClick() {
            return onClick;
        }

        public final int getReaderImage() {
            return readerImage;
        }

        public final int getReaderModelName() {
            return readerModelName;
        }

        public final int getConnectionTypeName() {
            return connectionTypeName;
        }

        public final String getDetectedReaders() {
            return detectedReaders;
        }

        public final AnimatedVectorDrawableCompat getDetectedReadersDrawable() {
            return detectedReadersDrawable;
        }
    }

    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up its four views once, when created. bind rewrites each of them, because holders are
     * reused across positions.
     */
    static final class ReaderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView readerImage;
        private final TextView modelName;
        private final TextView connectionType;
        private final TextView detectedLabel;

        public ReaderViewHolder(View view) {
            super(view);
            readerImage = (ImageView) view.findViewById(R.id.pairing_available_models_item_reader_image);
            modelName = (TextView) view.findViewById(R.id.pairing_available_models_item_reader_model_name);
            connectionType = (TextView) view.findViewById(R.id.pairing_available_models_item_connection_type_name);
            detectedLabel = (TextView) view.findViewById(R.id.pairing_available_models_item_reader_detected);
        }

        public final void bind(ReaderInfo info) {

            // A new listener replaces the previous one on each bind, so a reused row reports the
            // model of its current item.
            itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    info.getOnClick().invoke(info.getReaderModel());
                }
            });

            readerImage.setImageResource(info.getReaderImage());
            ImageView imageView = readerImage;
            // The model name also serves as the image's accessibility description.
            imageView.setContentDescription(imageView.getContext().getString(info.getReaderModelName()));
            modelName.setText(info.getReaderModelName());
            connectionType.setText(info.getConnectionTypeName());
            // Exactly one of the detected label and the connection type is visible. INVISIBLE
            // keeps the hidden view's space, so the row height stays the same.
            if (info.getDetectedReaders() != null) {
                detectedLabel.setText(info.getDetectedReaders());
                detectedLabel.setVisibility(View.VISIBLE);
                connectionType.setVisibility(View.INVISIBLE);
                // A null drawable here clears the label's left icon.
                detectedLabel.setCompoundDrawablesWithIntrinsicBounds(info.getDetectedReadersDrawable(), null, null,
                        null);
                AnimatedVectorDrawableCompat detectedReadersDrawable = info.getDetectedReadersDrawable();
                if (detectedReadersDrawable != null) {
                    // Start the animation only if it is not already running
                    AnimatedVectorDrawableCompat idleDrawable = !detectedReadersDrawable.isRunning() ? detectedReadersDrawable : null;
                    if (idleDrawable != null) {
                        idleDrawable.start();
                    }
                }
            } else {
                // Both branches set both visibilities, so a reused holder does not keep the
                // previous item's state.
                detectedLabel.setVisibility(View.INVISIBLE);
                connectionType.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds only the buy button, whose action comes from the adapter on each bind.
     */
    static final class BuyButtonViewHolder extends RecyclerView.ViewHolder {
        private final Button buyButton;

        public BuyButtonViewHolder(View view) {
            super(view);
            buyButton = (Button) view.findViewById(R.id.pairing_available_reader_buy_reader_button);
        }

        public final void bind(Function0<Unit> onBuyClick) {

            // The listener is reassigned on each bind and calls the adapter callback with no
            // argument.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    onBuyClick.invoke();
                }


            });
        }
    }
}
