/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.lornerel.reminder.android;

public final class Quantity$$ExternalSyntheticBackportWithForwarding0 {
}
