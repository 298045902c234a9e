// Stand-in for React Native's ViewManager (the host app brings the real one): what this project
// overrides, plus how the host creates a view and sets a prop by its JS name.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public @Nullable Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    // Calls the @ReactProp setter named propName; JS numbers arrive as doubles.
    public void updateProperty(T view, String propName, @Nullable Object value) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !prop.name().equals(propName)) {
                continue;
            }
            if (method.getParameterTypes()[1] == int.class) {
                value = ((Number) value).intValue();
            }
            try {
                method.invoke(this, view, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Error while updating prop " + propName, e);
            }
        }
    }
}
