/*
 * Builds the amount-entry screen as a ViewGroup that sizes and places every child by hand, with no
 * layout file for its own arrangement. Children are created by lazy getters, added in init and
 * then in the uiState initializer, measured in onMeasure and placed in onLayout at fixed dp
 * offsets below a 56dp toolbar. Property initializers and init run in declaration order, so the
 * content widgets and toolbar are added before the loading, error and placeholder views.
 * showAmounts writes formatted calculator values into the two amount text views.
 */
package com.ixtavex.ypos.terminal.amountentry

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.legacy.widget.Space
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.colorRes
import com.ixtavex.ypos.terminal.common.ui.specSize
import com.ixtavex.ypos.terminal.common.ui.layoutAt
import com.ixtavex.ypos.terminal.common.ui.measureSpec
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.common.views.CalculatorView
import com.ixtavex.ypos.terminal.common.views.CalculatorViewHolder
import java.math.BigDecimal

/**
 * Amount entry screen: an editable amount with its running result, a calculator
 * and three action buttons below a toolbar, plus loading and error states.
 */
class AmountEntryView(context: Context?) : ViewGroup(context) {

	/**
	 * Reading this forces errorUi to inflate if it has not been inflated yet.
	 */
	val errorUiLabel: TextView by lazy {
		this.errorUi.findViewById<TextView>(R.id.error_label)
	}

	private val shadowToolbar: View by lazy {
		this.findViewById<View>(R.id.toolbar_shadow)
	}

	val toolbar: Toolbar by lazy {
		// attachToRoot is true, so the inflated layout is added to this group, and the getter then
		// looks up the toolbar by id inside it.
		LayoutInflater.from(context!!).inflate(R.layout.base_toolbar, this, true)
		findViewById<Toolbar>(R.id.app_toolbar)
	}

	private val loadingUi: View by lazy {
		// Inflated without being attached; the uiState initializer adds it to this group.
		LayoutInflater.from(context!!).inflate(R.layout.loading_ui_blocking, this, false)
	}

	val tryAgainButton: TextView by lazy {
		this.errorUi.findViewById<TextView>(R.id.try_again_button)
	}

	private val errorUi: View by lazy {
		LayoutInflater.from(context!!).inflate(R.layout.error_ui, this, false).apply {
			setBackgroundResource(R.color.white)
		}
	}

	/**
	 * An empty view handed to the state controller as its content view; the real input widgets are
	 * not registered with the controller.
	 */
	private val contentUiPlaceholder: Space by lazy {
		Space(context!!)
	}

	val editAmount: AppCompatEditText by lazy {
		AppCompatEditText(context!!).apply {
			textSize = 22f

			setSingleLine()
		}
	}

	val prevAmount: AppCompatTextView by lazy {
		AppCompatTextView(context!!).apply {
			textSize = 16f
			visibility = View.GONE
			setTextColor(colorRes(R.color.text_black_secondary))
		}
	}

	val resultAmount: AppCompatTextView by lazy {
		AppCompatTextView(context!!).apply {
			textSize = 30f
			setTextColor(colorRes(R.color.text_black))
			gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

			setSingleLine()
		}
	}

	val calculator: CalculatorView by lazy {
		CalculatorView(context!!)
	}

	/**
	 * These are assigned in init, which the compiler accepts because init runs before any other
	 * use of them.
	 */
	var button0: AppCompatButton
	var button1: AppCompatButton
	var button2: AppCompatButton

	@SuppressLint("RestrictedApi")
	private fun createButton() =
			AppCompatButton(ContextThemeWrapper(context, R.style.YPosButtonStyle_AccentRound), null, 0).apply {
				textSize = 22f
				typeface = TypefaceCache.getTypeface(context, "sans-serif-light", 0)
			}

	/**
	 * Runs after the lazy declarations above but before uiState, so the state views added there
	 * come later in child order.
	 */
	init {
		addView(editAmount)
		addView(prevAmount)
		addView(resultAmount)
		addView(calculator)

		button0 = createButton()
		addView(button0)
		button1 = createButton()
		addView(button1)
		button2 = createButton()
		addView(button2)

		// Inflates the toolbar into this view group
		toolbar
	}

