// Stand-in for React Native's ReactContextBaseJavaModule (the host app brings the real one):
// only what this project calls.
package com.facebook.react.bridge;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    // Constants the module exports to JS; none unless a module overrides it.
    public @Nullable Map<String, Object> getConstants() {
        return null;
    }
}
