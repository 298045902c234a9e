// Stand-in for React Native's RCTEventEmitter (the host app brings the real one): the JS module
// that receives a view's events.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nullable;

public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, @Nullable WritableMap event);
}
