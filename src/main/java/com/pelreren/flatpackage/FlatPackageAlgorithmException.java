/*
 * Checked exception that is a NoSuchAlgorithmException, so handlers for that type also catch it.
 */
package com.pelreren.flatpackage;

import java.security.NoSuchAlgorithmException;

public class FlatPackageAlgorithmException extends NoSuchAlgorithmException {
	private static final long serialVersionUID = 4945966905047136366L;

	public FlatPackageAlgorithmException(String msg) {
		super(msg);
	}
}
