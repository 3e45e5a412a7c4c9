package expo.modules.applovin.applovin.bridge

import android.util.Log
import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.core.types.AdEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sends the snapshot InitTiming and PoolCreated events first, then
 *  `bus.eventsLive.collect` forwards live events to JS. `ConsentInfo` events
 *  are not forwarded. */
internal class BusSubscriberInit(
    private val graph: AppLovinGraph,
    private val module: AppLovinModule,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // UNDISPATCHED runs the body in the caller's frame until its first suspension, so snapshot
        // sending starts before invoke returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Snapshot events come from AppLovinGraph and are published
            // before the live bus subscription starts.
            graph.snapshotInitTiming()?.let { event ->
                withContext(Dispatchers.Main.immediate) {
                    // sendEvent runs on the main thread; immediate skips a redispatch when the
                    // caller is already there.
                    module.sendEvent(module.eventSerializer.jsName(event), module.eventSerializer.serialize(event))
                }
            }
            for (event in graph.snapshotPoolCreatedEvents()) {
                withContext(Dispatchers.Main.immediate) {
                    module.sendEvent(module.eventSerializer.jsName(event), module.eventSerializer.serialize(event))
                }
            }
            // Live collection begins only after every snapshot event has been sent.
            graph.bus.eventsLive.collect { event ->
                // ConsentInfo events are not sent to JS.
                if (event is AdEvent.ConsentInfo) return@collect
                withContext(Dispatchers.Main.immediate) {
                    module.sendEvent(module.eventSerializer.jsName(event), module.eventSerializer.serialize(event))
                }
            }
        }
        // The count may not yet include this collector, because collect is reached only after the
        // snapshot sends, which can suspend.
        Log.i(
            "ExpoApplovin",
            "OnCreate: bus subscriber registered, subscriptionCount=${graph.bus.subscriptionCount.value}",
        )
    }
}
