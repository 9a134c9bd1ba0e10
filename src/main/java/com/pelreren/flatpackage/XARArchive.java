/*
 * Serializes the archive's package items into a byte layout that starts with the "xar!" magic: a
 * 28-byte big-endian header, a zlib-compressed XML table of contents, then a SHA-1 checksum of
 * that compressed TOC and, when a signature provider is set, a 256-byte RSA signature slot. Each
 * TOC build first rewraps every item as an XARFile, assigning depth-first ids and heap offsets.
 * The XML then records each file's metadata, its checksums and its offset, shifted past the
 * checksum and signature slots. toByteArray drives the whole path, and the files list with each
 * XARFile's id and offset is rebuilt on every TOC build. If SHA-1 is unavailable, the TOC is
 * rebuilt without its checksum and signature entries, and the header records that no checksum
 * follows.
 */
package com.pelreren.flatpackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XARArchive extends Archive {
	
	private static Logger jamfLog = Logger.getLogger(XARArchive.class);
	
	/**
	 * Length in bytes of a SHA-1 digest: the size of the checksum slot at heap offset 0 and the
	 * first part of the shift added to every file offset.
	 */
	private static final int CHECKSUM_LENGTH = 20;
	/**
	 * Bytes reserved for the signature right after the checksum; when toByteArray signs, it writes
	 * exactly this many bytes so the TOC's declared offsets hold.
	 */
	private static final int SIGNATURE_LENGTH = 256;
	
	//Instance Variables
	private LinkedList<XARFile> files;
	/**
	 * Optional; when null the TOC has no signature node and no signature bytes are written, so
	 * file data starts right after the 20-byte checksum.
	 */
	private XARSignatureProvider signatureProvider;
	
	/**
	 * Each constant's name serves both as the MessageDigest algorithm name and as the style
	 * attribute of the file checksum elements in the TOC.
	 */
	public enum HashAlgorithm
	{
		SHA1("SHA1"),
		SHA256("SHA256");
		
		private String name;
		HashAlgorithm(String name){this.name=name;}
		@Override
		public String toString(){return name;}
	}
	
	/**
	 * The MIME type is written as the style attribute of each file's encoding element; only GZIP
	 * makes archiveData compress.
	 */
	public enum EncodingType
	{
		NONE("application/octet-stream"),
		GZIP("application/x-gzip");
		
		private String mimeType;
		EncodingType(String mimeType){this.mimeType=mimeType;}
		public String mimeType(){return mimeType;}
	}
	
	/**Construct an empty XARArchive */
	public XARArchive(XARSignatureProvider signatureProvider){this(null,signatureProvider);}
	/**Construct an XARArchive with a given name*/
	public XARArchive(String name, XARSignatureProvider signatureProvider) {
		super(name,false);
		this.signatureProvider = signatureProvider;
	}
	
	/**
	 * Deflates into a buffer as long as the uncompressed TOC, then copies just the bytes produced
	 * into an exact-length array; Deflater's default settings give zlib-wrapped output.
	 */
	private byte[] compressTOC(byte[] toc){
		//Compress the TOC
		byte[] tocCompressed = new byte[toc.length];
		Deflater compresser = new Deflater();
		compresser.setInput(toc);
		compresser.finish();
		int tocCompressedLength = compresser.deflate(tocCompressed);
		byte[] tempTOCCompressed = new byte[tocCompressedLength];
		for(int i=0;i<tocCompressedLength;i++){
			tempTOCCompressed[i]=tocCompressed[i];
		}
		return tempTOCCompressed;
	}

	@Override
	public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {

		// Built with the checksum entry (and the signature entry when a provider is set) first,
		// because the digest below is taken over this compressed form.
		byte[] toc = getTableOfContentsXML(true);
		
		byte[] tocCompressed = compressTOC(toc);
		
		
		
		//Get the checksum
		byte[] checksum = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			// The digest covers the compressed TOC bytes exactly as they are written after the
			// header, the same bytes the provider signs below.
			checksum = md.digest(tocCompressed);
		} catch (NoSuchAlgorithmException e) {
			jamfLog.error("Unable to create SHA1 checksum of the QuickAdd package");
			jamfLog.debug("Exception", e);
		}
		
		//If we were unable to do the checksum, we need to recreate the toc without the signature.  
		if(checksum==null) {
			// The rebuild drops the checksum and signature nodes and their 20- and 256-byte shifts
			// from every file offset, matching the bare layout written below.
			toc = getTableOfContentsXML(false);
			tocCompressed = compressTOC(toc);
		}
		
		//Create the XAR Header.  -------------------------------------
		short headerSize = 28;
		// Fixed 28-byte header that also stores its own size; ByteBuffer is big-endian by default,
		// and each field is converted explicitly as well.
		ByteBuffer header = ByteBuffer.allocate(headerSize);
		
		header.put((byte)'x');//0 Byte
		header.put((byte)'a');//1 Byte
		header.put((byte)'r');//2 Byte
		header.put((byte)'!');//3 Byte
		header.put(FlatPackageUtils.toByteArray(headerSize,ByteOrder.BIG_ENDIAN));//4-5 Bytes
		header.put(FlatPackageUtils.toByteArray((short)1,ByteOrder.BIG_ENDIAN));//6-7 Bytes
		// Example: a 1,000-byte TOC that deflates to 300 bytes stores 300 here and 1,000 in the
		// next field, so a reader knows how much to read and how large a buffer to inflate into.
		header.put(FlatPackageUtils.toByteArray((long)tocCompressed.length,ByteOrder.BIG_ENDIAN));//8-15 Bytes
		header.put(FlatPackageUtils.toByteArray((long)toc.length,ByteOrder.BIG_ENDIAN));//16-23 Bytes
		// 1 tells a reader that a SHA-1 checksum follows the TOC; 0 pairs with the rebuilt TOC
		// that declares no checksum.
		header.put(FlatPackageUtils.toByteArray(checksum==null?0:1,ByteOrder.BIG_ENDIAN));//24-27 Bytes
		//-------------------------------------------------------------
		
		
		//assemble the archive ----------
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// The order is fixed: header, then compressed TOC, then the checksum at heap offset 0 and
		// the signature at heap offset 20, as the TOC declares them.
		baos.write(header.array());
		baos.write(tocCompressed);
		
		if(checksum!=null) {
			baos.write(checksum);
		}
		
		try {					
			//Write out the signature.
			if (checksum!=null && signatureProvider != null) {
				// Signs the compressed TOC, the same bytes the checksum covers.
				byte[] signature = signatureProvider.createSignature(tocCompressed);
				
				// A wrong length is logged, and the signature is cut or padded with zeros to the 256
				// bytes the TOC declared, so the file offsets that follow stay right.
				if(signature.length!=SIGNATURE_LENGTH){
					jamfLog.error("Signature length does not match what we expected (" + SIGNATURE_LENGTH + ")");
				}
				
				// For example, a 128-byte signature is followed by 128 zero bytes.
				baos.write(Arrays.copyOf(signature, SIGNATURE_LENGTH));
			}
			
		}catch(Exception e){
			jamfLog.error("Error signing QuickAdd package");
			jamfLog.debug("Exception", e);
			// Fills the space the TOC declared, so the file offsets that follow stay right.
			baos.write(new byte[SIGNATURE_LENGTH]);
		}
		return baos.toByteArray();
	}

	
	// TOC PRODUCING ---------------------------------------------------------------------------------------------------
	private byte[] getTableOfContentsXML(boolean shouldIncludeChecksum) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException{
		//Setup the data for the XAR file
		recalculateXARFiles();
		
		// Rebuilds the XARFile tree first so ids and heap offsets are fresh, then builds xar/toc
		// as a DOM. Any exception, including DOM and transformer ones, is logged and rethrown as
		// FlatPackageXMLException carrying only its message.
		try
		{
			///Get a new XML document
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			doc.setXmlStandalone(true);
			
			//Transform and assemble the main document
			Element xar = doc.createElement("xar");
			doc.appendChild(xar);
			
			//Create the Table of Contents
			Element toc = doc.createElement("toc");
			xar.appendChild(toc);
			
			//Write out to the toc the Checksum and Creation time.
			long offsetSize = 0;
			
			// offsetSize counts the heap bytes that precede file data: 20 with a checksum, 276
			// once the signature slot is added, and 0 without either.
			if(shouldIncludeChecksum) {
				offsetSize+=CHECKSUM_LENGTH;
				//Add the Checksum XML node
				Element checkSum = doc.createElement("checksum");
				checkSum.setAttribute("style", "sha1");
				toc.appendChild(checkSum);
				
				//Checksum Offset
				Element checkSumOffset = doc.createElement("offset");
				Text checkSumOffsetText = doc.createTextNode("0");
				checkSumOffset.appendChild(checkSumOffsetText);
				checkSum.appendChild(checkSumOffset);
				
				//Checksum Size
				Element checkSumSize = doc.createElement("size");
				Text checkSumSizeText = doc.createTextNode(Integer.toString(CHECKSUM_LENGTH));
				checkSumSize.appendChild(checkSumSizeText);
				checkSum.appendChild(checkSumSize);
				
				
				//Add the signature XML node
				if (shouldIncludeChecksum && signatureProvider!=null) {
					try {
						Element signature = doc.createElement("signature");
						signature.setAttribute("style", "RSA");
						toc.appendChild(signature);
						
						//Add the offset, this is the end of the checksum
						Element signatureOffset = doc.createElement("offset");
						// At this point offsetSize is 20, so the signature sits immediately after
						// the checksum.
						Text signatureOffsetText = doc.createTextNode(Long.toString(offsetSize));
						signatureOffset.appendChild(signatureOffsetText);
						signature.appendChild(signatureOffset);
						
						//Add the size of the signature
						Element signatureSize = doc.createElement("size");
						Text signatureSizeText = doc.createTextNode(Integer.toString(SIGNATURE_LENGTH));
						signatureSize.appendChild(signatureSizeText);
						signature.appendChild(signatureSize);
						
						//increase the offset here so we get the right offset into the file
						offsetSize += SIGNATURE_LENGTH;
						
						//Add the key info
						Element keyInfo = doc.createElement("KeyInfo");
						keyInfo.setAttribute("xmlns", "http://www.w3.org/2000/09/xmldsig#");
						signature.appendChild(keyInfo);
						
						//Add the X509Data
						Element x509Data = doc.createElement("X509Data");
						keyInfo.appendChild(x509Data);
						
						//Add the data for the certificate
						Element x509Certificate = doc.createElement("X509Certificate");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Encoding mode with a line length of -1, so the certificate's encoded
						// bytes come out as one unbroken base64 string.
						Base64OutputStream b64os = new Base64OutputStream(baos,true,-1,"".getBytes());
						
						b64os.write(signatureProvider.getSigningCertificate().getEncoded());
						// Closing flushes the final base64 block into baos before its contents are
						// read.
						b64os.close();
						Text x509CertificateCertData = doc.createTextNode(new String(baos.toByteArray()));
						x509Certificate.appendChild(x509CertificateCertData);
						x509Data.appendChild(x509Certificate);
						
						//Add all other certificates related to the signing cert
						try {
							// Extra certificates follow the signing certificate in list order; a
							// failure here is logged, keeps the ones already added and keeps the
							// signature node.
							for(Certificate cert : signatureProvider.getCertificates()) {
								x509Certificate = doc.createElement("X509Certificate");
								baos = new ByteArrayOutputStream();
								b64os = new Base64OutputStream(baos, true, -1, "".getBytes());

								b64os.write(cert.getEncoded());
								b64os.close();

								x509CertificateCertData = doc.createTextNode(new String(baos.toByteArray()));
								x509Certificate.appendChild(x509CertificateCertData);
								x509Data.appendChild(x509Certificate);
							}
						}catch(Exception e) {
							jamfLog.error("Error loading WWDR certificate from the filesystem");
							jamfLog.debug("Exception", e);
						}

					}catch(Exception e){
						jamfLog.error("Error signing QuickAdd package");
						jamfLog.debug("Exception", e);
					}
				}
			}
			
			//Add the Creation Time XML node.
			Element creationTime = doc.createElement("creation-time");
			// Local time without a zone suffix, taken when the TOC is built, so the TOC bytes
			// depend on when they are produced.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Text creationTimeText = doc.createTextNode(format.format(new Date()));
			creationTime.appendChild(creationTimeText);
			toc.appendChild(creationTime);
			
			//Recursively insert all top level files
			for(XARFile file : files) {
				// Every top-level file gets the same offsetSize, and the recursive call adds it to
				// each file's heap-relative offset.
				getTableOfContentsXML(doc,toc,file,offsetSize);
			}
			
			///Write XML to new stream
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			
			trans.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(baos);
			DOMSource source = new DOMSource(doc);
			// These serialized bytes are what compressTOC deflates and what the header reports as
			// the uncompressed length.
			trans.transform(source, result);
			
            return baos.toByteArray();
			
		} catch (Exception e) {
			jamfLog.error("Error creating XAR table of contents",e);
			throw new FlatPackageXMLException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Appends one file element under parent with its fixed ownership fields. Directories recurse
	 * and get no data node; regular files get a data node that describes their bytes in the heap.
	 */
	private void getTableOfContentsXML(Document doc, Node parent, XARFile file, long offsetSize) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		Element fileTag = doc.createElement("file");
		fileTag.setAttribute("id", Integer.toString(file.id));
		parent.appendChild(fileTag);
		
		//Add the name
		Element name = doc.createElement("name");
		Text nameText = doc.createTextNode(file.getName());
		name.appendChild(nameText);
		fileTag.appendChild(name);
		
		//Add the type
		Element type = doc.createElement("type");
		Text typeText = doc.createTextNode(file.type);
		type.appendChild(typeText);
		fileTag.appendChild(type);
		
		//Add the Mode
		Element mode = doc.createElement("mode");
		// The mode integer is written as its decimal digits, so 755 appears as "755".
		Text modeText = doc.createTextNode(Integer.toString(file.mode));
		mode.appendChild(modeText);
		fileTag.appendChild(mode);
		
		//Add the UID
		Element uid = doc.createElement("uid");
		Text uidText = doc.createTextNode(Integer.toString(file.uid));
		uid.appendChild(uidText);
		fileTag.appendChild(uid);
		
		//Add the User
		Element user = doc.createElement("user");
		Text userText = doc.createTextNode(file.user);
		user.appendChild(userText);
		fileTag.appendChild(user);
		
		//Add the GID
		Element gid = doc.createElement("gid");
		Text gidText = doc.createTextNode(Integer.toString(file.gid));
		gid.appendChild(gidText);
		fileTag.appendChild(gid);
		
		//Add the Group
		Element group = doc.createElement("group");
		Text groupText = doc.createTextNode(file.group);
		group.appendChild(groupText);
		fileTag.appendChild(group);
		
		if(file.isDirectory()) {
			//Recursively insert each child into the xml file.
			for(XARFile child : file.getChildren(XARFile.class)) {
				getTableOfContentsXML(doc,fileTag,child,offsetSize);
			}
			
		} else {
			Element data = doc.createElement("data");
			fileTag.appendChild(data);
				
			//Add the extractedChecksum
			Element echecksum = doc.createElement("extracted-checksum");
			// extracted-checksum hashes the item's original bytes and archived-checksum the bytes
			// as stored; with NONE encoding the two are equal.
			echecksum.setAttribute("style", file.extractedChecksum.algorithm.toString());
			Text echecksumText = doc.createTextNode(file.extractedChecksum.toString());
			echecksum.appendChild(echecksumText);
			data.appendChild(echecksum);
				
			//Add the archivedChecksum
			Element achecksum = doc.createElement("archived-checksum");
			achecksum.setAttribute("style", file.archivedChecksum.algorithm.toString());
			Text achecksumText = doc.createTextNode(file.archivedChecksum.toString());
			achecksum.appendChild(achecksumText);
			data.appendChild(achecksum);
				
			//Add the size
			Element size = doc.createElement("size");
			// Both size and length come from the archived bytes, so they equal the extracted size
			// only when no compression was applied.
			Text sizeText = doc.createTextNode(Long.toString(file.archivedData.length));
			size.appendChild(sizeText);
			data.appendChild(size);
				
			//Add the offset
			Element offset = doc.createElement("offset");
			// Example: with a checksum and a signature, a file at heap-relative offset 100 is
			// written as 376.
			Text offsetText = doc.createTextNode(Long.toString(offsetSize + file.offset));
			offset.appendChild(offsetText);
			data.appendChild(offset);

			//Add the encoding
			Element encoding = doc.createElement("encoding");
			encoding.setAttribute("style", file.encoding.mimeType());
			data.appendChild(encoding);
				
			//Add the length
			Element length = doc.createElement("length");
			Text lenghtText = doc.createTextNode(Long.toString(file.archivedData.length));
			length.appendChild(lenghtText);
			data.appendChild(length);
		}
	}
	
	
	/**
	 * Starts ids at 1 and heap offsets at 0 and wraps each direct child, so the walk below numbers
	 * items depth-first in child order.
	 */
	private void recalculateXARFiles() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		files = new LinkedList<XARFile>();
		XARFilePosition position = new XARFilePosition();
		for(PackageItem item : getChildren()) {
			recalculateXARFiles(new XARFile(item),position);
		}
	}
	
	private void recalculateXARFiles(XARFile file, XARFilePosition position) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		
		//If the parent is null, it was a top level.  Add it to files.
		if (file.getParent() == null){
			files.add(file);
		}
		
		//Set the location of data. This will be used when creating the TOC xml document.
		if(!file.isDirectory()) {
			// Only regular files take heap space. Example: a directory (id 1) holding a 40-byte
			// file a and a 10-byte file b gives a offset 0 with id 2, and b offset 40 with id 3;
			// the next file starts at 50.
			file.offset=position.offset;
			position.offset += file.archivedData.length;
		}
		
		//Give each file a unique id.
		file.id = position.id++;
		
		if(file.isDirectory()) {
			for(XARFile child : file.getChildren(XARFile.class)) {
				recalculateXARFiles(child, position);
			}
		}
	}
	
	
	/** This is a class to keep track of offsets of each file. */
	private static class XARFilePosition {
		/**
		 * One instance is shared across the whole recursion, so ids stay unique and offsets stay
		 * contiguous.
		 */
		protected int id=1;
		protected long offset=0;
	}
	
	
	
	
	/**
	 * Snapshot of a PackageItem with a fixed root/wheel owner and mode, its archived bytes and
	 * both checksums; directories copy their children recursively.
	 */
	protected static class XARFile extends PackageItem {
		private Long offset=0L;
		private Integer id=0;
		private EncodingType encoding=EncodingType.NONE;
		
		private String type;
		private Integer mode;
		private Integer uid;
		private String user;
		private Integer gid;
		private String group;
		
		private byte[] archivedData;
		
		private HashAlgorithm hashAlgorithm = HashAlgorithm.SHA1;
		private XARFileChecksum extractedChecksum;
		private XARFileChecksum archivedChecksum;
		
		/**
		 * The item's bytes are read twice: once to archive them and once for the extracted
		 * checksum.
		 */
		public XARFile(PackageItem item) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
			super(item.getName(),item.isDirectory());
			
			type = isDirectory()?"directory":"file";
			mode = 755;
			uid = 0;
			user = "root";
			gid = 0;
			group = "wheel";
			
			if(isDirectory()) {
				for(PackageItem child : item.getChildren()){
					add(new XARFile(child));
				}
			} else {
				archivedData = archiveData(item.toByteArray());
				extractedChecksum = new XARFileChecksum(hashAlgorithm,item.toByteArray());
				archivedChecksum = new XARFileChecksum(hashAlgorithm,archivedData);
			}
		}
		
		
		/** Compresses the data using the archive's encoding
		 * @param data Data to archive.
		 * @return Compressed data.
		 */
		private byte[] archiveData(byte[] data) {
			// Returns data unchanged unless encoding is GZIP; on an IOException it logs and also
			// returns the raw bytes.
			try {
				if (encoding != EncodingType.GZIP) {
					return data;
				}
				ByteArrayOutputStream gzipOutputStream = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(gzipOutputStream);
				gzip.write(data);
				gzip.close();
				return gzipOutputStream.toByteArray();
			}catch (IOException e) {
				jamfLog.warn(encoding + " compression failed. Switching to " + EncodingType.NONE);
				return data;
			}
		}

		@Override
		public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
			// Directories have no archived bytes and report an empty array.
			return archivedData==null?new byte[0]:archivedData;
		}
	}
	
	
	
	
	/**
	 * Holds one digest of a byte array and renders it as lowercase hex for the TOC.
	 */
	private static class XARFileChecksum 
	{
		private MessageDigest md;
		private byte[] checksum;
		private HashAlgorithm algorithm;
		
		public XARFileChecksum(HashAlgorithm hashAlgorithm, byte[] data) throws FlatPackageAlgorithmException
		{
			try {
				algorithm = hashAlgorithm;
				md = MessageDigest.getInstance(algorithm.toString());
				checksum = md.digest(data);
			} catch (NoSuchAlgorithmException e) {
				jamfLog.warn("The algorithm " + hashAlgorithm.toString() + " is not avaiable. Trying others...");
				// Falls back through the constants in declaration order, SHA1 then SHA256, and
				// keeps the first that works; md is reset to null on each failure, so the check
				// below throws only if every one fails.
				for(HashAlgorithm alg : HashAlgorithm.values()){
					try {
						md = MessageDigest.getInstance(alg.toString());
						checksum = md.digest(data);
						break;
					} catch (NoSuchAlgorithmException e1){
						md = null;
					}
				}
				
				if(md==null)
					throw new FlatPackageAlgorithmException("Unable to create XAR checksum with any of the following algorithms: "+HashAlgorithm.values()+".");
			}
		}
		
		@Override
		public String toString() {
			String result="";
			for(int i=0; i<checksum.length; i++) {
		        // Adding 0x100 forces three hex digits and substring(1) keeps the low two: 0x0a
		        // becomes "10a" then "0a", and -1 masks to 255, then "1ff", then "ff".
		        result += Integer.toString( ( checksum[i] & 0xff ) + 0x100, 16).substring( 1 );
		    }
			return result;
		}
	}
}
