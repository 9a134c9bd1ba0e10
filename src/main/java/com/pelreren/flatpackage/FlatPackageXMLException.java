/*
 * Checked exception carrying only a message, thrown when PackageInfo XML cannot be built.
 */
package com.pelreren.flatpackage;

public class FlatPackageXMLException extends Exception {
	private static final long serialVersionUID = 4596358510376894293L;

	public FlatPackageXMLException(String msg) {
		super(msg);
	}

}
