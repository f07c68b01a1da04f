/*
 * Builds the inventory items screen as a hand-laid-out ViewGroup with a top bar, an info cell, a
 * scrolling list, a totals row, a barcode button and, on tablets, two save buttons side by side
 * along the bottom. The init block reads DeviceUtils.isTablet() to choose between a toolbar and an
 * act number label with its ruler, and between having the save buttons or not. onMeasure gives
 * fixed rows their heights first, then gives the list whatever height is left. onLayout stacks the
 * rows down from the top and anchors the totals and buttons to the bottom edge. After
 * construction, callers can remove the buttons, totals or barcode button, and a later pass skips
 * any member that is null.
 */
package com.ixtavex.ypos.terminal.inventory.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.dpToPxFloat
import com.ixtavex.ypos.terminal.common.ui.exactly
import com.ixtavex.ypos.terminal.common.ui.getSpecSize
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.inflate
import com.ixtavex.ypos.terminal.common.ui.isVisible
import com.ixtavex.ypos.terminal.common.ui.layoutAt
import com.ixtavex.ypos.terminal.common.ui.unspecified
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.UiStateController

/**
 * The totalsHidden flag only changes how much space onMeasure and onLayout reserve for the totals
 * row. It does not change the row's visibility.
 */
class InventoryItemsView(context: Context, private val totalsHidden: Boolean) : ViewGroup(context) {

    var toolbar: Toolbar? = null

    var toolbarShadow: View? = null

    var actNumberLabel: AppCompatTextView? = null

    private var actNumberRuler: View? = null

    var totalLabel: AppCompatTextView

    var totalAmountLabel: AppCompatTextView

    private val ruler: View

    val infoCell: View

    val recyclerView: RecyclerView

    val barcodeReadFab: FloatingActionButton

    var saveAndApplyButton: AppCompatButton? = null

    var saveButton: AppCompatButton? = null

    val uiStateController: UiStateController

    private val loadingView: View

    private val errorView: View

    private val errorLabel: TextView

    val errorTryAgainButton: View

    init {
        totalLabel = AppCompatTextView(context).apply {
            addView(this)
            setText(R.string.total)
            isAllCaps = true
            setTextAppearance(context, R.style.TextAppearance_Default_Medium_XSmall_16)
            setPadding(dpToPx(16), 0, 0, 0)
            gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        }

        totalAmountLabel = AppCompatTextView(context).apply {
            addView(this)
            setTextAppearance(context, R.style.TextAppearance_Default_Medium_Small_18)
            setPadding(0, 0, dpToPx(22), 0)
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        }

        ruler = inflate(R.layout.base_ruler, this, false)
            .also { addView(it) }

        // Inflated with attachToParent true, so the layout is already a child when its subdetails
        // part is hidden. The field holds the inner root view, which later measure and layout
        // calls use.
        infoCell = inflate(
            layout = R.layout.order_li_chooser_vertical_subdetails,
            parent = this,
            attachToParent = true
        ).run {
            findViewById<View>(R.id.subdetails).hide()
            findViewById<View>(R.id.root)
        }

        recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // With UI animations turned off in settings, the item animator is removed so list
            // changes show without animation.
            if (!AppSettings.isUiAnimations()) {
                itemAnimator = null
            }
            // The 70dp bottom padding with clipToPadding off lets the last rows scroll up past the
            // barcode button that overlaps the list's bottom.
            setPadding(0, 0, 0, dpToPx(70))
            clipToPadding = false
        }

        barcodeReadFab = FloatingActionButton(context).apply {
            elevation = dpToPxFloat(3)
            useCompatPadding = true
            setImageResource(R.drawable.ic_qr2_24)
            addView(this)
        }

        // Both save buttons exist only on tablets and are created together. onMeasure and onLayout
        // count on this when they dereference saveAndApplyButton with !! while sizing and placing
        // saveButton.
        saveAndApplyButton = run {
            if (DeviceUtils.isTablet()) {
                AppCompatButton(
                    ContextThemeWrapper(
                        context,
                        R.style.YPosButtonStyle_AccentRound
                    ),
                    null,
                    0
                )
            } else {
                null
            }
        }?.apply {
            setText(R.string.save_and_apply)
            addView(this)
        }

        saveButton = run {
            if (DeviceUtils.isTablet()) {
                AppCompatButton(
                    ContextThemeWrapper(
                        context,
                        R.style.YPosButtonStyle_AccentRound
                    ),
                    null,
                    0
                )
            } else {
                null
            }
        }?.apply {
            setText(R.string.save)
            addView(this)
        }

        loadingView = inflate(R.layout.loading_ui_blocking, this, false).also {
            addView(it)
        }

