// Stand-in for React Native's ReactActivityDelegate (com.facebook.react), which cannot run here: the
// host program is not rebuilt. It sets up the content root view in which the main component's views
// are mounted.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mMainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        // No JS app is loaded here: a plain FrameLayout tagged with the component name becomes the
        // content view.
        FrameLayout rootView = new FrameLayout(mActivity);
        rootView.setTag(getMainComponentName());
        mActivity.setContentView(rootView);
    }
}
