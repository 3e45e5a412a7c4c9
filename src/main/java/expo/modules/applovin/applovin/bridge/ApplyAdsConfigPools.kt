package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.applovin.config.AdsConfigDto
import expo.modules.applovin.applovin.config.PoolDtoMapper

// ─── `applyAdsConfigPools(dto)` adapter ───────────────────────────────────
//
// Maps the `pools` section of the config DTO and hands it to the graph.
// Mapping errors are not caught here, so the JS caller sees them.
internal suspend fun AppLovinModule.applyAdsConfigPools(dto: AdsConfigDto) {
    // Mapping runs first, so a malformed pools entry throws before the graph receives any pools.
    val pools = PoolDtoMapper.mapAll(dto.pools)
    graph.applyPools(pools)
}
