package expo.modules.applovin.applovin.config

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * DTO — точное отражение входящих данных из Expo.
 *
 * В domain-типизированный [PoolConfig] переводится через [PoolDtoMapper].
 *
 * Поля — `var`, не `val`: Expo records нужны settable properties.
 *
 * Здесь только сырые строки и числа, без VO (`PoolId`/`AdUnitId`/`AdType`).
 */
class PoolDto : Record {
    /**
     * Each field has a default, so keys missing from the JS object keep these values rather than
     * failing the conversion.
     */
    @Field var id: String = ""
    @Field var type: String = ""
    /**
     * A null or blank value is rejected in PoolDtoMapper.map with an error naming the pool id.
     */
    @Field var adUnitId: String? = null
    /**
     * Null means the per-type default applies. Any given value, zero or negative included, is
     * passed through unchecked.
     */
    @Field var preload: Int? = null
}
