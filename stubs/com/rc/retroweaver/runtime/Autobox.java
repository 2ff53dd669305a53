// Stand-in for the Retroweaver runtime's Autobox (com.rc.retroweaver.runtime),
// which boxed primitives for code woven down to Java 1.4. No registry here
// serves that runtime; only the valueOf overloads the project calls are kept.
package com.rc.retroweaver.runtime;

public class Autobox {

	private Autobox() {
	}

	public static Integer valueOf(int i) {
		return Integer.valueOf(i);
	}

	public static Float valueOf(float f) {
		return Float.valueOf(f);
	}

	public static Double valueOf(double d) {
		return Double.valueOf(d);
	}
}
