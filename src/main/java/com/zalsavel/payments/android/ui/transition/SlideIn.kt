/*
 * A Visibility transition that slides a view vertically as it appears, starting at its captured
 * translation plus delta and ending at that translation. Delta comes from the deltaY styled
 * attribute or setDelta, and a zero delta makes the transition return no animator.
 * captureStartValues records translationY under a private key, and onAppear reads it back.
 * createAnimator keeps the view's current translationY in a view tag, so a cancelled animation can
 * put it back.
 */
package com.zalsavel.payments.android.ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility
import com.zalsavel.payments.android.ui.R

class SlideIn : Visibility {

    private var delta: Float = 0f

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        context.obtainStyledAttributes(attrs, R.styleable.SlideIn).run {
            try{
                // Read as a dimension in pixels; the default of 0 leaves the transition disabled.
                delta = getDimension(R.styleable.SlideIn_deltaY, 0f)
            } finally {
                // Runs in finally, so the styled attributes are released even if reading them
                // throws.
                recycle()
            }
        }
    }

    fun setDelta(delta: Float) {
        this.delta = delta
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)

        transitionValues.values[PROPNAME_TRANSLATION] = transitionValues.view.translationY
    }

    override fun onAppear(sceneRoot: ViewGroup?, view: View?, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {

        // A missing start value counts as 0; with a captured 0 and a delta of 48, the view
        // animates from 48 to 0.
        val translation = startValues?.values?.get(PROPNAME_TRANSLATION) as Float? ?: 0f
        return  when {
            delta == 0f || view == null -> null
            else -> createAnimator(view, translation + delta, translation)
        }
    }

    private fun createAnimator(view: View, firstY: Float, lastY: Float): Animator {
        view.setTag(R.id.slide_transition_in_saved_transition_y, view.translationY)
        // Set before the animator starts, so the view does not flash at its final position first.
        view.translationY = firstY
        val translationAnimator = ObjectAnimator.ofFloat(view, "translationY", firstY, lastY)
        translationAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator?) {
                // Restore the translation the view had before the animation started
                view.translationY = view.getTag(R.id.slide_transition_in_saved_transition_y) as Float
            }
        })
        return translationAnimator
    }

    private companion object {
        const val PROPNAME_TRANSLATION = "zalsavel:transition:translation:value"
    }
}
