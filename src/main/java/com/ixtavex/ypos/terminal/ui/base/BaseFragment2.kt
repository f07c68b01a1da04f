package com.ixtavex.ypos.terminal.ui.base

import androidx.fragment.app.Fragment
import com.ixtavex.ypos.terminal.R

/**
 * A fragment that shows child fragments in its R.id.fragmentContainer (R.id.center_pane in a
 * layout of panes), with their own back stack: the activity's back press pops it first.
 */
open class BaseFragment2 : BaseFragment() {

    fun replaceFragment(fragment: BaseFragment) = replaceFragment(fragment, false)

    fun replaceFragment(fragment: BaseFragment, addToBackStack: Boolean) {
        replaceFragment(childFragmentManager, fragment, containerId(), addToBackStack, false)
    }

    fun pushFragment(fragment: BaseFragment) = replaceFragment(fragment, true)

    fun popFragment() {
        childFragmentManager.popBackStack()
    }

    fun showChild(fragment: BaseFragment, addToBackStack: Boolean) = replaceFragment(fragment, addToBackStack)

    fun replaceChild(fragment: BaseFragment) = pushFragment(fragment)

    fun popChildFragment() = popFragment()

    /** A child by its tag, which is the child's logTag. */
    fun findFragmentByTag(tag: String): Fragment? = childFragmentManager.findFragmentByTag(tag)

    fun currentFragment(): Fragment? = childFragmentManager.findFragmentById(containerId())

    private fun containerId(): Int = if (view?.findViewById<android.view.View>(R.id.fragmentContainer) == null
            && view?.findViewById<android.view.View>(R.id.center_pane) != null) R.id.center_pane else R.id.fragmentContainer
}
