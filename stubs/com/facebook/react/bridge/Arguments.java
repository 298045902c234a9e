// Stand-in for React Native's Arguments (the host app brings the real one): only what this project calls.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
