package com.zalsavel.payments.android.ui.readers;

import android.content.Context;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class SharedElementTransitionKt {
	/**
	 * If the container's current fragment is a TransitionController with at least one tag, each
	 * tag becomes a shared element through a new placeholder view with that transition name.
	 * Otherwise a fixed default transition is used.
	 */
	public static final FragmentTransaction beginSharedElementTransaction(FragmentManager fragmentManager, Context context, int container, Fragment to) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment current = fragmentManager.findFragmentById(container);
		TransitionController transition;
		if (current != null && current instanceof TransitionController
				&& !(transition = (TransitionController) current).getSharedElementTags().isEmpty()) {
			for (String tag : transition.getSharedElementTags()) {
				View view = new View(context);
				ViewCompat.setTransitionName(view, tag);
				transaction.addSharedElement(view, tag);
			}
		} else {
			transaction.setTransition(4097);
		}
		// With overlap off, enter and return transitions wait for the exit ones. Reordering must
		// be allowed for shared element transitions between fragments.
		to.setAllowEnterTransitionOverlap(false);
		to.setAllowReturnTransitionOverlap(false);
		transaction.setReorderingAllowed(true);
		return transaction;
	}
}
