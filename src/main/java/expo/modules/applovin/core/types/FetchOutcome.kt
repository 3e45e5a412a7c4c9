package expo.modules.applovin.core.types

/**
 * Semantic result of a fetch operation that was the result of a fetch request.
 */
enum class FetchOutcome {
    /** Fetch returned expected number of ads */
    FULL_FILL,

    /** Fetch returned some but not enough ads */
    PARTIAL_FILL,

    /** Fetch returned no ads */
    NO_FILL,

    /** Fetch encountered an error */
    ERROR
}
