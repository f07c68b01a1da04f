/*
 * Wraps FragmentManager transactions for screen changes. showFragment hides the keyboard, then
 * replaces the container's fragment, with an optional fade and back-stack entry.
 * replaceFragmentWithSlide hides the current fragment and adds the new one over it with slide
 * animations. popBackStackTo returns to a named back-stack entry.
 */
package com.ixtavex.ypos.terminal.common.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class FragmentNavigator {

	public static void showFragment(BaseActivity context,
									FragmentManager fragmentManager,
									BaseFragment fragment,
									int containerId,
									boolean addToBackStack,
									boolean addFadeAnimation) {
		// Make sure the keyboard isn't showing.
		BaseFragment.hideSoftKeyboard(context);

		FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		if (addFadeAnimation)
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

		transaction
				.replace(containerId, fragment, fragment.getLogTag());

		// The back-stack path uses commit, which throws once the activity state is saved; the
		// other path tolerates losing the transaction.
		if (addToBackStack) {
			transaction
					.addToBackStack(fragment.getLogTag())
					.commit();
		} else
			transaction.commitAllowingStateLoss();
	}

	public static void popBackStackTo(FragmentManager fragmentManager, String fragmentTag) {
		// Flag 0 pops the entries above the named one and keeps that entry.
		fragmentManager.popBackStack(fragmentTag, 0);
	}

	public static void replaceFragmentWithSlide(FragmentManager fragmentManager,
												BaseFragment fragment,
												String tag,
												int containerViewId) {

		FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		transaction.setCustomAnimations(
				R.anim.slide_from_right, R.anim.slide_to_left,
				R.anim.slide_from_left, R.anim.slide_to_right);

		// The old fragment is hidden rather than replaced, so it stays alive; popping the named
		// entry reverses both the add and the hide.
		Fragment fromFragment = fragmentManager.findFragmentById(containerViewId);
		if (fromFragment != null)
			transaction.hide(fromFragment);

		transaction
				.add(containerViewId, fragment, fragment.getLogTag())
				.addToBackStack(tag)
				.commit();
	}

}
