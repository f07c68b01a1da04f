/*
 * Describes a search over inventory acts: act types, a creation date range, free text, one sort
 * entry and count/offset paging. Its nested sort class and compare enum have the same shape and
 * numeric Gson codes as those in FilteredRequest but are separate types, so one cannot be passed
 * where the other is expected.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class InventoryFilteredRequest {

    public List<String> actTypes;
    public DateTime createdFrom;
    public DateTime createdTo;
    public String searchText;
    /**
     * Holds a single sort entry, unlike the sort list in FilteredRequest.
     */
    public FilteredRequestSort sort;
    public int count;
    public int offset;

    public static class FilteredRequestSort {

        public String selector;
        public boolean desc;

        public FilteredRequestSort(String selector, boolean desc) {
            this.selector = selector;
            this.desc = desc;
        }
    }

    @SuppressWarnings("unused")
    public enum FilterCompareMethod {
        @SerializedName("0")
        Equals,
        @SerializedName("1")
        Contains,
        @SerializedName("2")
        Exists,
        @SerializedName("3")
        NotExists,
        @SerializedName("4")
        GreatherThan,
        @SerializedName("5")
        GreatherEqualThan,
        @SerializedName("6")
        LowerThan,
        @SerializedName("7")
        LowerEqualThan,
        @SerializedName("8")
        WhereInEquals,
        @SerializedName("9")
        DayEquals,
        @SerializedName("10")
        MonthEquals,
        @SerializedName("11")
        StartsWith,
        @SerializedName("12")
        EndsWith,
    }
}
