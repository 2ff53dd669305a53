package com.mivazo.showcase.applet;

/**
 * Implemented by objects that can write their state out as a string.
 */
public interface ShowcaseSerializable {

	/**
	 * @return The serialized form of this object, or null.
	 */
	public String serialize();
}