        errorView = inflate(R.layout.error_ui_blocking, this, false).also {
            addView(it)
        }

        // This lookup searches the whole group, so it must run after the error view has been added
        // above.
        errorLabel = findViewById(R.id.error_label)

        errorTryAgainButton = findViewById<View>(R.id.try_again_button)

        // The controller is given the loading view, the list as content and the error view, along
        // with fade animations for switching between them.
        uiStateController = UiStateController.Builder()
            .setLoadingView(loadingView)
            .setContentView(recyclerView)
            .setErrorView(errorView)
            .setFadeInAnimation(R.anim.new_fade_in)
            .setFadeOutAnimation(R.anim.new_fade_out)
            .build()

        // Children draw in the order they were added. The list is added after the loading and
        // error views, and the top bar is added after the list.
        addView(recyclerView)

        if (DeviceUtils.isTablet()) {
            inflate(R.layout.base_toolbar, this, true)

            toolbar = findViewById(R.id.app_toolbar)

            toolbarShadow = findViewById(R.id.toolbar_shadow)
        } else {
            AppCompatTextView(context).apply {
                setTextAppearance(context, R.style.TextAppearance_Default_Medium_XSmall_16)
                addView(this)
                setPadding(dpToPx(16), 0, 0, 0)
                gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            }.apply {
                actNumberLabel = this
            }

            inflate(R.layout.base_ruler, this, false).also {
                addView(it)
            }.also {
                actNumberRuler = it
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The group takes the spec sizes as they are, whatever the spec mode, so its parent has to
        // supply real width and height values.
        setMeasuredDimension(getSpecSize(widthMeasureSpec), getSpecSize(heightMeasureSpec))

        val width = exactly(getSpecSize(widthMeasureSpec))
        val normalHeight = exactly(dpToPx(46))

        toolbar?.also {
            val widthSpec = width
            // The toolbar, its shadow and the rulers use the height from their inflated layout
            // params, so those layouts need a fixed pixel height.
            val heightSpec = exactly(it.layoutParams.height)
            it.measure(widthSpec, heightSpec)
        }

        toolbarShadow?.also {
            val widthSpec = width
            val heightSpec = exactly(it.layoutParams.height)
            it.measure(widthSpec, heightSpec)
        }

        actNumberLabel?.also {
            val widthSpec = width
            val heightSpec = normalHeight
            it.measure(widthSpec, heightSpec)
        }

        actNumberRuler?.also {
            val widthSpec = width
            val heightSpec = exactly(it.layoutParams.height)
            it.measure(widthSpec, heightSpec)
        }

        // The info cell gets an unspecified height, so it sizes to its content. The barcode button
        // below gets this for both axes.
        infoCell.measure(width, 0.unspecified())
        totalLabel.measure(width, normalHeight)
        totalAmountLabel.measure(width, normalHeight)
        ruler.measure(width, exactly(ruler.layoutParams.height))
        barcodeReadFab.measure(0.unspecified(), 0.unspecified())

        saveAndApplyButton?.also {
            val availableWidth = getSpecSize(widthMeasureSpec)
            // For example, a width of 1000 gives the save-and-apply button 660 pixels and a height
            // of 60dp.
            val saveAndApplyButtonWidth = (availableWidth * 0.66f).toInt()
            it.measure(
                exactly(saveAndApplyButtonWidth),
                exactly(dpToPx(60))
            )
        }

        saveButton?.also {
            // The save button fills the rest of the row after a 3dp gap. At a density of 1 this is
            // 1000 - 660 - 3 = 337, and it copies the other button's height.
            val saveButtonWidth = measuredWidth - saveAndApplyButton!!.measuredWidth - dpToPx(3)
            it.measure(
                exactly(saveButtonWidth),
                exactly(saveAndApplyButton!!.measuredHeight)
            )
        }

        // The loading and error overlays cover everything below the toolbar. On phones there is no
        // toolbar, so they cover the full height.
        loadingView.measure(
            width,
            exactly((measuredHeight - (toolbar?.measuredHeight ?: 0)))
        )

        errorView.measure(
            width,
            exactly((measuredHeight - (toolbar?.measuredHeight ?: 0)))
        )

        // The totals row takes no space when totals are hidden
        val totalHeight = 0.takeIf { totalsHidden } ?: totalLabel.measuredHeight

        // The list gets what is left. For example, 800 - 56 (toolbar) - 72 (info) - 46 (totals) -
        // 60 (buttons) = 566.
        val recyclerHeight = measuredHeight - (toolbar?.measuredHeight ?: 0) -
                (actNumberLabel?.measuredHeight ?: 0) -
                infoCell.measuredHeight -
                totalHeight

        val infoButtonsHeight = saveButton?.let {
            if (it.isVisible) {
                it.measuredHeight
            } else {
                0
            }
        } ?: 0

        recyclerView.measure(
            width,
            exactly((recyclerHeight - infoButtonsHeight))
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        toolbar?.also {
            it.layoutAt(0, 0)
        }

        toolbarShadow?.also {
            it.layoutAt(0, dpToPx(56))
        }

        actNumberLabel?.also {
            it.layoutAt(0, 0)
        }

        actNumberRuler?.also {
            it.layoutAt(0, actNumberLabel!!.bottom)
        }

        // Exactly one of the toolbar and the act number label is created in init, so one of them
        // always supplies the info cell's top.
        val infoCellTop = toolbar?.bottom ?: actNumberLabel!!.bottom

        infoCell.layoutAt(0, infoCellTop)

        saveAndApplyButton?.also {
            // The save-and-apply button sits at the left edge with its bottom flush against the
            // group's bottom.
            it.layoutAt(0, measuredHeight - it.measuredHeight)
        }

        saveButton?.also {
            it.layoutAt(
                l = saveAndApplyButton!!.right + dpToPx(3),
                t = saveAndApplyButton!!.top
            )
        }

        val totalHeight = 0.takeIf { totalsHidden } ?: totalLabel.measuredHeight

        // Top of the totals row: the height minus the totals and buttons. For example, 800 - 46 -
        // 60 gives 694. A hidden save button adds no height, matching the list measure.
        val listsBottom = measuredHeight - totalHeight -
                (saveButton?.takeIf { it.isVisible }?.measuredHeight ?: 0)

        totalLabel.layoutAt(0, listsBottom)

        totalAmountLabel.layoutAt(0, listsBottom)

        ruler.layoutAt(0, listsBottom)

        // The list starts at the info cell's bottom. With the heights measured above, its bottom
        // lands on listsBottom: 56 + 72 + 566 = 694.
        recyclerView.layoutAt(0, infoCell.bottom)

        // The barcode button sits at the right edge with its bottom on the top of the totals row,
        // so it floats over the end of the list.
        barcodeReadFab.also {
            it.layoutAt(
                l = measuredWidth - it.measuredWidth,
                t = listsBottom - it.measuredHeight
            )
        }

        errorView.layoutAt(0, toolbar?.bottom ?: 0)

        loadingView.layoutAt(0, toolbar?.bottom ?: 0)
    }

    /**
     * A null throwable shows the generic unknown error text. Any other throwable is turned into a
     * PosFail, and that PosFail's description text is shown.
     */
    fun showError(throwable: Throwable?) {
        if (throwable != null) {
            val errorMsg = PosFail.fromThrowable(throwable).getErrorDescription(context)
            errorLabel.setText(errorMsg.displayText)
        } else {
            errorLabel.setText(R.string.unknown_error)
        }
    }

    /**
     * Each field is set to null as its view is removed, so later measure and layout passes skip
     * both buttons.
     */
    fun clearButtons() {
        saveAndApplyButton?.also {
            saveAndApplyButton = null
            removeView(it)
        }

        saveButton?.also {
            saveButton = null
            removeView(it)
        }
    }

    /**
     * The view is detached from the group, but the field still holds it, unlike in clearButtons.
     */
    fun removeSaveAndApplyButton() {
        saveAndApplyButton?.also {
            removeView(it)
        }
    }

    /**
     * These views are set to GONE and stay attached.
     */
    fun hideTotals() {
        totalLabel.visibility = GONE
        totalAmountLabel.visibility = GONE
        ruler.visibility = GONE
    }

    fun removeBarcodeFab() {
        removeView(barcodeReadFab)
    }

    /**
     * Returns null on phones, where there is no toolbar, and when the toolbar has no toolbarArea.
     * Each call replaces toolbarArea's layout params with wrap-content, right-and-top gravity.
     * Each call also appends another button and returns that button so the caller can change it.
     */
    fun addToolbarButton(drawableRes: Int, onClick: () -> Unit): ImageView? {
        toolbar?.also {
            val toolbarArea = it.findViewById<LinearLayout>(R.id.toolbarArea)
            if (toolbarArea != null) {
                val lp = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT or Gravity.TOP
                )
                toolbarArea.layoutParams = lp
                val button: ImageView = inflate(
                    R.layout.toolbar_button_modern,
                    toolbarArea,
                    false
                ) as ImageView
                button.setImageResource(drawableRes)
                button.setOnClickListener { onClick() }
                toolbarArea.addView(button)
                return button
            }
        }
        return null
    }
}
