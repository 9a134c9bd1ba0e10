/*
 * Item holding a byte array, either a plain file or a directory. Every public constructor funnels
 * into the private one, which stores empty contents for directories and null input, then adopts
 * the given children.
 */
package com.pelreren.flatpackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PackageFile extends PackageItem {
	private byte[] contents;

	public PackageFile(String name, boolean dir) {
		this(name, null, dir, new ArrayList<PackageItem>());
	}
	
	public PackageFile(String name, byte[] contents) {
		this(name, contents, false, new ArrayList<PackageItem>());
	}
	
	
	public PackageFile(File file) throws IOException {
		this(file.getName(), file.isDirectory()? null: readFile(file), file.isDirectory(), new ArrayList<PackageItem>());
	}

	public PackageFile(String name, List<PackageItem> files) {
		this(name, null, true, files);
	}

	/**
	 * The item is a directory only if at least one child is passed; with none it is a plain file
	 * with empty contents.
	 */
	public PackageFile(String name, PackageItem... files) {
		this(name, null, files.length > 0, Arrays.asList(files));
	}
	
	/**
	 * Takes contents from the other item's toByteArray at this moment, and add re-parents that
	 * item's children to this copy.
	 */
	public PackageFile(PackageItem file) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		this(file.getName(), file.isDirectory() ? null : file.toByteArray(), file.isDirectory(), file.getChildren());
	}

	private PackageFile(String name, byte[] contents, boolean isDirectory, List<PackageItem> children) {
		super(name, isDirectory);
		this.contents = (contents == null || isDirectory) ? new byte[0] : contents;
		
		add(children);
	}

	// Reads the whole file and closes the stream afterwards
	private static byte[] readFile(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			return IOUtils.toByteArray(in);
		}
	}
	
	public void setContents(byte[] contents) {
		this.contents = contents;
	}
	
	@Override
	public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		// setContents may store null, which is read back here as an empty array.
		return contents == null ? new byte[0]: contents;
	}
}
