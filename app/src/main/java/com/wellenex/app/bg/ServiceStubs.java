/*
 * Offers one static method, doNothing, whose body is empty and returns immediately.
 */
package com.wellenex.app.bg;

public abstract class ServiceStubs {
    public static void doNothing() {
    }
}
