/*
 * Records whether a timed initialization step ended in success or failure.
 */
package expo.modules.applovin.core.types

enum class InitTimingStatus { Success, Failed }
