package expo.modules.applovin.core.types

/**
 * Reason for initiating a fetch operation.
 */
enum class FetchReason {
    /** Automatic background refill to maintain pool */
    AUTO_REFILL,

    /** Triggered by explicit ensurePreloaded() call */
    ENSURE_PRELOADED,
}
