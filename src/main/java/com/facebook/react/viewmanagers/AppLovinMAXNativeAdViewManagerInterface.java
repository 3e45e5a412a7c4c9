/*
 * Declares the prop setters and commands that a native ad view manager must implement so the
 * delegate can dispatch to it by name, with T the managed view type.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface AppLovinMAXNativeAdViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
    void setNativeAdPoolMode(T view, String value);
    void setBoolLocalExtraParameters(T view, ReadableArray value);
    void setAdUnitId(T view, String value);
    void setCustomData(T view, String value);
    void setExtraParameters(T view, ReadableArray value);
    void setNativeAdPoolKey(T view, String value);
    void setStrLocalExtraParameters(T view, ReadableArray value);
    void setPlacement(T view, String value);
    /**
     * assetViewTag is a double because the delegate reads it from the argument array with
     * getDouble.
     */
    void updateAssetView(T view, double assetViewTag, String assetViewName);
    void loadAd(T view);
    void renderNativeAd(T view);
    void destroyAd(T view);
}
