/*
 * Carries an ad's response id and optional display details as an Expo Record, each @Field read
 * under its property name.
 */
package expo.modules.applovin.applovin.bridge

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Only responseId is required; the other fields default to null, and hasVideo defaults to false.
 */
data class AdHandleDataRecord(
    @Field val responseId: String,
    @Field val headline: String? = null,
    @Field val body: String? = null,
    @Field val callToAction: String? = null,
    @Field val advertiser: String? = null,
    @Field val price: String? = null,
    @Field val store: String? = null,
    @Field val starRating: Double? = null,
    @Field val aspectRatio: Double? = null,
    @Field val hasVideo: Boolean = false
) : Record
