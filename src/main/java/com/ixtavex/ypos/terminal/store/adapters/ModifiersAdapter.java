/*
 * Runs the phone modifier flow as one growing list. ModifierHelper holds the groups keyed by
 * MVGroupKey; the adapter splices a group's rows into items, records the chosen summary rows under
 * HISTORY_KEY, and drives the fragment's footer. The constructor reads the order item from the
 * fragment arguments, sorts the groups and adds a trailing placeholder row. It then shows the root
 * group's first view, or the first group from getGroupKeys when that view is empty. onSelect sends
 * taps to selectItem while selectingModifier is set and to select otherwise; select removes stale
 * child branches, toggles the row and, for single-choice rows, inserts summary rows and opens the
 * next group. pendingInsertIndex and pendingIndex carry placement and root-group progress from one
 * call to the next.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.RelatedModifier;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ItemType;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierBaseViewHolder;
import com.ixtavex.ypos.terminal.store.cart.CartModifier;
import com.ixtavex.ypos.terminal.store.cart.ListItem;
import com.ixtavex.ypos.terminal.store.fragments.ModifiersPhoneFragment;
import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey;
import com.ixtavex.ypos.terminal.store.groupkey.ModifierHelper;
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.functions.Action2;

public class ModifiersAdapter extends RecyclerView.Adapter<ModifierBaseViewHolder> {
	private final Activity activity;
	public final ModifiersPhoneFragment fragment;
	public final ModifierHelper model;
	private final List<ListItem> items;
	/**
	 * headerHeight is not assigned in this class; updateScrollOffset subtracts it when sizing the
	 * button.
	 */
	public int itemHeight;
	public int buttonHeight;
	public int headerHeight;
	private int scrollPosition;
	public OrderItem orderItem;
	private int spanCount = 1;
	private final Action2<Integer, Integer> scrollCallback;

	/**
	 * Set by selectFromGroup when it is given a row and cleared by select. While true, onSelect
	 * uses selectItem and select keeps earlier picks.
	 */
	private boolean selectingModifier;
	/**
	 * -1 means unset. selectFromGroup sets it; insertGroup, insertRelated and insertSingle each
	 * use it once and reset it to -1.
	 */
	private int pendingInsertIndex = -1;
	/**
	 * Index into model.getGroupKeys() of the root group insertNextRoot shows next; insertChildren
	 * resets it to 0 for the root key.
	 */
	private int pendingIndex = 0;

	public ModifiersAdapter(Activity activity, List<RelatedModifier> roots, List<ModifierGroupItem> models, Action2<Integer, Integer> scrollCallback, ModifiersPhoneFragment fragment) {
		this.scrollCallback = scrollCallback;
		this.fragment = fragment;
		itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.modifier_height);

		items = new ArrayList<>();
		this.activity = activity;
		String json = null;
		if (fragment.getArguments() != null){
			json = fragment.getArguments().getString("EXTRA_ORDER_ITEM");
		}
		if (json != null){
			orderItem = JsonUtils.fromJson(json, OrderItem.class);
		}
		model = new ModifierHelper(roots, models);
		model.sortAllGroups();
		// Placeholder row that insertChildren and insertRootItems keep last by inserting at size()
		// - 1.
		items.add(new ListItem());

		if (model.getFirstViewItems("rootKey") == null || model.getFirstViewItems("rootKey").isEmpty()){
			insertNextRoot();
		} else {
			insertRootItems();
		}
	}

	private void scrollTo(final int position){
		if (position < getItemCount() && position >=0) {
			// The offset is a quarter row, e.g. itemHeight 200 gives 50 px.
			scrollCallback.call(position, itemHeight / 4);
		} else {
			// Out of range: scroll to the start of the parent group of the last shown row
			ListItem prevLi = items.get(items.size() - 2);
			MVGroupKey lastRowParentKey = model.getParentKey(MVGroupKey.create(prevLi.modifiersId, prevLi.viewNumber));
			// For example, 12 rows whose last real row's parent group has 4 items gives position
			// 12 - 4 - 1 = 7. This needs at least two rows, because it reads index size() - 2.
			scrollPosition = getItemCount() - model.getGroupItems(lastRowParentKey).size() - 1;
			scrollCallback.call(scrollPosition, itemHeight / 4);
		}
	}

	private void removeSelection(MVGroupKey modifiersId) {
		List<ListItem> removed = model.getGroupItems(modifiersId);
		if (removed != null && !removed.isEmpty()) {
			// The cast requires getGroupItems to return a LinkedList. The index is taken before
			// removeAll, and the notified range treats the removed rows as one contiguous block
			// starting there.
			int index = items.indexOf(((LinkedList<ListItem>) removed).getFirst());
			items.removeAll(removed);
			resetSelection(modifiersId);
			if (index >= 0) {
				notifyItemRangeRemoved(index, removed.size());
			}
		}
		// Runs even when the group had no rows to remove.
		model.deselect(modifiersId);
	}

	/**
	 * Removes the parent's summary rows, then tears down the first selected child branch not in
	 * keepChildKeys. It recurses into that branch's children and then clears every view of it; the
	 * break limits this to one branch per call.
	 */
	private void refreshChildren(MVGroupKey parentKey, List<MVGroupKey> keepChildKeys) {
		List<ListItem> parentItems = model.getGroupItems(parentKey);
		removeItems(parentKey);
		if (parentItems != null){
			for (ListItem li : parentItems){
				if (li.type == ItemType.ITEM_RELATED_MODIFIER || li.type == ItemType.ITEM_RELATED_MODIFIER_PLURAL){
					MVGroupKey childKey = model.getFirstKey(li.relatedModifier.relatedModifierId);
					if (model.isSelected(childKey) && !keepChildKeys.contains(childKey)){
						refreshChildren(childKey, new ArrayList<MVGroupKey>());
						clearBranch(childKey);
						break;
					}
				}
			}

			// The placeholder is always present, so more than one row means index size() - 2 is a
			// real row.
			if (items.size() > 1){
				ListItem prevLi = items.get(items.size() - 2);
				MVGroupKey lastRowParentKey = model.getParentKey(MVGroupKey.create(prevLi.modifiersId, prevLi.viewNumber));
				updateScrollOffset(lastRowParentKey);
			}
		}
	}

	private void removeItems(MVGroupKey parentKey) {
		List<ListItem> pending = model.getPendingItems(parentKey);
		if (pending != null && !pending.isEmpty()){
			// The index is read before removeAll. Dropping the rows from history as well lowers
			// selectedCount, which later inserts use as their position.
			int index = items.indexOf(pending.get(0));
			items.removeAll(pending);
			notifyItemRangeRemoved(index, pending.size());
			model.getGroupItems(ModifierHelper.HISTORY_KEY).removeAll(pending);
			model.removePendingItems(parentKey);
		}
	}

	/**
	 * Walks views of one groupKey upward from parentKey's viewNumber. For example, with views 0, 1
	 * and 2 present it clears 0, 1 and 2 and stops at 3.
	 */
	private void clearBranch(MVGroupKey parentKey) {
		MVGroupKey key = parentKey;
		while (model.containsGroup(key)){
			removeSelection(key);
			removeItems(key);
			key = MVGroupKey.create(key.groupKey, key.viewNumber + 1);
		}
	}

	public void resetSelection(MVGroupKey modifiersId) {
		if (model.getGroupItems(modifiersId) != null){
			for (ListItem li : model.getGroupItems(modifiersId)){
				li.setSelected(false);
				li.setQuantity(0);
				if (li.commonModifierGroup != null){
					li.commonModifierGroup.quantity = 0;
				}
			}
			// Row flags and quantities are cleared first; the model's count for the group is reset
			// last.
			model.resetCount(modifiersId);
		}
	}

	public void refresh(){
		updateNextVisibility();
		// Next is enabled only if the current group is satisfied and at least one modifier row is
		// on screen.
		boolean enabled = model.isGroupSatisfied(model.getCurrentGroupKey()) && !noModifiersShown();
		setFooterEnabled(enabled);
		notifyDataSetChanged();
	}

	/**
	 * True when none of the four modifier row types is present, so only summary and placeholder
	 * rows remain.
	 */
	private boolean noModifiersShown() {
		for (ListItem li : items){
			if (li.type == ItemType.ITEM_COMMON_MODIFIER ||
					li.type == ItemType.ITEM_COMMON_MODIFIER_PLURAL ||
					li.type == ItemType.ITEM_RELATED_MODIFIER ||
					li.type == ItemType.ITEM_RELATED_MODIFIER_PLURAL){
				return false;
			}
		}
		return true;
	}

	public void select(ListItem li, final MVGroupKey modifiersId) {
		setFooterEnabled(false);
		// Groups that contain a required item keep earlier picks, and so do picks made after
		// selectFromGroup.
		if (li != null && !ModifierHelper.containsRequiredItem(model.getGroupItems(modifiersId)) && !selectingModifier) {
			resetSelection(modifiersId);
		}
		refreshChildren(modifiersId, model.getChildKeys(modifiersId));

		// Plural row types are not toggled here.
		if (li != null && (li.type == ItemType.ITEM_RELATED_MODIFIER || li.type == ItemType.ITEM_COMMON_MODIFIER)) {
			li.setSelected(!li.isSelected());
		}
		selectingModifier = false;
		// A null row comes from selectDefault. Null rows and single-choice rows advance the flow;
		// multi-choice rows only toggle.
		if (li == null || li.isSingleSelection()) {

			final MVGroupKey key = model.findNextAvailableKey(model.getFirstKey("rootKey"));
			List<ListItem> nextItems = model.getGroupItems(key);
			removeRows(modifiersId);
			// When the next group is already selected or has no rows, the current group is done
			// and its rows are swapped for summary rows. Keys listed in getGroupKeys get the
			// related layout and other keys get the option-group layout.
			if (model.isSelected(key) || nextItems == null) {
				if (model.getGroupKeys().contains(modifiersId)) {
					insertRelated(modifiersId);
				} else {
					insertGroup(modifiersId);
				}
				if (model.isGroupSatisfied(modifiersId)) {
					List<ListItem> allItems = new ArrayList<>();
					for (MVGroupKey groupKey : model.getGroupKeys()){
						// Each key in getGroupKeys needs a non-null item list, or addAll throws.
						allItems.addAll(model.getGroupItems(groupKey));
					}
					if (!allItems.isEmpty()){
						insertNextRoot();
						scrollPosition = selectedCount();
					} else {
						// When there is nothing to show, pendingIndex still advances so the next
						// call moves past this group.
						++pendingIndex;
					}
				}
			} else {
				// The group is summarised, the next group opens below, and the scroll target is
				// set past all summary rows.
				insertGroup(modifiersId);
				updateScrollOffset(key);
				insertChildren(key);
				scrollPosition = selectedCount();
			}
		}

		updateNextVisibility();
		if (model.getCurrentGroupKey() != null){
			scrollTo(scrollPosition);
		} else {
			scrollTo(0);
		}
	}

	private void updateNextVisibility() {
		boolean visible = noModifiersShown();
		setFooterVisible(visible);
	}

	public void onSelect(ListItem li, MVGroupKey modifiersId) {
		if (selectingModifier) {
			selectItem(li, modifiersId);
		} else {
			select(li, modifiersId);
		}
	}

	public void selectItem(final ListItem li, final MVGroupKey modifiersId) {
		// Read before resetSelection clears the flag, so the toggle flips the state the row had
		// before the reset.
		boolean oldSelection = li != null ? li.isSelected() : false;
		boolean resetCount = !ModifierHelper.containsRequiredItem(model.getGroupItems(modifiersId));
		if (resetCount) {
			resetSelection(modifiersId);
		}

		if (li != null && (li.type == ItemType.ITEM_COMMON_MODIFIER || li.type == ItemType.ITEM_RELATED_MODIFIER)) {
			li.setSelected(!oldSelection);

			if (li.isSingleSelection()) {
				// Single-choice picks tear down other selected child branches.
				refreshChildren(modifiersId, model.getChildKeys(modifiersId));
			}
		}
		refresh();
		// After a reset, once the pick satisfies the group, selectDefault moves on without another
		// tap.
		if (resetCount && model.isGroupSatisfied(model.getCurrentGroupKey())){
			selectDefault();
		}
	}

	/**
	 * Summary rows sit at the top from index 0, so this count is also the position just past them
	 * and is used for inserts and scrolling.
	 */
	private int selectedCount(){
		List<ListItem> pending = model.getGroupItems(ModifierHelper.HISTORY_KEY);
		if (pending != null && !pending.isEmpty()){
			return pending.size();

		} else {
			return 0;
		}
	}

	private void insertChildren(final MVGroupKey key){
		List<ListItem> next = model.getGroupItems(key);
		if (key.groupKey.equals("rootKey")){
			// Reopening the root group restarts the root-group sequence.
			pendingIndex = 0;
		}
		if (next != null){
			int idx = items.size() - 1;
			items.addAll(idx, next);
			notifyItemRangeInserted(idx, next.size());
			model.select(key);
			setFooterEnabled(model.isGroupSatisfied(key));
			model.setCurrentGroup(key);
		}
	}


	private void insertRootItems(){
		List<ListItem> next = model.getFirstViewItems("rootKey");
		if (next != null){
			int idx = items.size() - 1;
			items.addAll(idx, next);
			notifyItemRangeInserted(idx, next.size());
			model.select(model.getFirstKey("rootKey"));
			// Next starts enabled only if hasNoChoice holds for the root rows.
			boolean enabled = ModifierHelper.hasNoChoice(next);
			setFooterEnabled(enabled);
			model.setCurrentGroup(model.getFirstKey("rootKey"));
		}
	}

	private void insertNextRoot(){
		// Past the end, the counter only grows and nothing is inserted.
		if (pendingIndex >= model.getGroupKeys().size()){
			++pendingIndex;
		} else {
			MVGroupKey key = model.getGroupKeys().get(pendingIndex++);
			insertRelated(key);
			// A null row opens the group without entering selectingModifier mode.
			selectFromGroup(key, null);
		}
	}

	private void removeRows(MVGroupKey modifiersId) {
		int before = items.size();
		// removeAll drops every equal row; the notified range assumes they sat right after the
		// summary rows.
		items.removeAll(model.getGroupItems(modifiersId));
		int removedCount = before - items.size();
		if (removedCount > 0) {
			notifyItemRangeRemoved(selectedCount(), removedCount);
		}
	}

	private void insertGroup(MVGroupKey key) {
		List<CartModifier> optionGroups = new ArrayList<>();
		boolean first = true;
		for (ListItem li : model.getGroupItems(key)) {
			if (li.relatedModifier != null){
				if (li.relatedModifier.quantity > 0){
					// One summary entry per related modifier with quantity > 0; only the first
					// gets first = true.
					optionGroups.add(new CartModifier(li.relatedModifier, key, first));
					first = false;
				}
			}
		}
		if (!optionGroups.isEmpty()) {
			int insertionIndex;
			MVGroupKey rootKey = model.resolveRootKey(key);
			// A group under a root group is placed right after that root's last pending row, so
			// getPendingItems(rootKey) must be non-empty. Otherwise pendingInsertIndex is used,
			// and failing that the end of the summary rows.
			if (rootKey != null){
				// Insert right after the last pending row of the root group
				List<ListItem> parentItems = model.getPendingItems(rootKey);
				ListItem parentLast = parentItems.get(parentItems.size() - 1);
				int parentIndex = items.indexOf(parentLast);
				insertionIndex = parentIndex + 1;
			} else if (pendingInsertIndex >= 0){
				insertionIndex = pendingInsertIndex;
			} else {
				insertionIndex = selectedCount();
			}
			pendingInsertIndex = -1;
			insertRows(key, optionGroups, insertionIndex);
			notifyDataSetChanged();
		} else {
			// With no positive quantities, the group is summarised by one row.
			insertSingle(key);
		}
	}

	private void insertRelated(MVGroupKey key) {
		List<CartModifier> commonModifiers = new ArrayList<>();

		List<ListItem> relatedItems = model.getGroupItems(key);
		if (relatedItems != null && !relatedItems.isEmpty()){
			for (ListItem li : relatedItems){
				if (li.hasCommonQuantity()){
					commonModifiers.add(new CartModifier(li.commonModifier, key, false));
				}
			}

			// A header row goes in front, labelled from the first item. Its flag is true only when
			// no common modifiers were collected, e.g. two common modifiers give header(false),
			// m1, m2.
			commonModifiers.add(0, new CartModifier(key, relatedItems.get(0).sectionLabel, commonModifiers.isEmpty()));

			int idx = pendingInsertIndex >= 0 ? pendingInsertIndex : selectedCount();
			pendingInsertIndex = -1;
			insertRows(key, commonModifiers, idx);
			notifyDataSetChanged();
		}
	}

	/**
	 * Added rows are appended to the history list and stored as the key's pending items, which
	 * later removal of this group uses.
	 */
	private void insertRows(MVGroupKey key, List<CartModifier> items2Insert, int insertionIndex) {
		List<ListItem> rowsToAdd = new ArrayList<>();
		for (CartModifier row : items2Insert) {
			ListItem li = new ListItem(row);
			// Skip rows whose snapshot is already shown
			boolean dup = false;
			for (ListItem listItem : items){
				if (listItem.orderItemModifier == null){
					continue;
				}
				// Rows whose snapshot equals any shown row's snapshot are skipped, so a repeated
				// summary is not shown twice.
				if (listItem.orderItemModifier.snapshot.equals(row.snapshot)){
					dup = true;
					break;
				}
			}
			if (!dup){
				rowsToAdd.add(li);
			}
			model.setParentKey(ModifierHelper.HISTORY_ITEM_KEY, ModifierHelper.HISTORY_KEY);
		}
		// insertionIndex must lie between 0 and items.size().
		items.addAll(insertionIndex, rowsToAdd);
		List<ListItem> selectedItems = model.getGroupItems(ModifierHelper.HISTORY_KEY);
		selectedItems.addAll(rowsToAdd);
		model.setPendingItems(key, rowsToAdd);
	}

	private void insertSingle(MVGroupKey key) {
		CartModifier snapshot = new CartModifier(key);
		ListItem li = new ListItem(snapshot);
		List<ListItem> pending = new ArrayList<>();
		pending.add(li);
		int idx = pendingInsertIndex >= 0 ? pendingInsertIndex : selectedCount();
		pendingInsertIndex = -1;
		items.add(idx, li);
		notifyItemInserted(idx);
		List<ListItem> selectedItems = model.getGroupItems(ModifierHelper.HISTORY_KEY);
		selectedItems.add(li);
		// The pending list is registered under the new row's own snapshot, not under key.
		model.setPendingItems(li.orderItemModifier.snapshot, pending);
		model.setParentKey(ModifierHelper.HISTORY_ITEM_KEY, ModifierHelper.HISTORY_KEY);
	}

	@Override
	public ModifierBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ItemType type = ItemType.getById(viewType);
		// layoutId is called to obtain the layout resource for this row type.
		View root = LayoutInflater.from(activity).inflate( type.layoutId.call(), parent, false);
		return type.getViewHolder(root, this);
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).type.ordinal();
	}

	@Override
	public void onBindViewHolder(ModifierBaseViewHolder holder, int position) {
		ListItem li = items.get(position);
		holder.bind(li);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setButtonHeight(int receivedHeight){
		int newHeight = activity.getResources().getDimensionPixelSize(R.dimen.confirm_modifiers_choice_button_height);
		// The passed height is only compared with the current value. When they differ, the stored
		// value becomes the confirm-button dimension; the passed height is never stored.
		if (buttonHeight != receivedHeight){
			buttonHeight = newHeight;
		}
	}

	private void setFooterVisible(boolean isVisible){
		// The footer shows as complete when no modifier rows remain on screen.
		fragment.setSelectionComplete(isVisible);
	}

	private void setFooterEnabled(boolean isEnabled){
		fragment.setHasNextStep(isEnabled);
	}

	public void selectDefault(){
		select(null, model.getCurrentGroupKey());
	}


	public void selectFromGroup(final MVGroupKey key, final ListItem li) {
		// Picking from a summary row is refused with a toast while the current group is
		// unsatisfied; a null row skips this check.
		if (li != null && !model.isGroupSatisfied(model.getCurrentGroupKey())){
			Toaster.show(DeviceUtils.getString(R.string.select_modifier));
			return;
		}
		selectingModifier = li != null;

		resetSelection(ModifierHelper.HISTORY_KEY);

		MVGroupKey prevKey = model.getCurrentGroupKey();
		if (prevKey != null){
			// If the previous group has no summary rows, its picks are cleared and it is
			// deselected; its open rows are removed in either case.
			if (!model.hasPendingItems(prevKey)) {
				resetSelection(prevKey);
				model.deselect(prevKey);
			}
			removeRows(prevKey);
		}
		model.deselect(key);

		insertChildren(key);
		updateScrollOffset(key);

		ListItem selected = findSelectedRow(key);
		if (selected != null){
			selected.setSelected(true);
			// The next summary insert goes where this row sits. With a null li, indexOf returns -1
			// unless a null row is present, which leaves the index unset.
			pendingInsertIndex = items.indexOf(selected);
		} else {
			pendingInsertIndex = items.indexOf(li);
		}

		scrollTo(selectedCount());
	}

	private void updateScrollOffset(MVGroupKey key){
		int items2Measure = model.getGroupItems(key).size() - 1;
		if (fragment.getView() != null){
			// For example, a 1200 px view with header 0, a 5-item group and itemHeight 200 gives
			// 1200 - 4 * 200 = 400.
			int buttonSize = fragment.getView().getHeight() - (headerHeight + items2Measure * itemHeight);
			setButtonHeight(buttonSize);
		}
	}

	private ListItem findSelectedRow(MVGroupKey key){
		// Returns the first pending row whose orderItemModifier is marked selected; the key needs
		// a non-null pending list.
		List<ListItem> items = model.getPendingItems(key);
		for (ListItem li : items){
			if (li.orderItemModifier == null){
				continue;
			}
			if (li.orderItemModifier.selected){
				return li;
			}
		}
		return null;
	}

	public OrderItem getOrderItem(){
		return model.toOrderItem();
	}

	public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(int spanCount){
		this.spanCount = spanCount;
		return new SpanSizeLookup();
	}

	private class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			ItemType type = ItemType.getById(getItemViewType(position));
			// Full-span types fill the row, e.g. 3 spans with spanCount 3; all others take 1.
			return type.fullSpan ? spanCount : 1;
		}
	}

}
