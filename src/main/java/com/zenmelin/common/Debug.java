/*
 * Compile-time switch for debug output shared by the package's classes.
 */
package com.zenmelin.common;

/**
 * Central debugging
 */
public class Debug {
    public static final boolean DEBUG = false;
}
