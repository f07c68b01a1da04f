/*
 * Shows the themed logo with buttons that hand off to the parent LoginGodFragment for login or
 * sign-up. Both buttons share one stored timestamp in LongHolder as a debounce. A tap on either
 * button within 250 ms of the last accepted tap on either is dropped, which blocks double pushes
 * from quick repeated taps.
 */
package com.ixtavex.ypos.terminal.auth.fragments

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.core.helpers.LongHolder
import com.ixtavex.ypos.terminal.core.theme.ThemeResources

class WelcomeFragment : BaseFragment() {

    companion object {
        fun newInstance(): BaseFragment {
            return WelcomeFragment()
        }
    }

    private val TAG = "WelcomeFragment"

    override val logTag: String
        get() = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentLayoutId = R.layout.auth_f_welcome
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageView = view.findViewById<ImageView>(R.id.logo_image_view_phone)
        imageView.setImageResource(ThemeResources.getLogo(ThemeResources.PHONE_PIN_LOCK))
        val loginButton = view.findViewById<View>(R.id.login_button)
        loginButton.setOnClickListener {
            // ignore taps within 250 ms of the previous accepted one
            val lpSystemNow  = SystemClock.elapsedRealtime()
            // Milliseconds from elapsedRealtime. Example: last accepted at 10,000, a tap at 10,200
            // gives 200 and is ignored; a tap at 10,250 is accepted and becomes the new reference.
            val diff = lpSystemNow - LongHolder.getStoredValue()
            if (diff >= 250)  {
                LongHolder.setStoredValue(lpSystemNow)
                resolveLoginParent().openLogin()
            }
        }
        val signUpButton = view.findViewById<View>(R.id.sign_up)
        // Same check against the shared timestamp, so an accepted login tap also blocks sign-up
        // for 250 ms.
        signUpButton.setOnClickListener {
            val lpSystemNow  = SystemClock.elapsedRealtime()
            val diff = lpSystemNow - LongHolder.getStoredValue()
            if (diff >= 250)  {
                LongHolder.setStoredValue(lpSystemNow)
                resolveLoginParent().openSignUp()
            }
        }
    }

    /**
     * The cast fails if this fragment is not hosted inside a LoginGodFragment.
     */
    private fun resolveLoginParent(): LoginGodFragment {
        return parentFragment as LoginGodFragment
    }

}
