/*
 * Tests each archive writer and PackageInfo on its own, without a FlatPackage around them. XAR
 * output is parsed by XarReader, which also checks the header and every checksum. Cpio output is
 * un-gzipped and listed as a path-to-contents map. PackageInfo XML is parsed to a DOM and its
 * attributes are compared.
 */
package com.pelreren.flatpackage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The archive writers and PackageInfo, each used on its own.
 */
class ArchiveTest {
	@Test
	void xarArchiveWritesFilesAndDirectories() throws Exception {
		XARArchive archive = new XARArchive("x.xar", null);
		archive.add(new PackageFile("one", "first".getBytes()));
		archive.add(new PackageFile("dir", new PackageFile("two", "second".getBytes())));
		archive.add(new PackageFile("three", "third".getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		archive.writeToStream(out);

		XarReader xar = new XarReader(out.toByteArray());
		// topNames lists only direct children of the toc element, so the nested "two" shows up
		// under "dir" and not here.
		assertEquals(List.of("one", "dir", "three"), xar.topNames());
		assertEquals(List.of("two"), XarReader.names(xar.file("dir")));
		List<String> ids = xar.elements("file").stream().map(file -> file.getAttribute("id")).toList();
		// Ids follow document order of the file elements, which is a preorder walk: one=1, dir=2,
		// two=3 (inside dir), three=4.
		assertEquals(List.of("1", "2", "3", "4"), ids);
		// file() searches all file elements, nested ones included, so "two" is found by name even
		// though it sits inside "dir".
		assertArrayEquals("second".getBytes(), xar.data("two"));
		assertArrayEquals("third".getBytes(), xar.data("three"));
	}

	@Test
	void cpioArchiveWritesOneEntryPerFile() throws Exception {
		CPIOArchive archive = new CPIOArchive("c");
		archive.add(new PackageFile("top", "a".getBytes()));
		archive.add(new PackageFile("dir", new PackageFile("sub", new PackageFile("f", "b".getBytes()))));

		// The map must match exactly, so the folders "dir" and "dir/sub" produce no cpio entries
		// of their own. Only files appear, with full slash-joined paths starting at "/".
		assertEquals(Map.of("/top", "a", "/dir/sub/f", "b"), XarReader.cpio(archive.toByteArray()));

		CPIOArchive duplicate = new CPIOArchive("c");
		duplicate.add(new PackageFile("same", "a".getBytes()));
		duplicate.add(new PackageFile("same", "b".getBytes()));
		// Two files at the same path make the writer fail with IOException when the bytes are
		// built, not when the second file is added.
		assertThrows(IOException.class, duplicate::toByteArray);
	}

	@Test
	void cpioArchiveWithoutFilesIsEmpty() throws Exception {
		CPIOArchive folderOnly = new CPIOArchive("c");
		folderOnly.add(new PackageFile("dir", List.of()));

		assertTrue(XarReader.cpio(new CPIOArchive("c").toByteArray()).isEmpty());
		// Both an empty archive and one holding only an empty folder still give a valid gzip
		// stream with zero cpio entries.
		assertTrue(XarReader.cpio(folderOnly.toByteArray()).isEmpty());
	}

	/**
	 * Provider with a fixed identifier, the given items and a single empty preinstall script.
	 */
	static PackageInfoProvider provider(PackageItem... files) {
		return new PackageInfoProvider() {
			public String getPackageIdentifier() {
				return "com.example.info";
			}

			public Collection<? extends PackageItem> getFiles() {
				return List.of(files);
			}

			public Collection<? extends PackageScript> getScripts() {
				return List.of(new FlatPackageTest.Script("preinstall", ""));
			}
		};
	}

	@Test
	void packageInfoDescribesTheProvider() throws Exception {
		// The files hold 2048, 1024 and 1500 bytes. Rounding each up to whole kilobytes gives 2 +
		// 1 + 2 = 5, the expected installKBytes.
		PackageItem nested = new PackageFile("dir", new PackageFile("big", new byte[2048]), new PackageFile("dir2", new PackageFile("small", new byte[1024])));

		Element info = XarReader.xml(new PackageInfo(provider(nested, new PackageFile("top", new byte[1500]))).toByteArray());

		assertEquals("pkg-info", info.getTagName());
		assertEquals("2", info.getAttribute("format-version"));
		assertEquals("com.example.info", info.getAttribute("identifier"));
		assertEquals("1.0", info.getAttribute("version"));
		assertEquals("/", info.getAttribute("install-location"));
		assertEquals("root", info.getAttribute("auth"));
		Element payload = (Element) info.getElementsByTagName("payload").item(0);
		assertEquals("5", payload.getAttribute("installKBytes"));
		// Only the three files are counted; the folders "dir" and "dir2" are not.
		assertEquals("3", payload.getAttribute("numberOfFiles"));
		assertEquals("preinstall", ((Element) info.getElementsByTagName("preinstall").item(0)).getAttribute("file"));
	}

	@Test
	void packageInfoNamesAFileThatCannotBeRead() {
		// The subclass makes reading the file's bytes fail, so PackageInfo hits an IOException
		// while sizing the payload.
		PackageItem unreadable = new PackageFile("unreadable", false) {
			@Override
			public byte[] toByteArray() throws IOException {
				throw new IOException("gone");
			}
		};

		// The failure surfaces from the PackageInfo constructor as FlatPackageXMLException. The
		// message names the file even though it is nested inside "dir".
		FlatPackageXMLException e = assertThrows(FlatPackageXMLException.class, () -> new PackageInfo(provider(new PackageFile("dir", unreadable))));
		assertTrue(e.getMessage().contains("unreadable"), e.getMessage());
	}

	@Test
	void nullArchiveDropsEverything() throws Exception {
		// NullArchive discards both single items and lists, so nothing is written and no children
		// are kept.
		NullArchive archive = new NullArchive("n", false);
		archive.add(new PackageFile("f", "data".getBytes()));
		archive.add(List.of(new PackageFile("g", "more".getBytes())));
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		archive.writeToStream(out);

		assertEquals(0, out.size());
		assertTrue(archive.getChildren().isEmpty());
	}
}
