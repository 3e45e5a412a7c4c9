/*
 * Routes property updates and commands arriving from React Native for a native ad view to typed
 * methods on a view manager that implements the matching interface. setProperty switches on the
 * prop name, casts the raw value to the expected type and hands it on. receiveCommand does the
 * same for command names, unpacking positional arguments from the array.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class AppLovinMAXNativeAdViewManagerDelegate<
        T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & AppLovinMAXNativeAdViewManagerInterface<T>>
        extends BaseViewManagerDelegate<T, U> {
    public AppLovinMAXNativeAdViewManagerDelegate(U viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(T view, String propName, Object value) {
        switch (propName) {
            case "nativeAdPoolMode":
                // String props pass null through unchanged; a non-String value would throw
                // ClassCastException at the cast.
                mViewManager.setNativeAdPoolMode(view, value == null ? null : (String) value);
                break;
            case "boolLocalExtraParameters":
                // Array props are cast with no null check; a null value stays null after the cast.
                mViewManager.setBoolLocalExtraParameters(view, (ReadableArray) value);
                break;
            case "adUnitId":
                mViewManager.setAdUnitId(view, value == null ? null : (String) value);
                break;
            case "customData":
                mViewManager.setCustomData(view, value == null ? null : (String) value);
                break;
            case "extraParameters":
                mViewManager.setExtraParameters(view, (ReadableArray) value);
                break;
            case "nativeAdPoolKey":
                mViewManager.setNativeAdPoolKey(view, value == null ? null : (String) value);
                break;
            case "strLocalExtraParameters":
                mViewManager.setStrLocalExtraParameters(view, (ReadableArray) value);
                break;
            case "placement":
                mViewManager.setPlacement(view, value == null ? null : (String) value);
                break;
            default:
                // Prop names not matched above go to BaseViewManagerDelegate, which handles the
                // props shared by all views.
                super.setProperty(view, propName, value);
        }
    }

    @Override
    public void receiveCommand(T view, String commandName, ReadableArray args) {
        // Unmatched command names fall out of the switch with no effect, unlike props, which reach
        // the base delegate.
        switch (commandName) {
            case "updateAssetView":
                // args[0] is read as a number and args[1] as a string; for example, args [12,
                // "title"] call updateAssetView(view, 12.0, "title").
                mViewManager.updateAssetView(view, args.getDouble(0), args.getString(1));
                break;
            case "loadAd":
                mViewManager.loadAd(view);
                break;
            case "renderNativeAd":
                mViewManager.renderNativeAd(view);
                break;
            case "destroyAd":
                mViewManager.destroyAd(view);
                break;
        }
    }
}
