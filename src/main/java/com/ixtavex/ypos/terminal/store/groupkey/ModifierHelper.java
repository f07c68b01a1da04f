/*
 * Turns an item's related modifiers and common modifier groups into pages of list items and tracks
 * what is chosen on them. Each page is keyed by a group id plus a view number: related modifiers
 * start under "rootKey", and any nested children get pages keyed by their parent modifier's id.
 * Each common group is a single page at view 0, and its key is also kept in the group key list.
 * Each page is registered with its group's sorted view numbers, which drive next and previous
 * paging. Each modifier id is mapped to the page that holds it. Callers then drive selection,
 * counts and pending items, which the DTO builders and sortItemsByHierarchy read back.
 */
package com.ixtavex.ypos.terminal.store.groupkey;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.ThemeUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.CommonModifier;
import com.ixtavex.ypos.terminal.core.models.CommonModifierDto;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.RelatedModifier;
import com.ixtavex.ypos.terminal.core.models.RelatedModifierDto;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ItemType;
import com.ixtavex.ypos.terminal.store.cart.CartTotals;
import com.ixtavex.ypos.terminal.store.cart.ListItem;
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class ModifierHelper
{
    /**
     * Set once in the constructor from the input list sizes. totalGroupCount counts top-level
     * related modifiers plus common groups, not pages.
     */
    public int commonGroupCount;
    public int totalGroupCount;
    public static final Comparator<CartTotals> ITEM_COMPARATOR = (a, b) -> compareItemKeys(a, b);
    /**
     * Registered as an empty page at the end of the constructor, so it is left out of items.
     */
    public static final MVGroupKey HISTORY_KEY = MVGroupKey.create("history", 0);
    public static final MVGroupKey HISTORY_ITEM_KEY = MVGroupKey.create("historyItem", 0);
    /**
     * Keys in the order they were first selected. select never adds a duplicate. The constructor
     * creates a LinkedList, which getSelectedKeys depends on.
     */
    private final List<MVGroupKey> selectionOrder;
    public List<ListItem> items;
    private final Map<MVGroupKey, List<ListItem>> groupItems;
    private final Map<MVGroupKey, List<ListItem>> pendingItems;
    /**
     * Lowest registered view number per group id, used to find a group's first page.
     */
    private final Map<String, Integer> minViewNumbers;
    private final Map<String, TreeSet<Integer>> viewNumbers;
    /**
     * Keyed by group id only, so a modifier id maps to one parent page whatever its view number. A
     * later setParentKey for the same id replaces the earlier one.
     */
    private final Map<String, MVGroupKey> parentKeys;
    /**
     * Keys of common modifier group pages, in build order. A page in this list is treated as a
     * common page, not a related one.
     */
    private final List<MVGroupKey> groupKeys;
    /**
     * Running selection counts, stored against the parent page of the modifiers counted.
     */
    private final Map<MVGroupKey, Integer> selectionCounts;
    private MVGroupKey currentGroupKey;

    private static int compareItemKeys(final CartTotals a, final CartTotals b) {
        return a.order.viewNumber.compareTo(b.order.viewNumber);
    }

    public static boolean anyNeedsSelection(final List<ListItem> list) {
        for (final ListItem item : list) {
            if (item.needsSelection()) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsRequiredItem(final List<ListItem> list) {
        for (final ListItem item : list) {
            if (item.isRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any related item is marked noChoice, or if any common item belongs to a group with
     * no minimum.
     */
    public static boolean hasNoChoice(final List<ListItem> list) {
        for (final ListItem item : list) {
            if (item.relatedModifier != null && item.relatedModifier.noChoice) {
                return true;
            }
            if (item.commonModifier != null && item.commonModifierGroup.hasNoMinimum()) {
                return true;
            }
        }
        return false;
    }

    public Map<MVGroupKey, List<ListItem>> buildGroups(List<ModifierGroupItem> modifierGroupItems) {
        // Optionally merge all common modifier groups into a single group
        if (AppSettings.isShowCommonModifiersAtOnce() && Utilities.sizeOf(modifierGroupItems) > 1) {
            final List<ModifierGroupItem> list = new ArrayList<>();
            final ArrayList<CommonModifier> mergedChildren = new ArrayList<CommonModifier>();
            final ModifierGroupItem commonGroup = new ModifierGroupItem(UUID.randomUUID().toString(), DeviceUtils.getString(R.string.common_modifiers), 0, 0, 0, 0, null, true, 0, mergedChildren);
            list.add(commonGroup);
            for (final ModifierGroupItem modifierGroupItem : modifierGroupItems) {
                if (!Utilities.isEmptyCollection(modifierGroupItem.children)) {
                    mergedChildren.addAll(modifierGroupItem.children);
                }
            }
            modifierGroupItems = list;
        }
        final Map<MVGroupKey, List<ListItem>> map = new HashMap<MVGroupKey, List<ListItem>>();
        // Each non-empty group becomes one page at view 0: a title item first, then one item per
        // child. Its key is also added to groupKeys as a side effect. An empty group is logged and
        // gets no page.
        for (final ModifierGroupItem groupItem : modifierGroupItems) {
            final List<ListItem> page = new LinkedList<ListItem>();
            page.add(new ListItem(groupItem.name));
            for (final CommonModifier commonModifier : groupItem.children) {
                page.add(new ListItem(commonModifier, groupItem));
                this.setParentKey(MVGroupKey.create(commonModifier.modifierId, 0), MVGroupKey.create(groupItem.modifierGroupId, 0));
            }
            if (!groupItem.children.isEmpty()) {
                map.put(MVGroupKey.create(groupItem.modifierGroupId, 0), page);
                this.addGroupKey(MVGroupKey.create(groupItem.modifierGroupId, 0));
            }
            else {
                AppLogger.logError("EmptyGroup found");
            }
        }
        return map;
    }

    /**
     * Splits the list into pages at each change of view number, then recurses into each modifier's
     * children. A child's pages are keyed by the child modifier's id, and the view number starts
     * null until the first grandchild fills it. Note that a null view number on the passed key is
     * set in place.
     */
    public Map<MVGroupKey, List<ListItem>> buildRelatedGroups(List<RelatedModifier> list, MVGroupKey mvGroupKey) {
        List<ListItem> currentList = new LinkedList<>();
        final Map<MVGroupKey, List<ListItem>> map = new HashMap<MVGroupKey, List<ListItem>>();
        if (list == null || list.isEmpty()) {
            return map;
        }
        // The first page's title is built from the first modifier's group limits.
        currentList.add(createTitleItem(list.get(0)));
        final Iterator<RelatedModifier> iterator = list.iterator();
        while (iterator.hasNext()) {
            final RelatedModifier modifier = iterator.next();
            if (mvGroupKey.viewNumber == null) {
                mvGroupKey.viewNumber = modifier.viewNumber;
            }
            else if (!mvGroupKey.viewNumber.equals(modifier.viewNumber)) {
                // A new view number starts a new group page
                this.addToGroup(mvGroupKey, currentList, map);
                currentList = new LinkedList<>();
                mvGroupKey = MVGroupKey.create(mvGroupKey.groupKey, modifier.viewNumber);
                if (!map.containsKey(mvGroupKey)) {
                    currentList.add(createTitleItem(modifier));
                }
                mvGroupKey.viewNumber = modifier.viewNumber;
            }
            // Plural unless the group maximum is exactly 1 or the modifier is non-plural. For
            // example, a null maximum gives a plural item unless isNonPlural is true.
            currentList.add(new ListItem(modifier, (modifier.groupMaxQuantity == null || modifier.groupMaxQuantity != 1) && !modifier.isNonPlural()));
            // Each modifier id is recorded as a child of the page it was placed on. nested-page
            // navigation and counting rely on this.
            this.setParentKey(MVGroupKey.create(modifier.relatedModifierId, mvGroupKey.viewNumber), mvGroupKey);
        }
        this.addToGroup(mvGroupKey, currentList, map);
        // Recursion runs after this level's pages are complete, and each result is merged into the
        // same map.
        for (final RelatedModifier childModifier : list) {
            if (childModifier.children != null && !childModifier.children.isEmpty()) {
                map.putAll(this.buildRelatedGroups(childModifier.children, MVGroupKey.create(childModifier.relatedModifierId, null)));
            }
        }
        return map;
    }

    /**
     * Examples of the title chosen from min and max: 2 and 2 gives the plural title with 2; 1 and
     * 3 gives choose from 1 to 3; 2 and null gives choose from 2; 0 and null or 0 gives an empty
     * label; 0 and 3 gives up to 3. A negative min with a null max gives the single title.
     */
    private ListItem createTitleItem(final RelatedModifier relatedModifier) {
        if (relatedModifier.getGroupMinQuantity() > 0 && relatedModifier.getGroupMaxQuantity() != null && relatedModifier.getGroupMaxQuantity() > 0) {
            if (relatedModifier.getGroupMinQuantity().equals(relatedModifier.getGroupMaxQuantity())) {
                return new ListItem(String.format(Locale.US, ThemeUtils.getString(R.string.modifier_plural_title), relatedModifier.getGroupMinQuantity()));
            }
            return new ListItem(String.format(Locale.US, ThemeUtils.getString(R.string.modifier_choose_from_to), relatedModifier.getGroupMinQuantity(), relatedModifier.getGroupMaxQuantity()));
        }
        else {
            if (relatedModifier.getGroupMinQuantity() >= 0 && (relatedModifier.getGroupMaxQuantity() == null || relatedModifier.getGroupMaxQuantity() == 0)) {
                if (relatedModifier.getGroupMinQuantity() == 0) {
                    return new ListItem("");
                }
                return new ListItem(String.format(Locale.US, ThemeUtils.getString(R.string.modifier_choose_from), relatedModifier.getGroupMinQuantity()));
            }
            else {
                if (relatedModifier.getGroupMaxQuantity() != null) {
                    return new ListItem(String.format(Locale.US, ThemeUtils.getString(R.string.modifier_plural_title_up_to), relatedModifier.getGroupMaxQuantity()));
                }
                return new ListItem(ThemeUtils.getString(R.string.modifier_single_title));
            }
        }
    }

    /**
     * Appending to an existing page keeps its first title item, so a repeated view number adds no
     * second header.
     */
    private void addToGroup(final MVGroupKey mvGroupKey, final List<ListItem> list, final Map<MVGroupKey, List<ListItem>> map) {
        if (map.containsKey(mvGroupKey)) {
            map.get(mvGroupKey).addAll(list);
        }
        else {
            map.put(mvGroupKey, list);
        }
    }

    public List<ListItem> getGroupItems(final MVGroupKey mvGroupKey) {
        return this.groupItems.get(mvGroupKey);
    }

    /**
     * Returns null for a group with no registered pages.
     */
    public List<ListItem> getFirstViewItems(final String groupKey) {
        if (this.minViewNumbers.get(groupKey) != null) {
            return this.groupItems.get(MVGroupKey.create(groupKey, this.minViewNumbers.get(groupKey)));
        }
        return null;
    }

    /**
     * For an unknown group the key has a null view number.
     */
    public MVGroupKey getFirstKey(final String groupKey) {
        return MVGroupKey.create(groupKey, this.minViewNumbers.get(groupKey));
    }

    /**
     * Uses the highest view number in the group's sorted set, or returns null if the group has no
     * pages.
     */
    public MVGroupKey getLastKey(final String groupKey) {
        final TreeSet<Integer> set = this.viewNumbers.get(groupKey);
        if (set != null) {
            return MVGroupKey.create(groupKey, set.last());
        }
        return null;
    }

    /**
     * Null means this is the last page, or the group has no pages (an item without related
     * modifiers has no root pages).
     */
    public MVGroupKey getNextKey(final MVGroupKey mvGroupKey) {
        // Example: with views {1, 2, 5}, the key at view 2 gives view 5, and the key at view 5
        // gives null.
        final TreeSet<Integer> set = this.viewNumbers.get(mvGroupKey.groupKey);
        final Integer higher = set == null ? null : set.higher(mvGroupKey.viewNumber);
        if (higher != null) {
            return MVGroupKey.create(mvGroupKey.groupKey, higher);
        }
        return null;
    }

    public MVGroupKey getPreviousKey(final MVGroupKey mvGroupKey) {
        final Integer lower = this.viewNumbers.get(mvGroupKey.groupKey).lower(mvGroupKey.viewNumber);
        if (lower != null) {
            return MVGroupKey.create(mvGroupKey.groupKey, lower);
        }
        return null;
    }

    /**
     * Registers a page and updates its group's lowest view and sorted view set. The key's view
     * number must be non-null because it is compared and stored in a TreeSet. Registering the same
     * key again replaces its items.
     */
    private void putGroup(final MVGroupKey mvGroupKey, final List<ListItem> list) {
        this.groupItems.put(mvGroupKey, list);
        final Integer n = this.minViewNumbers.get(mvGroupKey.groupKey);
        if (n == null || mvGroupKey.viewNumber < n) {
            this.minViewNumbers.put(mvGroupKey.groupKey, mvGroupKey.viewNumber);
        }
        final TreeSet<Integer> set = new TreeSet<Integer>();
        set.add(mvGroupKey.viewNumber);
        if (this.viewNumbers.get(mvGroupKey.groupKey) == null) {
            this.viewNumbers.put(mvGroupKey.groupKey, set);
        }
        else {
            this.viewNumbers.get(mvGroupKey.groupKey).addAll(set);
        }
    }

    private void putAllGroups(final Map<MVGroupKey, List<ListItem>> map) {
        for (final Map.Entry<MVGroupKey, List<ListItem>> entry : map.entrySet()) {
            this.putGroup(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A live view over the page map, so it has no defined page order.
     */
    public Collection<List<ListItem>> getAllGroupItems() {
        return this.groupItems.values();
    }

    public Boolean containsGroup(final MVGroupKey mvGroupKey) {
        return this.groupItems.containsKey(mvGroupKey);
    }

    public List<ListItem> getPendingItems(final MVGroupKey mvGroupKey) {
        return this.pendingItems.get(mvGroupKey);
    }

    public void setPendingItems(final MVGroupKey mvGroupKey, final List<ListItem> list) {
        this.pendingItems.put(mvGroupKey, list);
    }

    public void removePendingItems(final MVGroupKey mvGroupKey) {
        this.pendingItems.remove(mvGroupKey);
    }

    public boolean hasPendingItems(final MVGroupKey mvGroupKey) {
        return this.pendingItems.containsKey(mvGroupKey);
    }

    /**
     * For each selected item that carries a modifiersId, gives the first page of that modifier's
     * nested group. If the group has no pages, the key's view number is null.
     */
    public List<MVGroupKey> getChildKeys(final MVGroupKey mvGroupKey) {
        final List<ListItem> groupItems = this.getGroupItems(mvGroupKey);
        final ArrayList<MVGroupKey> list = new ArrayList<MVGroupKey>();
        if (groupItems != null) {
            for (final ListItem item : groupItems) {
                if (!item.isSelected()) {
                    continue;
                }
                if (item.modifiersId == null) {
                    continue;
                }
                list.add(this.getFirstKey(item.modifiersId));
            }
        }
        return list;
    }

    public void setParentKey(final MVGroupKey childKey, final MVGroupKey parentKey) {
        this.parentKeys.put(childKey.groupKey, parentKey);
    }

    public MVGroupKey getParentKey(final MVGroupKey mvGroupKey) {
        return this.parentKeys.get(mvGroupKey.groupKey);
    }

    public Boolean isSelected(final MVGroupKey mvGroupKey) {
        return this.selectionOrder.contains(mvGroupKey);
    }

    public void deselect(final MVGroupKey mvGroupKey) {
        this.selectionOrder.remove(mvGroupKey);
    }

    public void select(final MVGroupKey mvGroupKey) {
        if (!this.selectionOrder.contains(mvGroupKey)) {
            this.selectionOrder.add(mvGroupKey);
        }
    }

    /**
     * Returns the live selection list itself, so changes made through it change the selection
     * state.
     */
    public LinkedList<MVGroupKey> getSelectedKeys() {
        return (LinkedList)this.selectionOrder;
    }

    public void addGroupKey(final MVGroupKey mvGroupKey) {
        this.groupKeys.add(mvGroupKey);
    }

    public Boolean containsGroupKey(final MVGroupKey mvGroupKey) {
        return this.groupKeys.contains(mvGroupKey);
    }

    public List<MVGroupKey> getGroupKeys() {
        return this.groupKeys;
    }

    /**
     * Bounds come from the first item that carries a related modifier or a common group, and apply
     * to the whole page. Title items carry neither and are passed over. A page with no such item
     * is satisfied once any item is selected, and an unknown page is not satisfied.
     */
    public boolean isGroupSatisfied(final MVGroupKey mvGroupKey) {
        final List<ListItem> groupItems = this.getGroupItems(mvGroupKey);
        if (groupItems != null) {
            final Iterator<ListItem> iterator = groupItems.iterator();
            while (iterator.hasNext()) {
                final ListItem item = iterator.next();
                if (item.relatedModifier != null) {
                    return this.isWithinQuantityBounds(groupItems, item.relatedModifier.getGroupIsOptional(), item.relatedModifier.getGroupMinQuantity(), item.relatedModifier.getGroupMaxQuantity());
                }
                if (item.commonModifierGroup != null) {
                    return this.isWithinQuantityBounds(groupItems, item.commonModifierGroup.hasNoMinimum(), item.commonModifierGroup.getMinQuantity(), item.commonModifierGroup.getMaxQuantity());
                }
            }
            final Iterator<ListItem> selectionIterator = groupItems.iterator();
            while (selectionIterator.hasNext()) {
                if (selectionIterator.next().isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The total adds the quantities of selected related items and the quantities of all common
     * items. Example: min 1, max 3, total 2 gives true. Optional with total 0 gives true. Min 2,
     * max null, total 1 gives false. A null or 0 max means only the minimum applies.
     */
    private boolean isWithinQuantityBounds(final List<ListItem> list, final boolean optional, final int min, final Integer max) {
        int total = 0;
        for (final ListItem item : list) {
            if (item.relatedModifier != null && item.isSelected()) {
                total += item.relatedModifier.quantity;
            }
            if (item.commonModifier != null) {
                total += item.commonModifier.quantity;
            }
        }
        return (((optional && total == 0) || max == null || max == 0) && total >= min) || (optional && total == 0) || (total >= min && total <= max);
    }

    public void resetCount(final MVGroupKey mvGroupKey) {
        this.selectionCounts.remove(mvGroupKey);
    }

    /**
     * The count is read from the parent page of the item's modifier. Choosing is unlimited when
     * there is no count yet or the group maximum is null or 0. Example: max 2 with count 2 gives
     * false. The item's related modifier is read, so this expects a related item.
     */
    public boolean canSelectMore(final ListItem item) {
        final MVGroupKey parentKey = this.getParentKey(MVGroupKey.create(item.modifiersId, item.viewNumber));
        return this.selectionCounts.get(parentKey) == null || item.relatedModifier.groupMaxQuantity == null || item.relatedModifier.groupMaxQuantity == 0 || this.selectionCounts.get(parentKey) < item.relatedModifier.groupMaxQuantity;
    }

    /**
     * Takes a selected modifier's key, not a page key, and counts against that modifier's parent
     * page. resetCount, by contrast, takes the page key directly.
     */
    public void incrementCount(final MVGroupKey mvGroupKey) {
        final MVGroupKey parentKey = this.getParentKey(mvGroupKey);
        if (this.selectionCounts.get(parentKey) == null) {
            this.selectionCounts.put(parentKey, 1);
        }
        else {
            this.selectionCounts.put(parentKey, this.selectionCounts.get(parentKey) + 1);
        }
    }

    public int getCount(final ListItem item) {
        final MVGroupKey parentKey = this.getParentKey(MVGroupKey.create(item.modifiersId, item.viewNumber));
        final Integer n = this.selectionCounts.get(parentKey);
        if (n != null) {
            return n;
        }
        return 0;
    }

    /**
     * Does nothing if the parent page has no count yet.
     */
    public void decrementCount(final MVGroupKey mvGroupKey) {
        final MVGroupKey parentKey = this.getParentKey(mvGroupKey);
        if (this.selectionCounts.get(parentKey) != null) {
            this.selectionCounts.put(parentKey, this.selectionCounts.get(parentKey) - 1);
        }
    }

    /**
     * Depth-first search for the first page not yet selected. For each selected item whose nested
     * first page exists, the search returns that page if it is unselected. Otherwise it recurses
     * into that page, then tries the view after the recursive result. With nothing found below, it
     * returns this page if unselected, or else moves to the group's next view. With no next view
     * it returns the last, already selected key, so callers must check isSelected on the result.
     */
    public MVGroupKey findNextAvailableKey(MVGroupKey key) {
        while (true) {
            final List<ListItem> groupItems = this.getGroupItems(key);
            if (groupItems != null) {
                for (final ListItem item : groupItems) {
                    if (item.isSelected()) {
                        final MVGroupKey firstKey = this.getFirstKey(item.modifiersId);
                        if (this.containsGroup(firstKey)) {
                            if (!this.isSelected(firstKey)) {
                                return firstKey;
                            }
                            final MVGroupKey nextAvailableKey = this.findNextAvailableKey(firstKey);
                            if (!this.isSelected(nextAvailableKey)) {
                                return nextAvailableKey;
                            }
                            final MVGroupKey nextKey = this.getNextKey(nextAvailableKey);
                            if (nextKey != null) {
                                if (!this.isSelected(nextKey)) {
                                    return nextKey;
                                }
                                final MVGroupKey nextAvailableKey2 = this.findNextAvailableKey(nextKey);
                                if (!this.isSelected(nextAvailableKey2)) {
                                    return nextAvailableKey2;
                                }
                            }
                        }
                    }
                }
            }
            if (!this.isSelected(key)) {
                return key;
            }
            final MVGroupKey followingKey = this.getNextKey(key);
            if (followingKey != null) {
                key = this.getNextKey(key);
            }
            if (followingKey == null) {
                return key;
            }
        }
    }

    public MVGroupKey getCurrentGroupKey() {
        AppLogger.logDebug("ModifierHelper", "getCurrentGroupKey " + this.currentGroupKey);
        return this.currentGroupKey;
    }

    public void setCurrentGroup(final MVGroupKey currentGroupKey) {
        AppLogger.logDebug("ModifierHelper", "setCurrentGroup prevValue: " + this.currentGroupKey + " newValue: " + currentGroupKey);
        this.currentGroupKey = currentGroupKey;
    }

    /**
     * Gives the page to step back to. From a later view, this is the deepest pending leaf under
     * the previous view of the same group. From a group's first view, it is the parent page.
     */
    public MVGroupKey resolveRootKey(final MVGroupKey mvGroupKey) {
        if (!this.getFirstKey(mvGroupKey.groupKey).equals(mvGroupKey)) {
            return this.findLeafKey(this.getPreviousKey(mvGroupKey));
        }
        return this.getParentKey(mvGroupKey);
    }

    /**
     * Follows the pending items of a page down to the last page of each item's nested group. The
     * last pending item that has pages decides the result. If nothing is pending, the key itself
     * is returned.
     */
    private MVGroupKey findLeafKey(final MVGroupKey mvGroupKey) {
        MVGroupKey result = mvGroupKey;
        final List<ListItem> pendingItems = this.getPendingItems(result);
        if (pendingItems != null) {
            for (final ListItem item : pendingItems) {
                final MVGroupKey lastKey = this.getLastKey(item.orderItemModifier.relatedModifierId);
                if (lastKey != null) {
                    result = this.findLeafKey(lastKey);
                }
            }
        }
        return result;
    }

    public void sortAllGroups() {
        for (final List<ListItem> list : this.getAllGroupItems()) {
            // Related modifier items are ordered by displayOrder. Any pair that includes another
            // item type compares equal, and Collections.sort is stable.
            Collections.sort(list, (a, b) -> compareByDisplayOrder(a, b));
        }
    }

    private static int compareByDisplayOrder(final ListItem a, final ListItem b) {
        if (a.type == ItemType.ITEM_RELATED_MODIFIER && a.type == b.type) {
            return Integer.compare(a.relatedModifier.displayOrder, b.relatedModifier.displayOrder);
        }
        return 0;
    }

    /**
     * Walks pages in selection order, skips common group pages, and turns each selected related
     * item into a DTO. Selected keys with no registered page are ignored.
     */
    public List<RelatedModifierDto> buildRelatedModifierDtos() {
        final ArrayList<RelatedModifierDto> list = new ArrayList<RelatedModifierDto>();
        for (final MVGroupKey mvGroupKey : this.getSelectedKeys()) {
            if (this.containsGroupKey(mvGroupKey)) {
                continue;
            }
            final List<ListItem> groupItems = this.getGroupItems(mvGroupKey);
            if (groupItems == null) {
                continue;
            }
            for (final ListItem item : groupItems) {
                if (!item.isSelected()) {
                    continue;
                }
                if (item.relatedModifier == null) {
                    continue;
                }
                list.add(new RelatedModifierDto(item.relatedModifier.name, item.modifiersId, item.versionId, item.versionIds, item.relatedModifier.quantity, item.relatedModifier.isContainer, item.relatedModifier.containerWeight, item.relatedModifier.parentId, item.relatedModifier.viewNumber));
            }
        }
        return list;
    }

    /**
     * Reads every common page whether or not it was selected, and keeps only common items with a
     * positive quantity.
     */
    public List<CommonModifierDto> buildCommonModifierDtos() {
        final ArrayList<CommonModifierDto> list = new ArrayList<CommonModifierDto>();
        for (final MVGroupKey mvGroupKey : this.getGroupKeys()) {
            for (final ListItem item : this.getGroupItems(mvGroupKey)) {
                if ((item.type != ItemType.ITEM_COMMON_MODIFIER_PLURAL && item.type != ItemType.ITEM_COMMON_MODIFIER) || item.commonModifier.quantity <= 0) {
                    continue;
                }
                list.add(CommonModifierDto.from(item.commonModifier));
            }
        }
        return list;
    }

    /**
     * Returns the same items the two DTO builders use: selected related items in selection order
     * first, then common items with a positive quantity.
     */
    public List<ListItem> collectSelectedItems() {
        final ArrayList<ListItem> list = new ArrayList<ListItem>();
        for (final MVGroupKey mvGroupKey : this.getSelectedKeys()) {
            if (this.containsGroupKey(mvGroupKey)) {
                continue;
            }
            final List<ListItem> groupItems = this.getGroupItems(mvGroupKey);
            if (groupItems == null) {
                continue;
            }
            for (final ListItem item : groupItems) {
                if (!item.isSelected()) {
                    continue;
                }
                if (item.relatedModifier == null) {
                    continue;
                }
                list.add(item);
            }
        }
        for (final MVGroupKey mvGroupKey : this.getGroupKeys()) {
            for (final ListItem item : this.getGroupItems(mvGroupKey)) {
                if ((item.type != ItemType.ITEM_COMMON_MODIFIER_PLURAL && item.type != ItemType.ITEM_COMMON_MODIFIER) || item.commonModifier.quantity <= 0) {
                    continue;
                }
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The returned order item carries only the two modifier lists and no other fields.
     */
    public OrderItem toOrderItem() {
        final OrderItem orderItem = new OrderItem();
        orderItem.relatedModifiers = this.buildRelatedModifierDtos();
        orderItem.commonModifiers = this.buildCommonModifierDtos();
        return orderItem;
    }

    /**
     * Wraps each selected page in a CartTotals. Root pages are flagged discounted when any item
     * still needs selection and are sorted by view number. Nested pages get the same flag. Common
     * pages take their section label as note, are marked taxable, and go last in groupKeys order.
     */
    public List<CartTotals> sortItemsByHierarchy() {
        final List<CartTotals> relatedPages = new ArrayList<>();
        final List<CartTotals> orderedPages = new ArrayList<>();
        final List<CartTotals> commonPages = new ArrayList<>();
        for (int i = 0; i < this.selectionOrder.size(); ++i) {
            final MVGroupKey mvGroupKey = this.selectionOrder.get(i);
            final CartTotals cartTotals = new CartTotals(mvGroupKey, this.groupItems.get(mvGroupKey));
            if (mvGroupKey.groupKey.equals("rootKey")) {
                cartTotals.discounted = anyNeedsSelection(cartTotals.items);
                orderedPages.add(cartTotals);
            }
            else if (this.containsGroupKey(cartTotals.order)) {
                final Iterator<ListItem> iterator = cartTotals.items.iterator();
                while (iterator.hasNext()) {
                    final ListItem item = iterator.next();
                    if (item.type == ItemType.ITEM_SECTION) {
                        cartTotals.note = item.sectionLabel;
                        break;
                    }
                }
                cartTotals.taxable = true;
                commonPages.add(cartTotals);
            }
            else {
                cartTotals.discounted = anyNeedsSelection(cartTotals.items);
                relatedPages.add(cartTotals);
            }
        }
        Collections.sort(orderedPages, ModifierHelper.ITEM_COMPARATOR);
        // Insert each remaining group right after its parent group until all are placed
        while (!relatedPages.isEmpty()) {
            for (int j = 0; j < orderedPages.size(); ++j) {
                final MVGroupKey order = orderedPages.get(j).order;
                List<CartTotals> childPages = null;
                for (int k = 0; k < relatedPages.size(); ++k) {
                    final CartTotals candidate = relatedPages.get(k);
                    if (this.getParentKey(candidate.order).equals(order)) {
                        if (childPages == null) {
                            childPages = new ArrayList<>();
                        }
                        childPages.add(candidate);
                    }
                }
                if (!Utilities.isEmptyCollection(childPages)) {
                    relatedPages.removeAll(childPages);
                    Collections.sort(childPages, ModifierHelper.ITEM_COMPARATOR);
                    orderedPages.addAll(j + 1, childPages);
                    break;
                }
            }
        }
        this.sortBySelectionIndex(commonPages);
        orderedPages.addAll(commonPages);
        return orderedPages;
    }

    /**
     * Despite the name, the order is each page's position in groupKeys, which is build order.
     * Pages not in that list get -1 and sort first.
     */
    public void sortBySelectionIndex(final List<CartTotals> list) {
        Collections.sort(list, (a, b) -> this.compareByIndex(a, b));
    }

    private int compareByIndex(final CartTotals a, final CartTotals b) {
        return Integer.compare(this.groupKeys.indexOf(a.order), this.groupKeys.indexOf(b.order));
    }

    /**
     * Both lists must be non-null, since their sizes are read. Related pages are registered before
     * common ones, and only buildGroups adds keys to groupKeys.
     */
    public ModifierHelper(final List<RelatedModifier> relatedModifiers, final List<ModifierGroupItem> modifierGroups) {
        this.items = new ArrayList<ListItem>();
        this.groupItems = new HashMap<MVGroupKey, List<ListItem>>();
        this.pendingItems = new HashMap<MVGroupKey, List<ListItem>>();
        this.minViewNumbers = new HashMap<String, Integer>();
        this.viewNumbers = new HashMap<String, TreeSet<Integer>>();
        this.parentKeys = new HashMap<String, MVGroupKey>();
        this.selectionOrder = new LinkedList<MVGroupKey>();
        this.groupKeys = new ArrayList<MVGroupKey>();
        this.selectionCounts = new HashMap<MVGroupKey, Integer>();
        this.putAllGroups(this.buildRelatedGroups(relatedModifiers, MVGroupKey.create("rootKey", null)));
        this.putAllGroups(this.buildGroups(modifierGroups));
        // items follows the page map's iteration order, not page order. The history page is added
        // afterwards, so it is left out.
        final Iterator<List<ListItem>> iterator = this.getAllGroupItems().iterator();
        while (iterator.hasNext()) {
            this.items.addAll(iterator.next());
        }
        this.putGroup(ModifierHelper.HISTORY_KEY, new ArrayList<ListItem>());
        this.commonGroupCount = modifierGroups.size();
        this.totalGroupCount = relatedModifiers.size() + modifierGroups.size();
    }
}
