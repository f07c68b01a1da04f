/*
 * Collects country, name, phone and email for a contact request and submits them through
 * LandingService. onViewBind looks up the views and wires the terms links to the parent
 * LoginGodFragment. onViewCreated then uses those lateinit views, so binding must already have
 * happened. It builds the loading/content controller, hooks the keyboard Go action and picks which
 * terms links are visible. A submit validates all fields and shows loading. On success it swaps
 * the form for a finish view whose button pops back. On failure it logs, shows an error dialog and
 * restores the form.
 */
package com.ixtavex.ypos.terminal.auth.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.ViewUtils
import com.ixtavex.ypos.terminal.common.ui.fadeIn
import com.ixtavex.ypos.terminal.common.ui.fadeOut
import com.ixtavex.ypos.terminal.common.ui.inflate2
import com.ixtavex.ypos.terminal.common.ui.setOnClick
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.common.util.Validators
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.inventory.LandingService
import com.ixtavex.ypos.terminal.core.theme.ThemeResources
import rx.functions.Action1

class SignUpFragment : BaseFragment() {

    companion object {
        private var TAG = "SignUpFragment"
        fun newInstance(): SignUpFragment {
            return SignUpFragment()
        }
    }

    override val logTag: String
        get() = TAG

    lateinit var countryEdit: EditText
    lateinit var nameEdit: EditText
    lateinit var phoneEdit: EditText
    lateinit var emailEdit: EditText
    lateinit var submitButton: Button
    lateinit var phoneLogoImageView: ImageView
    lateinit var versionLabel: TextView
    lateinit var softwareLicense: TextView
    lateinit var privacyAndSecurity: TextView
    lateinit var userAgreement: TextView

    /**
     * Only built in onViewCreated; the safe calls in onSubmitClick simply skip showing or hiding
     * loading while it is still null.
     */
    private var loadingController: UiStateController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentLayoutId = R.layout.auth_f_sign_up
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadingController = UiStateController.Builder()
            .loadingView(view.findViewById(R.id.loading_ui))
            .contentView(view.findViewById(R.id.content_ui))
            .fadeInAnim(R.anim.new_fade_in)
            .fadeOutAnim(R.anim.new_fade_out)
            .build()

