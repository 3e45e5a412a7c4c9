/*
 * Maps asset keys to the Views a native ad binds into.
 */
package expo.modules.applovin.core.ads

import android.view.View

interface NativeAssetBinding {
  val assets: Map<String, View>
}
