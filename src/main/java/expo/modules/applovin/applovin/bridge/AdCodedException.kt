/*
 * Wraps an AdError in an Expo CodedException, with a code from EventSerializer per error kind and
 * the error's own message.
 */
package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.types.AdError
import expo.modules.kotlin.exception.CodedException

/**
 * Neither when has an else branch, so a new AdError subtype must be handled here before this
 * compiles.
 */
class AdCodedException(error: AdError) : CodedException(
    code = when (error) {
        is AdError.Init -> EventSerializer.initCode(error)
        is AdError.Load -> EventSerializer.loadCode(error)
        is AdError.Show -> EventSerializer.showCode(error)
    },
    message = when (error) {
        is AdError.Init -> error.message
        is AdError.Load -> error.message
        is AdError.Show -> error.message
    },
    cause = null
)
