/*
 * Base for signers: subclasses supply the private key and certificates, and createSignature
 * computes a SHA1withRSA signature over the given bytes.
 */
package com.pelreren.flatpackage;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.List;

public abstract class XARSignatureProvider {
	/**
	 * Any failure, including one from getSigningKey, surfaces as FlatPackageSignatureException
	 * with the cause kept.
	 */
	public byte[] createSignature(byte[] bytesToSign) throws FlatPackageSignatureException {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(getSigningKey());
			sig.update(bytesToSign);
			return sig.sign();
		} catch (Exception e) {
			throw new FlatPackageSignatureException("Problem creating signature for package", e);
		}
	}
	
	protected abstract PrivateKey getSigningKey() throws FlatPackageSignatureException;
	public abstract Certificate getSigningCertificate() throws FlatPackageSignatureException;
	public abstract List<? extends Certificate> getCertificates() throws FlatPackageSignatureException ;
}
