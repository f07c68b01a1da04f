/*
 * Describes a filtered, sorted, paged query: filters with compare and relation methods, sort
 * entries, selected fields, and take/skip paging. The nested enums serialize through Gson as the
 * numeric strings in their SerializedName annotations, not as their constant names.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FilteredRequest {

	public List<FilteredRequestFilter> filters;
	public List<FilteredRequestSort> sortFilters;
	public List<String> fields;
	public int take;
	public int skip;
	/**
	 * Defaults to true, so a new request asks for a count unless a caller clears it.
	 */
	public boolean count = true;

	/**
	 * Creates the filter list on first use, so callers need not initialise filters; duplicate
	 * filters are appended as given.
	 */
	public void addFilter(FilteredRequestFilter requestFilter) {
		if (this.filters == null) {
			this.filters = new ArrayList<>();
		}
		this.filters.add(requestFilter);
	}

	public static class FilteredRequestFilter {

		public String selector;
		public String value;
		public FilterCompareMethod method;
		public FilterRelationMethod relation;

		public FilteredRequestFilter(String selector, String value, FilterCompareMethod method, FilterRelationMethod relation) {
			this.selector = selector;
			this.value = value;
			this.method = method;
			this.relation = relation;
		}

		/**
		 * No-argument constructor leaves every field null.
		 */
		public FilteredRequestFilter() {
		}
	}

	public static class FilteredRequestSort {

		public String selector;
		public boolean desc;

		public FilteredRequestSort(String selector, boolean desc) {
			this.selector = selector;
			this.desc = desc;
		}
	}

	/**
	 * Serialized as "0" for And and "1" for Or.
	 */
	public enum FilterRelationMethod {
		@SerializedName("0")
		And,
		@SerializedName("1")
		Or
	}

	/**
	 * Each constant maps to a numeric string from "0" to "12", so reordering constants keeps the
	 * wire value, but editing an annotation changes it.
	 */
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
