/*
 * Hosts the authentication screens as a container. When its view is created, it installs
 * WelcomeFragment or LoginFragment as the first child, chosen by a build flag. Child screens call
 * back into it to push the login or sign-up screen, pop back, or open legal pages. Those pages
 * open in a dialog through the companion's openWebPage. It also listens for OPEN_WEB_PAGE
 * notifications and pushes a full browser fragment for the URL in the first argument.
 */
package com.ixtavex.ypos.terminal.auth.fragments

import android.os.Bundle
import android.view.View
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.ui.base.BaseFragment2
import com.ixtavex.ypos.terminal.common.fragments.WebBrowserFragment
import com.ixtavex.ypos.terminal.common.misc.WebBrowserDialogShower
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags

class LoginGodFragment : BaseFragment2() {

    companion object {
        private var TAG = "LoginGodFragment"
        fun newInstance(): BaseFragment {
            val fragment = LoginGodFragment()
            val bundle = Bundle()
            bundle.putInt("layoutIdArg", R.layout.parent_f)
            fragment.arguments = bundle
            return fragment
        }

        fun openWebPage(url: String, fragment: BaseFragment) {
            WebBrowserDialogShower(fragment, url).show()
        }
    }

    override val logTag: String
        get() = TAG

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (BuildFlags.isMyPos()) {
            replaceFragment(WelcomeFragment.newInstance(), false)
        } else {
            replaceFragment(LoginFragment.newInstance(), false)
        }

        // args[0] carries the URL of the page to open
        observe(NotificationCenter.Observer { _, args ->
            val browserFragment = WebBrowserFragment.newInstance(args[0] as String, false)
            pushFragment(browserFragment)
        }, NotificationCenter.OPEN_WEB_PAGE)
    }

    fun openSoftwareLicense() {
        // Each of these three openers reads the selected endpoint when it is called, so a later
        // endpoint change alters which URL opens.
        openWebPage(ServerEndpoints.getSelected().currency.termsUrl, this)
    }

    fun openPrivacyPolicy() {
        openWebPage(ServerEndpoints.getSelected().currency.privacyUrl, this)
    }

    fun openUserAgreement() {
        openWebPage(ServerEndpoints.getSelected().currency.termsOfUseUrl, this)
    }

    fun openLogin() {
        val fragment = LoginFragment.newInstance()
        pushFragment(fragment)
    }

    fun openSignUp() {
        val fragment = SignUpFragment.newInstance()
        pushFragment(fragment)
    }

    fun goBack() {
        popFragment()
    }

}
