package com.ixtavex.ypos.terminal.store.fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.ViewUtils
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.CommonModifier
import com.ixtavex.ypos.terminal.core.models.MenuItem
import com.ixtavex.ypos.terminal.core.models.OrderItem
import com.ixtavex.ypos.terminal.core.models.RelatedModifier
import com.ixtavex.ypos.terminal.store.MenuItemSelection
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity
import com.ixtavex.ypos.terminal.store.adapters.GroupAdapter
import com.ixtavex.ypos.terminal.store.adapters.ModifierListAdapter
import com.ixtavex.ypos.terminal.store.adapters.SeatsView
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ItemType
import com.ixtavex.ypos.terminal.store.cart.CartModifier
import com.ixtavex.ypos.terminal.store.cart.ListItem
import com.ixtavex.ypos.terminal.store.groupkey.AmountPrompt
import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey
import com.ixtavex.ypos.terminal.store.groupkey.ModifierHelper
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import rx.functions.Action1

class ModifiersTabletFragment : OrderMakerBaseFragment() {
    /**
     * Non-null only when the arguments carried "EXTRA_ORDER_ITEM". submitOrderItem writes the new
     * modifiers back into this object instead of adding a new line.
     */
    private var orderItem: OrderItem? = null
    /**
     * Set only in onViewCreated, and only when the arguments hold a resolvable menu item. Any
     * method that reads it before that throws because the lateinit property is uninitialized.
     */
    lateinit var modifierHelper: ModifierHelper
    private lateinit var selectedAdapter: GroupAdapter
    private lateinit var pickerAdapter: ModifierListAdapter

    /**
     * First decoded from the JSON argument, then replaced by whatever orderMaker.resolveMenuItem
     * returns. Its realPrice is the base of every total.
     */
    var menuItem: MenuItem? = null
        private set
    private var relatedModifiers: List<RelatedModifier>? = null
    private var modifierGroups: List<ModifierGroupItem>? = null
    /**
     * Items of the group currently shown in the picker. meetsSelectionLimits checks against this
     * list, so the method that last assigned it decides which group the limit test applies to.
     */
    private var pickerItems: MutableList<ListItem>? = null
    /**
     * Index into modifierHelper.groupKeys of the next common group to open. It only ever grows,
     * and it keeps growing past the end of the list.
     */
    private var commonKeyIndex: Int = 0
    /**
     * The group with the largest displayOrder. hasRemainingGroups compares the current group's
     * order against it.
     */
    private var highestPriorityGroup: ModifierGroupItem? = null

    private var selectionComplete = false
    /**
     * While true, notifyKey skips its totals refresh. addCommonKey sets it, and selectGroupKey and
     * selectChildren clear it.
     */
    private var suppressRefresh = false
    /**
     * The group that was current when addCommonKey switched to a common group. selectChildren
     * returns to it next, unless the tapped item has children, and clears it once an item without
     * children is handled.
     */
    private var pendingGroupKey: MVGroupKey? = null
    /**
     * Required modifier items, captured before sortAllGroups runs. canFinishSelection filters this
     * list on every call.
     */
    private lateinit var requiredItems: List<ListItem>
    /**
     * Each getter looks the view up again through requireView, so it throws once the view is gone.
     * refreshTotals checks view for null before touching any of them for this reason.
     */
    private val selected_rv get() = requireView().findViewById<RecyclerView>(R.id.selected_rv)
    private val picker_rv get() = requireView().findViewById<RecyclerView>(R.id.picker_rv)
    private val menu_item_name get() = requireView().findViewById<TextView>(R.id.menu_item_name)
    private val menu_item_price get() = requireView().findViewById<TextView>(R.id.menu_item_price)
    private val menu_item_total_price get() = requireView().findViewById<TextView>(R.id.menu_item_total_price)
    private val group_name_label get() = requireView().findViewById<TextView>(R.id.group_name_label)

    /**
     * Passed as the token for every delayed totals refresh posted by refreshTotals.
     */
    private val refreshLock = Any()

    /**
     * Read from settings once and reused by the grid layout manager and getColumnCount.
     */
    private val modifiersColumnCount by lazy { AppSettings.getModifiersColumnCount() }

    override val logTag: String get() = "ModifiersTabletFragment"

    override fun showCartButton(): Boolean = false

