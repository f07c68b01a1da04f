/*
 * Shows one managed call as a fixed-size row in the floating caller, with customer text, a
 * call-state icon and action buttons that pass the bound call to the controller. `bind` must run
 * before the row is measured or clicked, because `onMeasure` and all six click listeners read the
 * lateinit `mc`. `bind` fills the labels from the customer search result, picks the background and
 * chooses which buttons are visible. `onMeasure` then sizes the labels from the call state, and
 * `onLayout` stacks buttons into two slots at the right edge. `onDrawForeground` draws a divider
 * along the bottom.
 */
package com.ixtavex.ypos.terminal.floatcaller.view

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.dpToPxFloat
import com.ixtavex.ypos.terminal.common.ui.exactly
import com.ixtavex.ypos.terminal.common.ui.getStringRes
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.layoutAt
import com.ixtavex.ypos.terminal.common.ui.measureDp
import com.ixtavex.ypos.terminal.common.ui.show
import com.ixtavex.ypos.terminal.common.ui.zeroMeasureSpec
import com.ixtavex.ypos.terminal.common.util.ViewResources
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.helpers.LongHolder.storedValue
import com.ixtavex.ypos.terminal.floatcaller.CallStatusIcon
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerController
import com.ixtavex.ypos.terminal.floatcaller.LoadResult
import com.ixtavex.ypos.terminal.floatcaller.ManagedCall
import com.ixtavex.ypos.terminal.ui.base.BaseActivity

/**
 * The only constructor takes a controller, so the view is built in code; the annotation silences
 * lint's warning about the missing standard view constructors.
 */
