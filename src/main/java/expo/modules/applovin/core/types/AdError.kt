/*
 * Defines a closed hierarchy of ad failures grouped by phase: SDK initialization, ad loading and
 * ad showing. Each phase is a sealed interface whose data-class cases share that phase's
 * properties, so a when over one phase can be exhaustive without an else branch. Load and Show
 * errors carry a domain and a numeric native code besides the message. The code() extension maps
 * each Load case to a fixed snake_case string.
 */
package expo.modules.applovin.core.types

/**
 * The root has no members of its own, so callers narrow to Init, Load or Show before reading the
 * message.
 */
sealed interface AdError {
    /** Represents errors that occur when initializing the SDK. */
    sealed interface Init : AdError {

        /**
         * Init errors carry only a message, with no domain or native code.
         */
        val message: String

        data class PlayServicesMissing(
            override val message: String
        ) : Init

        data class Internal(
            override val message: String
        ) : Init
    }

    /** Represents errors that occur when loading an ad. */
    sealed interface Load : AdError {

        val message: String
        val domain: String
        /**
         * The case type, not this number, decides what code() returns.
         */
        val nativeCode: Int

        data class InvalidRequest(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Load

        data class NoFill(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Load

        data class MediationNoFill(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Load

        data class NetworkError(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Load

        data class Timeout(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Load

        data class Internal(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Load
    }

    /**
     * Represents errors that occur when showing an ad; it has the same three fields as Load, but
     * no string mapping like code().
     */
    sealed interface Show : AdError {

        val message: String
        val domain: String
        val nativeCode: Int

        data class Internal(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Show

        data class NotReady(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Show

        data class AdReused(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Show

        data class AppNotForeground(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Show

        data class MediationShowError(
            override val message: String,
            override val domain: String,
            override val nativeCode: Int
        ) : Show
    }
}

/**
 * Because this when has no else branch, adding a Load case stops compilation here until it gets a
 * string. For example, NoFill("x", "d", 5) yields "no_fill" whatever its domain and nativeCode
 * are.
 */
fun AdError.Load.code(): String =
    when (this) {
        is AdError.Load.NoFill -> "no_fill"
        is AdError.Load.MediationNoFill -> "mediation_no_fill"
        is AdError.Load.NetworkError -> "network_error"
        is AdError.Load.InvalidRequest -> "invalid_request"
        is AdError.Load.Timeout -> "timeout"
        is AdError.Load.Internal -> "internal"
    }