    /**
     * Lists and adapters are set up before the arguments are read, so the views exist even when
     * setup fails. If arguments are null, modifierHelper and requiredItems stay uninitialized.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = this.arguments

        selected_rv.layoutManager = LinearLayoutManager(context)
        selectedAdapter = GroupAdapter(this)
        selectedAdapter.setHasStableIds(true)
        selected_rv.setHasFixedSize(true)
        selected_rv.adapter = selectedAdapter

        picker_rv.setHasFixedSize(true)
        picker_rv.layoutManager = GridLayoutManager(activity, modifiersColumnCount, LinearLayoutManager.VERTICAL, false)
        pickerAdapter = ModifierListAdapter(this)
        pickerAdapter.setHasStableIds(true)
        picker_rv.adapter = pickerAdapter

        ViewUtils.setupRecyclerView(picker_rv)
        ViewUtils.setupRecyclerView(selected_rv)

        if (arguments != null) {
            val menuItemJson = arguments.getString("menuItem")
            if (menuItemJson == null) {
                // Without a menu item nothing can be built, so an error dialog is shown and setup
                // stops, leaving the lateinit fields unset.
                showSetupError()
                return
            }

            menuItem = JsonUtils.fromJson(menuItemJson, MenuItem::class.java)
            menuItem = orderMaker.resolveMenuItem(menuItem)

            val item = menuItem
            // resolveMenuItem may yield null, which is handled like a missing argument.
            if (item == null) {
                showSetupError()
                return
            }
            relatedModifiers = item.relatedModifiers
            modifierGroups = item.modifierGroups

            val orderItemJson = arguments.getString("EXTRA_ORDER_ITEM")
            if (orderItemJson != null) {
                this.orderItem = JsonUtils.fromJson(orderItemJson, OrderItem::class.java)
            }

            // The helper owns all group lists, counts, the current group and the history list that
            // the rest of this class works on.
            modifierHelper = ModifierHelper(relatedModifiers, modifierGroups)
            highestPriorityGroup = modifierGroups?.maxByOrNull { group -> group.displayOrder }
            // Taken from helper.items before sorting. Only entries that are modifiers and flagged
            // required are kept.
            requiredItems = modifierHelper.items.filter { listItem -> listItem.isModifier && listItem.isRequired }
            modifierHelper.sortAllGroups()

            // When the root key's first view has items, that group is shown first. When it is
            // missing or empty, the first common group is opened instead.
            if (modifierHelper.getFirstViewItems("rootKey") != null) {
                val rootList = modifierHelper.getFirstViewItems("rootKey")
                if (rootList != null && !rootList.isEmpty()) {
                    notifyKey(modifierHelper.getFirstKey("rootKey"))
                } else {
                    selectNextCommonKey()
                }
            } else {
                selectNextCommonKey()
            }
            // Asks the activity to show this fragment and records whether the selection can
            // already finish.
            updateUi()

            // Bind the name and price of the MenuItem
            menu_item_name.text = menuItem?.name
            // One formatted string serves as both base and total price. The total label is
            // overwritten later by refreshTotals.
            val formattedPrice = Formatter.formatAmount(menuItem?.realPrice)
            menu_item_price.text = formattedPrice
            menu_item_total_price.text = formattedPrice
        }
    }

    /**
     * Logs the failure and shows it in a dialog. Callers return right after, so no picker state is
     * built.
     */
    private fun showSetupError() {
        val fail = PosFail.fromString("Unable to setup modifier builder!")
        AppLogger.logException(PosFailThrowable(fail))
        ErrorHandler.createFailDialog(fail, activity)
    }

    /**
     * Takes the key at commonKeyIndex, then advances the index. With two group keys, calls open
     * key 0 and key 1, and a third call only moves the index from 2 to 3 without opening anything.
     */
    private fun selectNextCommonKey() {
        if (commonKeyIndex >= modifierHelper.groupKeys.size) {
            commonKeyIndex++
        } else {
            val commonKey = modifierHelper.groupKeys[commonKeyIndex++]
            // The group's header and current choices go into the history list before the group is
            // shown.
            addGroupBackChoice(commonKey)
            addCommonKey(commonKey)
        }
    }

    /**
     * Remembers the group to return to, and suppresses notifyKey's refresh because
     * addGroupBackChoice has already posted one. It then clears selection and quantity on the
     * history group's items before switching the current group.
     */
    fun addCommonKey(key: MVGroupKey?) {
        pendingGroupKey = modifierHelper.currentGroupKey
        suppressRefresh = true
        clearGroup(ModifierHelper.HISTORY_KEY)
        modifierHelper.setCurrentGroup(key)
        notifyKey(key)
    }

