@file:JvmName("AdErrorKt")

package expo.modules.applovin.core.types

/**
 * Maps each subtype to a stable lowercase code; the when is exhaustive, so a new Load subtype
 * fails to compile until mapped here.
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
