/*
 * Orders CardReaderState values by reader name in natural String order; compareValues puts a null
 * name before any non-null name.
 */
package com.zalsavel.payments.android.ui.readers;

import com.zalsavel.payments.android.readers.CardReaderState;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ReaderNameComparator<T> implements Comparator<T> {

	@Override
	public final int compare(T first, T second) {
		return ComparisonsKt.compareValues(((CardReaderState) first).getInfo().getName(), ((CardReaderState) second).getInfo().getName());
	}
}
