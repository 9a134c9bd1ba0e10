/*
 * Builds an installer package from a tree of PackageItem objects and sends it to an OutputStream
 * or as an HTTP download. Added items are split into a files list and a scripts list.
 * generateXARArchive later packs them into a new XARArchive: files go into a gzipped CPIO Payload,
 * or straight into the XAR for a metapackage, and scripts go into a Scripts CPIO, alongside a Bom
 * and PackageInfo. That XAR is kept in payload and is the only child that getChildren reports, so
 * it must be generated before the tree is walked.
 */
package com.pelreren.flatpackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FlatPackage extends Archive implements PackageInfoProvider {
	private List<PackageItem> files;
	private List<PackageScript> scripts;
	/**
	 * Holds the last XARArchive built by generateXARArchive and is null until then; getChildren
	 * returns it as the single child.
	 */
	private XARArchive payload;
	private boolean metapackage = false;
	private String packageIdentifier = "";
	private BOMProvider bomProvider;
	private XARSignatureProvider signatureProvider = null;
	/**
	 * Root path read by the two-argument constructor, used only while that constructor runs.
	 */
	private String absolutePathToPackageFiles;
	
	private static final Logger jamfLog = Logger.getLogger(FlatPackage.class);
	
	public FlatPackage(String name) {
		this(name, (PackageFile[])null, null);
	}

	/**
	 * Create a FlatPackage based on the contents of a specified directory or file
	 * at the specified path. Includes all files and subdirectories without including the root.
	 * For example <code>new FlatPackage(myPKG, "/Users/JSS/ApplicationInstallationRoot/" )</code> on the folder
	 * <pre>/Users/JSS/ApplicationInstallationRoot/</pre>
	 * <p>producing:
	 * <pre>/Users/JSS/ApplicationInstallationRoot/some/app.app
	 * /Users/JSS/ApplicationInstallationRoot/baffle
	 *        </pre>
	 * <p>would produce this package structure:
	 * <pre>myPKG.pkg:
	 * some/app.app
	 * baffle</pre>
	 * <p>because the payload was constructed by taking the contents of <code>/Users/JSS/ApplicationInstallationRoot</code> and
	 * copying them into the Root folder of the package being built.
	 * @param name
	 * @param absolutePathToPackageFiles
	 * @throws IOException
	 * @throws FlatPackageAlgorithmException
	 * @throws FlatPackageXMLException
	 */
	public FlatPackage(String name, String absolutePathToPackageFiles) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		// Passing false for flatten makes this a directory item, so the inherited writeToStream
		// descends into getChildren after writing toByteArray.
		super(name,false);
		this.absolutePathToPackageFiles = absolutePathToPackageFiles;
		this.files = new ArrayList<>();
		this.scripts = new ArrayList<>();
		// Both lists must exist before this call, because the inherited add(List) hands each item
		// to the overridden add below, which appends to them.
		this.add(this.toPackageFiles());		
	}
	
	public FlatPackage(String name, PackageFile[] files, PackageScript[] scripts) {
		super(name, false);
		
		this.files = new ArrayList<>();
		this.scripts = new ArrayList<>();
		
		if (files != null) {
			for (PackageFile f : files) add(f);
		}
		
		if (scripts != null) {
			for (PackageScript s : scripts) add(s);
		}
	}
	
	@Override
	public void add(PackageItem child) {
		// Scripts are kept apart from everything else so generateXARArchive can put them in
		// separate archives; both kinds are also registered as ordinary children.
		if (child instanceof PackageScript) {
			addScript((PackageScript)child);
		} else {
			addFile(child);
		}
	}
	
	public void addFile(PackageItem file) {
		super.add(file);
		files.add(file);		
	}
	
	public void addScript(PackageScript script) {
		super.add(script);
		scripts.add(script);
	}
	
	/**
	 * Every call builds a fresh XAR and re-adds the current files and scripts to new archives.
	 * This moves each item's parent to that archive, so its package path becomes /name.
	 */
	public XARArchive generateXARArchive() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		XARArchive xar = new XARArchive(this.signatureProvider);
		
		Archive fileArchive = metapackage ? xar: new CPIOArchive("Payload");  
		Archive scriptArchive = new CPIOArchive("Scripts");
		
		for (PackageItem file : files) {
			fileArchive.add(file);
		}
		
		for (PackageScript script : scripts) {
			scriptArchive.add(script);
		}

		// An empty Payload or Scripts archive is left out, and a metapackage gets no Payload
		// because its files already sit in the XAR.
		if (!files.isEmpty() && !metapackage) {
			xar.add(new PackageFile(fileArchive));
		}
		
		if (!scripts.isEmpty()) {
			xar.add(new PackageFile(scriptArchive));
		}
		
		// A metapackage gets neither a Bom nor PackageInfo; a regular package gets a Bom only when
		// a provider is set.
		if (!metapackage) {
			if (bomProvider != null) {
				xar.add(bomProvider.getBomFile());
			}
			
			xar.add(new PackageInfo(this));
		}
		
		payload = xar;
		
		return xar;
	}

	@Override
	public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		// Returns no bytes of its own; the call rebuilds payload, which writeToStream then writes
		// as this item's single child.
		generateXARArchive();
		
		return new byte[0];
	}

	@Override
	public List<PackageItem> getFiles() {
		return files;
	}

	@Override
	public List<PackageScript> getScripts() {
		return scripts;
	}
	
	@Override
	public List<PackageItem> getChildren() {
		return Collections.singletonList(payload);
	}
	
	private List<PackageItem> toPackageFiles() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException{
		return toPackageFiles(new File(absolutePathToPackageFiles));
	}
	
	
	private List<PackageItem> toPackageFiles(File file) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		List<PackageItem> files = new ArrayList<PackageItem>();
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				PackageFile pkgFile = new PackageFile(f);
				files.add(pkgFile);
				if (f.isDirectory()) {
					for (PackageItem child : toPackageFiles(f)) {
						pkgFile.add(child);
					}
				}
			}
		}
		else
			files.add(new PackageFile(file));
		return files;
	}
	
	public void writeToStream(HttpServletResponse response) throws FlatPackageAlgorithmException, IOException, FlatPackageXMLException {
		// package the package
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Buffers the whole package in memory first so the exact Content-Length can be set before
		// any byte is sent.
		writeToStream(out);

		out.close();
		
		byte[] packageBytes = out.toByteArray();

		// send the package to the caller
		response.setContentLength(packageBytes.length);
		response.setContentType("application/AppleLink");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + getName() + "\"");

		ServletOutputStream sos = response.getOutputStream();
		sos.write(packageBytes);
		sos.close();
	}

	public boolean isMetapackage() {
		return metapackage;
	}

	public void setMetapackage(boolean metapackage) {
		this.metapackage = metapackage;
	}

	public String getPackageIdentifier() {
		return packageIdentifier;
	}

	public void setPackageIdentifier(String packageIdentifier) {
		this.packageIdentifier = packageIdentifier;
	}

	public BOMProvider getBomProvider() {
		return bomProvider;
	}

	public void setBomProvider(BOMProvider bomProvider) {
		this.bomProvider = bomProvider;
	}

	public XARSignatureProvider getSignatureProvider() {
		return signatureProvider;
	}

	public void setSignatureProvider(XARSignatureProvider signatureProvider) {
		this.signatureProvider = signatureProvider;
	}
}
