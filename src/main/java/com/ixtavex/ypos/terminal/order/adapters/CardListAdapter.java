/*
 * Renders a list of DialogData rows for an Android ListView. Each row shows an optional image, a
 * title and an optional second line. getItemViewType returns the ordinal of the row's layout enum,
 * so a recycled row view is only handed back for a row with the same layout.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.util.List;

public class CardListAdapter implements ListAdapter {
	private final FragmentActivity activity;
	private final List<DialogData> cards;
	/**
	 * Stores the observers that a list view registers through registerDataSetObserver and removes
	 * through unregisterDataSetObserver.
	 */
	private final DataSetObservable observable = new DataSetObservable();

	public CardListAdapter(FragmentActivity activity, List<DialogData> list) {
		this.activity = activity;
		this.cards = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView was inflated from the same layout as this row, because the view
		// type is the layout ordinal, so it is reused without inflating again.
		DialogData card = this.cards.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(this.activity).inflate(card.getLayout().layoutRes, parent, false);
		}
		// The request code is used as a drawable resource id. A value of 0 means no image, and the
		// image is collapsed with GONE.
		int drawableRes = card.getRequestCode();
		ImageView image = (ImageView) convertView.findViewById(R.id.row_image);
		// Visibility is set in both branches because a recycled view may still carry the previous
		// row's state.
		if (drawableRes == 0) {
			image.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
			image.setImageResource(drawableRes);
		}
		((TextView) convertView.findViewById(R.id.rowCardName_text)).setText(card.getTitle());
		TextView textCardNum = (TextView) convertView.findViewById(R.id.rowCardNumber_text);
		// An empty message hides the second line completely. Otherwise that line is shown with the
		// message text.
		if (Utilities.isEmptyText((CharSequence) card.getMessage())) {
			textCardNum.setVisibility(View.GONE);
		} else {
			textCardNum.setVisibility(View.VISIBLE);
			textCardNum.setText(card.getMessage());
		}
		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver dsr) {
		this.observable.registerObserver(dsr);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dsr) {
		this.observable.unregisterObserver(dsr);
	}

	@Override
	public int getCount() {
		return this.cards.size();
	}

	@Override
	public Object getItem(int position) {
		return this.cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the item's hashCode, so two items can share an id; hasStableIds
		// reports false to match.
		return (long) this.cards.get(position).hashCode();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public int getItemViewType(int position) {
		return ((DialogData) this.cards.get(position)).getLayout().ordinal();
	}

	@Override
	public int getViewTypeCount() {
		// The count must cover every ordinal that getItemViewType can return, so it is one per
		// DialogLayout constant.
		return DialogData.DialogLayout.values().length;
	}
}
