/*
 * Drives eSignImpl end to end against an EspStandIn server loaded from stubs/esp/residents.txt. It
 * covers OTP requests, bulk and single PDF signing, signing with a caller-built biometric Auth XML
 * or an eKYC response, text signing, two-step PDF signing and raw HTTP posting. All tests share
 * one server, one eSignImpl built on a freshly generated PFX, and a System.out replaced by a
 * buffer for the whole class, because the server delivers each OTP by printing it. Each test that
 * needs an OTP calls otp, which requests one and reads the newest code from that buffer, so test
 * order does not matter.
 */
package com.dalvetix.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import esp.EspStandIn;

/** The network jobs, run against the eSign service stand-in, through eSignImpl as the eSign facade calls it. */
class eSignImplTest {

	/**
	 * fingerprint() takes its template from the third line of residents.txt, and the tests use
	 * that template for this number.
	 */
	static final String UID = "123412341234";
	static final String ASP_ID = "ASP-TEST";
	/**
	 * This is read from the url properties when the class loads. Besides serving as the signing
	 * URL, its port is reused in the proxy test to reach the same local server.
	 */
	static final String SIGPATH = ReadURLProperties.getSIGNDOCUMENT();

	@TempDir
	static Path dir;
	static EspStandIn esp;
	static eSignImpl impl;
	/**
	 * The buffer is never cleared and so accumulates every OTP printed during the run, which is
	 * why otp() keeps the last match.
	 */
	static final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	static PrintStream stdout;

	@BeforeAll
	static void start() throws Exception {
		stdout = System.out;
		// autoFlush is true, so each line the server prints reaches sms at once, before otp()
		// searches it.
		System.setOut(new PrintStream(sms, true));
		esp = new EspStandIn(Paths.get("stubs/esp/residents.txt"));
		// An empty proxy host, port 0 and false as the last argument send requests straight to the
		// server rather than through a proxy.
		impl = new eSignImpl(SignFileTest.pfx(dir).toString(), SignFileTest.PFX_PASSWORD, "", 0, false);
	}

	@AfterAll
	static void stop() {
		// The server is stopped before the real stdout is restored, so any last output still goes
		// to the buffer.
		esp.stop();
		System.setOut(stdout);
	}

	/** Asks for an OTP and reads it where the stand-in sends it, on standard output. */
	static String otp(String uid) throws Exception {
		ServiceReturn result = impl.generateOTP(uid, ASP_ID, SIGPATH);
		assertEquals("Success", result.getStatus(), result.getErrorMessage());
		// Earlier codes for the same number stay in the buffer, so the loop keeps the last find.
		// For example, after two requests it returns the second code. \d{6} accepts only six-digit
		// codes.
		Matcher sent = Pattern.compile("OTP for " + uid + ": (\\d{6})").matcher(sms.toString());
		String otp = null;
		while (sent.find()) {
			otp = sent.group(1);
		}
		return otp;
	}

	static eSignInputs input(int pages, eSignImpl.PageTobeSigned page, String pagenumbers) {
		return new eSignInputs(Base64.toBase64String(SignFileTest.pdf(pages)), "Pune", "Agreement", false, page,
				eSignImpl.Coordinates.BottomRight, pagenumbers, "Asha Verma");
	}

