/*
 * Builds the encrypted parts of an authentication request: a random 256-bit AES session key, that
 * key wrapped with RSA under the public key of the certificate file named by the uidai.cert
 * property, AES encryption of data under the session key, and a SHA-256 digest. The caller
 * generates the key once and passes the same bytes to both encrypt methods, as fingerprintAuthXml
 * in eSignImplTest does for its Skey, Data and Hmac parts.
 */
package com.dalvetix.esign;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The Aadhaar auth crypto: a fresh AES-256 session key encrypts the PID block and its hash, and
 * the session key itself is encrypted to the UIDAI certificate that url.properties names as
 * uidai.cert.
 */
public class EncryptionUtil {

	static {
		// encryptUsingSessionKey names the "BC" provider, so it needs this registration to have
		// happened; without it getInstance throws NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}

	public byte[] generateSessionKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// With 256 bits, getEncoded returns a 32-byte key.
		generator.init(256);
		return generator.generateKey().getEncoded();
	}

	public byte[] encryptUsingPublicKey(byte[] data) throws IOException, GeneralSecurityException {
		PublicKey uidaiKey;
		// The certificate file is read again on every call, and the stream is closed before any
		// encryption takes place.
		try (InputStream in = new FileInputStream(ReadCertificateProperties.properties.getProperty("uidai.cert"))) {
			uidaiKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
		// PKCS#1 v1.5 padding caps the input at the modulus length minus 11 bytes. For example, a
		// 2048-bit key takes at most 245 bytes, so a 32-byte session key fits.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, uidaiKey);
		return cipher.doFinal(data);
	}

	public byte[] encryptUsingSessionKey(byte[] sessionKey, byte[] data) throws GeneralSecurityException {
		// The output is the input rounded up to the next 16-byte block. For example, a 32-byte
		// SHA-256 hash becomes 48 bytes, because a full padding block is added.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
		return cipher.doFinal(data);
	}

	public byte[] generateSha256Hash(byte[] message) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(message);
	}
}
