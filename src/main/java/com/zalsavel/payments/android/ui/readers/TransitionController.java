/*
 * Lets a fragment take part in fragment-to-fragment transitions by naming shared element tags and
 * being told the other fragment's class when a transition is set up. DefaultImpls supplies no-op
 * callbacks and an empty tag set.
 */
package com.zalsavel.payments.android.ui.readers;

import androidx.fragment.app.Fragment;

import java.util.Set;

import kotlin.collections.SetsKt;

public interface TransitionController {
	Set<String> getSharedElementTags();

	void onSetupEnterTransition(Class<? extends Fragment> from);

	void onSetupExitTransition(Class<? extends Fragment> to);

	final class DefaultImpls {
		public static void onSetupEnterTransition(TransitionController controller, Class<? extends Fragment> from) {
		}

		public static void onSetupExitTransition(TransitionController controller, Class<? extends Fragment> to) {
		}

		public static Set<String> getSharedElementTags(TransitionController controller) {
			return SetsKt.emptySet();
		}
	}
}
