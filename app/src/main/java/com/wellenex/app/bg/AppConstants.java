/*
 * Declares an empty abstract class with no constants or members.
 */
package com.wellenex.app.bg;

public abstract class AppConstants {
}
