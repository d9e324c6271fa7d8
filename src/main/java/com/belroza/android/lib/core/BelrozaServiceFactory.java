package com.belroza.android.lib.core;

/**
 * A factory that provides Belroza service implementation(s).
 *
 */
public class BelrozaServiceFactory {
	/**
	 * Gets a BelrozaService implementation.
	 * @return the BelrozaService implementation.
	 */
	public static BelrozaService getBelrozaService() {
		return BelrozaServiceImpl.getInstance();
	}
}
