/*
 * Stand-in for the eSign service provider (ESP) and, behind it, UIDAI's OTP, authentication and
 * eKYC, which cannot be had here. It serves on localhost the getotp, signdoc and ekyc URLs that
 * url.properties names, and computes every reply from the request: it checks the request's XML
 * signature, decrypts the Aadhaar auth block with its own UIDAI key (whose certificate it writes
 * to uidai.cert), and signs each document hash with a certificate that its own CA issues to the
 * resident.
 */
package esp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.lowagie.text.pdf.PdfPKCS7;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EspStandIn {

	/** A refused request: its code and message go into the reply's errCode and errMsg. */
	static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private interface Operation {
		String reply(Element request) throws Exception;
	}

	private final Map<String, String[]> residents = new HashMap<>();
	private final Map<String, String> otps = new ConcurrentHashMap<>();
	private final Set<String> issuedKyc = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final KeyPair uidaiKeys;
	private final KeyPair caKeys;
	private final X509Certificate caCertificate;
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		EspStandIn esp = new EspStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/esp/residents.txt"));
		System.out.println("eSign service stand-in serving on " + esp.server.getAddress());
	}

	/** Makes the keys, writes the UIDAI certificate, reads the residents and starts serving. */
	public EspStandIn(Path residentsFile) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		Init.init();
		for (String line : Files.readAllLines(residentsFile, StandardCharsets.UTF_8)) {
			String[] resident = line.split("\\|");
			if (!line.startsWith("#") && resident.length == 6) {
				residents.put(resident[0], resident);
			}
		}
		Properties urls = new Properties();
		try (InputStream in = EspStandIn.class.getResourceAsStream("/url.properties")) {
			urls.load(in);
		}
		uidaiKeys = newKeys();
		Path uidaiCert = Paths.get(urls.getProperty("uidai.cert")).toAbsolutePath();
		Files.createDirectories(uidaiCert.getParent());
		Files.write(uidaiCert, certificate("UIDAI stand-in", uidaiKeys.getPublic(), "UIDAI stand-in", uidaiKeys.getPrivate()).getEncoded());
		caKeys = newKeys();
		caCertificate = certificate("ESP stand-in CA", caKeys.getPublic(), "ESP stand-in CA", caKeys.getPrivate());

		URL otpUrl = new URL(urls.getProperty("getotp"));
		server = HttpServer.create(new InetSocketAddress("localhost", otpUrl.getPort()), 0);
		serve(otpUrl, this::otp);
		serve(new URL(urls.getProperty("signdoc")), this::signdoc);
		serve(new URL(urls.getProperty("ekyc")), this::ekyc);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(URL url, Operation operation) {
		server.createContext(url.getPath(), exchange -> answer(exchange, operation));
	}

	private void answer(HttpExchange exchange, Operation operation) throws IOException {
		String reply;
		try (InputStream in = exchange.getRequestBody()) {
			String body = URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			reply = operation.reply(parse(body).getDocumentElement());
		} catch (Exception e) {
			reply = reply("Resp", "NA", new Refusal("ESP-999", "The request could not be read"), "");
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A 6-digit OTP for a known resident, printed as the SMS would bring it. */
	private String otp(Element request) {
		String txn = request.getAttribute("txn");
		try {
			verify(request);
			String uid = request.getAttribute("uid");
			resident(uid);
			String otp = String.format("%06d", random.nextInt(1_000_000));
			// The OTP stays in the map until the uid asks for a new one and is not removed after a
			// successful check, so this stub accepts the same OTP any number of times and for any
			// length of time, whereas UIDAI's OTPs expire after a short time.
			otps.put(uid, otp);
			System.out.println("OTP for " + uid + ": " + otp);
			return reply("OTPResp", txn, null, "");
		} catch (Refusal refusal) {
			return reply("OTPResp", txn, refusal, "");
		}
	}

	/**
	 * Signs each InputHash for the resident that the Auth XML or an issued KYC response names. A
	 * version 1.0 Esign, posted without a Request around it, holds its Aadhaar and one Input, and
	 * gets one Pkcs7Response.
	 */
	private String signdoc(Element request) throws Exception {
		boolean single = "Esign".equals(request.getTagName());
		Element esign = single ? request
				: parse(new String(Base64.getDecoder().decode(text(request, "EsignXml")), StandardCharsets.UTF_8)).getDocumentElement();
		String txn = esign.getAttribute("txn");
		try {
			verify(esign);
			String[] resident;
			if ("y".equals(esign.getAttribute("preVerified"))) {
				String kyc = new String(Base64.getDecoder().decode(text(esign, "KycRes")), StandardCharsets.UTF_8);
				if (!issuedKyc.contains(kyc)) {
					throw new Refusal("ESP-401", "The KYC response was not issued by this ESP");
				}
				resident = resident(((Element) parse(kyc).getElementsByTagName("UidData").item(0)).getAttribute("uid"));
			} else {
				String aadhaar = text(single ? esign : request, "Aadhaar");
				if (!single && !text(esign, "AuthHash").equals(Hex.toHexString(sha256(aadhaar.getBytes(StandardCharsets.UTF_8))))) {
					throw new Refusal("ESP-402", "AuthHash does not match the Aadhaar element");
				}
				resident = authenticate(new String(Base64.getDecoder().decode(aadhaar), StandardCharsets.UTF_8));
			}
			KeyPair signerKeys = newKeys();
			// Each signing gets a fresh key pair and a certificate from this stub's own CA, whose
			// key is made anew at each start. A real ESP's signer certificates chain up to a
			// licensed CA under India's CCA root, so these signatures verify only against
			// caCertificate of the same running instance.
			X509Certificate signer = certificate(resident[1], signerKeys.getPublic(), "ESP stand-in CA", caKeys.getPrivate());
			if (single) {
				byte[] pkcs7 = pkcs7(signerKeys.getPrivate(), signer, Hex.decode(text(esign, "Input")));
				return reply("EsignResp", txn, null, "<Pkcs7Response>" + Base64.getEncoder().encodeToString(pkcs7) + "</Pkcs7Response>");
			}
			StringBuilder signatures = new StringBuilder("<Signatures>");
			NodeList hashes = esign.getElementsByTagName("InputHash");
			for (int i = 0; i < hashes.getLength(); i++) {
				Element hash = (Element) hashes.item(i);
				byte[] pkcs7 = pkcs7(signerKeys.getPrivate(), signer, Hex.decode(hash.getTextContent().trim()));
				signatures.append("<DocSignature id=\"" + escape(hash.getAttribute("id")) + "\">")
						.append(Base64.getEncoder().encodeToString(pkcs7)).append("</DocSignature>");
			}
			return reply("EsignResp", txn, null, signatures.append("</Signatures>").toString());
		} catch (Refusal refusal) {
			return reply("EsignResp", txn, refusal, "");
		}
	}

	/** The resident's KYC, Base64 in EkycResp, laid out so that the caller can cut it out. */
	private String ekyc(Element request) throws Exception {
		String txn = request.getAttribute("txn");
		String kyc = "";
		Refusal refusal = null;
		try {
			verify(request);
			String[] resident = authenticate(new String(Base64.getDecoder().decode(text(request, "Aadhaar")), StandardCharsets.UTF_8));
			kyc = "<KycRes><UidData uid=\"" + escape(resident[0]) + "\"><Poi name=\"" + escape(resident[1]) + "\" dob=\""
					+ escape(resident[2]) + "\" gender=\"" + escape(resident[3]) + "\"/><Poa address=\"" + escape(resident[4])
					+ "\"/></UidData></KycRes>";
			issuedKyc.add(kyc);
		} catch (Refusal e) {
			refusal = e;
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ reply("EkycResp", txn, refusal, Base64.getEncoder().encodeToString(kyc.getBytes(StandardCharsets.UTF_8))) + "\n";
	}

	/**
	 * Decrypts an Auth XML as UIDAI would and checks its PID block: the Hmac, then the OTP last
	 * issued for the uid, or the enrolled fingerprint with a device code.
	 */
	private String[] authenticate(String authXml) throws Refusal {
		byte[] pid;
		byte[] hmac;
		Element auth;
		try {
			auth = parse(authXml).getDocumentElement();
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, uidaiKeys.getPrivate());
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(text(auth, "Skey"))), "AES"));
			pid = aes.doFinal(Base64.getDecoder().decode(text(auth, "Data")));
			hmac = aes.doFinal(Base64.getDecoder().decode(text(auth, "Hmac")));
		} catch (Exception e) {
			throw new Refusal("ESP-300", "The Auth XML could not be decrypted");
		}
		String uid = auth.getAttribute("uid");
		String[] resident = resident(uid);
		if (!MessageDigest.isEqual(hmac, sha256(pid))) {
			throw new Refusal("ESP-301", "Hmac does not match the PID block");
		}
		Document pidBlock;
		try {
			pidBlock = parse(new String(pid, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new Refusal("ESP-302", "The PID block could not be read");
		}
		Element otp = (Element) pidBlock.getElementsByTagName("Pv").item(0);
		Element bio = (Element) pidBlock.getElementsByTagName("Bio").item(0);
		if (otp != null) {
			if (!otp.getAttribute("otp").equals(otps.get(uid))) {
				throw new Refusal("ESP-303", "The OTP does not match");
			}
		} else if (bio == null || !bio.getTextContent().trim().equals(resident[5])) {
			throw new Refusal("ESP-304", "The biometric does not match");
		} else if (((Element) auth.getElementsByTagName("Meta").item(0)).getAttribute("udc").isEmpty()) {
			throw new Refusal("ESP-305", "The unique device code is missing");
		}
		return resident;
	}

	private String[] resident(String uid) throws Refusal {
		String[] resident = residents.get(uid);
		if (resident == null) {
			throw new Refusal("ESP-201", "Unknown Aadhaar number");
		}
		return resident;
	}

	/** Checks the enveloped XML signature of root with the certificate in its KeyInfo. */
	private static void verify(Element root) throws Refusal {
		try {
			Element signature = (Element) root.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
			XMLSignature xmlSignature = new XMLSignature(signature, "");
			X509Certificate certificate = xmlSignature.getKeyInfo().getX509Certificate();
			if (xmlSignature.checkSignatureValue(certificate)) {
				return;
			}
		} catch (Exception e) {
			// an unsigned or unreadable request is refused below
		}
		throw new Refusal("ESP-102", "The request signature is not valid");
	}

	/** A detached PKCS#7 whose signed attributes carry the given SHA-256 digest. */
	private byte[] pkcs7(PrivateKey key, X509Certificate signer, byte[] sha256) throws Exception {
		PdfPKCS7 pkcs7 = new PdfPKCS7(key, new Certificate[] { signer, caCertificate }, null, "SHA-256", null, false);
		Calendar now = Calendar.getInstance();
		byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(sha256, now, null);
		pkcs7.update(attributes, 0, attributes.length);
		return pkcs7.getEncodedPKCS7(sha256, now);
	}

	/** A PKCS#7 over the given SHA-256 with a certificate that the CA issues to name. */
	public byte[] pkcs7(String name, byte[] sha256) throws Exception {
		KeyPair keys = newKeys();
		return pkcs7(keys.getPrivate(), certificate(name, keys.getPublic(), "ESP stand-in CA", caKeys.getPrivate()), sha256);
	}

	private static String reply(String name, String txn, Refusal refusal, String content) {
		return "<" + name + " status=\"" + (refusal == null ? "1" : "0") + "\" errCode=\""
				+ (refusal == null ? "NA" : refusal.code) + "\" errMsg=\"" + (refusal == null ? "NA" : refusal.getMessage())
				+ "\" txn=\"" + escape(txn) + "\">" + content + "</" + name + ">";
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey)
			throws Exception {
		long now = System.currentTimeMillis();
		X500Name subjectName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, subject).build();
		X500Name issuerName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, issuer).build();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(now),
				new Date(now - 3_600_000L), new Date(now + 365 * 86_400_000L), subjectName, key);
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace(">", "&gt;");
	}
}
