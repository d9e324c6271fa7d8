/*
 * Unchecked exception carrying a message, declared by every BelrozaService method.
 */
package com.belroza.android.lib.core;

public class BelrozaConnectionException extends RuntimeException {
	private static final long serialVersionUID = 4536353976959106550L;
	
	public BelrozaConnectionException(String errorMessage) {
		super(errorMessage);
	}
}
