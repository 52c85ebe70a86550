/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.wellenex.app.bg;

public abstract class BackgroundBase {
}
