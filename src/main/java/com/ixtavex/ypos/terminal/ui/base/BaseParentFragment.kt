package com.ixtavex.ypos.terminal.ui.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ixtavex.ypos.terminal.R

/**
 * A screen made of child screens shown one at a time in its R.id.fragmentContainer, with their own
 * back stack: back pops a child before it leaves the screen.
 */
open class BaseParentFragment : BaseFragment() {

    open fun getCurrentFragment(): BaseFragment? =
        childFragmentManager.findFragmentById(R.id.fragmentContainer) as? BaseFragment

    fun findChildFragment(tag: String): Fragment? = childFragmentManager.findFragmentByTag(tag)

    fun showFragment(fragment: BaseFragment) = showFragment(fragment, true)

    fun showFragment(fragment: BaseFragment, addToBackStack: Boolean) =
        replaceFragment(null, fragment, R.id.fragmentContainer, addToBackStack, addToBackStack)

    fun pushFragment(fragment: BaseFragment) = showFragment(fragment, true)

    /** Drops the child back stack and shows the fragment as the first child. */
    fun showRootFragment(fragment: BaseFragment, animate: Boolean) {
        clearFragments()
        replaceFragment(null, fragment, R.id.fragmentContainer, false, animate)
    }

    fun clearFragments() {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack(childFragmentManager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    /** Pops the last child, or leaves the screen when none was pushed. */
    fun goBack() {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            activity?.onBackPressed()
        }
    }
}