    /**
     * With no groups left and no pending key, it submits only when canFinishSelection allows.
     * Otherwise it advances from the current group as if an item without children had been chosen.
     */
    fun navigateBack() {
        val hasRemainingGroups = hasRemainingGroups()
        if (!hasRemainingGroups && pendingGroupKey == null) {
            if (canFinishSelection()) {
                submitOrderItem()
            }
        } else {
            val currentKey = modifierHelper.currentGroupKey
            selectChildren(null, currentKey)
        }
    }

    /**
     * For a known group key it compares display orders. For example, with a highest order of 3, a
     * current order of 2 gives 3 >= 3, true, and an order of 3 gives false; a group not found in
     * modifierGroups counts as order 0. For other keys it is true when the next key after the
     * root's first key is not yet selected or any common group key exists.
     */
    private fun hasRemainingGroups(): Boolean {
        var hasRemainingGroups: Boolean
        if (modifierHelper.containsGroupKey(modifierHelper.currentGroupKey)) {
            val currentDisplayOrder: Int = modifierGroups?.find { it.modifierGroupId == modifierHelper.currentGroupKey.groupKey }?.let { modifierGroup ->
                modifierGroup.displayOrder ?: 0
            } ?: 0

            val maxDisplayOrderOfGroups = highestPriorityGroup?.displayOrder ?: 0
            hasRemainingGroups = maxDisplayOrderOfGroups >= currentDisplayOrder + 1
        } else {
            // Next key after the root's first view, the same step selectChildren takes by default.
            val key = modifierHelper.getNextKey(modifierHelper.getFirstKey("rootKey"))
            hasRemainingGroups = (!modifierHelper.selectedKeys.contains(key)) || !modifierHelper.groupKeys.isEmpty()
        }
        return hasRemainingGroups
    }

    /**
     * Dispatches on the item's type. A null item matches no branch and the tap is ignored.
     */
    fun onItemClick(vh: SeatsView, item: ListItem?) {
        when {
            item?.type == ItemType.ITEM_RELATED_MODIFIER_PLURAL -> {
                val rm: RelatedModifier? = item.relatedModifier
                if (rm == null) return
                val canSelect = modifierHelper.canSelectMore(item)
                // Both the helper's count limit and the modifier's own maximum must allow one
                // more, or a toast is shown.
                if (canSelect && rm.quantityLessMaxQuantity()) {
                    rm.quantity++
                    val key = MVGroupKey.create(item.modifiersId, item.viewNumber)
                    modifierHelper.incrementCount(key)

                    // Moves on only when the current group's minimum is met, another group remains
                    // and the item is not plural. Otherwise the same group is redrawn with new
                    // totals.
                    if (meetsSelectionLimits() && hasRemainingGroups() && !item.isPlural) {
                        selectGroupKey(item)
                    } else {
                        notifyKey(modifierHelper.currentGroupKey)
                        refreshTotals()
                        updateUi()
                    }
                } else {
                    Toaster.show(context, R.string.max_number_of_selection_is_exceed)
                }
            }
            item?.type == ItemType.ITEM_RELATED_MODIFIER -> {
                val key = MVGroupKey.create(item.modifiersId, item.viewNumber)

                // A single-choice group, meaning one with a group maximum of 1, that already holds
                // one pick is emptied first. Every related modifier sharing the tapped item's
                // groupId is zeroed across all groups, so the new tap replaces the old choice.
                if (modifierHelper.getCount(item) == 1 &&
                    item.relatedModifier!!.groupMaxQuantity != null &&
                    item.relatedModifier!!.groupMaxQuantity == 1
                ) {
                    // Single-choice group: drop the previous choice before taking the new one
                    modifierHelper.resetCount(key)
                    for (items in modifierHelper.allGroupItems) {
                        for (listItem in items) {
                            val mod = listItem.relatedModifier
                            if (mod != null && mod.groupId == item.relatedModifier?.groupId) {
                                mod.quantity = 0
                            }
                        }
                    }
                    // Also clears the parent group and reopens child groups that hung off the
                    // previous choice.
                    selectGroup(item)
                }

                val rm: RelatedModifier? = item.relatedModifier
                if (rm != null) {
                    val canSelect = modifierHelper.canSelectMore(item)
                    if (canSelect && rm.quantityLessMaxQuantity()) {
                        rm.quantity++

                        modifierHelper.incrementCount(key)

                        if (meetsSelectionLimits() && hasRemainingGroups() && !item.isPlural) {
                            selectGroupKey(item)
                        } else {
                            // A tap that completes a single-choice group submits at once when
                            // nothing else remains. A null group maximum counts as 0, so it never
                            // submits here.
                            if (canFinishSelection() && (rm.groupMaxQuantity ?: 0) == 1 && !hasRemainingGroups()) {
                                submitOrderItem()
                            } else {
                                notifyKey(modifierHelper.currentGroupKey)
                                refreshTotals()
                                updateUi()
                            }
                        }
                    } else {
                        Toaster.show(context, R.string.max_number_of_selection_is_exceed)
                    }
                }
            }
            item?.type == ItemType.ITEM_COMMON_MODIFIER_PLURAL -> {
                onCommonItemClick(item, vh)
            }
            item?.type == ItemType.ITEM_COMMON_MODIFIER -> {
                onCommonItemClick(item, vh)
            }
        }
    }

