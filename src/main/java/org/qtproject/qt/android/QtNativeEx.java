/*
 * Exposes QtNative's class loader as a public static method for other packages.
 */
package org.qtproject.qt.android;

public class QtNativeEx extends QtNative{

    public static ClassLoader classLoader() {
        return QtNative.classLoader();
    }
}
