// Stand-in for the Crashlytics crash reporter (not served here): a kit that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