	/**
	 * Adds the three state views after all content widgets, then builds the controller with fade
	 * in and fade out animations.
	 */
	var uiState: UiStateController = run {
		addView(loadingUi)
		addView(errorUi)
		addView(contentUiPlaceholder)
		UiStateController.Builder()
				.loadingView(loadingUi)
				.contentView(contentUiPlaceholder)
				.errorView(errorUi)
				.inAnimation(R.anim.new_fade_in)
				.outAnimation(R.anim.new_fade_out)
				.build()
	}

	/**
	 * Discards any requested padding, because onMeasure and onLayout compute every position from
	 * the view's own edges.
	 */
	override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
		super.setPadding(0, 0, 0, 0)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val wsize = widthMeasureSpec.specSize
		val hsize = heightMeasureSpec.specSize
		val fullWidthSpec = measureSpec(wsize, EXACTLY)
		val halfWidth = wsize / 2

		editAmount.measure(measureSpec(dpToPx(130), EXACTLY), measureSpec(0, UNSPECIFIED))
		prevAmount.measure(measureSpec(dpToPx(200), EXACTLY), measureSpec(0, UNSPECIFIED))
		resultAmount.measure(measureSpec(dpToPx(300), EXACTLY), measureSpec(0, UNSPECIFIED))
		// The calculator fills what is left after the 148dp top area and the 120dp button area,
		// for example 640 - 148 - 120 = 372dp on a 640dp-tall view.
		calculator.measure(fullWidthSpec, measureSpec(hsize - dpToPx(60 * 2 + 28) - dpToPx(40 * 3), EXACTLY))
		toolbar.measure(fullWidthSpec, measureSpec(dpToPx(56), EXACTLY))
		shadowToolbar.measure(fullWidthSpec, measureSpec(dpToPx(3), EXACTLY))

		val buttonHeightSpec = measureSpec(dpToPx(60), EXACTLY)

		button0.measure(measureSpec(halfWidth, EXACTLY), buttonHeightSpec)
		button1.measure(measureSpec(halfWidth, EXACTLY), buttonHeightSpec)
		// button2 is two button heights tall, so it matches button0 and button1 stacked beside it.
		button2.measure(measureSpec(halfWidth, EXACTLY), measureSpec(dpToPx(2 * 60), EXACTLY))

		// Uses the spec sizes directly, whatever the measure mode is.
		setMeasuredDimension(widthMeasureSpec.specSize, heightMeasureSpec.specSize)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		val toolbarHeight = dpToPx(56)

		editAmount.layoutAt(dpToPx(20), toolbarHeight + dpToPx(20 + 6))
		// Depends on editAmount having been laid out on the line above. It starts 12dp in from
		// editAmount's left edge and is centred vertically on editAmount's top edge.
		prevAmount.layoutAt(editAmount.x.toInt() + dpToPx(12), editAmount.y.toInt() - prevAmount.measuredHeight / 2)
		// Starts at editAmount's right edge and is centred vertically on it. For example, with
		// heights of 60 and 40 px, the top sits 10 px above editAmount's top.
		resultAmount.layoutAt(editAmount.right, (-(resultAmount.measuredHeight - editAmount.measuredHeight) / 2 + editAmount.y).toInt())
		calculator.layoutAt(0, dpToPx(60 * 2 + 28))
		button0.layoutAt(0, calculator.bottom)
		button1.layoutAt(0, calculator.bottom + button0.measuredHeight + dpToPx(1))
		// Starts 1dp right of the midpoint, leaving a 1dp gap, matching the 1dp gap between
		// button0 and button1.
		button2.layoutAt((r - l) / 2 + dpToPx(1), calculator.bottom)
		toolbar.layoutAt(0, 0)
		shadowToolbar.layoutAt(0, toolbarHeight)
	}

	/**
	 * Any operator other than EQ shows the previous value followed by that operator's symbol, and
	 * EQ hides that line. The result is always prefixed with the EQ symbol.
	 */
	fun showAmounts(resultValue: BigDecimal, prevValue: BigDecimal, state: CalculatorViewHolder.Operator) {
		if (state != CalculatorViewHolder.Operator.EQ) {
			prevAmount.visibility = View.VISIBLE
			prevAmount.text = Formatter.formatAmount(prevValue) + " " + state.symbol
		} else {
			prevAmount.visibility = View.GONE
		}
		resultAmount.text = CalculatorViewHolder.Operator.EQ.symbol + " " + Formatter.formatAmount(resultValue)
	}

}