    /**
     * Common modifiers carry their own quantity and the group's quantity directly and are not
     * counted in the helper. Open-price and measurable items first ask for an amount, then call
     * this method again.
     */
    private fun onCommonItemClick(item: ListItem, seatsView: SeatsView) {
        val ci: CommonModifier = item.commonModifier!!
        val cg: ModifierGroupItem = item.commonModifierGroup!!

        // A group with maximum 1 that already holds one pick has every item zeroed, so the new tap
        // replaces the old one.
        if (cg.maxQuantity != null && cg.maxQuantity == 1 && cg.quantity == 1) {
            // Single-choice group: clear every item of this group first
            for (items in this.modifierHelper.allGroupItems) {
                for (listItem in items) {
                    if (listItem.commonModifierGroup != null && listItem.commonModifierGroup!!.modifierGroupId == cg.modifierGroupId) {
                        listItem.commonModifierGroup!!.quantity = 0
                        listItem.commonModifier!!.quantity = 0
                    }
                }
            }
            selectGroup(item)
        }

        // Reads as (item at its limit and the limit is non-zero) or (group full). For example,
        // maxNumberSelections 0 with quantity 5 is blocked only when the group has no capacity
        // left.
        if (ci.quantity >= ci.maxNumberSelections && ci.maxNumberSelections != 0 || !cg.hasRemainingCapacity()) {
            Toaster.show(context, R.string.max_number_of_selection_is_exceed)
        } else {
            if (ci.isOpenPrice && ci.userSpecifiedPrice == null) {
                // The prompt callback stores the price and re-enters this method. The price is now
                // set, so the second pass reaches the increment.
                AmountPrompt.showAmountPrompt(false, null,
                        Action1<BigDecimal> { amount ->
                            ci.userSpecifiedPrice = amount
                            seatsView.show()
                            onCommonItemClick(item, seatsView)
                        },
                        getBaseActivity())
            } else if (ci.measurable && ci.measuredAmount == null) {
                // Same re-entry pattern for a measured amount, with the item's unit passed to the
                // prompt.
                AmountPrompt.showAmountPrompt(true, ci.uomSafe,
                        Action1<BigDecimal> { measuredAmount ->
                            ci.measuredAmount = measuredAmount
                            seatsView.hide()
                            onCommonItemClick(item, seatsView)
                        },
                        getBaseActivity())
            } else {
                ci.quantity++
                cg.quantity++

                if (meetsSelectionLimits() && hasRemainingGroups() && !item.isPlural) {
                    selectGroupKey(item)
                } else {
                    refreshTotals()
                    updateUi()
                }
            }
        }
    }

    /**
     * Clears every item of the tapped item's parent group, then reopens child groups of that
     * parent. The parent's own child keys are excluded from the reopening.
     */
    private fun selectGroup(item: ListItem?) {
        if (item != null) {
            val parentKey = modifierHelper.getParentKey(MVGroupKey.create(item.modifiersId, item.viewNumber))
            clearGroup(parentKey)
            val list = modifierHelper.getChildKeys(parentKey)
            reopenChildGroups(parentKey, list)
        }
    }

    /**
     * Re-enables totals refresh before advancing from the item's parent group.
     */
    private fun selectGroupKey(item: ListItem) {
        val parentKey = modifierHelper.getParentKey(MVGroupKey.create(item.modifiersId, item.viewNumber))
        suppressRefresh = false
        this.selectChildren(item, parentKey)
    }

