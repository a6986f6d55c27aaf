// Sample input, not this project's code: the dispatcher of a user's Android app's runtime library,
// which the plugin rewrites.
package com.dordalia.contextPlugin.api;

import com.dordalia.contextPlugin.annotation.AppContextHookMethod;
import java.util.ArrayList;
import java.util.List;

public class AppContextDispatcher {
    /**
     * Helper names in the order they were registered; the tests read this field by reflection
     * after calling a method.
     */
    public static final List<String> REGISTERED = new ArrayList<>();

    public static void registerAppContext(String helperClassName) {
        try {
            // Loads the class first, so a name with no class throws IllegalStateException and is
            // never added.
            Class.forName(helperClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        REGISTERED.add(helperClassName);
    }

    @AppContextHookMethod
    public static void init() {
    }

    /**
     * Not annotated, so calling it is expected to leave REGISTERED empty.
     */
    public static void notHooked() {
    }
}
