/*
 * Tests SignFile's XML signing, hashing and PDF verification, and the properties readers. Two
 * fixtures here are reused by the other test classes. pfx writes a PKCS#12 keystore holding a
 * fresh RSA key and a self-signed certificate. pdf builds an in-memory PDF with the com.lowagie
 * API. The XML test checks four things: the signature is enveloped, it carries the keystore's
 * certificate, it verifies, and it stops verifying once signed content changes.
 */
package com.dalvetix.esign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Every test is independent, and each writes its files only under a JUnit temporary directory.
 */
class SignFileTest {

	/**
	 * The same password protects both the keystore file and its key entry. eSignTest and
	 * eSignImplTest pass it along with the generated file.
	 */
	static final String PFX_PASSWORD = "secret";

	/** A PKCS#12 keystore with one RSA key and its self-signed certificate, as an ASP's PFX. */
	static Path pfx(Path dir) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test ASP");
		long now = System.currentTimeMillis();
		// Validity starts a minute back so a small clock difference can't make the certificate not
		// yet valid, and ends 86,400,000 ms (one day) later. Subject and issuer are the same name,
		// which makes the certificate self-signed.
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				name, BigInteger.ONE, new Date(now - 60_000), new Date(now + 86_400_000), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty keystore; setKeyEntry throws KeyStoreException on
		// an uninitialised one.
		store.load(null, null);
		// The signature test reads the certificate back under the alias "asp".
		store.setKeyEntry("asp", keys.getPrivate(), PFX_PASSWORD.toCharArray(), new Certificate[] { certificate });
		Path pfx = dir.resolve("asp.pfx");
		try (OutputStream out = Files.newOutputStream(pfx)) {
			store.store(out, PFX_PASSWORD.toCharArray());
		}
		return pfx;
	}

	/** A PDF with the given number of pages. */
	static byte[] pdf(int pages) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		com.lowagie.text.Document document = new com.lowagie.text.Document();
		// The writer must be bound before open so that output collects in the byte stream.
		PdfWriter.getInstance(document, out);
		document.open();
		for (int page = 1; page <= pages; page++) {
			// newPage does nothing while the current page is empty. The first pass therefore adds
			// no page, and each later pass starts a new one. For pages = 3 the result is exactly
			// three pages, each with one paragraph.
			document.newPage();
			document.add(new Paragraph("Page " + page));
		}
		document.close();
		return out.toByteArray();
	}

	@Test
	void signDataGivesAnEnvelopedSignatureThatVerifiesWithThePfxCertificate(@TempDir Path dir) throws Exception {
		Path pfx = pfx(dir);
		// signData returns the signed XML as bytes. The test parses them namespace-aware so that
		// the dsig Signature element can be found by namespace.
		byte[] signed = new SignFile().signData("<OTP uid=\"123412341234\" txn=\"1\"></OTP>", pfx.toString(), PFX_PASSWORD);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signed));
		Element signature = (Element) doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
		// The Signature element's parent is the root, which makes it an enveloped signature inside
		// the element it signs.
		assertEquals(doc.getDocumentElement(), signature.getParentNode());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(Files.newInputStream(pfx), PFX_PASSWORD.toCharArray());
		X509Certificate certificate = (X509Certificate) store.getCertificate("asp");
		XMLSignature xmlSignature = new XMLSignature(signature, "");
		assertEquals(certificate, xmlSignature.getKeyInfo().getX509Certificate());
		assertTrue(xmlSignature.checkSignatureValue(certificate));

		// Changing a signed attribute alters the recomputed digest, so a fresh XMLSignature over
		// the same element must then fail.
		doc.getDocumentElement().setAttribute("uid", "999999999999");
		assertFalse(new XMLSignature(signature, "").checkSignatureValue(certificate));
	}

	@Test
	void hashesAreTheDigestsOfTheText() throws Exception {
		SignFile signFile = new SignFile();
		// makeSHA1Hash and getSHA256 return lowercase hex, while createHAsh returns raw digest
		// bytes; hence the byte-array comparison against decoded hex.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", signFile.makeSHA1Hash("abc"));
		assertArrayEquals(Hex.decode("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
				signFile.createHAsh("SHA-256", "abc"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SignFile.getSHA256("abc"));
		// Empty input still yields a full 64-character hex digest rather than an empty string or
		// an exception.
		assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", SignFile.getSHA256(""));
	}

	@Test
	void anUnsignedPdfDoesNotVerify() throws Exception {
		// A freshly generated PDF has no signature fields, so verifyPdf returns false rather than
		// throwing.
		assertFalse(SignFile.verifyPdf(pdf(2)));
	}

	@Test
	void urlSettingsAreReadFromTheClasspath() {
		// The url properties on the test classpath point every endpoint at a local server, which
		// eSignImplTest reaches through SIGPATH.
		assertTrue(ReadURLProperties.getGENERATEOTP().startsWith("http://localhost:"));
		assertTrue(ReadURLProperties.getSIGNDOCUMENT().startsWith("http://localhost:"));
		assertTrue(ReadURLProperties.getEKYC().startsWith("http://localhost:"));
		assertEquals("asp.pfx", ReadCertificateProperties.getDSCertificatePath());
	}
}