	/** The pages that carry an annotation (a signature box). */
	static Set<Integer> boxedPages(byte[] pdf) throws IOException {
		PdfReader reader = new PdfReader(pdf);
		Set<Integer> pages = new TreeSet<>();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			// getAsArray returns null when a page has no /Annots key. A page counts only if the
			// array exists and is non-empty.
			PdfArray annotations = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
			if (annotations != null && annotations.size() > 0) {
				pages.add(page);
			}
		}
		return pages;
	}

	/** The files in folder, by name. */
	static List<Path> files(Path folder) throws IOException {
		try (var listing = Files.list(folder)) {
			// Sorting by path makes index 0 the alphabetically first file and lets two listings be
			// compared with equals. try-with-resources closes the directory stream.
			return listing.sorted().collect(Collectors.toList());
		}
	}

	/** The fingerprint enrolled for UID in the stand-in's residents. */
	static String fingerprint() throws IOException {
		// Takes line index 2 and splits it on the literal pipe, then returns field index 5; for a
		// line "a|b|c|d|e|f" that is "f".
		return Files.readAllLines(Paths.get("stubs/esp/residents.txt")).get(2).split("\\|")[5];
	}

	static void assertSignedPdfs(ServiceReturn result, int count) throws Exception {
		// Passing the error message as the assertion text shows the service's reason if the status
		// is not Success.
		assertEquals("Success", result.getStatus(), result.getErrorMessage());
		assertEquals(count, result.getSignedPDFContentArr().size());
		for (String pdf : result.getSignedPDFContentArr()) {
			assertTrue(SignFile.verifyPdf(Base64.decode(pdf)));
		}
	}

	@Test
	void generateOtpReturnsTheServiceTxn() throws Exception {
		ServiceReturn result = impl.generateOTP(UID, ASP_ID, SIGPATH);
		assertEquals("Success", result.getStatus());
		assertEquals("NA", result.getErrorCode());
		// This ties the returned txn number to the request actually sent, because it appears as
		// the txn attribute of the request XML.
		assertTrue(result.getRequestXML().contains("txn=\"" + result.getTxnNo() + "\""));
		assertTrue(sms.toString().contains("OTP for " + UID + ": "));

		// A number absent from residents.txt is reported in the result, not thrown, with the
		// server's code and message. This OTP failure has a capital F, while the signing and eKYC
		// failures below read "failure".
		ServiceReturn unknown = impl.generateOTP("999999999999", ASP_ID, SIGPATH);
		assertEquals("Failure", unknown.getStatus());
		assertEquals("ESP-201", unknown.getErrorCode());
		assertEquals("Unknown Aadhaar number", unknown.getErrorMessage());
	}

	@Test
	void generateOtpWithoutThePfxFails() throws Exception {
		// The PFX path points at no file. The failure comes back as a lowercase "failure" status
		// with a fixed message, not as an exception.
		ServiceReturn result = new eSignImpl(dir.resolve("missing.pfx").toString(), "x", "", 0, false)
				.generateOTP(UID, ASP_ID, SIGPATH);
		assertEquals("failure", result.getStatus());
		assertEquals("Certificate file not found in the path specified", result.getErrorMessage());
	}

	@Test
	void bulkPdfSigningWithOtpSignsEachPdfOnTheChosenPages() throws Exception {
		Path out = Files.createDirectories(dir.resolve("bulk"));
		// Two PDFs go in one request. With Even, a 5-page PDF gets boxes on pages 2 and 4. With
		// PageLevel, semicolon-separated groups of "page-x1,y1,x2,y2" give the 4-page PDF boxes on
		// pages 2 and 3.
		List<eSignInputs> inputs = List.of(input(5, eSignImpl.PageTobeSigned.Even, null),
				input(4, eSignImpl.PageTobeSigned.PageLevel, "2-25,100,145,160;3-425,725,545,785"));

		// This overload also writes each signed PDF into out, so the folder ends up with one file
		// per input.
		ServiceReturn result = impl.bulkeSign(otp(UID), UID, ASP_ID, eSignImpl.eSign_Auth.OTP, "", inputs, SIGPATH, out.toString());

		assertSignedPdfs(result, 2);
		assertEquals(Set.of(2, 4), boxedPages(Base64.decode(result.getSignedPDFContentArr().get(0))));
		assertEquals(Set.of(2, 3), boxedPages(Base64.decode(result.getSignedPDFContentArr().get(1))));
		List<Path> files = files(out);
		assertEquals(2, files.size());
		// The first file by name matches the first returned PDF byte for byte.
		assertEquals(result.getSignedPDFContentArr().get(0), Base64.toBase64String(Files.readAllBytes(files.get(0))));
	}

	@Test
	void bulkSigningWithARequestPerPdfWritesEachSignedPdfToTheTempFolder() throws Exception {
		Path out = Files.createDirectories(dir.resolve("perPdf"));
		// The second input has null coordinates, because PageLevel supplies the rectangle itself
		// in pagenumbers.
		List<eSignInputs> inputs = List.of(input(1, eSignImpl.PageTobeSigned.First, null),
				new eSignInputs(Base64.toBase64String(SignFileTest.pdf(3)), "Pune", "Agreement", false,
						eSignImpl.PageTobeSigned.PageLevel, null, "2-25,100,145,160", "Asha Verma"));

		// A snapshot of the working directory, compared after the call, shows that nothing is left
		// behind outside out.
		List<Path> workingDirectory = files(Paths.get("."));
		// The two extra "" arguments select the overload that sends one request per PDF.
		ServiceReturn result = impl.bulkeSign(otp(UID), UID, ASP_ID, eSignImpl.eSign_Auth.OTP, "", inputs, SIGPATH,
				out.toString(), "", "");

		// The result array holds one PDF, the 3-page one boxed on page 2. out holds both signed
		// files, which the loop below checks.
		assertSignedPdfs(result, 1);
		assertEquals(workingDirectory, files(Paths.get(".")));
		assertEquals(Set.of(2), boxedPages(Base64.decode(result.getSignedPDFContentArr().get(0))));
		List<Path> files = files(out);
		assertEquals(2, files.size());
		for (int i = 0; i < files.size(); i++) {
			byte[] signed = Files.readAllBytes(files.get(i));
			assertTrue(SignFile.verifyPdf(signed));
			// Sorted by name, the 1-page PDF's file comes first and the 3-page PDF's file second.
			assertEquals(i == 0 ? 1 : 3, new PdfReader(signed).getNumberOfPages());
		}
	}

	@Test
	void signPdfWithSpecifiedPagesPutsTheBoxOnEach() throws Exception {
		// Specify with "1,3" on a 3-page PDF places a box at BottomLeft on pages 1 and 3 only.
		ServiceReturn result = impl.signPDF(Base64.toBase64String(SignFileTest.pdf(3)), UID, otp(UID), "Asha Verma", "Agreement",
				"Pune", eSignImpl.PageTobeSigned.Specify, eSignImpl.Coordinates.BottomLeft, "1,3", ASP_ID,
				eSignImpl.eSign_Auth.OTP, false, "", SIGPATH);
		assertEquals("Success", result.getStatus(), result.getErrorMessage());
		byte[] signed = Base64.decode(result.getSignedPDFContent());
		assertTrue(SignFile.verifyPdf(signed));
		assertEquals(Set.of(1, 3), boxedPages(signed));
	}

	@Test
	void bulkPdfSigningRefusesAWrongOtpTooManyPdfsAndFingerprintWithoutDevice() throws Exception {
		String otp = otp(UID);
		// Adding one modulo a million always differs from the real code and stays six digits. For
		// example, 123456 becomes 123457 and 999999 wraps to 000000.
		String wrong = String.format("%06d", (Integer.parseInt(otp) + 1) % 1_000_000);
		List<eSignInputs> one = List.of(input(1, eSignImpl.PageTobeSigned.First, null));
		Path refused = Files.createDirectories(dir.resolve("refused"));
		ServiceReturn result = impl.bulkeSign(wrong, UID, ASP_ID, eSignImpl.eSign_Auth.OTP, "", one, SIGPATH, refused.toString());
		assertEquals("failure", result.getStatus());
		assertEquals("ESP-303", result.getErrorCode());
		// A refused OTP leaves the output folder empty.
		assertEquals(List.of(), files(refused));

		// Eleven inputs are one over the limit of ten named in the message.
		List<eSignInputs> eleven = Collections.nCopies(11, one.get(0));
		result = impl.bulkeSign(otp, UID, ASP_ID, eSignImpl.eSign_Auth.OTP, "", eleven, SIGPATH, dir.toString());
		assertEquals("Maximum 10 Documents can be signed in a single request.", result.getErrorMessage());

		// With Biometric chosen and an empty device code, the call is refused with the device-code
		// message.
		result = impl.bulkeSign("template", UID, ASP_ID, eSignImpl.eSign_Auth.Biometric, "", one, SIGPATH, dir.toString());
		assertEquals("failure", result.getStatus());
		assertEquals("Unique Device Code is mandatory for biometric authentication", result.getErrorMessage());
	}

	/** An Auth XML as a caller builds it for a fingerprint, Base64-encoded. */
	static String fingerprintAuthXml(String template, String ts) throws Exception {
		// Builds the Auth XML in this order: a fresh session key; a Pid holding the fingerprint
		// template and timestamp; Skey, the session key wrapped under the certificate's public
		// key; Data, the Pid under the session key; and Hmac, the Pid's SHA-256 under the same
		// key. Skey, Data and Hmac must share one session key so that unwrapping Skey is enough to
		// decrypt both Data and Hmac.
		EncryptionUtil crypto = new EncryptionUtil();
		byte[] sessionKey = crypto.generateSessionKey();
		String pid = "<Pid ts=\"" + ts + "\" ver=\"1.0\"><Bios><Bio type=\"FMR\" posh=\"UNKNOWN\">" + template + "</Bio></Bios></Pid>";
		// DEVICE-1 is the same device code the text-signing test passes separately.
		String auth = "<Auth uid=\"" + UID + "\" tid=\"registered\" ver=\"1.6\"><Meta udc=\"DEVICE-1\"/>"
				+ "<Skey>" + Base64.toBase64String(crypto.encryptUsingPublicKey(sessionKey)) + "</Skey>"
				+ "<Data type=\"X\">" + Base64.toBase64String(crypto.encryptUsingSessionKey(sessionKey, pid.getBytes())) + "</Data>"
				+ "<Hmac>" + Base64.toBase64String(crypto.encryptUsingSessionKey(sessionKey, crypto.generateSha256Hash(pid.getBytes())))
				+ "</Hmac></Auth>";
		// The whole XML is returned Base64-encoded. The text-signing test decodes it back to plain
		// XML for eSignText.
		return Base64.toBase64String(auth.getBytes());
	}

	@Test
	void bulkSigningWithACallerBuiltFingerprintAuthXml() throws Exception {
		// The same timestamp goes into the Pid and is also passed as its own argument.
		String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		String template = fingerprint();
		List<eSignInputs> one = List.of(input(2, eSignImpl.PageTobeSigned.Last, null));

		// This overload takes no UID or OTP, because identity and authentication come from the
		// Auth XML.
		ServiceReturn result = impl.bulkeSign(ASP_ID, eSignImpl.eSign_Auth.Biometric, one, SIGPATH, dir.toString(),
				fingerprintAuthXml(template, ts), ts);
		assertSignedPdfs(result, 1);
		assertEquals(Set.of(2), boxedPages(Base64.decode(result.getSignedPDFContent())));

		// The same request with a different template string fails the fingerprint match and comes
		// back with ESP-304.
		result = impl.bulkeSign(ASP_ID, eSignImpl.eSign_Auth.Biometric, one, SIGPATH, dir.toString(),
				fingerprintAuthXml("Rk1SACAy", ts), ts);
		assertEquals("ESP-304", result.getErrorCode());
		// The next three calls check arguments: this overload rejects OTP, and a null timestamp or
		// a null Auth XML each gets its own message.
		result = impl.bulkeSign(ASP_ID, eSignImpl.eSign_Auth.OTP, one, SIGPATH, dir.toString(), "QXV0aA==", ts);
		assertEquals("This method doesn't support OTP authentication.", result.getErrorMessage());
		result = impl.bulkeSign(ASP_ID, eSignImpl.eSign_Auth.Biometric, one, SIGPATH, dir.toString(), "QXV0aA==", null);
		assertEquals("Timestamp is required", result.getErrorMessage());
		result = impl.bulkeSign(ASP_ID, eSignImpl.eSign_Auth.Biometric, one, SIGPATH, dir.toString(), null, ts);
		assertEquals("AuthXML is required", result.getErrorMessage());
	}

	@Test
	void eKycResponseSignsWithThePoiName() throws Exception {
		// eKYCOLD returns the decoded KYC response, whose Poi element carries the resident's name.
		ServiceReturn kyc = impl.eKYCOLD(UID, otp(UID), ASP_ID, eSignImpl.eSign_Auth.OTP, "", SIGPATH);
		assertEquals("Success", kyc.getStatus(), kyc.getErrorMessage());
		assertTrue(kyc.getDecodedResponseXML().contains("<Poi name=\"Asha Verma\""), kyc.getDecodedResponseXML());

		// signedBy deliberately differs from the KYC name, and the check below shows the box uses
		// the name from the KYC response.
		List<eSignInputs> one = List.of(new eSignInputs(Base64.toBase64String(SignFileTest.pdf(2)), "", "", false,
				eSignImpl.PageTobeSigned.All, eSignImpl.Coordinates.TopLeft, null, "Someone Else"));
		ServiceReturn result = impl.bulkeSign(eSignImpl.eSign_Auth.OTP, ASP_ID, one, SIGPATH, dir.toString(),
				kyc.getDecodedResponseXML());
		assertSignedPdfs(result, 1);
		// With All, page 2 of the 2-page PDF also carries a box, and the Contents of its first
		// annotation include the KYC name.
		PdfDictionary box = new PdfReader(Base64.decode(result.getSignedPDFContent())).getPageN(2)
				.getAsArray(PdfName.ANNOTS).getAsDict(0);
		assertTrue(box.getAsString(PdfName.CONTENTS).toUnicodeString().contains("Asha Verma"));

		Path refused = Files.createDirectories(dir.resolve("refusedKyc"));
		// Changing the name inside the KYC response makes the server refuse with ESP-401, and no
		// file is written.
		result = impl.bulkeSign(eSignImpl.eSign_Auth.OTP, ASP_ID, one, SIGPATH, refused.toString(),
				kyc.getDecodedResponseXML().replace("Asha Verma", "Ravi Kumar"));
		assertEquals("ESP-401", result.getErrorCode());
		assertEquals(List.of(), files(refused));
	}

	@Test
	void eKycWithAWrongOtpFails() throws Exception {
		// The OTP is altered the same way as in the bulk refusal test, so it is certain to be
		// wrong.
		String wrong = String.format("%06d", (Integer.parseInt(otp(UID)) + 1) % 1_000_000);
		ServiceReturn kyc = impl.eKYCOLD(UID, wrong, ASP_ID, eSignImpl.eSign_Auth.OTP, "", SIGPATH);
		assertEquals("failure", kyc.getStatus());
		assertEquals("ESP-303", kyc.getErrorCode());
	}

	@Test
	void textSigningGivesPkcs7OverEachTextsSha256() throws Exception {
		List<String> texts = List.of("I agree to the terms.", "Second text");
		// With the Auth XML and timestamp left empty, the OTP and UID authenticate the request.
		ServiceReturn result = impl.eSignText(otp(UID), UID, ASP_ID, eSignImpl.eSign_Auth.OTP, "", texts, SIGPATH, "", "", "");
		assertEquals("Success", result.getStatus(), result.getErrorMessage());
		assertEquals(2, result.getSignedTextList().size());
		for (int i = 0; i < texts.size(); i++) {
			// Each signature is detached. The content comes from the original text's UTF-8 bytes,
			// and verify recomputes the digest over them.
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(texts.get(i).getBytes(StandardCharsets.UTF_8)),
					Base64.decode(result.getSignedTextList().get(i)));
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			X509Certificate certificate = new JcaX509CertificateConverter()
					.getCertificate((X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next());
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
			// The certificate is issued to the resident's name rather than to the ASP.
			assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=Asha Verma"));
		}

		// An Auth XML given without a timestamp is refused with its own message.
		result = impl.eSignText("", UID, ASP_ID, eSignImpl.eSign_Auth.OTP, "", texts, SIGPATH, "", "QXV0aA==", "");
		assertEquals("Time stamp is mandatory is using AuthXML", result.getErrorMessage());

		String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		// eSignText takes the Auth XML as plain text, so the helper's Base64 output is decoded
		// first. uid is null because identity comes from the XML.
		String authXml = new String(Base64.decode(fingerprintAuthXml(fingerprint(), ts)));
		result = impl.eSignText("", null, ASP_ID, eSignImpl.eSign_Auth.Biometric, "DEVICE-1", texts, SIGPATH, "", authXml, ts);
		assertEquals("Success", result.getStatus(), result.getErrorMessage());
		assertEquals(2, result.getSignedTextList().size());
	}

	@Test
	void twoStepSigningEmbedsAPkcs7OverTheReturnedHash() throws Exception {
		SignFile signFile = new SignFile();
		// Step one returns the Base64 hash to be signed, with "all" and one rectangle placing a
		// box on every page. EmbedPDFSignature takes only the PKCS#7, so the prepared PDF is held
		// by SignFile between the two calls.
		String hash = signFile.GenerateSigningRequest(SignFileTest.pdf(3), "Asha Verma", "Agreement", "Pune", "all",
				"25,100,145,160", false);
		// esp.pkcs7 builds a PKCS#7 over the decoded hash bytes for the named signer.
		byte[] signed = signFile.EmbedPDFSignature(Base64.toBase64String(esp.pkcs7("Asha Verma", Base64.decode(hash))));
		assertTrue(SignFile.verifyPdf(signed));
		assertEquals(Set.of(1, 2, 3), boxedPages(signed));
		AcroFields fields = new PdfReader(signed).getAcroFields();
		PdfDictionary signature = fields.getSignatureDictionary(fields.getSignatureTypes().keySet().iterator().next());
		assertEquals("Agreement", signature.getAsString(PdfName.REASON).toUnicodeString());
		assertEquals("Pune", signature.getAsString(PdfName.LOCATION).toUnicodeString());
		// Page 5 of a 3-page PDF is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new SignFile().GenerateSigningRequest(SignFileTest.pdf(3),
				"Asha Verma", "", "", "pagelevel", "5-25,100,145,160", false));

		signed[10] ^= 1; // in the header's binary comment, which the signature covers
		assertFalse(SignFile.verifyPdf(signed));
	}

	@Test
	void postsGoThroughTheProxyWithinTheSessionTimeoutAndAnErrorStatusThrows() throws Exception {
		// This is the local server's port, taken from SIGPATH and used here as the proxy port.
		int port = new java.net.URL(SIGPATH).getPort();
		// The .invalid host is never resolved because the HTTP proxy receives the absolute URL.
		// The ESP-999 reply to the non-XML body shows the request reached the server.
		String reply = HttpsConnection.excutePostHttpsXml("http://esp.invalid/esp/otp", "not%20xml", "localhost", port, true);
		assertTrue(reply.contains("errCode=\"ESP-999\""), reply);
		// A path the server doesn't serve returns an error status, and getInputStream turns that
		// into an IOException.
		assertThrows(IOException.class,
				() -> HttpsConnection.excutePostHttpsXml("http://localhost:" + port + "/none", "x", "", 0, false));

		// With backlog 1 on loopback, the OS accepts the connection but nothing ever replies, so
		// the 300 ms read timeout fires.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Settings.setSessionTimeout(300);
			assertThrows(SocketTimeoutException.class, () -> HttpsConnection
					.excutePostHttpsXml("http://localhost:" + silent.getLocalPort() + "/esp/otp", "x", "", 0, false));
		} finally {
			// The timeout is reset to 0 (no limit) because Settings is static and the value would
			// otherwise carry into later tests.
			Settings.setSessionTimeout(0);
		}
	}
}
