// Stand-in for the Retroweaver runtime's ClassLiteral (com.rc.retroweaver.runtime),
// which woven code calls in place of a class literal: getClass("a/b/C") is a.b.C.class.
package com.rc.retroweaver.runtime;

public class ClassLiteral {

	private ClassLiteral() {
	}

	public static Class getClass(String internalName) {
		String name = internalName.replace('/', '.');
		try {
			// a class literal loads the class but does not initialize it
			return Class.forName(name, false, ClassLiteral.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError(name);
			error.initCause(e);
			throw error;
		}
	}
}
