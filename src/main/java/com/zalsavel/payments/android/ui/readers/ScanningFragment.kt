/*
 * Shows the reader-scanning screen for one reader model and lists the devices found nearby. It
 * observes the activity-scoped view model, and on each Scanning state it sets up the header for
 * that model, turns the devices into list rows and hands them to the adapter; tapping a row sends
 * a BondDevice intent back. Rows are held back by canShowReaders until the list's slide-in entry
 * animation ends, or are shown at once when the view is restored from saved state. Every
 * transition name set on the header or on a row is also added to sharedElementTags, so
 * shared-element transitions can match those views. onCreate prepares the transitions,
 * onViewCreated binds views and animations before it subscribes to state, and onDestroyView
 * cancels whatever is still animating.
 */
package com.zalsavel.payments.android.ui.readers

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.google.android.material.appbar.AppBarLayout
import com.zalsavel.android.commons.ext.state.StateExtKt
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.resources.toReaderResources
import com.zalsavel.payments.android.readers.pairing.Device
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.util.RepeatableAnimatedVectorDrawable
import java.util.concurrent.TimeUnit

@Suppress("unused")
class ScanningFragment : Fragment(), TransitionController {
    private lateinit var pulseBlueBackgroundAnimation: Animatable
    private lateinit var pulseGreenBackgroundAnimation: Animatable
    private lateinit var datecsV2CodeAnimation: Animatable
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private lateinit var readerImage: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var scanningHeaderBackground: ImageView
    private lateinit var scanningHeaderTitle: TextView
    private lateinit var scanningHeaderDescription: TextView
    private lateinit var headerContainer: ConstraintLayout
    private lateinit var scanningHeaderOverlay: ImageView
    private lateinit var scanningHeaderGuideLine: Guideline
    private lateinit var miuraHelpContainer: View
    private lateinit var adapter: ScanningReadersAdapter
    private lateinit var transitionInflater: TransitionInflater
    /**
     * Scoped to the activity, so this fragment shares one view model instance with the other
     * fragments of the same activity.
     */
    private val viewModel by viewModels<CardReadersViewModel>(ownerProducer = { requireActivity() })
    /**
     * Gate for pushing row changes into the RecyclerView; while false, setReaders stores the rows
     * but onScanning does not dispatch them.
     */
    private var canShowReaders: Boolean = false

    /**
     * Only grows: each Scanning state adds its names again, and the set drops the repeats.
     */
    private val sharedElementTags: MutableSet<String> = mutableSetOf()

    override fun getSharedElementTags(): Set<String> = sharedElementTags

