/*
 * Helpers that show, hide, fade, size, inflate and configure views; most take a nullable view and
 * return at once on null. The margin setters handle LinearLayout and FrameLayout params and skip
 * the write when the value is already set. Otherwise they reassign layoutParams so the view
 * requests a new layout. The extension forms near the end forward to the plain functions, and
 * JvmName keeps their JVM names apart, since both would compile to the same static signature.
 */
package com.ixtavex.ypos.terminal.common.ui

import androidx.recyclerview.widget.RecyclerView

import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * GONE also frees the view's layout space, unlike INVISIBLE.
 */
fun hide(view: View?) { view?.visibility = View.GONE }
fun show(view: View?) { view?.visibility = View.VISIBLE }

/**
 * Only VISIBLE counts, and the parents' visibility is not checked.
 */
val View.isVisible get() = visibility == View.VISIBLE

fun fadeOut(view: View?) {
    view ?: return
    // Visibility becomes GONE only when the animation ends, and alpha stays 0, so fadeIn must
    // restore it.
    view.animate().alpha(0f)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { hide(view) }.start()
}

fun fadeIn(view: View?) {
    view ?: return
    // The view is made VISIBLE first, so the fade to alpha 1 can be seen.
    show(view)
    view?.animate()?.alpha(1f)?.setInterpolator(AccelerateDecelerateInterpolator())?.start()
}

inline fun <T : View> T.withElevation(value: Float): T {
    // With no outline the view casts no shadow, so elevation only sets drawing order.
    outlineProvider = null
    elevation = value
    return this
}

fun setTopMargin(view: View?, value: Int) {
    view ?: return
    val lp = view.layoutParams
    when (lp) {
        is LinearLayout.LayoutParams -> {
            if (lp.topMargin == value) {
                return
            }
            lp.topMargin = value
        }
        is FrameLayout.LayoutParams -> {
            if (lp.topMargin == value) {
                return
            }
            lp.topMargin = value
        }
    }
    // Params of other types also reach this line, unchanged.
    view.layoutParams = lp
}

fun setBottomMargin(view: View?, value: Int) {
    view ?: return
    val lp = view.layoutParams
    when (lp) {
        is LinearLayout.LayoutParams -> {
            if (lp.bottomMargin == value) {
                return
            }
            lp.bottomMargin = value
        }
        is FrameLayout.LayoutParams -> {
            if (lp.bottomMargin == value) {
                return
            }
            lp.bottomMargin = value
        }
    }
    view.layoutParams = lp
}

fun setHeight(view: View?, value: Int) {
    view ?: return
    // This throws when the params are not FrameLayout.LayoutParams, whereas the margin setters
    // ignore other types.
    val lp = view.layoutParams as FrameLayout.LayoutParams
    if (lp.height == value) {
        return
    }
    lp.height = value
    view.layoutParams = lp
}

fun setLeftMargin(view: View?, value: Int) {
    view ?: return
    val lp = view.layoutParams
    when (lp) {
        is LinearLayout.LayoutParams -> {
            if (lp.leftMargin == value) {
                return
            }
            lp.leftMargin = value
        }
        is FrameLayout.LayoutParams -> {
            if (lp.leftMargin == value) {
                return
            }
            lp.leftMargin = value
        }
    }
    view.layoutParams = lp
}

fun setRightMargin(view: View?, value: Int) {
    view ?: return
    val lp = view.layoutParams as FrameLayout.LayoutParams
    if (lp.rightMargin == value) {
        return
    }
    lp.rightMargin = value
    view.layoutParams = lp
}

inline fun <T : View> T.setOnClick(crossinline function: (T) -> Unit): T {
    // The cast holds because Android passes the clicked view, which is this receiver.
    setOnClickListener { function(it as T) }
    return this
}

val View.topMargin: Int get() = (this.layoutParams as FrameLayout.LayoutParams).topMargin

fun setVisible(view: View?, value: Boolean) {
    if (value) {
        show(view)
    } else {
        hide(view)
    }
}

fun View.inflate2(layoutId: Int, parent: ViewGroup?, attachToRoot: Boolean): View = LayoutInflater.from(this.context).inflate(layoutId, parent, attachToRoot)

/**
 * The receiver must be a ViewGroup; it resolves the root's layout params, but the child is not
 * attached.
 */
fun View.inflateChild(layoutId: Int): View = LayoutInflater.from(this.context).inflate(layoutId, this as ViewGroup, false)

/**
 * Returns the receiver, null included, for chaining.
 */
fun View?.setEnabledFocusable(value: Boolean) : View? {
    if (this == null) {
        return this
    }
    this.isEnabled = value
    this.isFocusable = value
    this.isFocusableInTouchMode = value
    return this
}

fun EditText.setMaxLength(maxLength: Int) {
    // This replaces all earlier filters.
    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
}

fun setWidth(view: View?, value: Int) {
    view ?: return
    val lp = view.layoutParams
    // Width sits on ViewGroup.LayoutParams, so any params type works, and there is no equal-value
    // check here.
    lp.width = value
    view.layoutParams = lp
}

fun View.getStringRes(id: Int): String { return resources.getString(id) }
fun View.getFormattedString(id: Int, vararg obj: Any?): String { return resources.getString(id, *obj) }

// Extension forms of the helpers above, as the Kotlin callers write them.
@JvmName("hideView") fun View?.hide() = hide(this)
@JvmName("showView") fun View?.show() = show(this)
@JvmName("setViewVisible") fun View?.setVisible(value: Boolean) = setVisible(this, value)
@JvmName("setViewTopMargin") fun View?.setTopMargin(value: Int) = setTopMargin(this, value)
@JvmName("setViewBottomMargin") fun View?.setBottomMargin(value: Int) = setBottomMargin(this, value)
@JvmName("setViewLeftMargin") fun View?.setLeftMargin(value: Int) = setLeftMargin(this, value)
@JvmName("setViewRightMargin") fun View?.setRightMargin(value: Int) = setRightMargin(this, value)
@JvmName("setViewWidth") fun View?.setWidth(value: Int) = setWidth(this, value)

/** Moves the view right by [value] pixels through its left margin. */
fun View?.setIndent(value: Int) = setLeftMargin(this, value)

/**
 * Same as inflate2; with attachToParent true and a parent given, LayoutInflater returns the
 * parent, not the new view.
 */
fun View.inflate(layout: Int, parent: ViewGroup?, attachToParent: Boolean): View =
    LayoutInflater.from(context).inflate(layout, parent, attachToParent)

fun inflateChild(parent: ViewGroup, layoutId: Int): View = parent.inflateChild(layoutId)

/** The item animations are switched off when UI animations are off in the settings. */
fun RecyclerView.setupRecyclerView() = ViewUtils.disableItemAnimations(this)
/**
 * Same call as setupRecyclerView.
 */
fun RecyclerView.configure() = ViewUtils.disableItemAnimations(this)
