// Sample input, not this project's code: a generated helper in a user's Android app's library jar.
package com.dordalia.contextPlugin.compiler.helper;

/**
 * Has no members; init is expected to register it after MainActivity's.
 */
public class Library$$Helper {
}
