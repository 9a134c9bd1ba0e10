/*
 * Produces the PackageInfo XML for a package. The constructor copies the identifier, files and
 * scripts from a PackageInfoProvider. toByteArray then builds a pkg-info element with a fixed
 * version, install location / and root auth, a payload element holding the installed size and file
 * count, and a scripts element listing each script. The result is serialized as indented UTF-8
 * without an XML declaration.
 */
package com.pelreren.flatpackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PackageInfo extends PackageFile {

    private static Logger jamfLog = Logger.getLogger(PackageInfo.class);
	/**
	 * toString gives the lowercase value written into the auth attribute, so ROOT becomes root.
	 */
	enum Authorization {
		ROOT("root"),
		NONE("none");
		
		private String name;
		
		Authorization(String name) {
			this.name = name;
		}
		
		public String toString() {
			return this.name;
		}
	}
	
	protected String identifier;
	private String installLocation;
	private Authorization authorization;
	private List<PackageItem> payload;
	private List<PackageScript> scripts;
	
	public PackageInfo(PackageInfoProvider packageInfoProvider) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		super("PackageInfo", new byte[0]);
	

		identifier = packageInfoProvider.getPackageIdentifier();
		installLocation = "/";
		authorization = Authorization.ROOT;
		payload = new ArrayList<PackageItem>();
		// Both lists are copied, so items added to the provider afterwards do not appear in the
		// XML.
		payload.addAll(packageInfoProvider.getFiles());
		scripts = new ArrayList<PackageScript>();
		scripts.addAll(packageInfoProvider.getScripts());
		
		// Runs only after every field is set, since toByteArray reads them all; any error here
		// surfaces from the constructor as FlatPackageXMLException.
		this.setContents(this.toByteArray());
	}

	@Override
	public byte[] toByteArray() throws FlatPackageXMLException {
		// build the metadata xml string
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		    Document doc = docBuilder.newDocument();
		    
		    doc.setXmlStandalone(true);
		    
		    Element pkginfoTag = doc.createElement("pkg-info");

			pkginfoTag.setAttribute("format-version", "2");
			pkginfoTag.setAttribute("identifier", identifier);
			pkginfoTag.setAttribute("version", "1.0");
			pkginfoTag.setAttribute("install-location", installLocation);
			pkginfoTag.setAttribute("auth", authorization.toString());

			doc.appendChild(pkginfoTag);
			
			// compute the install size for the data
			Accumulator kilobytes = new Accumulator();
			Accumulator filecount = new Accumulator();
			// Only the provider's files are measured; scripts count toward neither total.
			for (PackageItem file : this.payload) {
				getSize(file, kilobytes, filecount);
			}
			
			Element payloadTag = doc.createElement("payload");
			payloadTag.setAttribute("installKBytes", Long.toString(kilobytes.value));
			payloadTag.setAttribute("numberOfFiles", Long.toString(filecount.value));

			pkginfoTag.appendChild(payloadTag);
				
			Element scriptsTag = doc.createElement("scripts");				
			for (PackageScript script : scripts) {
				// Each script becomes an element named after the script, so preinstall yields an
				// empty preinstall element whose file attribute is preinstall. A name that is not
				// a legal XML name makes createElement throw a DOMException, which passes through
				// uncaught.
				Element scriptTag = doc.createElement(script.getName());
				scriptTag.setAttribute("file", script.getName());
				scriptsTag.appendChild(scriptTag);
			}
			
			pkginfoTag.appendChild(scriptsTag);
			
			TransformerFactory transfac = TransformerFactory.newInstance();
		    Transformer trans = transfac.newTransformer();
		    trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		    // Output starts directly at pkg-info, with two-space indentation.
		    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		    trans.setOutputProperty(OutputKeys.INDENT, "yes");
		    trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    StreamResult result = new StreamResult(baos);
			DOMSource source = new DOMSource(doc);
		    trans.transform(source, result);
		    		
		    return baos.toByteArray();

		} catch (ParserConfigurationException e) {
		    jamfLog.error("Error Create PackageInfo XML", e);
			throw new FlatPackageXMLException(e.getLocalizedMessage());
		} catch (TransformerException e) {
		    jamfLog.error("Error Create PackageInfo XML", e);
			throw new FlatPackageXMLException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Mutable long counter that lets the recursive getSize add to totals shared across calls.
	 */
	private class Accumulator {
		public long value = 0;
		void increment() {
			this.value++;
		}
		
		void increment(long by) {
			this.value += by;
		}
	}
	
	/**
	 * Walks directories without counting them and counts each non-directory item once. For a
	 * directory holding a 100-byte file and a 3000-byte file, the totals become 1 + 3 = 4 KB and 2
	 * files.
	 */
	private void getSize(PackageItem item, Accumulator kilobytes, Accumulator filecount) throws FlatPackageXMLException {
		if (item.isDirectory()) {
			for (PackageItem child : item.getChildren()) {
				getSize(child, kilobytes, filecount);
			}
		} else {
			try{
				// Each file is rounded up to whole kilobytes: a 1023-byte file adds 1 KB, and 2500
				// bytes adds 3.
				kilobytes.increment((item.toByteArray().length + 1023) / 1024);
				filecount.increment();
			}
			catch (Exception t){
				jamfLog.error(t,t);
				throw new FlatPackageXMLException("Failed to calculate file size for file " + item.getName()); 
			}
		}
	}

	public Authorization getAuthorization() {
		return authorization;
	}
}
