/*
 * Hands React Native a single view manager and a single native module, both created anew on each
 * call, with the application context passed to the module only.
 */
package ai.plank.retrocam;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the RCTEffectVideoView manager and RenderModule with React Native.
 */
public class RetrocamPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(
            new ReactEffectVideoManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
            new RenderModule(reactContext)
        );
    }
}
