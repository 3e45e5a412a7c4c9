/*
 * Reports a preload limit problem as an IllegalArgumentException subtype that carries only a
 * message.
 */
package expo.modules.applovin.core.types

class EnsurePreloadLimitError(message: String) : IllegalArgumentException(message)
