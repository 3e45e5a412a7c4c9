package expo.modules.applovin.core.types

/**
 * Acquired, Returned, Expired and LateImpression concern single entries; FetchCompleted and
 * TargetChanged concern the whole pool.
 */
enum class PoolChangeReason {
    /**
     * An entry was acquired and removed from the pool.
     */
    Acquired,

    /**
     * An entry was returned to the pool.
     */
    Returned,

    /**
     * An entry expired and was removed from the pool.
     */
    Expired,

    /**
     * An entry was late-filled for impression authorization.
     */
    LateImpression,

    /**
     * A fetch cycle completed and updated the pool.
     */
    FetchCompleted,

    /**
     * The pool target count was changed.
     */
    TargetChanged
}
