/*
 * Represents one row of the modifier list: a related modifier, a common modifier with its group, a
 * cart modifier, or a section header, with the constructor used setting the type. Quantity,
 * selection and stop-state reads and writes go to whichever backing modifier is present, and the
 * related modifier is checked first. One selection listener and one quantity listener can be
 * attached; each is called with the current value when attached and with the new value before
 * setSelected or setQuantity applies it. Equality and hashing cover the displayed fields, the
 * derived selection state and both listeners.
 */
package com.ixtavex.ypos.terminal.store.cart

import com.ixtavex.ypos.terminal.core.models.CommonModifier
import com.ixtavex.ypos.terminal.core.models.RelatedModifier
import com.ixtavex.ypos.terminal.core.models.VersionIds
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ItemType
import com.ixtavex.ypos.terminal.store.groupkey.ModifierHelper
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem
import rx.functions.Action1

class ListItem {

    @JvmField var type: ItemType = ItemType.ITEM_LIST_END
    @JvmField var relatedModifier: RelatedModifier? = null
    @JvmField var commonModifier: CommonModifier? = null
    @JvmField var commonModifierGroup: ModifierGroupItem? = null
    @JvmField var orderItemModifier: CartModifier? = null
    @JvmField var sectionLabel: String? = null
    @JvmField var modifiersId: String? = null
    @JvmField var versionId: String? = null
    @JvmField var versionIds: VersionIds? = null
    @JvmField var viewNumber: Int? = null
    /**
     * A later set call replaces the held listener, and only the clear methods remove it.
     */
    private var selectionListener: Action1<Boolean>? = null
    private var quantityChangedListener: Action1<Int?>? = null

    constructor() {
        type = ItemType.ITEM_LIST_END
    }
    /**
     * A maxNumberSelections of 0 or above 1 makes the row plural, so 3 gives
     * ITEM_COMMON_MODIFIER_PLURAL and 1 gives ITEM_COMMON_MODIFIER; the ids come from the modifier
     * and viewNumber is fixed at 0.
     */
    constructor(commonModifier: CommonModifier, commonModifierGroup: ModifierGroupItem) {
        type = ItemType.ITEM_LIST_END

        type = if (commonModifier.maxNumberSelections == 0 || commonModifier.maxNumberSelections > 1)
            ItemType.ITEM_COMMON_MODIFIER_PLURAL
        else
            ItemType.ITEM_COMMON_MODIFIER

        this.commonModifier = commonModifier
        this.commonModifierGroup = commonModifierGroup

        this.modifiersId = commonModifier.modifierId
        this.versionId = commonModifier.modifierVersionId
        this.versionIds = commonModifier.commonModifierVersionIds
        this.viewNumber = 0
    }

    /**
     * The caller decides plurality here, and the ids, version ids and viewNumber are copied from
     * the related modifier.
     */
    constructor(relatedModifier: RelatedModifier, plural: Boolean) {
        type = ItemType.ITEM_LIST_END

        type =
                if (plural)
                    ItemType.ITEM_RELATED_MODIFIER_PLURAL
                else
                    ItemType.ITEM_RELATED_MODIFIER

        this.relatedModifier = relatedModifier

        this.modifiersId = relatedModifier.relatedModifierId
        this.versionId = relatedModifier.relatedModifierVersionId
        this.versionIds = relatedModifier.relatedModifierVersionIds
        this.viewNumber = relatedModifier.viewNumber
    }

    /**
     * Every cart-modifier row takes its group key and view number from ModifierHelper.HISTORY_KEY,
     * so all such rows share the same modifiersId and viewNumber.
     */
    constructor(orderItemModifier: CartModifier) {
        type = ItemType.ITEM_LIST_END
        type = ItemType.ITEM_MODIFIER_GROUP
        modifiersId = ModifierHelper.HISTORY_KEY.groupKey
        viewNumber = ModifierHelper.HISTORY_KEY.viewNumber

        this.orderItemModifier = orderItemModifier
    }

    /**
     * A section row carries only a label, so quantity is 0, isSelected is false, and isModifier
     * and needsSelection return false.
     */
    constructor(sectionTitle: String) {
        type = ItemType.ITEM_LIST_END
        type = ItemType.ITEM_SECTION

        sectionLabel = sectionTitle

    }


    /**
     * For a related row this is the modifier's quantity, but for a common row it is the group's
     * total, not the common modifier's own count (see quantityOrZero); it is 0 when neither
     * exists.
     */
    val quantity: Int
        get() {
            val quantity: Int?

            quantity =
                when {
                    relatedModifier != null -> relatedModifier!!.quantity
                    commonModifierGroup != null -> commonModifierGroup!!.quantity
                    else -> null
                }
            return quantity ?: 0
        }

    /**
     * The listener fires at once with the related quantity, or with null for any row that has no
     * related modifier.
     */
    fun setQuantityListener(quantityChangedListener: Action1<Int?>) {
        this.quantityChangedListener = quantityChangedListener
        quantityChangedListener.call(
                if (relatedModifier != null)
                    relatedModifier!!.quantity
                else
                    null)
    }

