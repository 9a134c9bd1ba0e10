/*
 * Non-directory script item whose toByteArray returns the stored array itself, null included,
 * unlike PackageFile, which maps null to empty.
 */
package com.pelreren.flatpackage;

public abstract class PackageScript extends PackageItem {
	protected static final String PREINSTALL = "preinstall";
	protected static final String POSTINSTALL = "postinstall";
	
	private byte[] contents;

	protected PackageScript(String name, byte[] contents) {
		super(name, false);
		this.contents = contents;
	}
	
	public void setContents(byte[] contents) {
		this.contents = contents;
	}
	
	
	@Override
	public byte[] toByteArray() {
		return contents;
	}
}
