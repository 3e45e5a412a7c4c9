/*
 * Loads one ad handle per call, suspending until it completes.
 */
package expo.modules.applovin.core.pool

import expo.modules.applovin.core.ads.AdHandle

interface SingleLoader<H : AdHandle> {
  suspend fun load(): H
}