    /**
     * Chooses and shows the next group after a choice is made in parentKey. Normally that is the
     * next key after the root's first key; a pending key that differs from the current group wins
     * unless the chosen item has children. Chosen related modifiers of parentKey are copied into
     * the history list on the way.
     */
    private fun selectChildren(item: ListItem?, parentKey: MVGroupKey) {
        // Only the two single-choice types are marked selected here.
        if (item != null && (item.type == ItemType.ITEM_RELATED_MODIFIER || item.type == ItemType.ITEM_COMMON_MODIFIER)) {
            item.setSelected(true)
        }
        var hasChildren = false
        suppressRefresh = false
        if (item != null && item.isModifier) {
            val relatedModifier = item.relatedModifier
            if (relatedModifier != null) {
                val children = relatedModifier.children
                if (children != null && !children.isEmpty()) {
                    hasChildren = true
                }
            }
        }
        val pending = pendingGroupKey
        // For example, if pendingGroupKey is set and differs from the current group and the item
        // has no children, the pending group is shown. Without a pending key, the default next key
        // is used.
        val childKey = if ((pending == null) || (pending == modifierHelper.currentGroupKey) || hasChildren) {
            modifierHelper.getNextKey(modifierHelper.getFirstKey("rootKey"))
        } else {
            pending
        }
        pickerItems = modifierHelper.getGroupItems(childKey)
        // isSelected may return null, which counts as not yet shown.
        val displayed = modifierHelper.isSelected(childKey) == true
        if (!displayed && pickerItems != null) {
            addRelatedChoices(parentKey)
            notifyKey(childKey)
        } else {
            addRelatedChoices(parentKey)
            // The root's first group is not shown again.
            if (childKey != modifierHelper.getFirstKey("rootKey")) {
                notifyKey(childKey)
            }
            // With no group to return to, all common group items are gathered. If any exist, the
            // next common group opens; otherwise only the index advances.
            if (pendingGroupKey == null) {
                // Gather the items of all common modifier groups
                pickerItems = ArrayList()
                val commonKeys = modifierHelper.groupKeys
                for (key in commonKeys ?: ArrayList()) {
                    pickerItems?.addAll(modifierHelper.getGroupItems(key)!!)
                }
                val items = pickerItems
                if (items != null && !items.isEmpty()) {
                    selectNextCommonKey()
                } else {
                    commonKeyIndex++
                }
            }
        }
        // A chosen item with children keeps the pending key, so the return trip still happens
        // after its child groups.
        if (!hasChildren) {
            pendingGroupKey = null
        }
        this.updateUi()
    }

    /**
     * Adds a header entry followed by one entry per common modifier with quantity above 0. The
     * header's flag is true when none are chosen, because isEmpty is checked before the header is
     * inserted. Nothing is added for a missing or empty group.
     */
    private fun addGroupBackChoice(groupKey: MVGroupKey) {
        val childItems = ArrayList<CartModifier>()
        val list = modifierHelper.getGroupItems(groupKey)
        if (!Utilities.isEmptyCollection(list)) {
            for (listItem in list!!) {
                if (listItem.commonModifier != null && (listItem.commonModifier?.quantity ?: 0) > 0) {
                    childItems.add(CartModifier(listItem.commonModifier, groupKey, false))
                }
            }
            childItems.add(0, CartModifier(groupKey, list[0].commonModifierGroup?.name, childItems.isEmpty()))
            val children = ArrayList<ListItem>()
            for (c in childItems) {
                children.add(ListItem(c))
                // The same parent link is set once per entry, so repeats change nothing.
                modifierHelper.setParentKey(ModifierHelper.HISTORY_ITEM_KEY, ModifierHelper.HISTORY_KEY)
            }
            modifierHelper.getGroupItems(ModifierHelper.HISTORY_KEY)!!.addAll(children)
            // Storing the entries as pending items of the group lets removeChoices take them out
            // of the history list later.
            modifierHelper.setPendingItems(groupKey, children)
            refreshTotals()
        }
    }

    private fun refreshTotals() {
        // This runs later, after the view may be gone; the null check on the view skips
        // the update then. Total is realPrice plus each cart total, e.g. 5.00 + 1.50 + 0.75 =
        // 7.25.
        ThreadUtils.postDelayed(Runnable {
            if (view == null) return@Runnable
            // Hierarchy-sorted cart entries, shown in the selected list and summed into the total.
            val totals = modifierHelper.sortItemsByHierarchy()
            // The next control's visibility follows the limit check at the moment the runnable
            // runs, using pickerItems as they are then.
            pickerAdapter.setNextVisible(meetsSelectionLimits())
            selectedAdapter.setItems(totals)
            var totalAmount = menuItem!!.realPrice
            for (index in 0 until totals!!.size) {
                totalAmount = totalAmount.add(totals[index]!!.computeTotal())
            }
            menu_item_total_price.text = Formatter.formatAmount(totalAmount)
        }, 16, refreshLock)
    }

