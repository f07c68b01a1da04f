package com.zalsavel.payments.android.analytics

/**
 * Hands each event to every adapter; each JSON an adapter makes is stored for its client and an
 * upload is scheduled.
 */
internal class AnalyticsImpl(
    private val manager: AnalyticsManager,
    private val scheduler: Scheduler,
    private val adapters: Set<Analytics.Adapter>
) : Analytics {
    override fun dispatch(event: Analytics.Event) {
        adapters.forEach { adapter ->
            adapter.onCreateJson(event)?.let { manager.dispatch(adapter.tag, it, scheduler) }
        }
    }
}
