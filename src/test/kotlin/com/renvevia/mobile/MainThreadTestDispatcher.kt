package com.renvevia.mobile

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.UnconfinedTestDispatcher

/**
 * The compose rule's dispatcher for the app's effects. The rule's own, an unconfined one, resumes an
 * effect on the thread that ended its wait, so a page that loads over the network then recomposes off
 * the main thread, and now and then never shows what it loaded. This one resumes on the main thread,
 * as the app's dispatcher does: at once when already there, as the unconfined one would, else posted to
 * the main looper, which the rule's idle wait drains. Time still moves by the rule's clock.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainThreadTestDispatcher : TestDispatcherBase() {
    private val unconfined = UnconfinedTestDispatcher()
    override val scheduler get() = unconfined.scheduler

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (isDispatchNeeded(context)) Handler(Looper.getMainLooper()).post(block) else unconfined.dispatch(context, block)
    }
}
