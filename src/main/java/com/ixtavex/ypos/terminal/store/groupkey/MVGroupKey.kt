/*
 * Pairs a nullable group key with a nullable view number as a value key. Two keys are equal when
 * both parts are equal, with null matching null, and the hash is 31 times the key's hash plus the
 * number's hash, with each null counting as 0. viewNumber is mutable, so changing it changes both
 * equality and the hash.
 */
package com.ixtavex.ypos.terminal.store.groupkey

class MVGroupKey(
    @JvmField val groupKey: String?,
    @JvmField var viewNumber: Int?) {

    override  fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as MVGroupKey

        if (groupKey != that.groupKey) return false
        return viewNumber == that.viewNumber
    }

    override fun hashCode(): Int {
        var result = if(groupKey != null) groupKey.hashCode() else 0
        result = 31 * result + (if (viewNumber != null) viewNumber.hashCode() else 0)
        return result
    }

    override fun toString(): String {
        return "MVGroupKey{groupKey='$groupKey', viewNumber=$viewNumber}"
    }

    companion object {

        @JvmStatic
        fun create(groupKey: String?, viewNumber: Int?): MVGroupKey {
            return MVGroupKey(groupKey, viewNumber)
        }
    }
}
