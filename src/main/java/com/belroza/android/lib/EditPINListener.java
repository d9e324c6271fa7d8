/*
 * Callback through which the PIN view hands over the joined digits of its fields.
 */
package com.belroza.android.lib;

public interface EditPINListener {
	void endPinEdition(String pin);
}