    /**
     * Shows a group in the picker, marks it current and selected, and refreshes unless suppressed.
     * If the helper has no items for the key, only pickerItems changes, to null, which makes
     * meetsSelectionLimits return true.
     */
    private fun notifyKey(key: MVGroupKey?) {
        pickerItems = modifierHelper.getGroupItems(key)
        if (pickerItems != null) {
            modifierHelper.setCurrentGroup(key)
            if (key != null) {
                modifierHelper.select(key)
            }
            pickerAdapter.setItems(pickerItems, meetsSelectionLimits())
            if (!suppressRefresh) {
                refreshTotals()
            }
            selectedAdapter.refreshIfStateChanged()
        }
    }

    /**
     * Keeps the last completion state; the activity is asked to show this fragment on every UI
     * update.
     */
    private fun notifyCompletionState(ready: Boolean) {
        selectionComplete = ready
        orderMakerActivity.showFragment(this)
    }

    /**
     * Copies each related modifier with quantity above 0 into the history list, flagging only the
     * first copied entry. When none are chosen, a single empty entry is added instead, so the
     * group still shows in the history.
     */
    private fun addRelatedChoices(groupKey: MVGroupKey) {
        val childItems = ArrayList<CartModifier>()
        val list = modifierHelper.getGroupItems(groupKey)!!
        var first = true
        for (listItem in list) {
            if (listItem.relatedModifier != null && listItem.relatedModifier!!.quantity > 0) {
                childItems.add(CartModifier(listItem.relatedModifier, groupKey, first))
                first = false
            }
        }
        if (!childItems.isEmpty()) {
            val children = ArrayList<ListItem>()
            for (c in childItems) {
                children.add(ListItem(c))
                modifierHelper.setParentKey(ModifierHelper.HISTORY_ITEM_KEY, ModifierHelper.HISTORY_KEY)
            }
            modifierHelper.getGroupItems(ModifierHelper.HISTORY_KEY)!!.addAll(children)
            modifierHelper.setPendingItems(groupKey, children)
            refreshTotals()
        } else {
            addEmptyChoice(groupKey)
        }
    }

    /**
     * The placeholder is stored as pending under the snapshot key of its orderItemModifier rather
     * than under groupKey.
     */
    private fun addEmptyChoice(groupKey: MVGroupKey) {
        val emptyItem = ListItem(CartModifier(groupKey))
        val list = ArrayList<ListItem>()
        list.add(emptyItem)
        modifierHelper.getGroupItems(ModifierHelper.HISTORY_KEY)!!.add(emptyItem)
        modifierHelper.setPendingItems(emptyItem.orderItemModifier?.snapshot!!, list)
        modifierHelper.setParentKey(ModifierHelper.HISTORY_ITEM_KEY, ModifierHelper.HISTORY_KEY)
    }

    /**
     * Removes the group's history entries, then looks for the first related item whose child group
     * is selected and not in selectedKeys. That child is reopened recursively and its views are
     * reset, and the scan stops at the first match.
     */
    private fun reopenChildGroups(groupKey: MVGroupKey?, selectedKeys: List<MVGroupKey>) {
        val list = modifierHelper.getGroupItems(groupKey)
        removeChoices(groupKey)
        if (list != null) {
            for (listItem in list) {
                if (listItem.type != ItemType.ITEM_RELATED_MODIFIER && listItem.type != ItemType.ITEM_RELATED_MODIFIER_PLURAL) {
                    continue
                }
                val childKey = modifierHelper.getFirstKey(listItem.relatedModifier?.relatedModifierId)
                if (modifierHelper.isSelected(childKey) == true && !selectedKeys.contains(childKey)) {
                    reopenChildGroups(childKey, ArrayList())
                    resetFollowingGroups(childKey!!)
                    return
                }
            }
        }
    }

    /**
     * Walks view numbers upward from startKey while the helper has the group. For example, with
     * views 1, 2 and 3 present, starting at 1 clears all three and stops at 4.
     */
    private fun resetFollowingGroups(startKey: MVGroupKey) {
        var key = startKey
        while (modifierHelper.containsGroup(key)) {
            reopenGroup(key)
            removeChoices(key)
            key = MVGroupKey.create(key.groupKey, key.viewNumber!! + 1)
        }
    }

    /**
     * Empties a non-empty group and makes it current, so later taps apply to it.
     */
    private fun reopenGroup(key: MVGroupKey) {
        val list = modifierHelper.getGroupItems(key)
        if (list != null && !list.isEmpty()) {
            clearGroup(key)
        }
        modifierHelper.setCurrentGroup(key)
        refreshTotals()
    }

