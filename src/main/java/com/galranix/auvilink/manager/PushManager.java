/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.galranix.auvilink.manager;

public class PushManager {
}
