/*
 * Draws a draggable floating widget: a 60dp phone button that shows the call count, with a
 * RecyclerView of calls laid out to its right. Dragging the button moves the whole view by
 * translation. The position lives in the companion object, so a newly bound or shown instance
 * reappears where the last one was left. bindState must receive a HaveCalls state, which it uses
 * to fill the count label and feed FloatCallerAdapter. The view and the list each cast their own
 * elevation shadow from separate outline providers.
 */
package com.ixtavex.ypos.terminal.floatcaller.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Outline
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import com.ixtavex.ypos.terminal.common.ui.atMost
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.dpToPxFloat
import com.ixtavex.ypos.terminal.common.ui.exactly
import com.ixtavex.ypos.terminal.common.ui.getSpecSize
import com.ixtavex.ypos.terminal.common.ui.layoutAt
import com.ixtavex.ypos.terminal.common.ui.show
import com.ixtavex.ypos.terminal.common.ui.zeroMeasureSpec
import com.ixtavex.ypos.terminal.core.helpers.LongHolder.storedValue
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerController
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerState
import com.ixtavex.ypos.terminal.floatcaller.adapter.FloatCallerAdapter
import kotlin.math.max

@SuppressLint("ViewConstructor")
class FloatCallerView(context: BaseActivity, val controller: FloatCallerController)
    : ViewGroup(context, null) {
    private val phoneButton: PhoneButton
    private val callAdapter: FloatCallerAdapter
    private val recyclerView: RecyclerView

    /**
     * Raw screen coordinates of the previous touch event, so each move applies only the delta
     * since the last one.
     */
    private var lastTouchDownX = 0f
    private var lastTouchDownY = 0f

    companion object {
        // Last dragged position, shared by all instances
        private var lastX = 0f
        /**
         * Starts with a 66dp downward translation.
         */
        private var lastY = dpToPxFloat(66)

        val collapsedHeight: Int
            get() = dpToPx(66)
    }

    /**
     * Empty band kept above and below the button and list; outlines, layout and drag limits all
     * offset by it.
     */
    private val bottomAdditionalPadding: Int
        get() = dpToPx(32)

    init {
        phoneButton = PhoneButton(context)
        callAdapter = FloatCallerAdapter(this, controller)
        recyclerView = RecyclerView(context).apply {
            adapter = callAdapter
            layoutManager = LinearLayoutManager(context)
            elevation = dpToPxFloat(16)
            clipToPadding = true
            clipChildren = true
            outlineProvider = RecyclerOutlineProvider(this)
            // Added first, so the recycler is child 0, and PhoneButton, which adds itself in its
            // own init, comes after it.
            this@FloatCallerView.addView(this)
        }
        translationX = lastX
        translationY = lastY
        elevation = dpToPxFloat(16)
        clipToPadding = true
        clipChildren = true
        // The view's shadow covers only the 60dp by 66dp button area, shifted down past the top
        // padding band; the list supplies its own outline.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRect(
                        0,
                        bottomAdditionalPadding,
                        dpToPx(60),
                        collapsedHeight + bottomAdditionalPadding
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        phoneButton.measure(exactly(dpToPx(60)), exactly(collapsedHeight))
        // The list is 300dp wide and grows with its rows up to 6.5 button heights (66 × 6.5 =
        // 429dp).
        recyclerView.measure(exactly(dpToPx(300)), atMost((collapsedHeight * 6.5).toInt()))
        // Height follows the taller of the list and the button, with the padding band added at
        // both top and bottom.
        setMeasuredDimension(
                exactly(dpToPx(360) + bottomAdditionalPadding),
                exactly(max(recyclerView.measuredHeight, collapsedHeight
                        ) + bottomAdditionalPadding * 2)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        phoneButton.layoutAt(0, bottomAdditionalPadding)
        recyclerView.layoutAt(phoneButton.right, bottomAdditionalPadding)
    }

    fun bindState(state: FloatCallerState) {

        // Any other state throws ClassCastException here, so callers must pass only HaveCalls.
        state as FloatCallerState.HaveCalls

        // Reapplies the shared position in case another instance was dragged since this one last
        // drew.
        translationX = lastX
        translationY = lastY

        if (needsReset) {
            translationX = lastX
            translationY = lastY
            needsReset = false
        }

        phoneButton.countLabel.text = state.calls.size.toString()
        callAdapter.updateCalls(state)
    }

    private var needsReset = false

    fun show() {
        show(this)
        // Records the time of showing as milliseconds since boot, a clock that does not jump with
        // wall-clock changes.
        storedValue = SystemClock.elapsedRealtime()
        needsReset = true
    }

    private fun handleTouch(motionEvent: MotionEvent?): Boolean {
        when (motionEvent!!.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchDownX = motionEvent.rawX
                lastTouchDownY = motionEvent.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                val diffX = motionEvent.rawX - lastTouchDownX
                val diffY = motionEvent.rawY - lastTouchDownY


                // For example, a down at rawX 100 and a move to 130 add 30 to lastX; a further
                // move to 125 then subtracts 5.
                lastX += diffX
                lastY += diffY

                // X stays between 0 and maxTranslationX; Y may go as far as
                // bottomAdditionalPadding above 0, letting the empty top band leave the parent.
                if (lastX > maxTranslationX) {
                    lastX = maxTranslationX.toFloat()
                } else if (lastX < 0) {
                    lastX = 0f
                }
                if (lastY > maxTranslationY) {
                    lastY = maxTranslationY.toFloat()
                } else if (lastY < 0 - bottomAdditionalPadding
                ) {
                    lastY = 0f - bottomAdditionalPadding
                }
                // Zero duration makes the move take effect at once while still going through the
                // view's animator.
                animate()
                        .setDuration(0)
                        .translationX(lastX)
                        .translationY(lastY)
                        .start()

                lastTouchDownX = motionEvent.rawX
                lastTouchDownY = motionEvent.rawY
            }
        }

        // Consuming every action, including up, keeps the rest of the gesture coming to this
        // button.
        return true
    }

    private val maxTranslationY
        get() = (parent as View).measuredHeight-measuredHeight+bottomAdditionalPadding
    private val maxTranslationX
        get(): Int {
            val parentView = parent as View
            // Same rule horizontally: parent width minus own width, plus the padding.
            return (parentView.measuredWidth
                    - measuredWidth + bottomAdditionalPadding)
        }

    /**
     * Inner so it can add itself to the outer view and route touches into handleTouch.
     */
    private inner class PhoneButton(context: Context)
        : ViewGroup(context) {

        var phoneIcon: ImageView
        var countLabel: TextView

        init {

            phoneIcon = ImageView(context).apply {
                setImageResource(R.drawable.ic_call_grey_24)
                scaleType = ImageView.ScaleType.CENTER
                addView(this)
            }
            countLabel = TextView(context).apply {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_circle_12, 0, 0, 0)
                setTextAppearance(context, R.style.TextAppearance_Default_Regular_XSmall_16)
                compoundDrawablePadding = dpToPx(4)
                addView(this)
            }
            isClickable = true
            setBackgroundResource(R.color.white)
            this@FloatCallerView.addView(this)

        }

        /**
         * The icon is centered horizontally 9dp from the top, and the count label is centered
         * below it at 40dp.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            phoneIcon.layoutAt(
                    measuredWidth / 2 - phoneIcon.measuredWidth / 2,
                    dpToPx(9)
            )
            countLabel.layoutAt(
                    measuredWidth / 2 - countLabel.measuredWidth / 2,
                    dpToPx(40)
            )
        }


        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Takes whatever sizes the parent passes, which the outer onMeasure sets to 60dp by
            // 66dp.
            setMeasuredDimension(
                    getSpecSize(widthMeasureSpec),
                    getSpecSize(heightMeasureSpec)
            )
            val iconSpec = exactly(dpToPx(24))
            phoneIcon.measure(iconSpec, iconSpec)
            countLabel.measure(zeroMeasureSpec(), zeroMeasureSpec())

        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent?): Boolean {
            return handleTouch(event)
        }
    }



    /**
     * Gives the list's shadow the list's measured rectangle, read when the outline is requested.
     */
    private class RecyclerOutlineProvider(
            private val recyclerView: RecyclerView
    ) : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {

            outline.setRect(
                    0,
                    0,
                    recyclerView.measuredWidth,
                    recyclerView.measuredHeight
            )


        }
    }
}
