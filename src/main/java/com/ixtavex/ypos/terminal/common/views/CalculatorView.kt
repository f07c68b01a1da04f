/*
 * Lays out a calculator keypad as a grid of four columns and five rows. The numeric pad fills the
 * lower-left three columns by four rows, AC and a double-width C share the top row, and the
 * operator buttons stack down the right column. onMeasure works out one cell size from the
 * incoming specs, and onLayout places the children using those cached sizes, so layout depends on
 * a prior measure. A transparent foreground view, added last, draws the separator lines over the
 * children from the same cell sizes.
 */
package com.ixtavex.ypos.terminal.common.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.getColorRes
import com.ixtavex.ypos.terminal.common.ui.layoutAt
import com.ixtavex.ypos.terminal.common.ui.measureSpec
import com.ixtavex.ypos.terminal.common.ui.specSize
import com.ixtavex.ypos.terminal.common.util.dpToPixels
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.pin.views.NumPadView

class CalculatorView(context: Context?) : ViewGroup(context) {

    private val tag = "CalculatorView"

    /**
     * Created on first access, which happens in init through addView.
     */
    val numPad by lazy {
        NumPadView(context!!)
    }

    val acButton: AppCompatButton by lazy {
        createButton(CalculatorViewHolder.Operator.ALL_CLEAR.symbol, false)
    }

    val cButton: AppCompatButton by lazy {
        createButton(CalculatorViewHolder.Operator.CLEAR.symbol, false)
    }

    val divButton: AppCompatButton by lazy {
        createButton(CalculatorViewHolder.Operator.DIV.symbol, true)
    }

    val mulButton: AppCompatButton by lazy {
        createButton(CalculatorViewHolder.Operator.MUL.symbol, true)
    }

    val subButton: AppCompatButton by lazy {
        createButton(CalculatorViewHolder.Operator.SUB.symbol, true)
    }

    val addButton: AppCompatButton by lazy {
        createButton(CalculatorViewHolder.Operator.ADD.symbol, true)
    }

    val eqButton: AppCompatButton by lazy {
        createButton(CalculatorViewHolder.Operator.EQ.symbol, true)
    }

    /**
     * Shared by every separator line the foreground view draws, one dp wide.
     */
    private val separatorPaint = Paint().apply {
        color = getColorRes(R.color.numpad_separator)
        style = Paint.Style.STROKE
        isAntiAlias = false
        strokeWidth = dpToPixels(1.0f)
    }

    /**
     * Overlay sized to the whole calculator; its 6dp elevation lifts it above the buttons, which
     * createButton sets to elevation 0, so its lines show on top.
     */
    val foregroundView by lazy {
        object : View(context) {
            override fun onDraw(canvas: Canvas?) {
                super.onDraw(canvas)
                val numpadWidth = numPad.width.toFloat()
                // Only the top row is split at one column width, since C spans the remaining two
                // columns.
                canvas?.drawLine(buttonWidth.toFloat(), 0f, buttonWidth.toFloat(), buttonHeight.toFloat(), separatorPaint) // ac - c
                canvas?.drawLine(numpadWidth, 0f, numpadWidth, height.toFloat(), separatorPaint) // num - op
                canvas?.drawLine(0f, 0f, width.toFloat(), 0f, separatorPaint) // top
                // Row lines are drawn only across the operator column, one pixel below each row
                // edge: with buttonHeight 100 they fall at y 101, 201, 301 and 401.
                for (row in 1..4) {
                    val y = (buttonHeight * row).toFloat() + 1
                    canvas?.drawLine(numpadWidth, y, width.toFloat(), y, separatorPaint) // row
                }
            }

            init {
                // Lets onDraw run for this plain overlay view.
                setWillNotDraw(false)
                elevation = 6.dpToPx().toFloat()
            }
        }
    }

    /**
     * Operator buttons take the secondary keyboard style; the style reaches the button through the
     * wrapped context's theme, with 0 as the default style attribute.
     */
    @SuppressLint("RestrictedApi")
    fun createButton(label: String, isOperator: Boolean): AppCompatButton {
        val theme = if (isOperator) R.style.InputKeyboardButton_Secondary else R.style.InputKeyboardButton
        return AppCompatButton(
            ContextThemeWrapper(context!!, theme), null, 0
        ).apply {
            text = label
            typeface = TypefaceCache.getTypeface(context!!, "sans-serif-light", 0)
            elevation = 0f
        }
    }

    /**
     * Cell size in pixels, 0 until the first onMeasure; onLayout and the overlay's onDraw both
     * read these cached values.
     */
    private var buttonWidth = 0
    private var buttonHeight = 0

    /**
     * Children draw in the order they are added, so the foreground overlay goes last to sit over
     * the pad and buttons.
     */
    init {
        addView(acButton)
        addView(cButton)
        addView(divButton)
        addView(mulButton)
        addView(subButton)
        addView(addButton)
        addView(eqButton)
        addView(numPad)
        addView(foregroundView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A 400 by 500 spec gives 100 by 100 cells, a 300 by 400 numeric pad and a C button 200
        // wide.
        buttonWidth = widthMeasureSpec.specSize / 4
        buttonHeight = heightMeasureSpec.specSize / 5

        numPad.measure(
            measureSpec(widthMeasureSpec.specSize - buttonWidth, MeasureSpec.EXACTLY),
            measureSpec(heightMeasureSpec.specSize - buttonHeight, MeasureSpec.EXACTLY))
        acButton.measure(
            measureSpec(buttonWidth, MeasureSpec.EXACTLY),
            measureSpec(buttonHeight, MeasureSpec.EXACTLY))
        cButton.measure(
            measureSpec(widthMeasureSpec.specSize - buttonWidth * 2, MeasureSpec.EXACTLY),        // make 2 button length as one to fit the calculator border
            measureSpec(buttonHeight, MeasureSpec.EXACTLY))
        divButton.measure(
            measureSpec(buttonWidth, MeasureSpec.EXACTLY),
            measureSpec(buttonHeight, MeasureSpec.EXACTLY))
        mulButton.measure(
            measureSpec(buttonWidth, MeasureSpec.EXACTLY),
            measureSpec(buttonHeight, MeasureSpec.EXACTLY))
        subButton.measure(
            measureSpec(buttonWidth, MeasureSpec.EXACTLY),
            measureSpec(buttonHeight, MeasureSpec.EXACTLY))
        addButton.measure(
            measureSpec(buttonWidth, MeasureSpec.EXACTLY),
            measureSpec(buttonHeight, MeasureSpec.EXACTLY))
        eqButton.measure(
            measureSpec(buttonWidth, MeasureSpec.EXACTLY),
            measureSpec(buttonHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(widthMeasureSpec.specSize, heightMeasureSpec.specSize)
        // Given the parent's raw specs so the overlay covers the whole calculator area.
        foregroundView.measure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The bounds arguments are ignored; every child is placed at an offset computed from the
     * cached cell sizes.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        numPad.layoutAt(0, buttonHeight)
        acButton.layoutAt(0, 0)
        cButton.layoutAt(buttonWidth, 0)
        // Operators start where the numeric pad ends, three cells from the left.
        divButton.layoutAt(numPad.measuredWidth, 0)
        mulButton.layoutAt(numPad.measuredWidth, buttonHeight)
        subButton.layoutAt(numPad.measuredWidth, buttonHeight * 2)
        addButton.layoutAt(numPad.measuredWidth, buttonHeight * 3)
        eqButton.layoutAt(numPad.measuredWidth, buttonHeight * 4)
        foregroundView.layoutAt(0, 0)
    }
}
