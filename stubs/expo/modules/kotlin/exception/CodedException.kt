// Stand-in for Expo's CodedException (expo.modules.kotlin.exception): an error with a stable code
// that reaches JS. Not rebuilt here.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
