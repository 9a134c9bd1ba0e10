/*
 * Tests FlatPackage end to end: each test builds a package from a folder or from in-memory items,
 * writes it out and reads it back with XarReader. The checks cover the order of top-level entries,
 * the Payload and Scripts cpio contents, the PackageInfo XML, the signature and the HTTP headers.
 * Script and Signer are test doubles. Signer loads a PKCS12 store from the test classpath and can
 * be made to fail its key or certificate lookup, so the failure paths can be exercised.
 */
package com.pelreren.flatpackage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.w3c.dom.Element;

/**
 * The jobs of {@link FlatPackage}, each written to a stream and read back.
 */
class FlatPackageTest {
	/**
	 * Script whose contents are the string's bytes in the platform default charset.
	 */
	static class Script extends PackageScript {
		Script(String name, String contents) {
			super(name, contents.getBytes());
		}
	}

	/**
	 * Signature provider backed by the store loaded in the constructor. The two flags make
	 * getSigningKey or getSigningCertificate throw.
	 */
	static class Signer extends XARSignatureProvider {
		final KeyStore store;
		final boolean keyFails;
		final boolean certificateFails;

		Signer(boolean keyFails, boolean certificateFails) throws Exception {
			this.keyFails = keyFails;
			this.certificateFails = certificateFails;
			store = KeyStore.getInstance("PKCS12");
			// The store must be on the test classpath and hold an entry under alias "signer" with
			// the same password.
			try (InputStream in = getClass().getResourceAsStream("/signer.p12")) {
				store.load(in, "changeit".toCharArray());
			}
		}

		@Override
		protected PrivateKey getSigningKey() throws FlatPackageSignatureException {
			try {
				// The forced failure goes through the same catch as a real lookup error, so
				// callers see the same FlatPackageSignatureException either way.
				if (keyFails) throw new IllegalStateException("no key");
				return (PrivateKey) store.getKey("signer", "changeit".toCharArray());
			} catch (Exception e) {
				throw new FlatPackageSignatureException("key", e);
			}
		}

		@Override
		public Certificate getSigningCertificate() throws FlatPackageSignatureException {
			try {
				if (certificateFails) throw new IllegalStateException("no certificate");
				return store.getCertificate("signer");
			} catch (Exception e) {
				throw new FlatPackageSignatureException("certificate", e);
			}
		}

		@Override
		public List<? extends Certificate> getCertificates() throws FlatPackageSignatureException {
			// Returns the signing certificate twice; the signing test expects three
			// X509Certificate elements in the TOC, all equal to it.
			return List.of(getSigningCertificate(), getSigningCertificate());
		}
	}

	/**
	 * Writes the whole package to memory and returns the bytes for XarReader.
	 */
	static byte[] write(FlatPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.writeToStream(out);
		return out.toByteArray();
	}

	/**
	 * Package with one file nested in "dir" and a postinstall script. Each caller gets a fresh
	 * instance, so setters in one test don't leak into another.
	 */
	static FlatPackage inMemory() {
		FlatPackage pkg = new FlatPackage("p.pkg");
		pkg.add(new PackageFile("dir", new PackageFile("f.txt", "nested".getBytes())));
		pkg.addScript(new Script("postinstall", "#!/bin/sh\n"));
		return pkg;
	}

	@Test
	void packagesFolder(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("sub/deeper"));
		Files.write(dir.resolve("sub/a.txt"), "alpha".getBytes());
		Files.write(dir.resolve("sub/deeper/b.txt"), new byte[3000]);
		FlatPackage pkg = new FlatPackage("p.pkg", dir.toString());
		pkg.setPackageIdentifier("com.example.p");

		XarReader xar = new XarReader(write(pkg));

		assertEquals(List.of("Payload", "PackageInfo"), xar.topNames());
		// Paths are relative to the packaged folder with a leading "/", and the subfolders
		// themselves are not entries.
		assertEquals(Map.of("/sub/a.txt", "alpha", "/sub/deeper/b.txt", new String(new byte[3000])), XarReader.cpio(xar.data("Payload")));
		Element info = XarReader.xml(xar.data("PackageInfo"));
		assertEquals("com.example.p", info.getAttribute("identifier"));
		Element size = (Element) info.getElementsByTagName("payload").item(0);
		assertEquals("2", size.getAttribute("numberOfFiles"));
		// Worked numbers: 5 bytes round up to 1 KB and 3000 bytes to 3 KB, giving 4. Rounding the
		// 3005-byte total instead would give 3.
		assertEquals("4", size.getAttribute("installKBytes"));

