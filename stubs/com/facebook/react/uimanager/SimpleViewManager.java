// Stand-in for React Native's SimpleViewManager (the host app brings the real one).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
