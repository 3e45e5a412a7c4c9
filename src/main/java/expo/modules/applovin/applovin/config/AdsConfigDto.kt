/*
 * Record holding the pool list; it defaults to empty when the field is absent.
 */
package expo.modules.applovin.applovin.config

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Record-обёртка над списком пулов.
 */
class AdsConfigDto : Record {
  @Field
  var pools: List<PoolDto> = emptyList()
}
