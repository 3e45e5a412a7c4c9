package expo.modules.applovin.applovin.config

import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.PoolId

/**
 * Stateless mapper PoolDto → PoolConfig.
 *
 * Дополнительно здесь сидит per-type дефолт preload (для всех типов 0).
 * Если задан preload в DTO — он будет использован как override.
 */
object PoolDtoMapper {
    fun map(dto: PoolDto): PoolConfig {
        // The type is parsed first, so a pool with both an unknown type and no adUnitId reports
        // the type error.
        val type = parseAdType(dto.type)
        val adUnitId = dto.adUnitId
        require(!adUnitId.isNullOrBlank()) {
            "configurePools: pool '${dto.id}' missing adUnitId — AppLovin не имеет публичных test ad unit ID, передавай реальный"
        }
        return PoolConfig(
            id = PoolId(dto.id),
            type = type,
            adUnitId = AdUnitId(adUnitId),
            preload = dto.preload ?: defaultPreloadFor(type),
        )
    }

    /**
     * The first invalid DTO throws and aborts the whole list, so no partial configuration is
     * returned.
     */
    fun mapAll(dtos: List<PoolDto>): List<PoolConfig> = dtos.map(::map)

    /**
     * Matching ignores case: "Rewarded" and "REWARDED" both map. An empty or unknown string
     * throws.
     */
    private fun parseAdType(raw: String): AdType = when (raw.lowercase()) {
        "interstitial" -> AdType.Interstitial
        "rewarded" -> AdType.Rewarded
        "native" -> AdType.Native
        else -> throw IllegalArgumentException("configurePools: unknown ad type '$raw'")
    }

    private fun defaultPreloadFor(type: AdType): Int = when (type) {
        is AdType.Native -> 0
        // Без prefetch по умолчанию.
        is AdType.Interstitial, is AdType.Rewarded -> 0
    }
}
