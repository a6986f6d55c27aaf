// Sample input, not this project's code: a generated helper in a user's Android app's own classes.
package com.dordalia.contextPlugin.compiler.helper;

/**
 * Has no members; init is expected to register its name first.
 */
public class MainActivity$$Helper {
}
