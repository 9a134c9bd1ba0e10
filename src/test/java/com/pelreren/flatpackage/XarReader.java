/*
 * Reads XAR bytes back for the tests. The constructor parses the fixed 28-byte header, inflates
 * the TOC into a DOM, and asserts that the heap starts with the SHA1 of the compressed TOC. It
 * also asserts that every file with data has matching checksums, so any constructed reader has
 * already validated the whole archive. The other members find file elements by name and slice heap
 * bytes by TOC offsets; static helpers parse standalone XML and gzipped cpio archives.
 */
package com.pelreren.flatpackage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper: reads back a XAR archive as the jobs describe it, checking its header and every
 * checksum on the way, and reads gzipped cpio archives.
 */
class XarReader {
	/**
	 * The whole archive; heap is the index in it where the heap starts, just past the compressed
	 * TOC.
	 */
	final byte[] bytes;
	final byte[] tocCompressed;
	final Document toc;
	final int heap;

	XarReader(byte[] bytes) throws Exception {
		this.bytes = bytes;
		ByteBuffer header = ByteBuffer.wrap(bytes);
		// Header layout: magic int, header size short, version short, compressed and uncompressed
		// TOC lengths as longs, and checksum algorithm int. That is 4+2+2+8+8+4 = 28 bytes.
		assertEquals(0x78617221, header.getInt());	// "xar!"
		assertEquals(28, header.getShort());
		assertEquals(1, header.getShort());
		int compressedLength = (int) header.getLong();
		long length = header.getLong();
		assertEquals(1, header.getInt());	// SHA1
		heap = 28 + compressedLength;
		tocCompressed = Arrays.copyOfRange(bytes, 28, heap);
		// Inflater without the nowrap flag expects zlib-wrapped data.
		Inflater inflater = new Inflater();
		inflater.setInput(tocCompressed);
		byte[] xml = new byte[(int) length];
		// The buffer is sized to the declared uncompressed length, and inflate must fill it
		// exactly.
		assertEquals(length, inflater.inflate(xml));
		// xml() returns the root element, so its owner gives the Document.
		toc = xml(xml).getOwnerDocument();
		assertArrayEquals(sha1(tocCompressed), heap(0, 20));
		for (Element file : elements("file")) {
			if (file.getElementsByTagName("data").getLength() > 0) {
				byte[] data = data(file);
				assertEquals(HexFormat.of().formatHex(sha1(data)), text(file, "extracted-checksum"));
				// Checking both checksums against the same stored bytes means entries are expected
				// to be stored unencoded.
				assertEquals(HexFormat.of().formatHex(sha1(data)), text(file, "archived-checksum"));
			}
		}
	}

	byte[] heap(long offset, long size) {
		// Offsets are relative to the heap start, not the file start; casts limit this to archives
		// under 2 GB.
		return Arrays.copyOfRange(bytes, heap + (int) offset, heap + (int) (offset + size));
	}

	List<Element> elements(String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = toc.getElementsByTagName(tag);
		// getElementsByTagName returns matches in document order, nested ones included.
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	/** Names of the files directly under the given element, in TOC order. */
	static List<String> names(Element parent) {
		List<String> names = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Only direct element children named "file" count; whitespace text nodes and other
			// elements are skipped.
			if ("file".equals(nodes.item(i).getNodeName())) names.add(text((Element) nodes.item(i), "name"));
		}
		return names;
	}

	List<String> topNames() {
		return names(elements("toc").get(0));
	}

	Element file(String name) {
		for (Element file : elements("file")) {
			// First match in document order, nested files included. It returns null when no file
			// has the name, so data(String) then throws NullPointerException.
			if (name.equals(text(file, "name"))) return file;
		}
		return null;
	}

	byte[] data(String name) {
		return data(file(name));
	}

	private byte[] data(Element file) {
		Element data = (Element) file.getElementsByTagName("data").item(0);
		return heap(Long.parseLong(text(data, "offset")), Long.parseLong(text(data, "size")));
	}

	static String text(Element parent, String tag) {
		// Returns the first descendant with the tag; a missing tag throws NullPointerException.
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}

	static Element xml(byte[] bytes) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
	}

	/** Entry names and contents of a gzipped odc cpio. */
	static Map<String, String> cpio(byte[] gzipped) throws IOException {
		Map<String, String> entries = new HashMap<>();
		try (CpioArchiveInputStream in = new CpioArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(gzipped)))) {
			CpioArchiveEntry entry;
			while ((entry = in.getNextCPIOEntry()) != null) {
				// Each entry must be in old portable ASCII (odc) format.
				assertEquals(CpioArchiveEntry.FORMAT_OLD_ASCII, entry.getFormat());
				// Contents are decoded with the platform default charset; a later entry with the
				// same name replaces an earlier one.
				entries.put(entry.getName(), new String(in.readAllBytes()));
			}
		}
		return entries;
	}

	static byte[] sha1(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA1").digest(data);
	}
}
