// Sample input, not this project's code: the annotation of a user's Android app's runtime library.
package com.dordalia.contextPlugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention keeps this marker in the compiled class file but not at run time, so bytecode
 * tools can find it while reflection cannot.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface AppContextHookMethod {
}