    fun clearQuantityListener() {
        quantityChangedListener = null
    }

    /**
     * Only related rows change. The listener sees the new value before it is stored, so reading
     * quantity inside the listener still gives the old value; common and other rows ignore the
     * call.
     */
    fun setQuantity(quantity: Int) {
        if (relatedModifier != null) {

            if (quantityChangedListener != null) {
                quantityChangedListener!!.call(quantity)
            }

            relatedModifier!!.quantity = quantity
            return
        }
    }

    /**
     * The listener fires at once with the current isSelected.
     */
    fun setSelectionListener(selectionListener: Action1<Boolean>) {
        this.selectionListener = selectionListener
        selectionListener.call(isSelected)
    }

    fun clearSelectionListener() {
        selectionListener = null
    }

    /**
     * A row is selected when its own quantity is positive, taken from the related modifier first,
     * then the common modifier, else 0.
     */
    val isSelected: Boolean
        get() {
            val quantity: Int

            quantity =
                if (relatedModifier != null)
                    relatedModifier!!.quantity
                else commonModifier?.quantity ?: 0

            return (quantity > 0)
        }

    /**
     * The listener fires first, for every row, even when nothing will change. Selecting keeps a
     * positive quantity or raises 0 to 1, and deselecting sets 0. On a common row the group total
     * also moves: each select adds 1, even if the row was already selected, while a deselect takes
     * 1 off while the total is above 1 and otherwise sets 0, so 2 becomes 1 and then 1 becomes 0.
     */
    fun setSelected(isSelected: Boolean) {

        if (selectionListener != null) {
            selectionListener!!.call(isSelected)
        }

        if (relatedModifier != null) {
            relatedModifier!!.quantity = if (isSelected) if (relatedModifier!!.quantity == 0) 1 else relatedModifier!!.quantity else 0
        }

        if (commonModifier != null) {
            commonModifier!!.quantity = if (isSelected) if (commonModifier!!.quantity == 0) 1 else commonModifier!!.quantity else 0

            if (commonModifierGroup != null) {
                if (isSelected) {
                    commonModifierGroup!!.quantity++
                } else if (commonModifierGroup!!.quantity > 1) {
                    commonModifierGroup!!.quantity--
                } else {
                    commonModifierGroup!!.quantity = 0
                }
            }
        }
    }

    /**
     * Sets the flag on each modifier present, while isStopped reads the related one first.
     */
    fun setStopped(isStopped: Boolean) {
        relatedModifier?.let {
            it.isStopped = isStopped
        }
        commonModifier?.let {
            it.isStopped = isStopped
        }
    }

    val isStopped: Boolean
        get() =
            if (relatedModifier != null)
                relatedModifier!!.isStopped
            else commonModifier?.isStopped ?: false


    /**
     * Unlike quantity, a common row reports the common modifier's own count here, not the group
     * total.
     */
    val quantityOrZero: Int
        get() {

            return when {
                relatedModifier != null -> relatedModifier!!.quantity
                commonModifier != null -> commonModifier!!.quantity
                else -> 0
            }

        }

    /**
     * A non-null related id wins; otherwise this is the common modifier's id, or null.
     */
    fun getModifierId(): String? {
        var modifierId: String? = null
        relatedModifier?.let {
            it.relatedModifierId?.let {
                return it
            }
        }
        commonModifier?.let {
            it.modifierId?.let {
                modifierId = it
            }
        }
        return modifierId
    }


    val isModifier: Boolean
        get() {
            return (type == ItemType.ITEM_RELATED_MODIFIER
                    || type == ItemType.ITEM_RELATED_MODIFIER_PLURAL
                    || type == ItemType.ITEM_COMMON_MODIFIER_PLURAL
                    || type == ItemType.ITEM_COMMON_MODIFIER)
        }

    val isPlural: Boolean
        get() = type == ItemType.ITEM_COMMON_MODIFIER_PLURAL || type == ItemType.ITEM_RELATED_MODIFIER_PLURAL

    /**
     * Returns true for both plural types, and when a present group limit is null, 0 or above 1. It
     * returns false only when every present limit is exactly 1 or negative, or when there is no
     * group, as with a non-plural related row whose groupMaxQuantity is 1, or a section row.
     */
    fun needsSelection(): Boolean {
        if (type == ItemType.ITEM_COMMON_MODIFIER_PLURAL
                || type == ItemType.ITEM_RELATED_MODIFIER_PLURAL) {
            return true
        }

        if (relatedModifier != null) {
            if (relatedModifier!!.groupMaxQuantity == null) {
                return true
            }
            if ((relatedModifier!!.groupMaxQuantity as Int) == 0) {
                return true
            }
            if ((relatedModifier!!.groupMaxQuantity as Int) > 1) {
                return true
            }
        }

        if (commonModifierGroup != null) {
            if (commonModifierGroup!!.maxQuantity == null) {
                return true
            }
            if ((commonModifierGroup!!.maxQuantity as Int) == 0) {
                return true
            }
            if ((commonModifierGroup!!.maxQuantity as Int) > 1) {
                return true
            }
        }

        return false
    }