		// The folder is read when the package is constructed, so a missing folder fails here with
		// IOException rather than at write time.
		assertThrows(IOException.class, () -> new FlatPackage("p.pkg", dir.resolve("missing").toString()));
	}

	@Test
	void packagesItemsAndScriptsHeldInMemory() throws Exception {
		XarReader xar = new XarReader(write(inMemory()));

		// Scripts sits between Payload and PackageInfo, and appears only because a script was
		// added.
		assertEquals(List.of("Payload", "Scripts", "PackageInfo"), xar.topNames());
		assertEquals(Map.of("/dir/f.txt", "nested"), XarReader.cpio(xar.data("Payload")));
		assertEquals(Map.of("/postinstall", "#!/bin/sh\n"), XarReader.cpio(xar.data("Scripts")));
		Element scripts = (Element) XarReader.xml(xar.data("PackageInfo")).getElementsByTagName("scripts").item(0);
		assertEquals("postinstall", ((Element) scripts.getElementsByTagName("postinstall").item(0)).getAttribute("file"));
	}

	@Test
	void metapackagePutsFilesStraightIntoTheXar() throws Exception {
		FlatPackage pkg = inMemory();
		pkg.setMetapackage(true);

		XarReader xar = new XarReader(write(pkg));

		// A metapackage has no Payload and no PackageInfo: the items become XAR directory and file
		// entries directly, while scripts are still packed into a Scripts cpio.
		assertEquals(List.of("dir", "Scripts"), xar.topNames());
		Element dir = xar.file("dir");
		assertEquals("directory", XarReader.text(dir, "type"));
		assertEquals(List.of("f.txt"), XarReader.names(dir));
		assertArrayEquals("nested".getBytes(), xar.data("f.txt"));
		assertEquals(Map.of("/postinstall", "#!/bin/sh\n"), XarReader.cpio(xar.data("Scripts")));
	}

	@Test
	void bomProviderGivesTheBomFile() throws Exception {
		FlatPackage pkg = inMemory();
		pkg.setBomProvider(new BOMProvider() {
			@Override
			protected byte[] getBytes() {
				return "bom bytes".getBytes();
			}
		});

		XarReader xar = new XarReader(write(pkg));

		// Bom is placed after Scripts and before PackageInfo.
		assertEquals(List.of("Payload", "Scripts", "Bom", "PackageInfo"), xar.topNames());
		assertArrayEquals("bom bytes".getBytes(), xar.data("Bom"));
	}

	@Test
	void signsTheTableOfContents() throws Exception {
		FlatPackage pkg = inMemory();
		Signer signer = new Signer(false, false);
		pkg.setSignatureProvider(signer);

		XarReader xar = new XarReader(write(pkg));

		Element signature = xar.elements("signature").get(0);
		assertEquals("RSA", signature.getAttribute("style"));
		// The signature follows the 20-byte SHA1 of the TOC at the start of the heap. 256 must
		// equal the length of the signature the stored key produces.
		assertEquals("20", XarReader.text(signature, "offset"));
		assertEquals("256", XarReader.text(signature, "size"));
		String certificate = Base64.getEncoder().encodeToString(signer.getSigningCertificate().getEncoded());
		List<String> certificates = xar.elements("X509Certificate").stream().map(Element::getTextContent).toList();
		assertEquals(List.of(certificate, certificate, certificate), certificates);
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(signer.getSigningCertificate().getPublicKey());
		// The signature covers the compressed TOC bytes exactly as stored in the file, not the
		// inflated XML.
		verifier.update(xar.tocCompressed);
		assertTrue(verifier.verify(xar.heap(20, 256)));
		Element payload = (Element) xar.file("Payload").getElementsByTagName("data").item(0);
		// File data starts after the checksum and signature: 20 + 256 = 276.
		assertEquals("276", XarReader.text(payload, "offset"));
	}

	@Test
	void failingSignatureProviderStillLeavesAReadablePackage() throws Exception {
		// Returns a 128-byte signature, shorter than the 256 bytes seen in the signing test.
		Signer shortKey = new Signer(false, false) {
			@Override
			public byte[] createSignature(byte[] bytesToSign) {
				return new byte[128];
			}
		};
		// Covers three cases: key lookup fails, both lookups fail, and a signature of the wrong
		// size. Each must still produce a package whose header, checksums and payload XarReader
		// accepts.
		for (Signer signer : List.of(new Signer(true, false), new Signer(true, true), shortKey)) {
			FlatPackage pkg = inMemory();
			pkg.setSignatureProvider(signer);

			XarReader xar = new XarReader(write(pkg));

			assertEquals(Map.of("/dir/f.txt", "nested"), XarReader.cpio(xar.data("Payload")));
		}
	}

	@Test
	void servesThePackageOverHttp() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = Mockito.mock(HttpServletResponse.class);
		// Stream that copies every byte into body; it is always ready and ignores the listener.
		Mockito.when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		});
		FlatPackage pkg = inMemory();

		pkg.writeToStream(response);

		XarReader xar = new XarReader(body.toByteArray());
		assertEquals(Map.of("/dir/f.txt", "nested"), XarReader.cpio(xar.data("Payload")));
		// The declared content length must equal the number of bytes actually written to the body.
		Mockito.verify(response).setContentLength(body.size());
		Mockito.verify(response).setContentType("application/AppleLink");
		Mockito.verify(response).setHeader("Content-Disposition", "attachment; filename=\"p.pkg\"");
	}
}
