package com.pelreren.flatpackage;

import java.io.IOException;
import java.util.List;

/**
 * Implements a null archive. See {@link Archive} for discussion on archive behavior.
 * This implementation ignores any children added to it and writes no bytes.
 */
public class NullArchive extends Archive {
	/**
	 * Children are dropped silently, so it always stays empty whatever the flatten setting.
	 */
	public NullArchive(String name, boolean flatten) {
		super(name, flatten);
	}
	
	
	/**
	 * Overrides the list variant too, so bulk adds are ignored as well.
	 */
	public void add(List<PackageItem> children) {		
	}
	
	@Override
	public void add(PackageItem child) {
	}
	
	@Override
	public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		return new byte[0];
	}
}
