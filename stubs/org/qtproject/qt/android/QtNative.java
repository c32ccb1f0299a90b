package org.qtproject.qt.android;

/**
 * Stand-in for Qt's QtNative (the Qt engine, which no registry here serves): only the class
 * loader that QtNativeEx hands on, here the loader of the app's classes.
 */
public class QtNative {

    static ClassLoader classLoader() {
        return QtNative.class.getClassLoader();
    }
}
