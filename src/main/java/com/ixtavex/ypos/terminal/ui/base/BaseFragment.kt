package com.ixtavex.ypos.terminal.ui.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.setTopMargin
import butterknife.ButterKnife
import butterknife.Unbinder
import com.ixtavex.ypos.terminal.common.misc.DialogHost
import com.ixtavex.ypos.terminal.common.misc.ObservationRegistry
import com.ixtavex.ypos.terminal.common.util.FragmentNavigator
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder
import com.ixtavex.ypos.terminal.main.activities.MainActivity
import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * The app's fragment: its layout comes from [fragmentLayoutId] (or the "layoutIdArg" argument), its
 * views are bound (ButterKnife, then [onViewBind]), and the subscriptions, observers and dialog it
 * registers end with its view.
 */
open class BaseFragment : DialogFragment(), ObserversManagerHolder, DialogHost, ObservationRegistry {

    open val logTag: String
        get() = javaClass.simpleName

    var fragmentLayoutId: Int = 0

    private var subscriptions = CompositeSubscription()
    private val observersManager = ObserversManager()
    private var unbinder: Unbinder? = null
    private var currentDialog: Dialog? = null
    /** The view onViewCreated binds: a dialog's own view (onCreateDialog's) is bound before the fragment has one. */
    private var boundView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = arguments?.getInt(LAYOUT_ID_ARG, 0) ?: 0
        if (layoutId != 0) {
            fragmentLayoutId = layoutId
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (fragmentLayoutId != 0) inflater.inflate(fragmentLayoutId, container, false)
        else super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        boundView = view
        if (isButterKnifeEnabled()) unbinder = ButterKnife.bind(this, view)
        onViewBind(view)
    }

    /** Looks up the views; called once the view is created and bound. */
    /** False for a fragment without @BindView fields, so ButterKnife is not asked to bind it. */
    protected open fun isButterKnifeEnabled(): Boolean = true

    protected open fun onViewBind(view: View) {
    }

    override fun onDestroyView() {
        processDialog(null)
        subscriptions.unsubscribe()
        subscriptions = CompositeSubscription()
        observersManager.unregisterAll()
        unbinder?.unbind()
        unbinder = null
        boundView = null
        super.onDestroyView()
    }

    fun <T : View> findView(id: Int): T = (boundView ?: requireView()).findViewById(id)

    fun onClick(id: Int, listener: View.OnClickListener) {
        requireView().findViewById<View>(id).setOnClickListener(listener)
    }

    open fun hasView(): Boolean = view != null

    /** A child fragment by its tag (the child's logTag), of the caller's type. */
    @Suppress("UNCHECKED_CAST")
    protected open fun <T> findFragment(tag: String): T? = childFragmentManager.findFragmentByTag(tag) as T?

    /** The subscriptions that live while the fragment is resumed: null while it is paused. */
    @JvmField
    var compositeSubscriptionResumed: CompositeSubscription? = null

    override fun onResume() {
        super.onResume()
        compositeSubscriptionResumed = CompositeSubscription()
    }

    override fun onPause() {
        compositeSubscriptionResumed?.unsubscribe()
        compositeSubscriptionResumed = null
        super.onPause()
    }

    fun addSub(subscription: Subscription?): Subscription? {
        if (subscription != null) {
            subscriptions.add(subscription)
        }
        return subscription
    }

    /** Keeps the dialog (one at a time) so it is dismissed with the view. */
    override fun processDialog(dialog: Dialog?) {
        currentDialog?.let { if (it.isShowing) it.dismiss() }
        currentDialog = dialog
        dialog?.setOnDismissListener { if (currentDialog === it) currentDialog = null }
    }

    override fun getContext(): Context? = super.getContext()

    override fun observe(observer: NotificationCenter.NotificationObserver, vararg notificationIds: Int) {
        observersManager.register(observer, *notificationIds)
    }

    override fun removeObservation(observer: NotificationCenter.NotificationObserver, notificationId: Int) {
        observersManager.unregister(observer, notificationId)
    }

    override fun getObserversManager(): ObserversManager = observersManager

    /** True when the fragment handled the back press. */
    open fun onBackPressed(): Boolean = false

    /** The same as hideSoftKeyboard. */
    fun hackyCloseKeyboard() = hideSoftKeyboard()

    fun hideSoftKeyboard() {
        hideSoftKeyboard(activity)
    }

    /** Closes the soft keyboard when the user starts dragging a list. */
    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hideSoftKeyboard()
            }
        }
    }

    val hideKeyboardOnScrollListener: ScrollListener by lazy { ScrollListener() }

    /**
     * Tablets show the screen without its own toolbar (the toolbar, else the root's R.id.toolbar,
     * is hidden), and the content then starts at the top.
     */
    fun hideToolbar(root: View, toolbar: Toolbar?, content: View?) {
        val bar: View? = toolbar ?: root.findViewById(R.id.toolbar)
        bar?.visibility = View.GONE
        setTopMargin(content, 0)
    }

    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun getBaseActivity(): BaseActivity = activity as BaseActivity

    fun getBaseNavActivity(): DrawerActivity = activity as DrawerActivity

    fun getMainActivity(): MainActivity = activity as MainActivity

    /** Places the fragment in the container (of this fragment's children when no manager is given). */
    fun replaceFragment(fragmentManager: FragmentManager?, fragment: BaseFragment, containerId: Int,
                        addToBackStack: Boolean, animate: Boolean) {
        FragmentNavigator.showFragment(getBaseActivity(), fragmentManager ?: childFragmentManager, fragment,
                containerId, addToBackStack, animate)
    }

    companion object {
        const val LAYOUT_ID_ARG = "layoutIdArg"

        /** The same as hideSoftKeyboard(activity). */
        @JvmStatic
        fun hackyCloseKeyboard(activity: Activity?) = hideSoftKeyboard(activity)

        @JvmStatic
        fun hideSoftKeyboard(activity: Activity?) {
            val focus = activity?.currentFocus ?: return
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focus.windowToken, 0)
        }
    }
}
