// Stand-in for React Native's ReactContext (the host app brings the real one). There is no JS
// instance here: the host registers the objects that receive calls to a JS module.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    public <T> void setJSModule(Class<T> jsInterface, T module) {
        jsModules.put(jsInterface, module);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }
}
