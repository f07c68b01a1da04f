/*
 * Rotates promo images on two image views. start takes the cached campaigns or loads them from the
 * service, keeps only those with an image, and then ticks every ROTATION_SECONDS, starting at
 * once. Each tick runs on the main thread and fades the next campaign's image into whichever view
 * is hidden. index is kept across starts, so a restart continues the sequence rather than
 * beginning again.
 */
package com.ixtavex.ypos.terminal.customerscreen

import android.widget.ImageView
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.ImageLoader
import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.models.PromoCampaign
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Shows the store's current promo campaigns on the customer screen, one image after another,
 * cross-fading between two image views. The campaigns are loaded once per session.
 */
class PromoRotator(private val host: PosSession) {

    private var campaigns: List<PromoCampaign>? = null
    private var subscription: Subscription? = null
    private var index = 0

    /** Starts the rotation on the two views; a running rotation is replaced. */
    fun start(first: ImageView, second: ImageView) {
        stop()
        // Once a load succeeds, campaigns is set and later starts skip the network; an empty
        // result is cached too, and a null value from the service counts as empty.
        val load = campaigns?.let { rx.Single.just(it) }
            ?: ApiCallback.observe { host.coreModule.service.actualPromoCampaigns }.map { it.value ?: emptyList() }
        subscription = load.toObservable()
            .doOnNext { campaigns = it.filter { campaign -> campaign.image != null } }
            .flatMap { Observable.interval(0, ROTATION_SECONDS, TimeUnit.SECONDS) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(first, second) }, { AppLogger.logException(it) })
    }

    private fun show(first: ImageView, second: ImageView) {
        val list = campaigns ?: return
        if (list.isEmpty()) return
        // The index wraps by modulo, e.g. with three campaigns the ticks pick 0, 1, 2, 0.
        val campaign = list[index++ % list.size]
        // The fully opaque view is the one showing. The new image loads into the other view, which
        // fades in while the shown one fades out.
        val (shown, next) = if (first.alpha >= 1f) first to second else second to first
        ImageLoader.getScaledImage(campaign.image.imageId, 1, true).into(next)
        next.alpha = 0f
        next.visibility = android.view.View.VISIBLE
        next.animate().alpha(1f).duration = FADE_MILLIS
        shown.animate().alpha(0f).duration = FADE_MILLIS
    }

    fun stop() {
        subscription?.unsubscribe()
        subscription = null
    }

    private companion object {
        const val ROTATION_SECONDS = 10L
        const val FADE_MILLIS = 500L
    }
}
