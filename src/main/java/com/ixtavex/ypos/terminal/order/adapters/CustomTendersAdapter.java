/*
 * Lists payment tenders as clickable cards for a custom payment screen. setTenders wraps each
 * tender in a TenderItem and redraws. RecyclerView then asks for view types, which the TenderType2
 * enum maps to a row layout and a holder factory, and binds each row. A click on a card reports
 * its tender back to the owning fragment, and binding highlights the label of whichever tender the
 * fragment reports as selected.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.order.fragments.CustomPaymentFragment;

import java.util.ArrayList;
import java.util.List;

public class CustomTendersAdapter extends RecyclerView.Adapter<CustomTendersAdapter.TenderBaseViewHolder> {

    private final CustomPaymentFragment fragment;

    private List<TenderItem> items =
            new ArrayList<>(0);

    /**
     * Each constant pairs a row layout with the holder built for it; its id doubles as the
     * RecyclerView view type, and onCreateViewHolder looks the constant back up from that id.
     */
    enum TenderType2 {
        TENDER(R.layout.order_li_tender) {
            @Override
            TenderBaseViewHolder getViewHolder(View view, CustomTendersAdapter adapter) {
                return new TenderViewHolder(view, adapter);
            }
        };

        private final int layoutRes;
        // view type ids are handed out in declaration order
        public int id = IdCounter.nextId++;

        TenderType2(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        /**
         * Linear search over the constants that returns null for an id no constant holds, though
         * getItemViewType only ever hands out TENDER's id.
         */
        public static TenderType2 getById(int id) {
            for (TenderType2 type : TenderType2.values()) {
                if (id == type.id) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Each constant supplies its own holder factory, so onCreateViewHolder needs no switch on
         * the type.
         */
        abstract TenderBaseViewHolder getViewHolder(View view, CustomTendersAdapter adapter);

        /**
         * The counter sits in a nested class because an enum's constructor and field initializers
         * may not read the enum's own non-constant static fields; with TENDER as the only
         * constant, its id is 0.
         */
        private static class IdCounter {
            public static int nextId = 0;
        }
    }

    public CustomTendersAdapter(CustomPaymentFragment fragment) {
        this.fragment = fragment;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged instead of treating
        // every row as new.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        TenderItem item = items.get(position);
        // Uses the hash of the tender id, so a tender keeps the same row id when the list is
        // replaced; an item without a tender falls back to its type id.
        return item.tender != null ? item.tender.tenderId.hashCode() : item.type.id;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a tender card, so the position is not consulted.
        return TenderType2.TENDER.id;
    }

    @Override
    public TenderBaseViewHolder onCreateViewHolder(ViewGroup parent, int typeId) {
        TenderType2 type = TenderType2.getById(typeId);
        int layoutRes = type.layoutRes;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return type.getViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(TenderBaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setTenders(List<Tender> tenders) {
        // A fresh list is built on each call, so the caller's list is never held by the adapter;
        // an empty input yields no rows.
        items = new ArrayList<>();
        for (Tender tender : tenders) {
            items.add(new TenderItem(tender));
        }

        notifyDataSetChanged();
    }

    /**
     * Declared inner rather than static, so each item also keeps a reference to the adapter that
     * created it.
     */
    public class TenderItem {
        public TenderType2 type = TenderType2.TENDER;
        public Tender tender;

        public TenderItem(Tender tender) {
            this.tender = tender;
        }
    }

    public static abstract class TenderBaseViewHolder extends RecyclerView.ViewHolder {
        protected final CustomTendersAdapter adapter;
        protected TenderItem item;

        public TenderBaseViewHolder(View v, CustomTendersAdapter adapter) {
            super(v);
            this.adapter = adapter;
            // Views are bound here, before subclass constructors continue, so fields such as
            // cardView are already set when TenderViewHolder attaches its listener.
            ButterKnife.bind(this, v);
        }

        public void bind(TenderItem item) {
            this.item = item;
        }
    }

    public static class TenderViewHolder extends TenderBaseViewHolder {
        @BindView(R.id.card_view) public CardView cardView;
        @BindView(R.id.label) public TextView nameLabel;

        public TenderViewHolder(View v, CustomTendersAdapter adapter) {
            super(v, adapter);
            cardView.setOnClickListener((view) -> onTenderClicked(adapter, view));
        }

        private void onTenderClicked(CustomTendersAdapter adapter, View view) {
            // Reads the item from the latest bind, so a recycled holder reports the tender it
            // currently shows.
            adapter.fragment.onTenderSelected(item.tender);
        }

        @Override
        public void bind(TenderItem item) {
            super.bind(item);
            Tender tender = item.tender;
            nameLabel.setText(tender.getNameSafe());
            Tender selected = adapter.fragment.getSelectedTender();
            // Selection follows a tender id match rather than object identity, so a different
            // Tender instance with the same id still highlights; with nothing selected, no label
            // is highlighted.
            nameLabel.setSelected(selected != null && tender.tenderId.equals(selected.tenderId));
        }
    }
}