    /**
     * Null limits count as 0, so only an exact limit of 1 on either group returns true.
     */
    fun isSingleSelection(): Boolean {
        if ((relatedModifier?.groupMaxQuantity ?: 0) == 1) return true
        return if ((commonModifierGroup?.maxQuantity ?: 0) == 1) true else false
    }

    fun hasCommonQuantity(): Boolean {
        return if (commonModifier?.quantity ?: 0 > 0) true else false
    }

    /**
     * Only rows with a common modifier can be selectable. On its own the modifier allows more
     * while its quantity is below maxNumberSelections, or always when that limit is 0, so a limit
     * of 2 with quantity 2 blocks. With a group, the result also needs hasRemainingCapacity(),
     * except that a group maxQuantity of 1 returns true regardless.
     */
    fun isSelectable(): Boolean {
        var selectable = false
        commonModifier?.let { common ->
            selectable = !(common.quantity >= common.maxNumberSelections && common.maxNumberSelections != 0)
            commonModifierGroup?.let {
                selectable =
                        if (selectable && it.hasRemainingCapacity()) true
                        else if ((it.maxQuantity ?: 0) == 1) true
                        else false
            }
        }
        return selectable
    }

    val isRequired: Boolean
        get() {

                // A related row is required unless getGroupIsOptional() is true, so null counts as
                // required. A common-group row is required unless hasNoMinimum() is true, and any
                // other row is not required.
                return when {
                    relatedModifier != null -> {
                        // An optional related group is never required
                        if (relatedModifier!!.getGroupIsOptional() == true) {
                            if (relatedModifier!!.getGroupIsOptional() == false
                                    && (relatedModifier!!.groupMinQuantity ?: 0) > 0) {
                                true
                            } else {
                                false
                            }
                        } else {
                            true
                        }
                    }
                    commonModifierGroup != null -> if (commonModifierGroup!!.hasNoMinimum() == true) {
                        false
                    } else {
                        true
                    }
                    else -> false
                }

        }

    val parentId: String?
        get() = relatedModifier?.parentId

    /**
     * The related group's minimum wins when it is non-null; otherwise the common group's minimum
     * is used, which may also be null.
     */
    val minQuantity: Int? get() {

            if (relatedModifier != null) {
                val minQuantity = relatedModifier!!.getGroupMinQuantity()
                if (minQuantity != null) {
                    return minQuantity
                }
            }

            return commonModifierGroup?.getMinQuantity()
    }

    override fun toString(): String {
        return "ListItem{" +
                "type=" + type +
                ", relatedModifier=" + relatedModifier +
                ", commonModifier=" + commonModifier +
                ", orderItemModifier=" + orderItemModifier +
                ", sectionLabel='" + sectionLabel + '\''.toString() +
                ", modifiersId='" + modifiersId + '\''.toString() +
                ", viewNumber=" + viewNumber +
                ", isSelected=" + isSelected +
                ", listener=" + selectionListener +
                ", quantityChangedListener=" + quantityChangedListener +
                '}'.toString()
    }

    /**
     * Because isSelected and both listeners take part, equality changes when a quantity crosses
     * zero or a listener is set or cleared. versionId, versionIds and commonModifierGroup are not
     * compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val listItem = other as ListItem

        if (isSelected != listItem.isSelected) return false
        if (type !== listItem.type) return false
        if (relatedModifier != listItem.relatedModifier) return false
        if (commonModifier != listItem.commonModifier) return false
        if (orderItemModifier != listItem.orderItemModifier) return false
        if (sectionLabel != listItem.sectionLabel) return false
        if (modifiersId != listItem.modifiersId) return false
        if (viewNumber != listItem.viewNumber) return false
        return if (selectionListener != listItem.selectionListener) false else quantityChangedListener == listItem.quantityChangedListener
    }

    /**
     * Uses the same fields as equals, each folded in as 31 times the running result plus the
     * field's hash, with null counting as 0.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + if (relatedModifier != null) relatedModifier!!.hashCode() else 0
        result = 31 * result + if (commonModifier != null) commonModifier!!.hashCode() else 0
        result = 31 * result + if (orderItemModifier != null) orderItemModifier!!.hashCode() else 0
        result = 31 * result + if (sectionLabel != null) sectionLabel!!.hashCode() else 0
        result = 31 * result + if (modifiersId != null) modifiersId!!.hashCode() else 0
        result = 31 * result + if (viewNumber != null) viewNumber!!.hashCode() else 0
        result = 31 * result + if (isSelected) 1 else 0
        result = 31 * result + if (selectionListener != null) selectionListener!!.hashCode() else 0
        result = 31 * result + if (quantityChangedListener != null) quantityChangedListener!!.hashCode() else 0
        return result
    }

    companion object {

    }
}