    /**
     * Removes a group's entries from the history list and forgets them as pending. A key with no
     * pending entries leaves everything unchanged.
     */
    private fun removeChoices(key: MVGroupKey?) {
        val choices = modifierHelper.getPendingItems(key)
        if (choices != null && !choices.isEmpty()) {
            modifierHelper.getGroupItems(ModifierHelper.HISTORY_KEY)!!.removeAll(choices)
            modifierHelper.removePendingItems(key)
            refreshTotals()
        }
    }

    /**
     * Deselects and zeroes every item in the group and resets its count. An unknown key is
     * ignored.
     */
    private fun clearGroup(key: MVGroupKey?) {
        if (modifierHelper.getGroupItems(key) != null) {
            for (modifierListItem in modifierHelper.getGroupItems(key)!!) {
                modifierListItem.setSelected(false)
                modifierListItem.setQuantity(0)
            }
            modifierHelper.resetCount(key)
        }
    }

    /** True while an order line is edited (Update), false for a new one (Add). */
    fun isEditing(): Boolean = orderItem != null

    /**
     * Turns the helper's selections into an order item and hands it to the activity's presenter.
     * The request subscription is registered with the activity.
     */
    fun submitOrderItem() {
        val presenter = OrderMakerActivity.presenterOf(this)
        val item = modifierHelper.toOrderItem()
        val activity = orderMakerActivity
        val orderItem = this.orderItem
        val request = if (orderItem != null) {
            orderItem.orderId = presenter.order.orderId
            orderItem.relatedModifiers = item.relatedModifiers
            orderItem.commonModifiers = item.commonModifiers
            // When editing, the existing item takes the current order id and the new modifiers and
            // is written back. If updateItem returns null, the selection is added as a new item
            // instead.
            presenter.updateItem(orderItem) ?: presenter.runAfterAction(MenuItemSelection.createWithModifiers(
                    menuItem, item.relatedModifiers,
                    item.commonModifiers))
        } else {
            // A new order line built from the menu item and the chosen related and common
            // modifiers.
            presenter.runAfterAction(MenuItemSelection.createWithModifiers(
                    menuItem, item.relatedModifiers,
                    item.commonModifiers))
        }
        // Once added, the picker closes back to the menu; an error is logged and shown in a dialog.
        activity.showSubscription(request.subscribe({ activity.showCustomerDialog() }, { e ->
            AppLogger.logException(e)
            ErrorHandler.createErrorDialog(e, orderMakerActivity)
        }))
    }

    /**
     * Sets the label naming the group currently shown.
     */
    fun setGroupName(name: String?) {
        group_name_label.text = name
    }

    private fun updateUi() {
        notifyCompletionState(canFinishSelection())
    }

    /**
     * Checks the current picker group against its minimum, using the first modifier item in the
     * picker as the reference. Selected items with the same parentId and viewNumber that are also
     * in the picker are summed. For example, with a minimum of 2, a total of 1 fails; for related
     * items, a total of 0 passes when the reference item is not required.
     */
    private fun meetsSelectionLimits(): Boolean {
        val selectedModifiers = modifierHelper.collectSelectedItems()
        val pickerItems = this.pickerItems
        if (pickerItems != null) {
            val firstItem = pickerItems.firstOrNull { i -> i.isModifier }
            val modifierItems = selectedModifiers.filter { i ->
                i.parentId == firstItem?.parentId && i.viewNumber == firstItem?.viewNumber && pickerItems.contains(i) }
            val total = modifierItems.sumOf { i -> i.quantity }
            return if (firstItem?.commonModifierGroup != null) { total >= (firstItem.minQuantity ?: 0) }
                              else total >= (firstItem?.minQuantity ?: 0) || (total == 0 && firstItem != null && !firstItem.isRequired)
        }
        // With no group on screen there is no limit to enforce.
        return true
    }

