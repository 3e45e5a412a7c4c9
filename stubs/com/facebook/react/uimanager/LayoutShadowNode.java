// Stand-in for React Native's LayoutShadowNode (com.facebook.react.uimanager): not rebuilt here.
package com.facebook.react.uimanager;

public class LayoutShadowNode {
}
