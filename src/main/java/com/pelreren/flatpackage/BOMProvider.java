package com.pelreren.flatpackage;

/**
 * Generates a flattened Bill of Materials (BOM) file representing a {@link FlatPackage}.
 * Applications wishing to provide new functionality related to BOM generation should
 * derive from this class and hand it off to a {@link FlatPackage} instance using 
 * {@link FlatPackage#setBomProvider(BOMProvider)}
 */
public abstract class BOMProvider {
	/**
	 * Creates a {@link PackageFile} containing the generated BOM. By default, this BOM file
	 * is named "Bom".
	 * 
	 * @return The {@link PackageFile} representing the BOM file to generate
	 */
	public PackageItem getBomFile() {
		// The name "Bom" is fixed here; subclasses only supply the bytes, and getBytes() runs each
		// time this is called.
		return new PackageFile("Bom", getBytes());
	}
	
	/**
	 * Generates the bytes associated with the final Bill of Materials file
	 * 
	 * @return A <code>byte[]</code> containing the BOM data in the order that it should be written to the package payload
	 */
	protected abstract byte[] getBytes();
}