    /**
     * Uses TransitionController's shared default enter behaviour.
     */
    override fun onSetupEnterTransition(from: Class<out Fragment>) = TransitionController.DefaultImpls.onSetupEnterTransition(this, from)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept in a field because onSetupExitTransition inflates from it later, so that call must
        // come after onCreate.
        transitionInflater = TransitionInflater.from(requireContext())
        sharedElementEnterTransition = transitionInflater.inflateTransition(R.transition.pairing_scanning_enter_shared_animation)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pairing_fragment_scanning, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Holds the enter transition until onScanning starts it; if no Scanning state arrives, the
        // framework starts it after one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        recyclerView = view.findViewById(R.id.pairing_scanning_list)
        toolbar = view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { activity?.onBackPressed() }
        }
        readerImage = view.findViewById(R.id.pairing_scanning_header_reader_image)
        readerImageOverlay = view.findViewById(R.id.pairing_scanning_header_reader_image_overlay)
        scanningHeaderBackground = view.findViewById(R.id.pairing_scanning_header_container_background)
        scanningHeaderTitle = view.findViewById(R.id.pairing_scanning_header_title)
        scanningHeaderDescription = view.findViewById(R.id.pairing_scanning_readers_header_description)
        headerContainer = view.findViewById(R.id.pairing_scanning_reader_image_container)
        scanningHeaderOverlay = view.findViewById(R.id.pairing_scanning_header_reader_image_overlay)
        scanningHeaderGuideLine = view.findViewById(R.id.pairing_scanning_header_guide_line)
        miuraHelpContainer = view.findViewById(R.id.pairing_scanning_miura_help_container)
        adapter = ScanningReadersAdapter(layoutInflater)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // No item animator, so row inserts and changes appear without the RecyclerView's own
        // animations.
        recyclerView.itemAnimator = null

        val appBarLayout = view.findViewById<AppBarLayout>(R.id.pairing_app_bar_layout)
        val layoutParams = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        // Swaps in a behaviour tied to the list; the params are assigned back so the new behaviour
        // takes effect.
        layoutParams.behavior = RecyclerAwareAppBarBehavior(recyclerView)
        appBarLayout.layoutParams = layoutParams

        // Reset on every new view, since the fragment object, and this field with it, can outlive
        // its previous view.
        canShowReaders = false
        pulseBlueBackgroundAnimation = RepeatableAnimatedVectorDrawable(scanningHeaderBackground, R.drawable.anim_scanning_bg_pulse_blue)
        pulseGreenBackgroundAnimation = RepeatableAnimatedVectorDrawable(scanningHeaderBackground, R.drawable.anim_scanning_bg_pulse_green)
        datecsV2CodeAnimation = RepeatableAnimatedVectorDrawable(readerImageOverlay, R.drawable.anim_datecs_v2_scanning_code_arrow)

        // Subscribed only after every view and the adapter are bound, because the observer uses
        // them; with viewLifecycleOwner, delivery stops when the view is destroyed.
        StateExtKt.toLiveData(viewModel.state)
            .observe(viewLifecycleOwner, observer)

        // On a fresh start the entry animation is posted so it runs after layout, when
        // recyclerView.height is known; on restore it is skipped and rows show at once.
        if (savedInstanceState == null) {
            view.post { onEnterAnimation() }
        } else {
            canShowReaders = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the list animator also drops its end action, so canShowReaders and
        // dispatchUpdates are not touched after the view is gone.
        recyclerView.animate().cancel()
        scanningHeaderTitle.animate().cancel()
        scanningHeaderDescription.animate().cancel()
        datecsV2CodeAnimation.stop()
        pulseBlueBackgroundAnimation.stop()
        pulseGreenBackgroundAnimation.stop()
    }

    override fun onSetupExitTransition(destinationFragment: Class<out Fragment>) {
        // Only a move to BondingFragment sets an exit transition; for any other destination
        // exitTransition keeps its previous value.
        if (destinationFragment == BondingFragment::class.java) {
            exitTransition = transitionInflater.inflateTransition(R.transition.pairing_scanning_exit_animation)
        }
    }

    private fun onReaderClick(address: String) {
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.BondDevice(address))
    }

    private fun onScanning(scanning: ReadersSettingsViewModel.State.Scanning) {
        // The header image is named after the model, while each row's image is named after its
        // device address, so both kinds of name end up in sharedElementTags.
        val headerReaderImageTransitionName = "readerImage-${scanning.model}"
        sharedElementTags.add(headerReaderImageTransitionName)
        ViewCompat.setTransitionName(readerImage, headerReaderImageTransitionName)

        prepareHeaderContainer(scanning.model)

        val readerInfo = scanning.devices.map { toReaderInfo(it, scanning.model) }
        // The header stands for the model, not one device, so it asks for resources with an
        // unknown colour.
        val readerResources = scanning.model.toReaderResources(ReaderColor.Unknown)

        readerImage.setImageResource(readerResources.image)
        toolbar.setTitle(readerResources.textModelName)

        // setReaders always takes the new rows; its result is dispatched only once the gate is
        // open, otherwise the entry animation's end action flushes them later.
        adapter
            .setReaders(readerInfo)
            .let { if (canShowReaders) it else null }
            ?.dispatchUpdates()

        // Posted, so the postponed transition starts only after the header and list changes above
        // have been queued for layout.
        recyclerView.post { startPostponedEnterTransition() }
    }

    /**
     * Picks one of two header layouts: DatecsV2 gets the tall header with title, description,
     * overlay and code animation, while every other model gets the small header with a pulsing
     * background, blue for DatecsV1 and green for the rest.
     */
    private fun prepareHeaderContainer(model: ReaderModel) {
        val newHeaderHeight: Int
        if (model == ReaderModel.DatecsV2) {
            datecsV2CodeAnimation.start()
            scanningHeaderTitle.setText(R.string.pairing_scanning_start_and_select_header_title)
            scanningHeaderDescription.text = HtmlCompat.fromHtml(
                getString(R.string.pairing_scanning_start_and_select_header_description),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            scanningHeaderTitle.isVisible = true
            scanningHeaderDescription.isVisible = true
            scanningHeaderOverlay.isVisible = true

            // The guideline fraction is read from the resource through TypedValue and used as a
            // float percentage of the parent.
            TypedValue().also {
                resources.getValue(R.integer.pairing_scanning_header_height_guide_line, it, true)
                scanningHeaderGuideLine.setGuidelinePercent(it.float)
            }

            newHeaderHeight = resources.getDimension(R.dimen.pairing_scanning_header_height).toInt()
        } else {
            if (model == ReaderModel.DatecsV1) {
                pulseBlueBackgroundAnimation.start()
            } else {
                pulseGreenBackgroundAnimation.start()
            }
            // Invisible rather than gone, so these views keep their space and the constraints that
            // depend on them stay in place.
            scanningHeaderOverlay.isInvisible = true
            scanningHeaderTitle.isInvisible = true
            scanningHeaderDescription.isInvisible = true

            TypedValue().also {
                resources.getValue(R.integer.pairing_scanning_header_height_small_guide_line, it, true)
                scanningHeaderGuideLine.setGuidelinePercent(it.float)
            }
            newHeaderHeight = resources.getDimension(R.dimen.pairing_scanning_header_height_small).toInt()
        }

        // The help block is shown for both Miura models and hidden for all others.
        miuraHelpContainer.isVisible = model == ReaderModel.MiuraContactless || model == ReaderModel.Miura

        // Layout is redone only when the height really changes, so repeated Scanning states for
        // the same model do not force relayouts.
        if (headerContainer.layoutParams.height != newHeaderHeight) {
            headerContainer.layoutParams = headerContainer.layoutParams.apply {
                height = newHeaderHeight
            }
            scanningHeaderBackground.layoutParams = scanningHeaderBackground.layoutParams.apply {
                // The background is twice the header height; a 120 px header gives a 240 px
                // background.
                height = newHeaderHeight * 2
            }
            headerContainer.requestLayout()
        }
    }

    /**
     * Builds one row, coloured from the device's own colour; for address "AA" the names are
     * "readerImage-AA" and "readerItemContainer-AA", and both are added to the shared tags.
     */
    private fun toReaderInfo(device: Device, model: ReaderModel): ScanningReadersAdapter.ReaderInfo {
        val readerResources = model.toReaderResources(device.color)
        val headerReaderImageTransitionName = "readerImage-${device.address}"
        val readerItemTransitionName = "readerItemContainer-${device.address}"
        sharedElementTags.add(headerReaderImageTransitionName)
        sharedElementTags.add(readerItemTransitionName)

        return ScanningReadersAdapter.ReaderInfo(
            ::onReaderClick,
            device.address,
            device.shortName,
            headerReaderImageTransitionName,
            readerItemTransitionName,
            readerResources.image ,
            readerResources.textModelName
        )
    }

    /**
     * Every state other than Scanning is ignored.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> {
        if(it is ReadersSettingsViewModel.State.Scanning) onScanning(it)
    }

    /**
     * Entry animation: the header background, title and description fade in while the list slides
     * up from below its own bottom edge.
     */
    private fun onEnterAnimation() {
        if (isDetached) {
            return
        }

        // Both halfDuration and delay come from the half-duration resource; with a half of 150 and
        // a full of 300, the fades run from 150 to 450 ms and the list slide from 150 to 300 ms.
        val halfDuration = resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()
        val delay = resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()
        val fullDuration = resources.getInteger(R.integer.pairing_enter_animation_duration_full).toLong()

        scanningHeaderBackground.alpha = 0F
        scanningHeaderTitle.alpha = 0F
        scanningHeaderDescription.alpha = 0F
        // Shifting the list down by its own height starts it fully out of view; this needs the
        // measured height that the posted call guarantees.
        recyclerView.translationY = recyclerView.height.toFloat()

        scanningHeaderBackground.animate()
            .alpha(1F)
            .setDuration(fullDuration)
            .setStartDelay(halfDuration)
            .setInterpolator(LinearInterpolator())

        scanningHeaderTitle.animate()
            .alpha(1F)
            .setDuration(fullDuration)
            .setStartDelay(halfDuration)
            .setInterpolator(LinearInterpolator())

        scanningHeaderDescription.animate()
            .alpha(1F)
            .setDuration(fullDuration)
            .setStartDelay(halfDuration)
            .setInterpolator(LinearInterpolator())

        recyclerView.animate()
            .translationY(0f)
            .setDuration(delay)
            .setStartDelay(halfDuration)
            .setInterpolator(androidx.interpolator.view.animation.LinearOutSlowInInterpolator())
            .withEndAction {
                // Opens the gate and flushes any rows that arrived while the list was still
                // sliding in.
                canShowReaders = true
                adapter.dispatchUpdates()
            }
    }

    companion object {
        /**
         * Creates the fragment with no arguments; everything it shows comes from the shared view
         * model.
         */
        fun newInstance(): Fragment = ScanningFragment()
    }
}
