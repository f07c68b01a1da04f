/*
 * Keeps the inventory act list filter (time period, date range and search text), stores it as JSON
 * in app settings and builds an InventoryFilteredRequest from it. loadOrNew reads the saved JSON
 * or starts from THIS_MONTH. It then hands the period to TimePeriod.set, with this object as the
 * TimePeriodHolder whose overridden setters take the period and dates, and calls constructFilter.
 * fromJson moves restored dates into the device time zone. constructFilter copies the current
 * dates and search text, so it must run again after they change.
 */
package com.ixtavex.ypos.terminal.core.models

import androidx.fragment.app.FragmentActivity
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.Utilities
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Settings key for the saved JSON; renaming it leaves filters saved earlier unread.
 */
private const val spKey = "InventoryActFilterWrapper_v2"

/**
 *  Wrapper class for Inventory Acts local storage
 *  */
class InventoryActFilterWrapper : TimePeriod.TimePeriodHolder {

    @JvmField
    var filter: InventoryFilteredRequest? = null

    @JvmField
    var dateStart: DateTime? = null
    @JvmField
    var dateEnd: DateTime? = null
    @JvmField
    var timePeriod: TimePeriod? = null

    @JvmField
    var searchText: String? = null

    private fun applyDefaultPeriod() =
        applyTimePeriod(TimePeriod.THIS_MONTH)

    private fun isValid(): Boolean {
        //TODO: validate if needed
        return true
    }

    fun constructFilter() {
        // Only these four act types are requested, each sent as its wcfVal string: "2", "7", "4"
        // and "6".
        val actTypes = ArrayList<String>()
        actTypes.add(InventoryActType.Receiving.wcfVal.toString())
        actTypes.add(InventoryActType.WriteOff.wcfVal.toString())
        actTypes.add(InventoryActType.Audit.wcfVal.toString())
        actTypes.add(InventoryActType.Transfer.wcfVal.toString())

        filter = InventoryFilteredRequest().apply {
            this.actTypes = actTypes
            createdFrom = dateStart
            createdTo = dateEnd
            sort = InventoryFilteredRequest.FilteredRequestSort("Created", true)
        }
        filter!!.searchText = searchText
    }

    fun applyTimePeriod(timePeriod: TimePeriod) {
        TimePeriod.set(timePeriod, this)
    }

    /**
     * Needs timePeriod to be set: a null value is not CUSTOM, so it takes the first branch and
     * fails at the !! there. A search text such as milk gives "<period> / milk".
     */
    fun getAsString(activity: FragmentActivity): String {
        var str =
            if (timePeriod != TimePeriod.CUSTOM) {
                activity.getString(timePeriod!!.locResId)
            } else {
                val start = Formatter.formatDateTime(dateStart, false, false, false)
                val end = Formatter.formatDateTime(dateEnd, false, false, false)
                "$start - $end"
            }
        if (!Utilities.isEmptyText(searchText)) {
            str += " / $searchText"
        }
        return str
    }

    fun saveFilter() {
        // Serializes this whole object under spKey, with the built filter included.
        val json = JsonUtils.toJson(this)
        AppSettings.setStringSetting(spKey, json)
    }

    override fun setTimePeriod(period: TimePeriod) {
        timePeriod = period
    }

    override fun setDateEnd(dateEnd: DateTime) {
        this.dateEnd = dateEnd
    }

    override fun setDateStart(dateStart: DateTime) {
        this.dateStart = dateStart
    }

    companion object {
        fun newInstance(): InventoryActFilterWrapper {
            val wrapper = InventoryActFilterWrapper()
            wrapper.applyDefaultPeriod()
            return wrapper
        }

        @JvmStatic
        fun fromJson(json: String?): InventoryActFilterWrapper? {
            var wrapper = JsonUtils.fromJson(json, InventoryActFilterWrapper::class.java)
                ?: return null

            wrapper.apply {
                dateStart = dateStart?.withZone(DateTimeZone.getDefault())
                dateEnd = dateEnd?.withZone(DateTimeZone.getDefault())
            }
            return wrapper
        }

        fun loadOrNew(): InventoryActFilterWrapper {
            var wrapper = fromJson(AppSettings.getStringSetting(spKey, null))
                ?: newInstance()

            // Saved JSON without a period falls back to THIS_MONTH before the period is reapplied
            // and the filter is rebuilt.
            wrapper.timePeriod = wrapper.timePeriod ?: TimePeriod.THIS_MONTH
            wrapper.applyTimePeriod(wrapper.timePeriod!!)
            wrapper.constructFilter()
            return wrapper
        }
    }
}
