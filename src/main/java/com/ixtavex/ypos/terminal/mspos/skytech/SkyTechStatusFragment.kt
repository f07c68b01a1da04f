/*
 * Shows a full-screen, non-cancelable status dialog while a SkyTech payment or refund is in
 * progress. newInstance packs a UI token and JSON-encoded parameters into the fragment arguments.
 * onCreate decodes those parameters, and onCreateDialog inflates and binds the views. The negative
 * button is rewired so that it asks for confirmation and then posts a cancel-payment notification
 * carrying the UI token. Once the views are bound, SKY_TECH_STATE notifications update the status
 * text and the animation. onDestroyView drops the view references, so the handler ignores
 * notifications that arrive after that.
 */
package com.ixtavex.ypos.terminal.mspos.skytech

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.gson.reflect.TypeToken
import com.skytech.smartskyposlib.State
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable

class SkyTechStatusFragment : BaseFragment() {

    private var tvAmount: TextView? = null
    private var tvStatus: TextView? = null
    private var tvType: TextView? = null

    private var avStatus: LottieAnimationView? = null
    private var ivWaitCard: ImageView? = null

    private var progressBar: ProgressBar? = null

    private var dialogView: View? = null
    private var dialog: AlertDialog? = null

    private var params: SkyTechFragmentParams = SkyTechFragmentParams()
    private var uiToken = ""

    companion object {

        private const val LOG_TAG = "SkyTechStatusFragment"

        /**
         * This is the only place in this code that sets the UI token argument, and onCreateDialog
         * requires that argument to be present.
         */
        fun newInstance(uiToken: String, params: SkyTechFragmentParams): BaseFragment {
            val bundle = Bundle()
            bundle.putInt("layoutIdArg", R.layout.empty_ui)
            bundle.putString("EXTRA_SKY_TECH_UI_TOKEN", uiToken)
            bundle.putString("EXTRA_SKY_TECH_PARAMS", JsonUtils.toJson(params))
            val fragment = SkyTechStatusFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or blank params string falls back to a default SkyTechFragmentParams. A
        // malformed string is passed straight to Gson, which throws.
        val paramsStr = arguments?.getString("EXTRA_SKY_TECH_PARAMS", null)
        val paramsObj: SkyTechFragmentParams? = if (paramsStr != null) {
            val gson = JsonUtils.getGson(false)
            if (paramsStr.isBlank())
                null
            else
                gson.fromJson<SkyTechFragmentParams>(paramsStr, object : TypeToken<SkyTechFragmentParams>() {}.type)
        } else null
        if(paramsObj == null)
            this.params = SkyTechFragmentParams()
        else
            this.params = paramsObj


    }

    private var clPos: ViewGroup? = null
    private var imStop: ImageButton? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The double-bang operators throw a NullPointerException if the fragment was created
        // without arguments or without the token.
        uiToken = arguments!!.getString("EXTRA_SKY_TECH_UI_TOKEN")!!
        dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.skytech_f_status, null, false)
        onViewCreatedActual(dialogView!!)

        dialog = DialogHelper.DialogBuilder(activity)
            .setCustomView(dialogView)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel_button_text) { _, _ -> }
            .create()

        // Clearing isCancelable on the fragment as well as on the dialog means back presses and
        // outside taps cannot dismiss it. The only way to request a cancel is the confirmation
        // flow below.
        this.isCancelable = false

        // The negative button asks for confirmation instead of closing the dialog
        dialog?.setOnShowListener {
            val negativeButton: Button? = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton?.setOnClickListener {
                AlertDialogHelper.showConfirmDialogById(this.activity, R.string.cancel_button_text, {
                    // The token is posted with the notification so the listener can match the
                    // cancel request to this payment's UI.
                    NotificationCenter.getInstance().post(NotificationCenter.CANCEL_PAYMENT, uiToken)
                    Toaster.showToast(this.context, R.string.trying_to_cancel_payment)
                }, null)
            }
        }

        return dialog!!
    }

    private fun onViewCreatedActual(view: View) {

        view.setPadding(0,0,0,0)

        clPos = view.findViewById(R.id.clPos)

        avStatus = view.findViewById(R.id.avStatus)
        ivWaitCard = view.findViewById(R.id.ivWaitCard)

        tvStatus = view.findViewById(R.id.tvStatus)
        tvAmount = view.findViewById(R.id.amount)
        tvType = view.findViewById(R.id.tvType)


        tvStatus?.setText(R.string.waiting)
        // The amount string is formatted from params, so it shows the default's amount when the
        // arguments held no params.
        tvAmount?.setText(getString(R.string.skytech_amount, params.amount))

        avStatus?.setRepeatCount(LottieDrawable.INFINITE)
        avStatus?.setAnimation(R.raw.loader)
        ivWaitCard?.setVisibility(View.VISIBLE)
        this.imStop?.setVisibility(View.VISIBLE)
        tvType?.setText(if(params.isRefund) R.string.skytech_type_cancel else R.string.skytech_type_payment)

        // The observer is registered while the views are being bound, so states that are posted
        // before that moment are never shown.
        observe(object : NotificationCenter.NotificationObserver {
            override fun didReceivedNotification(id: Int, vararg args: Any?) {
                handleSkyTechState(args)
            }
        }, NotificationCenter.SKY_TECH_STATE)
    }

    private fun handleSkyTechState(args: Array<out Any?>) {

        if(!hasView())
            return

        // The arguments must carry an Int state code first and a String message second; anything
        // else throws ClassCastException.
        val state = args[0] as Int
        val message = args[1] as String

        // An unknown code is only logged. The code falls through, and its message is still shown
        // in the status text.
        val stateObj = State.values().firstOrNull { state == it.code }
        if(stateObj == null) {
            AppLogger.logException(PosFailThrowable("Sky Tech: unknown state=$state message=$message"))
        }

        // Example: a CONNECTING or DATA_EXCHANGE code shows the loader animation and hides the
        // card-wait image. Every other code changes only the status text.
        when(state) {
            State.CONNECTING.code, State.DATA_EXCHANGE.code -> {
                avStatus?.setVisibility(View.VISIBLE)
                ivWaitCard?.setVisibility(View.INVISIBLE)
                imStop?.setVisibility(View.GONE)
            }
        }

        tvStatus?.setText(message)
    }


    override val logTag: String get() {
        return LOG_TAG
    }

    /**
     * Nulling the views makes hasView-guarded updates and the safe calls harmless after the view
     * is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        tvStatus = null
        tvAmount = null
        tvType = null
        progressBar = null
        avStatus = null
        clPos = null
        imStop = null
        ivWaitCard = null
    }

}
