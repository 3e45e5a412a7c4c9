/*
 * Lists the four consent states: Unknown, NotRequired, Required and Obtained.
 */
package expo.modules.applovin.core.types

enum class ConsentStatus { Unknown, NotRequired, Required, Obtained }
