/*
 * Load failure with a numeric code; errorMessage is also the exception message.
 */
package expo.modules.applovin.core.pool

class AdLoadException(val code: Int, val errorMessage: String) : Exception(errorMessage)
