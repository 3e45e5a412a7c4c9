package expo.modules.applovin.applovin.bridge

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/** A plain slot in the layout; it takes only CSS props. */
class AppLovinSlotView(context: Context, appContext: AppContext) : ExpoView(context, appContext)
