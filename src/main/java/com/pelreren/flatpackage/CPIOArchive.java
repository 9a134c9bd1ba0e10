package com.pelreren.flatpackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;
import org.apache.commons.io.IOUtils;

/**
 * This class represents a CPIOArchive that can be used to build a flat
 * package.
 */
public class CPIOArchive extends Archive {
	/**
	 * Passed both to the output stream and to every entry, so the stream and all its entries share
	 * one format. It is static and mutable, so a change affects every CPIOArchive.
	 */
	private static short cpioFormat = CpioConstants.FORMAT_OLD_ASCII;

	/**
	 * Creates a CPIO archive with the given name.
	 *
	 * @param name
	 */
	public CPIOArchive(String name) {
		// Always flattened, so the archive's own name is left out of its entries' paths.
		super(name, true);
	}

	/**
	 * Get the CPIO archive as a gzipped byte array.
	 *
	 * @return a byte array
	 * @throws IOException
	 * @throws FlatPackageAlgorithmException
	 * @throws FlatPackageXMLException
	 */
	@Override
	public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		ByteArrayOutputStream CPIOBytes = new ByteArrayOutputStream();

		CpioArchiveOutputStream cpioOut = new CpioArchiveOutputStream(CPIOBytes, cpioFormat);

		// Only the children are written; the archive itself never becomes an entry.
		for (PackageItem child : getChildren()) {
			toByteArray(child, cpioOut);
		}

		// Finishes the last file entry before close(), when one was put.
		if (cpioOut.getBytesWritten() > 0) cpioOut.closeArchiveEntry();
		cpioOut.close();

		ByteArrayOutputStream gzippedCPIOBytes = new ByteArrayOutputStream();

		// The whole cpio stream is held in memory, then compressed in one more in-memory pass, so
		// peak memory is roughly the raw size plus the gzipped size.
		GZIPOutputStream gzip = new GZIPOutputStream(gzippedCPIOBytes);
		gzip.write(CPIOBytes.toByteArray());
		gzip.close();

		return gzippedCPIOBytes.toByteArray();
	}

	/**
	 * This method writes CPIO archive entries for all the package items to the
	 * output stream.
	 *
	 * @param item
	 * @param cpioOut
	 * @throws IOException
	 * @throws FlatPackageAlgorithmException
	 * @throws FlatPackageXMLException
	 */
	private static void toByteArray(PackageItem item,
	                                CpioArchiveOutputStream cpioOut)
			throws IOException, FlatPackageAlgorithmException,
			FlatPackageXMLException {

		// Directories get no entry of their own; they show up only through the paths of the files
		// beneath them.
		if (!item.isDirectory()) {
			byte[] file = item.toByteArray();

			// C_ISREG marks a regular file and 0777 gives full permissions. Inside this branch the
			// directory check below never sets its bit.
			int mode = CpioConstants.C_ISREG | 0777;		// regular file, rwxrwxrwx

			if (item.isDirectory()) {
				mode |= CpioConstants.C_ISDIR;
			}

			CpioArchiveEntry entry = new CpioArchiveEntry(cpioFormat);

			// getPackagePath is absolute, e.g. "/App.app/Contents/Info.plist" for a file whose top
			// ancestor sits directly under an Archive.
			entry.setName(item.getPackagePath());
			entry.setSize(file.length);
			entry.setMode(mode);
			entry.setGID(0);
			entry.setUID(0);
			// cpio stores the time in seconds, so the milliseconds are divided by 1000, e.g.
			// 1700000000123 becomes 1700000000.
			entry.setTime(System.currentTimeMillis() / 1000);

			cpioOut.putArchiveEntry(entry);

			IOUtils.copy(new ByteArrayInputStream(file), cpioOut);
		}

		// Recursion runs for files and directories alike, so children of a non-directory item are
		// written too.
		if (item.getChildren().size() > 0) {
			for (PackageItem child : item.getChildren()) {
				toByteArray(child, cpioOut);
			}
		}
	}
}
