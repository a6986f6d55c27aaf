/*
 * Shared constants for the plugin: class and method names, JVM descriptors and a pattern for
 * matching generated helper class files.
 */
package com.dordalia.contextPlugin

object GlobalConfig {
    const val TAG = "AppContextDispatcherPlugin"


    const val CLAZZ = ".class"

    const val PROXY_CLASS_PACKAGE_NAME = "com.dordalia.contextPlugin.compiler.helper"

    // Regex-escaped file name suffix of the generated helper classes
    private const val PROXY_CLASS_SUFFIX = "\\\$\\\$Helper.class"

    /**
     * Matches any name ending in "$$Helper.class", e.g. "Foo$$Helper.class".
     */
    const val REGEX_PROXY_CLASS = "^.*${PROXY_CLASS_SUFFIX}$"

    const val INJECT_CLASS_NAME = "com.dordalia.contextPlugin.api.AppContextDispatcher"

    const val METHOD_NAME_REGISTER_APP_CONTEXT = "registerAppContext"

    const val DESC_APP_CONTEXT_HOOK_METHOD = "Lcom/dordalia/contextPlugin/annotation/AppContextHookMethod;"

    /**
     * JVM method descriptor for one String parameter and a void return.
     */
    const val DESC_INJECT_PARAMS = "(Ljava/lang/String;)V"
}