@SuppressLint("ViewConstructor")
class CallerStateView(
    context: BaseActivity,
    val controller: FloatCallerController,
) :
    ViewGroup(context, null) {

    /**
     * A 1dp grey stroke used only by `onDrawForeground` for the bottom divider.
     */
    val paint = Paint().apply {
        color = context.resources.getColor(R.color.color_4_grey)
        strokeWidth = dpToPx(1).toFloat()
        style = Paint.Style.STROKE
    }

    /**
     * Set by `bind`; reading it earlier throws `UninitializedPropertyAccessException`, which is
     * what happens if the row is measured or clicked before `bind`.
     */
    private lateinit var mc: ManagedCall

    /**
     * Single line, ellipsized at the end, so a long name is cut to the width `onMeasure` gives it.
     */
    val mainLabel = AppCompatTextView(context, null, 0).apply {
        setTextAppearance(context, R.style.TextAppearance_Default_Medium_XSmall_16)
        setSingleLine(true)
        setLines(1)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        addView(this)
    }

    /**
     * Always measured to `mainLabel`'s width and laid out directly under it.
     */
    val secondLabel = AppCompatTextView(context, null, 0).apply {
        setTextAppearance(context, R.style.TextAppearance_Default_Regular_XSmall_16)
        setSingleLine(true)
        setLines(1)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        addView(this)
    }

    /**
     * Its click listener is set in `init` with the shared debounce. It shares the rightmost slot
     * with `hangButton`.
     */
    private val voidButton = AppCompatImageView(context, null, 0).apply {
        setBackgroundResource(selectableBackground)
        setImageDrawable(ViewResources.getTintedDrawable(R.drawable.ic_void, R.color.red_tint_float_caller))
        scaleType = ImageView.ScaleType.CENTER
        addView(this)
    }

    /**
     * Unlike the row and void clicks, hang, answer, hold and resume clicks are not debounced.
     */
    private val hangButton = AppCompatImageView(context, null, 0).apply {
        setImageResource(R.drawable.hang_circle_44)
        setBackgroundResource(selectableBackground)
        setOnClickListener { controller.onHangClicked(mc) }
        scaleType = ImageView.ScaleType.CENTER
        addView(this)
    }
    /**
     * Answer, hold and resume share the slot left of hang; `bind` shows at most one of the three
     * for any state.
     */
    private val answerButton = AppCompatImageView(context, null, 0).apply {
        setImageResource(R.drawable.answer_circle_44)
        setBackgroundResource(selectableBackground)
        setOnClickListener { controller.onAnswerClicked(mc) }
        scaleType = ImageView.ScaleType.CENTER
        addView(this)
    }
    private val holdButton = AppCompatImageView(context, null, 0).apply {
        setImageResource(R.drawable.hold_circle_44)
        setBackgroundResource(selectableBackground)
        setOnClickListener { controller.onHoldClicked(mc) }
        scaleType = ImageView.ScaleType.CENTER
        addView(this)
    }
    private val resumeButton = AppCompatImageView(context, null, 0).apply {
        setImageResource(R.drawable.resume_circle_44)
        setBackgroundResource(selectableBackground)
        setOnClickListener { controller.onResumeClicked(mc) }
        scaleType = ImageView.ScaleType.CENTER
        addView(this)
    }

    private val statusIcon = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        addView(this)
    }

    /**
     * This getter has no backing field, so the button initializers above can read it even though
     * it is declared after them. It resolves the theme attribute on each read.
     */
    private val selectableBackground: Int
        get() = ViewResources.getThemeResourceId(context, R.attr.selectableItemBackground)


    init {
        setClickable(true)
        // Clicks within 250 ms of the last handled one are ignored
        setOnClickListener {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - storedValue < 250) return@setOnClickListener
            storedValue = currentTime
            controller.onCallClicked(mc)
        }

        voidButton.setOnClickListener {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - storedValue < 250) return@setOnClickListener
            storedValue = currentTime
            controller.onVoidClicked(mc)
        }
    }

    /**
     * Ignores the parent's specs: the width is always 300dp and the height is
     * `FloatCallerView.collapsedHeight`.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSpec = exactly(FloatCallerView.collapsedHeight)
        setMeasuredDimension(exactly(dpToPx(300)), heightSpec)
        statusIcon.measureDp(24, 24)
        // A row in NonManaged or Finished state reserves 62dp for actions; any other
        // state reserves 114dp.
        val actionsWidth = mc.let {
            it.callState is CallStatusIcon.NonManaged || it.callState is CallStatusIcon.Finished
        }.let {
            if (it) dpToPx(62) else dpToPx(114)
        }
        mainLabel.measure(exactly(measuredWidth - actionsWidth - dpToPx(54)), zeroMeasureSpec())
        secondLabel.measure(exactly(mainLabel.measuredWidth), zeroMeasureSpec())
        // Every button is 52dp wide and as tall as the row, so its touch target covers the full
        // height.
        val buttonWidthSpec = exactly(dpToPx(52))
        voidButton.measure(buttonWidthSpec, heightSpec)
        hangButton.measure(buttonWidthSpec, heightSpec)
        answerButton.measure(buttonWidthSpec, heightSpec)
        holdButton.measure(buttonWidthSpec, heightSpec)
        resumeButton.measure(buttonWidthSpec, heightSpec)
    }

    /**
     * The order matters: `actionsLeft` reads `hangButton.left`, so hang must be laid out first,
     * and `secondLabel` reads `mainLabel.bottom`. In a 300dp row, hang starts at 248dp and the
     * middle slot at 196dp.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val gap = dpToPx(16)
        // The icon sits 16dp from the left and is centered vertically.
        statusIcon.layoutAt(gap, measuredHeight / 2 - statusIcon.measuredHeight / 2)
        mainLabel.layoutAt(statusIcon.right + gap, dpToPx(10))
        secondLabel.layoutAt(mainLabel.left, mainLabel.bottom)
        voidButton.layoutAt(measuredWidth - voidButton.measuredWidth, 0)
        hangButton.layoutAt(measuredWidth - hangButton.measuredWidth, 0)
        val actionsLeft = hangButton.left - answerButton.measuredWidth
        answerButton.layoutAt(actionsLeft, 0)
        holdButton.layoutAt(actionsLeft, 0)
        resumeButton.layoutAt(actionsLeft, 0)
    }

    fun bind(mc: ManagedCall) {
        this.mc = mc
        var mainText = ""
        var secondText = ""
        // Any other result falls to the empty branch and leaves both labels blank.
        when (val state = mc.customerSearchState) {
            is LoadResult.Empty -> {
                mainText = getStringRes(R.string.new_customer)
                secondText = mc.initialPhone
            }
            is LoadResult.Failure -> {
                // The throwable is turned into a `PosFail`, and its description replaces the name;
                // the dialed number stays on the second line.
                val posFail = PosFail.fromThrowable(state.throwable)
                val details = posFail.getErrorDescription(context)
                mainText = details.displayText
                secondText = mc.initialPhone
            }
            is LoadResult.Loading -> {
                mainText = getStringRes(R.string.loading)
                secondText = mc.initialPhone
            }
            is LoadResult.Success -> {
                // Only here does the second line come from the customer record instead of
                // `mc.initialPhone`.
                if (state.customer.hasName()) mainText = state.customer.fullNameSafe
                else mainText = getStringRes(R.string.no_name)
                secondText = state.customer.getPhoneNumber(context)
            }
            else -> {}
        }
        mainLabel.text = mainText
        secondLabel.text = secondText
        statusIcon.setImageResource(mc.callState.getIconResId())

        // Active rows get a white background; every other state gets light grey.
        val active = mc.callState is CallStatusIcon.Active
        setBackgroundResource(if (active) R.drawable.selectable_white else R.drawable.selectable_bg_grey_light)

        // Visibility by state: NonManaged and Finished show only void; NewInbound shows hang and
        // answer; Active shows hang and hold; OnHold shows hang and resume.
        when (mc.callState) {
            CallStatusIcon.NonManaged -> {
                voidButton.show()
                hangButton.hide()
                answerButton.hide()
                holdButton.hide()
                resumeButton.hide()
            }
            is CallStatusIcon.NewInbound -> {
                voidButton.hide()
                hangButton.show()
                answerButton.show()
                holdButton.hide()
                resumeButton.hide()
            }
            is CallStatusIcon.Active -> {
                voidButton.hide()
                hangButton.show()
                answerButton.hide()
                holdButton.show()
                resumeButton.hide()
            }
            is CallStatusIcon.OnHold -> {
                voidButton.hide()
                hangButton.show()
                answerButton.hide()
                holdButton.hide()
                resumeButton.show()
            }
            is CallStatusIcon.Finished -> {
                voidButton.show()
                hangButton.hide()
                answerButton.hide()
                holdButton.hide()
                resumeButton.hide()
            }
        }
    }

    /**
     * Drawing in the foreground puts the divider over the background and the children, 1dp above
     * the bottom edge.
     */
    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        val y = measuredHeight - dpToPxFloat(1)
        canvas.drawLine(0F, y, measuredWidth.toFloat(), y, paint)
    }

}
