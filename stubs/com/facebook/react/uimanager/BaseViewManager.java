// Stand-in for React Native's view manager base types (com.facebook.react.uimanager), which cannot
// run here: the host program is not rebuilt. Only what the generated delegate needs.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode> {
    /** A shared view prop, handled for every view manager. */
    public void setOpacity(T view, float opacity) {
        view.setAlpha(opacity);
    }
}
