package expo.modules.applovin.applovin.bridge

import android.util.Log
import expo.modules.kotlin.exception.CodedException

// ─── fetch-on-demand on `loadAd` ──────────────────────────────────────────
//
// If no pools have been configured yet, the call is silently skipped
// (logged only). Once pools are configured, an unknown pool name raises
// `unknown_pool`; a known pool is asked to fetch on demand.
internal suspend fun AppLovinModule.fetchPoolOnDemand(poolName: String) {
    // Parsing happens before the configuration check, so a malformed name fails even when no pools
    // are configured yet.
    val poolId = parsePoolOrThrow(poolName)
    if (!graph.hasPoolsConfig) {
        Log.d(
            "ExpoApplovin",
            "loadAd: pools not configured yet, skip pool='$poolName'",
        )
        return
    }
    val pool = graph.pools[poolId]
        ?: throw CodedException(
            "unknown_pool",
            "unknown pool '$poolName'",
            null,
        )
    pool.fetchOnDemand()
}
