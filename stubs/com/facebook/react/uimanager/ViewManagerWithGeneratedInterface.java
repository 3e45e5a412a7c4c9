// Stand-in for React Native's ViewManagerWithGeneratedInterface (com.facebook.react.uimanager).
package com.facebook.react.uimanager;

public interface ViewManagerWithGeneratedInterface {
}
