package com.ixtavex.ypos.terminal.ui.base

import com.ixtavex.ypos.terminal.R

/**
 * A fragment that shows child fragments in its R.id.fragmentContainer, with their own back stack:
 * the activity's back press pops it first.
 */
open class BaseFragment2 : BaseFragment() {

    fun replaceFragment(fragment: BaseFragment) = replaceFragment(fragment, false)

    fun replaceFragment(fragment: BaseFragment, addToBackStack: Boolean) {
        replaceFragment(childFragmentManager, fragment, R.id.fragmentContainer, addToBackStack, false)
    }

    fun pushFragment(fragment: BaseFragment) = replaceFragment(fragment, true)

    fun popFragment() {
        childFragmentManager.popBackStack()
    }
}
