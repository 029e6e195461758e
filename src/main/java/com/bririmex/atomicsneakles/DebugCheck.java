/*
 * Always throws AssertionError when CheckKeyCodeConsistency is called.
 */
package com.bririmex.atomicsneakles;

public class DebugCheck {
	
	public static void CheckKeyCodeConsistency () {
		throw new AssertionError();
	}
}
