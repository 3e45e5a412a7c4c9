// Stand-in for Expo's CSS props decorator (expo.modules.kotlin.views.decorators): not rebuilt here.
// It declares the CSS props a view takes from its style; here the one that views use: opacity.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {
  Prop("opacity") { view: View, value: Double? -> view.alpha = (value ?: 1.0).toFloat() }
}
