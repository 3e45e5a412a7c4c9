package expo.modules.applovin.applovin.errors

import com.applovin.mediation.MaxError

import expo.modules.applovin.core.types.AdError

/**
 * Maps AppLovin MAX errors to [AdError]. Every mapped error carries the
 * AppLovin SDK domain and the code reported through [MaxError.getCode].
 */
internal object AppLovinErrorMapper {

    /**
     * Only the three named codes map to specific load failures; any other code, including unknown
     * future codes, becomes Internal.
     */
    fun mapLoad(error: MaxError): AdError.Load {
        val code = error.code
        val domain = DOMAIN_APPLOVIN
        // A null message falls back to the code, e.g. "load failed (code=-3)".
        val message = error.message ?: "load failed (code=$code)"
        return when (code) {
            CODE_NO_FILL -> AdError.Load.NoFill(message, domain, code)
            CODE_NETWORK_ERROR -> AdError.Load.NetworkError(message, domain, code)
            CODE_NETWORK_TIMEOUT -> AdError.Load.Timeout(message, domain, code)
            else -> AdError.Load.Internal(message, domain, code)
        }
    }

    fun mapShow(error: MaxError): AdError.Show {
        val code = error.code
        val domain = DOMAIN_APPLOVIN
        val message = error.message ?: "show failed (code=$code)"
        // Show failures are never split by code; every one becomes Internal with the SDK code
        // preserved.
        return AdError.Show.Internal(message, domain, code)
    }

    fun mapInit(throwable: Throwable): AdError.Init {
        // Init errors carry no domain or code; a null message falls back to the exception class
        // name.
        val message = throwable.message ?: throwable::class.java.simpleName
        return AdError.Init.Internal(message)
    }

    private const val DOMAIN_APPLOVIN = "com.applovin.sdk"

    // MAX error codes mapped to specific load failures.
    private const val CODE_NO_FILL = -1
    /**
     * These values are compared against MaxError.getCode().
     */
    private const val CODE_NETWORK_ERROR = -3
    private const val CODE_NETWORK_TIMEOUT = -5
}
