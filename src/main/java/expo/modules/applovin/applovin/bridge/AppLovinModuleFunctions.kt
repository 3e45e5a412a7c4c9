/*
 * Holds the module's function bodies, each a short path from a JS call into the AppLovin graph.
 * Pools come from name strings through parsePoolOrThrow. A full-screen show also needs the current
 * Activity, and its outcome is unwrapped into a map for JS. A native ad is taken from its pool and
 * serialized to a data record. The two activity hooks both run the same auto-init with the given
 * Activity.
 */
package expo.modules.applovin.applovin.bridge

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle
import expo.modules.applovin.core.ads.ShowOutcome
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.PoolId
import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.coroutineScope

// ─── AppLovinModule's bridge functions ────────────────────────────────────

/** Forwards the graph's events to JS; runs in the caller's job, so cancelling it stops them. */
internal suspend fun observeSubscriptions(graph: AppLovinGraph, module: AppLovinModule) =
    coroutineScope { BusSubscriberInit(graph, module)(this) }

/** Rebuilds the event serializer, so events of a newly configured pool carry its type. */
internal fun observePoolsConfig(graph: AppLovinGraph, module: AppLovinModule) =
    EventSerializerInit(module, graph)()

internal suspend fun bindActivity(graph: AppLovinGraph, activity: Activity) =
    AutoInitOnCreate(graph, activity)()

internal suspend fun bootstrapOnForeground(graph: AppLovinGraph, activity: Activity) =
    AutoInitOnCreate(graph, activity)()

/** The ad's data record, or null when the pool has no ready ad. */
internal fun takeNativeAd(module: AppLovinModule, pool: String, placement: String?): AdHandleDataRecord? {
    // A pool with no ready ad makes this return null to JS. The handle must be an
    // AppLovinNativeAdHandle, or the cast throws ClassCastException.
    val handle = module.graph.takeNative(module.parsePoolOrThrow(pool), placement) ?: return null
    return NativeAdBridge.serialize(handle as AppLovinNativeAdHandle)
}

internal suspend fun showInterstitial(module: AppLovinModule, placement: String, customData: String?) =
    showFullScreen(module, placement) { graph, pool, activity -> graph.showInterstitial(pool, activity) }

internal suspend fun showRewarded(module: AppLovinModule, placement: String, customData: String?) =
    showFullScreen(module, placement) { graph, pool, activity -> graph.showRewarded(pool, activity) }

private suspend fun showFullScreen(
    module: AppLovinModule,
    placement: String,
    show: suspend (AppLovinGraph, PoolId, Activity) -> AdOutcome<ShowOutcome>,
): Map<String, Any> {
    val pool = module.parsePoolOrThrow(placement)
    // This is checked after the pool name, so an unknown placement fails first. With no current
    // Activity, the call rejects with app_not_foreground.
    val activity = module.appContext.currentActivity
        ?: throw CodedException("app_not_foreground", "no current Activity", null)
    // OutcomeSerializer.unwrap turns the show outcome into the map JS receives, using
    // ShowOutcomeToMap for the success value.
    return OutcomeSerializer.unwrap(show(module.graph, pool, activity), ShowOutcomeToMap)
}

internal fun hasSupportedCmp(module: AppLovinModule): Boolean =
    AppLovinSdk.getInstance(module.appContext.reactContext!!).cmpService.hasSupportedCmp()
