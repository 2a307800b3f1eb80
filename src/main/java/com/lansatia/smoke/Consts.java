/*
 * Holds a compile-time flag that turns SmokeAudio's debug logging on or off.
 */
package com.lansatia.smoke;

public class Consts {
	public static final boolean DEBUG = false;
}
