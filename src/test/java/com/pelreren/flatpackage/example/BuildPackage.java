package com.pelreren.flatpackage.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import com.pelreren.flatpackage.FlatPackage;
import com.pelreren.flatpackage.PackageScript;

/**
 * Example caller: builds a package from a folder and optional script files.
 * Usage: BuildPackage folder identifier out.pkg [script...]
 */
public class BuildPackage {
	/**
	 * A script read from a file, named after that file (e.g. "postinstall").
	 */
	static class FileScript extends PackageScript {
		/**
		 * The script is named after the file, so the file must carry the script's name, e.g.
		 * postinstall.
		 */
		FileScript(File file) throws Exception {
			super(file.getName(), Files.readAllBytes(file.toPath()));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: BuildPackage folder identifier out.pkg [script...]");
			// Exits with status 2 when fewer than three arguments are given.
			System.exit(2);
		}
		File out = new File(args[2]);
		// Only the file name is used as the package name. A missing folder throws here.
		FlatPackage pkg = new FlatPackage(out.getName(), args[0]);
		pkg.setPackageIdentifier(args[1]);
		for (int i = 3; i < args.length; i++) {
			pkg.addScript(new FileScript(new File(args[i])));
		}
		try (OutputStream stream = new FileOutputStream(out)) {
			pkg.writeToStream(stream);
		}
		// The length is read after the stream is closed, so it counts every byte written.
		System.out.println(out.getPath() + ": " + out.length() + " bytes");
	}
}
