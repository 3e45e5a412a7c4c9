// The generated view-manager delegate is a library part: the caller hands in the view manager. This
// view manager prints what the delegate routes to it, for every prop and command and one unknown of
// each.
import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.BaseViewManager
import com.facebook.react.uimanager.LayoutShadowNode
import com.facebook.react.viewmanagers.AppLovinMAXNativeAdViewManagerDelegate
import com.facebook.react.viewmanagers.AppLovinMAXNativeAdViewManagerInterface
import org.robolectric.RuntimeEnvironment

/**
 * Each override only prints the routed name and its value, indented two spaces, so the output
 * shows which interface method the delegate picked for each prop or command name. Array props
 * print their size instead of their items, and a null array prints null.
 */
class PrintingViewManager : BaseViewManager<View, LayoutShadowNode>(), AppLovinMAXNativeAdViewManagerInterface<View> {
  override fun setOpacity(view: View, opacity: Float) = println("  opacity $opacity")
  override fun setNativeAdPoolMode(view: View, value: String?) = println("  nativeAdPoolMode $value")
  override fun setBoolLocalExtraParameters(view: View, value: ReadableArray?) = println("  boolLocalExtraParameters ${value?.size()}")
  override fun setAdUnitId(view: View, value: String?) = println("  adUnitId $value")
  override fun setCustomData(view: View, value: String?) = println("  customData $value")
  override fun setExtraParameters(view: View, value: ReadableArray?) = println("  extraParameters ${value?.size()}")
  override fun setNativeAdPoolKey(view: View, value: String?) = println("  nativeAdPoolKey $value")
  override fun setStrLocalExtraParameters(view: View, value: ReadableArray?) = println("  strLocalExtraParameters ${value?.size()}")
  override fun setPlacement(view: View, value: String?) = println("  placement $value")
  /**
   * The tag arrives as a Double, so a tag of 7 prints as 7.0.
   */
  override fun updateAssetView(view: View, assetViewTag: Double, assetViewName: String?) =
    println("  updateAssetView $assetViewTag $assetViewName")
  override fun loadAd(view: View) = println("  loadAd")
  override fun renderNativeAd(view: View) = println("  renderNativeAd")
  override fun destroyAd(view: View) = println("  destroyAd")
}

object DelegateExample {
  fun run() {
    val view = View(RuntimeEnvironment.getApplication())
    // The delegate is given this manager and calls the matching override for each setProperty or
    // receiveCommand name it is passed.
    val delegate = AppLovinMAXNativeAdViewManagerDelegate(PrintingViewManager())
    // One two-item array is shared by all three array props, so each of them prints size 2.
    val array = ReadableArray(listOf("a", "b"))
    // Every prop the interface declares is sent once, plus opacity from BaseViewManager and
    // unknownProp. DelegateTest shows that no override prints anything for the unknown name, so
    // only its " prop" header line appears.
    listOf(
      "nativeAdPoolMode" to "pooled", "boolLocalExtraParameters" to array, "adUnitId" to "unit-1",
      "customData" to "data", "extraParameters" to array, "nativeAdPoolKey" to "key",
      "strLocalExtraParameters" to array, "placement" to "feed", "opacity" to 0.5, "unknownProp" to 1,
    ).forEach { (name, value) -> println(" prop $name"); delegate.setProperty(view, name, value) }
    // Command arguments come as a ReadableArray in parameter order. updateAssetView takes a number
    // and a string, and the other commands take none. unknownCommand prints only its header line.
    listOf(
      "updateAssetView" to ReadableArray(listOf(7.0, "title")), "loadAd" to ReadableArray(emptyList()),
      "renderNativeAd" to ReadableArray(emptyList()), "destroyAd" to ReadableArray(emptyList()),
      "unknownCommand" to ReadableArray(emptyList()),
    ).forEach { (name, args) -> println(" command $name"); delegate.receiveCommand(view, name, args) }
  }
}
