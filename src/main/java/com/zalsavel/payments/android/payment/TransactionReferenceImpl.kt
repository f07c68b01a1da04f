/*
 * Wraps an optional API reference id and a map of string extras as a Parcelable transaction
 * reference. The id and the map go through a Parcel in a fixed order, id first and then the map.
 * When packed into JSON, the id goes under "apiReference" and each extra becomes its own key.
 */
package com.zalsavel.payments.android.payment

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * Internal implementation of [TransactionReference].
 */
internal class TransactionReferenceImpl(
    override val id: String?,
    private val extras: Map<String, String>,
) : TransactionReference() {

    /**
     * Reads the fields in the same order writeToParcel writes them, string first and then map;
     * changing one order without the other would misread the parcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readHashMap(ClassLoader.getSystemClassLoader()) as Map<String, String>
    )

    override fun prepareInternal(payload: TransactionApprovedPayload): TransactionReference {
        return this
    }

    override fun packToObject(jsonObject: JSONObject) {
        jsonObject.putOpt("apiReference", id)
        // Extras are written after the id, so an extra keyed "apiReference" overwrites the id in
        // the JSON.
        extras.forEach {
            jsonObject.putOpt(it.key, it.value)
        }
    }

    override fun get(key: String): String? {
        return extras[key]
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(id)
        dest?.writeMap(extras)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransactionReferenceImpl) return false

        // The size is checked first because the loop below walks only this map's keys; equal sizes
        // plus a match for every key prove both maps hold the same entries.
        if (extras.size != other.extras.size) return false

        if (id != other.id) return false

        extras.forEach { (t, u) ->
            if (!other.extras.containsKey(t) || u != other.extras[t]) {
                return false
            }
        }
        return true
    }

    override fun hashCode(): Int {
        // A null id hashes to 0 through Kotlin's nullable hashCode, so references without an id
        // still hash.
        var result = id.hashCode()
        result = 31 * result + extras.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns null when handed a null parcel instead of building an instance.
     */
    companion object CREATOR : Parcelable.Creator<TransactionReferenceImpl?> {
        override fun createFromParcel(parcel: Parcel?): TransactionReferenceImpl? {
            return parcel?.let {
                TransactionReferenceImpl(it)
            }
        }

        override fun newArray(size: Int): Array<TransactionReferenceImpl?> {
            return arrayOfNulls(size)
        }
    }
}
