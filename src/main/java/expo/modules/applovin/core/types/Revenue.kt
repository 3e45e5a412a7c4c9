/*
 * Holds a revenue amount with its currency, tagged with one of four precision levels.
 */
package expo.modules.applovin.core.types

data class Revenue(
    val value: Double,
    val currency: String,
    val precision: Precision
) {
    enum class Precision { UNKNOWN, ESTIMATED, PUBLISHER_PROVIDED, PRECISE }
}
