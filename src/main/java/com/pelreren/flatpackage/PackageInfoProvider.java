/*
 * Supplies the identifier, files and scripts that PackageInfo copies at construction.
 */
package com.pelreren.flatpackage;

import java.util.Collection;

public interface PackageInfoProvider {
	public String getPackageIdentifier();
	public Collection<? extends PackageItem> getFiles();
	public Collection<? extends PackageScript> getScripts();
}
