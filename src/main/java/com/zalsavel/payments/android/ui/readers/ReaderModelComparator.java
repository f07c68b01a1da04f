/*
 * Sorts CardReaderState values by a fixed rank for each reader model, casting each T to
 * CardReaderState, so other element types fail with ClassCastException. Each side is ranked
 * separately, and the two ranks are compared as boxed integers.
 */
package com.zalsavel.payments.android.ui.readers;

import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import java.util.Comparator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.comparisons.ComparisonsKt;

// Orders readers by model: DatecsV2, DatecsV1, MiuraContactless, Miura
public final class ReaderModelComparator<T> implements Comparator<T> {

	@Override
	public final int compare(T first, T second) {
		// Ranks run from 0 to 3, and a lower rank sorts earlier.
		ReaderModel model = ((CardReaderState) first).getInfo().getModel();
		int firstRank;
		switch (model) {
			case DatecsV2:
				firstRank = 0;
				break;
			case DatecsV1:
				firstRank = 1;
				break;
			case MiuraContactless:
				firstRank = 2;
				break;
			case Miura:
				firstRank = 3;
				break;
			// DatecsTouchV1 throws IllegalStateException as soon as such a reader is compared,
			// which aborts the whole sort in onReaders.
			case DatecsTouchV1:
				throw new IllegalStateException("Should not appear in paired list".toString());
			default:
				throw new NoWhenBranchMatchedException();
		}
		Integer num = Integer.valueOf(firstRank);
		ReaderModel model2 = ((CardReaderState) second).getInfo().getModel();
		int secondRank;
		switch (model2) {
			case DatecsV2:
				secondRank = 0;
				break;
			case DatecsV1:
				secondRank = 1;
				break;
			case MiuraContactless:
				secondRank = 2;
				break;
			case Miura:
				secondRank = 3;
				break;
			case DatecsTouchV1:
				throw new IllegalStateException("Should not appear in paired list".toString());
			default:
				throw new NoWhenBranchMatchedException();
		}
		// Example: DatecsV1 (rank 1) against Miura (rank 3) gives a negative result, so DatecsV1
		// comes first; the same model on both sides gives 0.
		return ComparisonsKt.compareValues(num, Integer.valueOf(secondRank));
	}
}
