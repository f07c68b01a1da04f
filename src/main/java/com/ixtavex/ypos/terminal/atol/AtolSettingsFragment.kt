/*
 * Shows the cut modes as a single-choice dialog built from settings JSON held in the arguments. A
 * tap writes the chosen mode into those settings, sends them back as JSON through the base
 * activity and closes the dialog, while cancel sends nothing.
 */
package com.ixtavex.ypos.terminal.atol

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.RequestCodes
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.ui.base.BaseFragment

/**
 * Picks the Atol cut mode; the chosen settings return to the printer as an ATOL_SETTINGS result
 * with EXTRA_ATOL_SETTINGS.
 */
class AtolSettingsFragment : BaseFragment() {

    override val logTag: String
        get() = "AtolSettingsFragment"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when the fragment was not made through newInstance, which
        // supplies this string.
        val settings = JsonUtils.fromJson(requireArguments().getString(EXTRA_ATOL_SETTINGS), AtolSettings::class.java)
        // values() keeps declaration order, so ordinal equals the list index, and the default
        // PARTIAL preselects the second row.
        val modes = AtolSettings.CutMode.values()
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.atol_cut_mode)
                .setSingleChoiceItems(modes.map { it.name }.toTypedArray(), settings.cutMode.ordinal) { dialog, which ->
                    settings.cutMode = modes[which]
                    // The whole settings object is serialized, so fields other than cutMode come
                    // back unchanged.
                    val data = Intent().putExtra(EXTRA_ATOL_SETTINGS, JsonUtils.toJson(settings))
                    getBaseActivity().dispatchActivityResult(RequestCodes.ATOL_SETTINGS, Activity.RESULT_OK, data)
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    companion object {
        const val EXTRA_ATOL_SETTINGS = "EXTRA_ATOL_SETTINGS"

        @JvmStatic
        fun newInstance(settings: AtolSettings): BaseFragment = AtolSettingsFragment().apply {
            arguments = Bundle().apply { putString(EXTRA_ATOL_SETTINGS, JsonUtils.toJson(settings)) }
        }
    }
}