    /**
     * Completion needs the current group's minimum, every chosen group's minimum, and a chosen
     * path through each required view. A required child counts only once its parent modifier has
     * been chosen.
     */
    fun canFinishSelection(): Boolean {
        // Required items whose parent modifier, if any, has been chosen
        val required: List<ListItem> = requiredItems.filter { item ->
            item.relatedModifier?.parentId == null ||
                    modifierHelper.buildRelatedModifierDtos().any { dto -> dto.relatedModifierId == item.relatedModifier?.parentId }
        }
        val chosen: List<ListItem> = modifierHelper.collectSelectedItems()
        if (!meetsSelectionLimits()) {
            return false
        }

        if (chosen.any()) {
            // Chosen items are grouped by parentId and viewNumber. For example, a group with
            // groupMinQuantity 2 holding one pick makes the selection incomplete.
            val grouped = chosen.groupBy { item -> ParentViewKey(item.parentId, item.viewNumber!!) }
            val hasUnmet = grouped.any { group ->
                val itemsGrouped = group.value
                val totalQuantity = itemsGrouped.sumOf { i -> i.quantityOrZero }
                totalQuantity < (itemsGrouped.first().relatedModifier?.groupMinQuantity ?: 0)
            }
            if (hasUnmet) return false
        }
        // With nothing required, passing the limit checks is enough.
        if (!required.any()) {
            return true
        }
        if (!chosen.any()) {
            return false
        }
        // Views are checked in order from 0 to the highest required view. For example, required
        // items in views 0 and 1 need checkPath to pass for 0 and then 1, and the first failing
        // view returns false.
        val lastView = required.maxByOrNull { it.viewNumber ?: 0 }?.viewNumber ?: 0
        if (lastView >= 0) {
            var viewPosition = 0
            while (checkPath(required, chosen, null, viewPosition)) {
                if (viewPosition == lastView)
                    return true
                viewPosition++
            }
            return false
        }
        return true
    }

    /**
     * At one level, takes the first required item that has been chosen, matched by
     * relatedModifierId. If it has children, the check descends to them; otherwise its group's
     * chosen quantity must reach the group minimum. A level with no required items passes, and a
     * level whose required items are all unchosen fails.
     */
    private fun checkPath(required: List<ListItem>, chosen: List<ListItem>, parentId: String?, viewNumber: Int): Boolean {
        val view: List<ListItem> = pathItems(required, parentId, viewNumber)
        if (!view.any()) {
            return true
        }
        val viewRelated = view.filter { chosen.any { item -> item.relatedModifier?.relatedModifierId ==
                it.relatedModifier?.relatedModifierId } }
        val found = viewRelated.firstOrNull() ?: return false
        val children = found.relatedModifier?.children
        if (!children.isNullOrEmpty()) {
            // Descend into the chosen child path
            return checkPath(required, chosen, found.relatedModifier?.relatedModifierId, viewNumber)
        }
        val groupSum = chosen.filter { item -> item.parentId == found.parentId && item.viewNumber == found.viewNumber }
                .sumOf { r -> r.quantityOrZero }
        return groupSum >= (found.relatedModifier?.groupMinQuantity ?: 0)
    }

    /**
     * Top level is matched by view number. Below that, only the parent id is matched, so child
     * items of any view count.
     */
    private fun pathItems(required: List<ListItem>, parentId: String?, viewNumber: Int): List<ListItem> {
        return if (parentId == null) {
            required.filter { item -> item.parentId == null && item.viewNumber == viewNumber }
        } else {
            required.filter { item -> item.parentId == parentId }
        }
    }

    /**
     * Records the completion state and posts a totals update.
     */
    fun refresh() {
        updateUi()
        refreshTotals()
    }

    /**
     * Same test as isEditing.
     */
    fun hasOrderItem(): Boolean = orderItem != null

    fun getColumnCount(): Int = modifiersColumnCount

    fun getOrderItemId(): String? = orderItem?.orderItemId

    fun getItemName(): String? = menuItem?.name

    /**
     * The argument keys written here are the ones onViewCreated reads back. The order item is
     * stored only when given, which is what puts the fragment into editing mode.
     */
    companion object ModifiersFragmentFactory {

        @JvmStatic
        fun newInstance(menuItem: MenuItem, orderItem: OrderItem?): BaseFragment {
            val fragment = ModifiersTabletFragment()
            val args = Bundle()
            args.putInt("layoutIdArg", R.layout.restaurant_f_modifiers_tablet)
            args.putString("menuItem", JsonUtils.toJson(menuItem))

            if (orderItem != null) {
                args.putString("EXTRA_ORDER_ITEM", JsonUtils.toJson(orderItem))
            }

            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Value key used by canFinishSelection to group chosen items. Two keys are equal when both
     * parentId and viewNumber match.
     */
    class ParentViewKey(private val parentId: String?, private val viewNumber: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is ParentViewKey) {
                if (parentId == other.parentId && viewNumber == other.viewNumber) return true
            }
            return false
        }

        override fun hashCode(): Int {
            // A null parentId counts as 0, so (null, 2) hashes to 2.
            return (parentId?.hashCode() ?: 0) * 31 + viewNumber
        }

        override fun toString(): String {
            return "Key(parentId=$parentId, viewNumber=$viewNumber)"
        }
    }

}
