/*
 * Hosts the basic sales screen. On phones it places a new BasicSalesFragment inside itself, but on
 * tablets it logs and shows an unsupported error and closes the activity instead. It also handles
 * the PAY_ORDER result: a successful payment finishes the activity, while any other result code is
 * only logged and the screen stays open.
 */
package com.ixtavex.ypos.terminal.basicsales

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.ui.base.BaseFragment2
import com.ixtavex.ypos.terminal.common.RequestCodes
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType

class BasicSalesGodFragment : BaseFragment2() {
    override val logTag: String get() {
        return BasicSalesGodFragment.tag
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The device check runs before any child is added, so on a tablet the sales fragment is
        // never attached.
        if (DeviceUtils.isTablet()) {
            val e = PosFailThrowable(PosFailType.NOT_SUPPORTED_IN_TABLET_UI)
            AppLogger.logException(e)
            ErrorHandler.showErrorMessage(e, true)
            activity?.finish()
            return
        }
        val basicSalesFragment = BasicSalesFragment.newInstance()
        replaceFragment(basicSalesFragment, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any other request code are ignored here.
        if (requestCode == RequestCodes.PAY_ORDER) {
            // Only RESULT_OK counts as paid. Cancelled or failed payments fall to the else branch.
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.logDebug(BasicSalesGodFragment.tag, "Order was paid, finish activity")
                activity?.finish()
            } else {
                AppLogger.logDebug(BasicSalesGodFragment.tag, "Order was NOT paid")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val tag = "BasicSalesGodFragment"

        fun newInstance(): BaseFragment {
            val args = Bundle()
            // The layout id goes into the arguments under the key layoutIdArg instead of being set
            // on the fragment directly.
            args.putInt("layoutIdArg", R.layout.parent_f)
            val fragment = BasicSalesGodFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
