/*
 * Builds a fragment transaction for moving from one fragment to another. When the current fragment
 * is a TransitionController, it is told the target class and each of its tags becomes a shared
 * element. A target that is a TransitionController learns the source class once the transaction
 * commits, and transitionResolver picks the animation from both classes. Without a source fragment
 * the standard open transition is used.
 */
package com.zalsavel.payments.android.ui.readers;

import android.content.Context;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.jvm.functions.Function2;

public final class TransitionControllerKt {
	public static final FragmentTransaction beginSharedElementTransaction(FragmentManager fragmentManager, Context context, final Fragment from, final Fragment to,
			Function2<? super Class<? extends Fragment>, ? super Class<? extends Fragment>, Integer> transitionResolver) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (from != null) {
			if (from instanceof TransitionController) {
				TransitionController controller = (TransitionController) from;
				controller.onSetupExitTransition(to.getClass());
				// Each tag is bound to a new placeholder view whose transition name equals the
				// tag.
				for (String tag : controller.getSharedElementTags()) {
					View view = new View(context);
					ViewCompat.setTransitionName(view, tag);
					transaction.addSharedElement(view, tag);
				}
			}

			if (to instanceof TransitionController) {
				transaction.runOnCommit(new Runnable() {
					@Override
					public final void run() {
						((TransitionController) to).onSetupEnterTransition(from.getClass());
					}
				});
			}

			// A resolver result of 0 leaves the transaction's transition unset.
			int transition = ((Number) transitionResolver.invoke(from.getClass(), to.getClass())).intValue();
			if (transition != 0) {
				transaction.setTransition(transition);
			}
		} else {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}

		// In both branches the target's enter and return transitions do not overlap the other
		// fragment's.
		to.setAllowEnterTransitionOverlap(false);
		to.setAllowReturnTransitionOverlap(false);
		transaction.setReorderingAllowed(true);
		return transaction;
	}

}
