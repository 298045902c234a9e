// Stand-in for React Native's NativeModule (the host app brings the real one): only what this project calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
