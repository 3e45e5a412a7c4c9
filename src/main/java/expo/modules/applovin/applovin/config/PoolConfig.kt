package expo.modules.applovin.applovin.config

import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.PoolId

/** Immutable runtime-пул рекламы. */
data class PoolConfig(
    val id: PoolId,
    val type: AdType,
    val adUnitId: AdUnitId,
    /** Сколько объявлений этого пула держать предзагруженными. */
    val preload: Int,
)
