// Stand-in for React Native's BaseViewManagerDelegate (com.facebook.react.uimanager), which cannot
// run here: the host program is not rebuilt. It keeps the view manager and sets the shared props.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

public abstract class BaseViewManagerDelegate<T extends View, U extends BaseViewManager<T, ?>> {
    protected final U mViewManager;

    public BaseViewManagerDelegate(U viewManager) {
        mViewManager = viewManager;
    }

    /** Sets a prop that every view shares; any other name is ignored. */
    public void setProperty(T view, String propName, Object value) {
        if ("opacity".equals(propName)) {
            mViewManager.setOpacity(view, value == null ? 1f : ((Number) value).floatValue());
        }
    }

    public abstract void receiveCommand(T view, String commandName, ReadableArray args);
}
