/*
 * Checked exception carrying a message together with its underlying cause.
 */
package com.pelreren.flatpackage;

public class FlatPackageSignatureException extends Exception {

	public FlatPackageSignatureException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
