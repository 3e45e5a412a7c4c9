package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.types.EnsurePreloadLimitError
import expo.modules.kotlin.exception.CodedException

// ─── `ensurePoolPreloaded(pool, count, timeout)` adapter ──────────────────
//
// The JS surface passes the pool as a `String`; it is parsed to a `PoolId`
// and delegated to `AppLovinGraph.ensurePreloaded`. Failures are lifted to
// coded exceptions:
//   - `EnsurePreloadLimitError` → `ensure_preload_limit`
//   - `IllegalArgumentException` → `invalid_request`
internal suspend fun AppLovinModule.ensurePoolPreloaded(
    poolName: String,
    count: Int,
    timeout: Long?,
) {
    // Parsing sits outside the try, so its failures are never remapped to `ensure_preload_limit`
    // or `invalid_request`.
    val poolId = parsePoolOrThrow(poolName)
    try {
        // A null timeout is passed through unchanged as `timeoutMs`.
        graph.ensurePreloaded(
            poolId = poolId,
            count = count,
            timeoutMs = timeout,
        )
    } catch (e: EnsurePreloadLimitError) {
        // The original exception is kept as the cause; the fallback text covers a null message.
        throw CodedException(
            "ensure_preload_limit",
            e.message ?: "limit exceeded",
            e,
        )
    } catch (e: IllegalArgumentException) {
        throw CodedException(
            "invalid_request",
            e.message ?: "invalid argument",
            e,
        )
    }
}