        // Go on the email keyboard submits exactly like the button; returning true consumes that
        // action, and any other action id returns false so default handling continues.
        emailEdit.setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_GO) {
                onSubmitClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        phoneLogoImageView.setImageResource(ThemeResources.getLogo(ThemeResources.PHONE_PIN_LOCK))
        versionLabel.text = Formatter.getVersionString()

        applyEndpointVisibility()
    }

    override fun onViewBind(view: View) {
        phoneLogoImageView = view.findViewById(R.id.logo_image_view_phone)
        countryEdit = view.findViewById(R.id.country_edit)
        nameEdit = view.findViewById(R.id.name_edit)
        phoneEdit = view.findViewById(R.id.phone_edit)
        emailEdit = view.findViewById(R.id.email_edit)
        submitButton = view.findViewById(R.id.submit_button)
        submitButton.setOnClickListener {
            onSubmitClick()
        }
        softwareLicense = view.findViewById(R.id.software_license)
        privacyAndSecurity = view.findViewById(R.id.privacy_and_security)
        userAgreement = view.findViewById(R.id.user_agreement)
        // The parent is captured once at bind time; the cast fails if this fragment is not hosted
        // inside a LoginGodFragment.
        val loginFragment = resolveLoginParent()
        softwareLicense.setOnClickListener(SoftwareLicenseClickListener(loginFragment))
        privacyAndSecurity.setOnClickListener(PrivacyClickListener(loginFragment))
        userAgreement.setOnClickListener(UserAgreementClickListener(loginFragment))
        // Bound here but only filled with the version text in onViewCreated.
        versionLabel = view.findViewById(R.id.version_label)
    }

    /**
     * The group is found by a fixed id, and first throws if no endpoint has id 2. The two link
     * sets are mutually exclusive. A non-empty termsOfUseUrl hides license and privacy and shows
     * the user agreement. An empty one shows license and privacy and hides the agreement.
     */
    private fun applyEndpointVisibility() {
        // the endpoint group with id 2 decides which terms links are shown
        val endpoint = ServerEndpoints.getEndpoints().first {
            it.id == 2
        }
        val hasAcceptanceDocuments = !Utilities.isEmptyText(endpoint.currency.termsOfUseUrl)
        ViewUtils.setVisibility(softwareLicense, if (hasAcceptanceDocuments) View.GONE else View.VISIBLE)
        ViewUtils.setVisibility(privacyAndSecurity, if (hasAcceptanceDocuments) View.GONE else View.VISIBLE)
        ViewUtils.setVisibility(userAgreement, if (hasAcceptanceDocuments) View.VISIBLE else View.GONE)
    }

    /**
     * If validation fails nothing is sent and the per-field errors stay visible. The error path
     * hides loading as well, so the form is usable again for a retry. The free-text message embeds
     * the raw, untrimmed country text.
     */
    private fun onSubmitClick() {
        if (validateInputs()) {
            hideSoftKeyboard()
            loadingController?.showLoading()
            val subscription = LandingService.getInstance().submitContact(
                nameEdit.text.toString(), phoneEdit.text.toString(),
                emailEdit.text.toString(),
                "Country is ${countryEdit.text}. Contact from android app ${Formatter.formatAppTitle()}, flavor prodGp"
            ).subscribe(Action1 {
                loadingController?.hideLoading()
                showFinishView()
            }, Action1 { ex ->
                AppLogger.logException(ex)
                ErrorHandler.createErrorDialog(ex)
                loadingController?.hideLoading()
            })
            addSub(subscription)
        }
    }

    /**
     * Fades out the terms and form containers, then inflates the finish layout into the fragment
     * root. The submit button is relabelled OK and its click now calls goBack on the parent
     * instead of submitting.
     */
    private fun showFinishView() {
        fadeOut(findView(R.id.tos_container))
        fadeOut(findView(R.id.center_container))
        // The fragment root must be a ViewGroup; the !! throws if the view has already been
        // destroyed.
        val root = (view as ViewGroup?)!!
        val finishView = view!!.inflate2(R.layout.auth_v_sign_up_finish, root, false)
        val image = finishView.findViewById<ImageView>(R.id.logo_image_view_phone)
        image.setImageResource(ThemeResources.getLogo(ThemeResources.PHONE_PIN_LOCK))
        // Starts fully transparent so the fade-in animates from invisible rather than flashing in
        // at full opacity.
        finishView.alpha = 0.0f
        root.addView(finishView)
        fadeIn(finishView)
        submitButton.setText(R.string.ok_button_text)
        submitButton.setOnClick {
            resolveLoginParent().goBack()
        }
    }

    private fun resolveLoginParent(): LoginGodFragment {
        return parentFragment as LoginGodFragment
    }

    /**
     * Runs every validator instead of stopping at the first failure, so each bad field shows its
     * own error at once. A Validators call returns a message, or null when the value is valid. For
     * example, an empty name plus a malformed email marks both fields and returns false. Country
     * and name only need to be non-empty after trimming.
     */
    private fun validateInputs(): Boolean {
        val countryText = countryEdit.text.toString().trim()
        val nameText = nameEdit.text.toString().trim()
        val phoneText = phoneEdit.text.toString().trim()
        val emailText = emailEdit.text.toString().trim()
        var noErrors = true
        Validators.validateNotEmpty(countryText)?.let {
            countryEdit.error = it
            noErrors = false
        }
        Validators.validateNotEmpty(nameText)?.let {
            nameEdit.error = it
            noErrors = false
        }
        Validators.validatePhone(phoneText)?.let {
            phoneEdit.error = it
            noErrors = false
        }
        Validators.validateEmail(emailText)?.let {
            emailEdit.error = it
            noErrors = false
        }
        return noErrors
    }

    /**
     * This and the next two listeners only forward a tap to the matching opener on the parent
     * captured at bind time.
     */
    private class SoftwareLicenseClickListener(internal var loginFragment: LoginGodFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            loginFragment.openSoftwareLicense()
        }
    }

    private class PrivacyClickListener(internal var loginFragment: LoginGodFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            loginFragment.openPrivacyPolicy()
        }
    }

    private class UserAgreementClickListener(internal var loginFragment: LoginGodFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            loginFragment.openUserAgreement()
        }
    }

}
