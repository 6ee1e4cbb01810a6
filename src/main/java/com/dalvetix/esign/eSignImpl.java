/*
 * Builds one-time-password, PDF-signing, text-signing and eKYC requests for a remote signing
 * service, signs each request XML with the key store at pfxpath, posts it through HttpsConnection
 * and turns the XML reply into a ServiceReturn. PDF signing runs in two phases. First each
 * document gets a signature field with 16386 bytes reserved, and the SHA-256 of the rest of the
 * file is sent as a hex InputHash. Then, once the reply brings DocSignature elements, each one is
 * padded into its reserved space and the temp file is finished. Authentication comes from an
 * encrypted PID block built here (OTP or biometric), from a caller-supplied AuthXML, or from a
 * prior eKYC reply. Every reply is judged by its root element's status, errCode, errMsg and txn
 * attributes, with status 1 meaning success; exceptions inside each method's main try become a
 * failure result with error code ESS-100.
 */
package com.dalvetix.esign;

import esign.text.Rectangle;
import esign.text.pdf.PdfDate;
import esign.text.pdf.PdfDictionary;
import esign.text.pdf.PdfName;
import esign.text.pdf.PdfReader;
import esign.text.pdf.PdfSignature;
import esign.text.pdf.PdfSignatureAppearance;
import esign.text.pdf.PdfStamper;
import esign.text.pdf.PdfString;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the key store path, its password and the proxy settings used by every request method; each
 * method creates its own formatters, parsers and SignFile, so requests are built independently of
 * one another.
 */
public class eSignImpl {

	// Parser feature that rejects DOCTYPE declarations, so no external entities are resolved
	private static final String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";

	/**
	 * Key store path and password, passed together to every signData call in this class; only
	 * generateOTP checks first that pfxpath names an existing file that is not a directory.
	 */
	private String pfxpath, password;
	/**
	 * Proxy settings, passed unchanged with proxyIp and proxyPort to every
	 * HttpsConnection.excutePostHttpsXml call made here.
	 */
	private boolean proxyreq;
	private String proxyIp;
	private int proxyPort;
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private static Logger logger = Logger.getLogger(eSignImpl.class);

	/**
	 * The values are stored exactly as given; nothing is checked at construction, so a wrong path
	 * or password surfaces only when a request is signed.
	 */
	public eSignImpl(String pfxfile, String password, String proxyIp,
			int proxyPort, boolean proxyreq) {
		this.pfxpath = pfxfile;
		this.password = password;
		this.proxyreq = proxyreq;
		this.proxyIp = proxyIp;
		this.proxyPort = proxyPort;
	}

	/**
	 * Nine fixed signature boxes, each mapped below to x1,y1,x2,y2 text. The top row spans y 725
	 * to 785, the centre row 425 to 485 and the bottom row 100 to 160, and each box is 120 wide
	 * and 60 high: TopLeft is 25,725,145,785 and BottomRight is 425,100,545,160.
	 */
	public enum Coordinates {
		TopLeft, TopMiddle, TopRight, CenterLeft, CenterMiddle, CenterRight, BottomLeft, BottomMiddle, BottomRight
	};

	/**
	 * Authentication mode. GenerateXML and the eKYC builders send OTP as mode 1, Biometric as 2
	 * and any other value, here IRIS, as 3.
	 */
	public enum eSign_Auth {
		OTP, Biometric, IRIS
	};

	/**
	 * Which pages get a signature box. All, Even, Odd, First and Last are worked out from the page
	 * count. Specify takes a comma list such as 1,3, and PageLevel takes page-x1,y1,x2,y2 entries
	 * joined by semicolons.
	 */
	public enum PageTobeSigned {
		All, Even, Odd, Last, First, PageLevel, Specify
	};

	public enum LogType {
		NoLog, NoDebugLog, AllLog
	};

	/**
	 * Asks the service to send a one-time password for aadhaar. It builds an OTP element, signs it
	 * with the key store, URL-encodes it and posts it to the GENERATEOTP URL. A reply with status
	 * 1 gives Success with the service's txn; any other status gives Failure with the reply's
	 * errCode and errMsg. sigPath is only copied into the result, and any exception inside the try
	 * becomes Failure with ESS-100 and the locally built txn.
	 */
	@SuppressWarnings("deprecation")
	public ServiceReturn generateOTP(String aadhaar, String aspID, String sigPath)
			throws HeadlessException, IOException, ParseException {

		logger.debug("aadhaar ---------->" + aadhaar);
		logger.debug("aspID ---------->" + aspID);
		logger.debug("sigPath ---------->" + sigPath);

		ServiceReturn serviceReturnObj = new ServiceReturn();
		SignFile signFile = new SignFile();
		String result = "";
		SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The request time is set three minutes ahead of the clock: 1000*60*3 = 180000 ms, so a
		// call at 10:00:00 sends ts 10:03:00.
		Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3));
		String ts = tsFormat.format(now);
		// The txn is the millisecond clock followed by the first five characters of aadhaar,
		// joined as text: a clock of 1234 and an aadhaar starting 98765 give 123498765. This line
		// runs before the try, so an aadhaar shorter than five characters, or null, throws to the
		// caller instead of producing a ServiceReturn.
		String txn = System.currentTimeMillis() + aadhaar.substring(0, 5);
		String b64data = null;
		String originalxml = "";
		logger.info("TransactionId:" + txn);
		try {
			// The caller's txn, aspID and aadhaar go through escapeXml so a quote or angle bracket
			// cannot break the attribute; ts needs no escaping because its pattern yields only
			// digits, dashes, T and colons.
			originalxml = "<OTP ver=\"1.0\" sc=\"y\" ts=\"" + ts + "\" txn=\"" + escapeXml(txn) + "\" aspId=\"" + escapeXml(aspID) + "\" uid=\"" + escapeXml(aadhaar) + "\"></OTP>";
			logger.debug("pfxpath ---------->" + pfxpath);
			File f = new File(pfxpath);
			// A missing key store file, or a directory at that path, ends the call with a failure
			// result before any signing is attempted.
			if (!f.exists() || f.isDirectory()) {
				logger.error("Exception in generateOTP---Certificate file not found in the path specified");
				logger.info("Exception in generateOTP---Certificate file not found in the path specified");
				serviceReturnObj.setErrorMessage("Certificate file not found in the path specified");
				serviceReturnObj.setRequestXML("");
				serviceReturnObj.setTxnNo(txn);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode("");
				serviceReturnObj.setResponseXML("Null");
				return serviceReturnObj;
			} 
			logger.info("Certificate file exists");
			byte[] dataSigned = null;
			// signData signs the trimmed XML with the key store. A null return is handled as a
			// signing failure just below, not as an exception.
			dataSigned = signFile.signData(originalxml.trim(),pfxpath,password);
			
			if (dataSigned == null) {
				logger.error("Exception in generateOTP---XML signing returned null value");
				logger.info("Exception in generateOTP---XML signing returned null value");
				serviceReturnObj.setErrorMessage("Exception in generateOTP--signing returned null value");
				serviceReturnObj.setRequestXML("");
				serviceReturnObj.setTxnNo(txn);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode("");
				serviceReturnObj.setResponseXML("");
				return serviceReturnObj;
			} 

				// The signed bytes are turned into a string in the platform charset and then
				// URL-encoded as UTF-8 before they are posted.
				String signedValue = new String(dataSigned);
				b64data = URLEncoder.encode(signedValue, "UTF-8");

				result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getGENERATEOTP(),b64data, proxyIp, proxyPort, proxyreq);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = null;
				String status = "";
				String errorCode = "";
				String errorMessage = "";
				String errorCodeResult = "";
				String errorMessageResult = "";
				String txnNo = "";
				String statusResult = "";
				String txnNum = "";

				// DOCTYPE declarations are refused, so a reply that carries one fails to parse and
				// ends in the catch block.
				dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
				db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(result));
				Document doc = db.parse(is);
				// item(0) is the document's first child, expected to be the root element with
				// status, errCode, errMsg and txn. A missing attribute makes getNamedItem return
				// null, and the toString call then throws into the catch.
				NodeList x = doc.getChildNodes();
				status = x.item(0).getAttributes().getNamedItem("status").toString();
				errorCode = x.item(0).getAttributes().getNamedItem("errCode").toString();
				errorMessage = x.item(0).getAttributes().getNamedItem("errMsg").toString();
				txnNo = x.item(0).getAttributes().getNamedItem("txn").toString();
				// The attribute is read through its toString text, expected in the form
				// status="1". Index 8 is then the first character of the value, so status="1"
				// yields 1 and status="0" yields 0.
				statusResult = String.valueOf(status.charAt(8));
				// Splitting at the equals sign and removing the quotes turns errCode="NA" into NA;
				// errMsg and txn are reduced the same way.
				errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
				errorMessageResult = errorMessage.split("=")[1].replaceAll("\"","");
				txnNum = txnNo.split("=")[1].replaceAll("\"", "");
				// On success the service's txn replaces the local one, and both the XML sent and
				// the full reply are returned so the caller can keep them.
				if (statusResult.equals("1")) {
					logger.info("eSignLogicImpl.generateOTP END");
					serviceReturnObj.setErrorMessage("NA");
					serviceReturnObj.setRequestXML(originalxml);
					serviceReturnObj.setTxnNo(txnNum);
					serviceReturnObj.setStatus("Success");
					serviceReturnObj.setErrorCode("NA");
					serviceReturnObj.setResponseXML(result);
					serviceReturnObj.setLicFilePath(sigPath);
					return serviceReturnObj;
				} else {
					logger.info("eSignLogicImpl.generateOTP END");
					serviceReturnObj.setErrorMessage(errorMessageResult);
					serviceReturnObj.setRequestXML(originalxml);
					serviceReturnObj.setTxnNo(txnNum);
					serviceReturnObj.setStatus("Failure");
					serviceReturnObj.setErrorCode(errorCodeResult);
					serviceReturnObj.setResponseXML(result);
					serviceReturnObj.setLicFilePath(sigPath);
					return serviceReturnObj;
				}
			}
		 catch (Exception e) {
			logger.error("Exception in generateOTP ",e);
			logger.info("Exception in generateOTP " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setRequestXML(originalxml);
			serviceReturnObj.setTxnNo(txn);
			serviceReturnObj.setStatus("Failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(result);
			serviceReturnObj.setLicFilePath(sigPath);
			return serviceReturnObj;
		}
	}

	/**
	 * Signs one Base64 PDF. It maps page and coordinates to the strings GenerateSigningRequest
	 * expects, builds an encrypted authentication block for OTP or biometric mode, and wraps the
	 * document hash and that block in a signed Esign request. The request is posted to the
	 * SIGNDOCUMENT URL, and on status 1 the returned Pkcs7Response goes to EmbedPDFSignature,
	 * which yields the signed PDF that is returned as Base64. Exceptions inside the try give a
	 * failure result with ESS-100.
	 */
	@SuppressWarnings("deprecation")
	ServiceReturn signPDF(String pdfData, String aadhaar, String otp,
			String signerName, String reason, String location, PageTobeSigned page,
			Coordinates coordinates, String pagelevelCoord, String aspId,
			eSign_Auth auth_mode, boolean isappend, String deviceCode, String sigPath)
			throws GeneralSecurityException, Exception {

		ServiceReturn serviceReturnObj = new ServiceReturn();
		// Input Parameter Log - Start

			logger.debug("signerName ---------->" + signerName);
			logger.debug("reason ---------->" + reason);
			logger.debug("location ---------->" + location);
			logger.debug("page ---------->" + page);
			logger.debug("coordinates ---------->" + coordinates);
			logger.debug("pagelevelCoord ---------->" + pagelevelCoord);
			logger.debug("aspId ---------->" + aspId);
			logger.debug("auth_mode ---------->" + auth_mode);
			logger.debug("isappend ---------->" + isappend);
			logger.debug("sigPath ---------->" + sigPath);
		
		String ptbs = null;
		String coord = null;
		// page chooses the ptbs word passed to GenerateSigningRequest, and only PageLevel also
		// takes its box text from pagelevelCoord. A null page throws here, before the try,
		// straight to the caller.
		switch (page) {
		case All:
			ptbs = "all";
			break;
		case Even:
			ptbs = "even";
			break;
		case Odd:
			ptbs = "odd";
			break;
		case Last:
			ptbs = "last";
			break;
		case First:
			ptbs = "first";
			break;
		case PageLevel:
			ptbs = "pagelevel";
			coord = pagelevelCoord;
			break;
		case Specify:
			ptbs = "specify";
			break;

		}
		
		// Every mode except PageLevel takes its box from coordinates, so with PageLevel the
		// coordinates argument is ignored.
		if (!ptbs.equals("pagelevel")) {
			switch (coordinates) {

			case TopLeft:
				coord = "25,725,145,785";
				break;
			case TopMiddle:
				coord = "225,725,345,785";
				break;
			case TopRight:
				coord = "425,725,545,785";
				break;
			case CenterLeft:
				coord = "25,425,145,485";
				break;
			case CenterMiddle:
				coord = "225,425,345,485";
				break;
			case CenterRight:
				coord = "425,425,545,485";
				break;
			case BottomLeft:
				coord = "25,100,145,160";
				break;
			case BottomMiddle:
				coord = "225,100,345,160";
				break;
			case BottomRight:
				coord = "425,100,545,160";
				break;
			}
		}
		// Specify puts that box on each page that pagelevelCoord lists ("1,3"), as PageLevel entries.
		if (ptbs.equals("specify")) {
			ptbs = "pagelevel";
			// With pagelevelCoord 1,3 and BottomLeft, each comma becomes -25,100,145,160; and the
			// same box text is appended once more, giving 1-25,100,145,160;3-25,100,145,160.
			coord = pagelevelCoord.replace(",", "-" + coord + ";") + "-" + coord;
		}

		logger.info("eSignLogicImpl.signPDF START");
		SignFile signFile = new SignFile();
		EncryptionUtil encimp = new EncryptionUtil();
		Txn_eSign txn_eSign = new Txn_eSign();
		String status = "";
		String statusResult = "";
		String errorCode = "";
		String errorCodeResult = "";
		String errorMessage = "";
		String errorMessageResult = "";
		String responseXML = "";
		String txnNo = "";
		String mainxml = "";
		String result = "";
		String signedData = "";
		String txnNum = "";

		SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat txnFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// As in generateOTP, the request time is three minutes ahead of the clock. Here the txn is
		// that same instant written as yyyyMMddHHmmss.
		Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3));
		String ts = tsFormat.format(now);
		String txn = txnFormat.format(now);
		DocumentBuilder db = null;

		try {
			byte[] sessionKey = null;
			// A new session key is created for each call. Its public-key-encrypted copy goes into
			// Skey, and the same session key then encrypts both the PID block and the PID block's
			// SHA-256 hash, which is sent as Hmac.
			sessionKey = encimp.generateSessionKey();
			byte[] encryptSessionKey = null;
			encryptSessionKey = encimp.encryptUsingPublicKey(sessionKey);
			String encodedencryptSessionKey = "";
			encodedencryptSessionKey = new String(Base64.encode(encryptSessionKey));
			String pidBlockXML = "";
			switch (auth_mode) {
			case OTP:
				// In OTP mode otp holds the one-time password in the Pv element; in Biometric mode
				// it holds the value placed inside Bio. It is escaped in both cases.
				pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\""
							+ ts + "\" ver=\"1.0\"><Pv otp=\"" + escapeXml(otp) + "\"/></Pid>";
				break;
			case Biometric:
				pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\""
						+ ts + "\" ver=\"1.0\"><Bios><Bio type=\"FMR\"  posh=\"UNKNOWN\">"
						+ escapeXml(otp) + "</Bio></Bios></Pid>";
				break;
			case IRIS:
				break;
			}
			
			byte[] encPIDBlock = null;
			encPIDBlock = encimp.encryptUsingSessionKey(sessionKey, pidBlockXML.getBytes());
			String encodedencPIDBlock = "";
			encodedencPIDBlock = new String(Base64.encode(encPIDBlock));
			byte[] pidHash = null;
			pidHash = encimp.generateSha256Hash(pidBlockXML.getBytes());
			byte[] encPID = null;
			encPID = encimp.encryptUsingSessionKey(sessionKey, pidHash);
			byte[] b64encPID = null;
			b64encPID = Base64.encode(encPID);
			String strb64encPID = new String(b64encPID);

			// The device-code check runs after the PID block has been encrypted, and the early
			// return sets only the status and the error message.
			if (auth_mode.toString().equals("Biometric") && (deviceCode == null || deviceCode.equals(""))) {
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorMessage("Unique Device Code is mandatory for biometric authentication");
				return serviceReturnObj;
			}
			String aadharxml = "";
			switch (auth_mode) {
			case OTP:
				// The OTP form writes a fixed udc value into Meta, while the Biometric form writes
				// the caller's deviceCode there. Skey's ci attribute comes from
				// ReadCertificateProperties.getUIDAICertExpiry().
				aadharxml = new StringBuilder()
						.append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
						.append(escapeXml(aadhaar.trim())).append("\" tid=\"public\" ver=\"1.6\" >")
						.append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"UIDAI:Device:1\"/>")
						.append("<Skey ci=\"").append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
						.append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
						.append(encodedencPIDBlock).append("</Data>").append("<Hmac>").append(strb64encPID)
						.append("</Hmac>").append("</Auth>").toString();
				break;
			case Biometric:
				aadharxml = new StringBuilder()
						.append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
						.append(escapeXml(aadhaar.trim())).append("\" tid=\"public\" ver=\"1.6\" >")
						.append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"")
						.append(escapeXml(deviceCode)).append("\"/>").append("<Skey ci=\"")
						.append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
						.append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
						.append(encodedencPIDBlock).append("</Data>").append("<Hmac>").append(strb64encPID)
						.append("</Hmac>").append("</Auth>").toString();
				break;
			case IRIS:
				break;
			}

			// The whole Auth element is Base64-encoded and becomes the content of the Aadhaar
			// element in the Esign request.
			String b64aadharxml = new String(Base64.encode(aadharxml.trim().getBytes()));

			String hashDocument = null;

			byte[] decodePDF = Base64.decode(pdfData);
			// GenerateSigningRequest returns the document hash as Base64. Decoding it and
			// hex-encoding the bytes gives lowercase text, for example the bytes 0x0a 0xff become
			// 0aff, which goes into Input.
			hashDocument = signFile.GenerateSigningRequest(decodePDF, signerName, reason, location, ptbs, coord, isappend);

			byte[] hashdata = Base64.decode(hashDocument);
			String hexHashDocument = Hex.encodeHexString(hashdata);
			// The two Esign forms differ only in esignClass: 1 for OTP and 2 for Biometric.
			switch (auth_mode) {
			case OTP:
				mainxml = new StringBuilder().append("<Esign ver=\"1.0\" sc=\"Y\" aspId=\"").append(escapeXml(aspId))
						.append("\" esignClass=\"1\" ts=\"").append(ts).append("\" txn=\"").append(txn)
						.append("\">").append("<Input>").append(hexHashDocument).append("</Input>")
						.append("<Aadhaar>").append(b64aadharxml).append("</Aadhaar>").append("</Esign>").toString();
				break;
			case Biometric:
				mainxml = new StringBuilder().append("<Esign ver=\"1.0\" sc=\"Y\" aspId=\"").append(escapeXml(aspId))
						.append("\" esignClass=\"2\" ts=\"").append(ts).append("\" txn=\"").append(txn)
						.append("\">").append("<Input>").append(hexHashDocument).append("</Input>")
						.append("<Aadhaar>").append(b64aadharxml).append("</Aadhaar>").append("</Esign>").toString();
				break;
			case IRIS:
				break;
			}
			byte[] dataSigned = null;

			// The outer Esign XML is signed with the key store before it is posted; the Auth block
			// inside it was encrypted earlier with the session key.
			dataSigned = signFile.signData(mainxml.trim(), pfxpath, password);

			String signedValue = new String(dataSigned);
			String b64data = null;
			b64data = URLEncoder.encode(signedValue, "UTF-8");

			// The finally block fills the Txn_eSign record whether the post succeeds or throws.
			// The catch only rethrows, so a failed post still reaches the outer catch and produces
			// ESS-100.
			try {
				result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getSIGNDOCUMENT(), b64data, proxyIp, proxyPort, proxyreq);
			} catch(Exception e) {
				throw e;
			} finally {
				txn_eSign.setEspResponse(result);
				txn_eSign.setResponseDate(new Date());
				txn_eSign.setAadhaar_no(aadhaar);
				txn_eSign.setApiName("signPDF");
				txn_eSign.setEspRequest(b64data);
				txn_eSign.setRequestDate(new Date());
				txn_eSign.setTxnNo(txn);
			}

			result = result.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			responseXML = result;

			dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(result));
			// The reply is read the same way as in generateOTP: the root's status, errCode, txn
			// and errMsg attributes, with character 8 of the status text as the result code.
			Document doc = db.parse(is);
			NodeList x = doc.getChildNodes();
			status = x.item(0).getAttributes().getNamedItem("status")
					.toString();
			statusResult = String.valueOf(status.charAt(8));

			errorCode = x.item(0).getAttributes().getNamedItem("errCode")
					.toString();
			txnNo = x.item(0).getAttributes().getNamedItem("txn").toString();
			errorMessage = x.item(0).getAttributes().getNamedItem("errMsg")
					.toString();
			errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
			errorMessageResult = errorMessage.split("=")[1].replaceAll("\"", "");
			txnNum = txnNo.split("=")[1].replaceAll("\"", "");
			if (statusResult.equals("1")) {
				// Only the first Pkcs7Response is read. Its text goes to EmbedPDFSignature on the
				// same SignFile object that produced the hash, and the stamped bytes come back as
				// Base64.
				Element node = (Element) (doc
						.getElementsByTagName("Pkcs7Response").item(0));
				signedData = getCharacterDataFromElement(node);
			
				byte[] stampedPDF = null;
				stampedPDF = signFile.EmbedPDFSignature(signedData);
				String encodedStampedPDFString = new String(Base64.encode(stampedPDF));
				serviceReturnObj.setErrorMessage("NA");
				serviceReturnObj.setRequestXML(mainxml);
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("Success");
				serviceReturnObj.setErrorCode("NA");
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				serviceReturnObj.setSignedPDFContent(encodedStampedPDFString);
			} else {
				serviceReturnObj.setErrorMessage(errorMessageResult);
				serviceReturnObj.setRequestXML(mainxml);
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode(errorCodeResult);
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
			}
		} catch (Exception e) {
			logger.error("Exception in eSignImpl.signPDF : Exception ", e);
			logger.info("Exception in eSignImpl.signPDF : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setRequestXML(mainxml);
			serviceReturnObj.setTxnNo(txn);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
			serviceReturnObj.setLicFilePath(sigPath);
		}
		return serviceReturnObj;

	}

	/**
	 * Escapes the five XML special characters so a value can sit inside an attribute or text. For
	 * example, a<b&"c becomes a&lt;b&amp;&quot;c. Null is returned as null, which string
	 * concatenation then writes as the text null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the text of node's first child when that child is text or CDATA, and an empty string
	 * otherwise; when the text is split over several child nodes, only the first part is returned.
	 * A null node throws, which each caller's catch turns into a failure result.
	 */
	private String getCharacterDataFromElement(Element node) {
		Node child = node.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	/**
	 * Entry point for signing up to 10 PDFs in one request with authentication built here. After
	 * checking the count and the device code it delegates to BulkeSign with no eKYC reply, no
	 * AuthXML and no timestamp, so BulkeSign builds and encodes the Auth block itself. Any
	 * exception the delegate lets out becomes a failure result with ESS-100 and an empty txn.
	 */
	public ServiceReturn bulkeSign(String otp, String aadhaar, String aspid,
			eSign_Auth auth_mode, String uniquedevicecode,
			List<eSignInputs> oeSigninputs, String sigPath,String Temppath) {
		
		String txnNum = "";
		ServiceReturn serviceReturnObj = new ServiceReturn();
		String responseXML = "";
		// More than 10 inputs is refused before anything is decoded; exactly 10 is allowed.
		if (oeSigninputs.size() > 10){
			serviceReturnObj.setResponseXML("");
			serviceReturnObj.setTxnNo("NA");
			serviceReturnObj.setErrorMessage("Maximum 10 Documents can be signed in a single request.");
			return serviceReturnObj;
		}
		// Biometric mode needs a non-empty uniquedevicecode, because it is written as udc into the
		// Meta element of the Auth block.
		if(auth_mode.toString().equals("Biometric") && (uniquedevicecode == null || uniquedevicecode.equals(""))) {
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorMessage("Unique Device Code is mandatory for biometric authentication");
			return serviceReturnObj;
		}
		
		try {
			logger.info("eSignImpl.BulkeSign Start");
			serviceReturnObj = BulkeSign(otp, aadhaar, auth_mode, oeSigninputs, "",aspid, sigPath,uniquedevicecode,Temppath,"","");
			logger.info("eSignImpl.BulkeSign End");
		} catch (Exception e) {
			logger.error("Exception in eSignImpl.bulkesign : Exception ", e);
			logger.info("Exception in eSignImpl.bulkesign : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setTxnNo(txnNum);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
			serviceReturnObj.setLicFilePath(sigPath);
		}
		return serviceReturnObj;
	}

	/**
	 * Signs up to 10 text strings. After the count, device-code and AuthXML checks it delegates to
	 * the private eSignText, which hashes each string and returns the signatures in the same order
	 * as TextToSign.
	 */
	public ServiceReturn eSignText(String otp, String aadhaar, String aspid,eSign_Auth auth_mode, String uniquedevicecode,List<String> TextToSign,
			String esignurl, String eKYCRespXML,String AuthXML, String TimeStamp) {
		
		String txnNum = "";
		ServiceReturn serviceReturnObj = new ServiceReturn();
		String responseXML = "";
		if (TextToSign.size() > 10){
			serviceReturnObj.setResponseXML("");
			serviceReturnObj.setTxnNo("NA");
			serviceReturnObj.setErrorMessage("Maximum 10 Documents can be signed in a single request.");
			return serviceReturnObj;
		}
		if(auth_mode.toString().equals("Biometric") && (uniquedevicecode == null || uniquedevicecode.equals(""))) {
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorMessage("Unique Device Code is mandatory for biometric authentication");
			return serviceReturnObj;
		}
		
		// An AuthXML given without a TimeStamp is refused here, because the private overload then
		// uses TimeStamp as the request time instead of the clock.
		if(AuthXML!="" && AuthXML!=null && (TimeStamp==null || TimeStamp=="")) {
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorMessage("Time stamp is mandatory is using AuthXML");
			return serviceReturnObj;
		}
		
		try {
			logger.info("eSignImpl.eSignText Start");
			serviceReturnObj = eSignText(otp, aadhaar, auth_mode, TextToSign,uniquedevicecode, eKYCRespXML,AuthXML,TimeStamp);
			logger.info("eSignImpl.eSignText End");
		} catch (Exception e) {
			logger.error("Exception in eSignImpl.eSignText : Exception ", e);
			logger.info("Exception in eSignImpl.eSignText : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setTxnNo(txnNum);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
		}
		return serviceReturnObj;
	}

	/**
	 * Hashes each text with SHA-256, builds one Esign request for all the hashes through
	 * GenerateXML, posts it to the SIGNDOCUMENT URL and returns the DocSignature texts in input
	 * order. The authentication part is either built here from otp and aadhaar or taken from
	 * AuthXML and Base64-encoded. An eKycResXML, when present, is expected in Base64: it is
	 * decoded, parsed, and passed on decoded to GenerateXML.
	 */
	private ServiceReturn eSignText(String otp, String aadhaar, eSign_Auth auth_mode,
			List<String> TextToSign,String uniquedevicecode,String eKycResXML,String AuthXML, String TimeStamp) {

		String txnNum = "";
		// txnNum gets a provisional value, clock millis followed by the first five characters of
		// aadhaar, so error results carry a txn before the reply is read; the reply's txn replaces
		// it later.
		if(aadhaar!="" && aadhaar!=null){
		 txnNum = System.currentTimeMillis() + aadhaar.substring(0, 5);
		}

		ServiceReturn serviceReturnObj = new ServiceReturn();
		String responseXML = "";
		DocumentBuilder db = null;
		String FullName = "";
		String AadhaarNumber = "";
		// otp must not be null, because trim runs outside the try and a null would throw to the
		// public overload's catch.
		otp = otp.trim();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		if(TextToSign.size() > 10){
			serviceReturnObj.setResponseXML("");
			serviceReturnObj.setTxnNo("NA");
			serviceReturnObj.setErrorMessage("Maximum 10 Documents can be signed in a single request.");
			return serviceReturnObj;
		}
		
		try {
			dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
			// The eKYC reply is Base64-decoded and parsed, and the first Poi's name and the first
			// UidData's uid are read. A reply without either element makes item(0) return null,
			// and the next call throws into the catch.
			if(eKycResXML!="" && eKycResXML!=null){
			 db = dbf.newDocumentBuilder();
			 InputSource is = new InputSource();
			 eKycResXML = new String(Base64.decode(eKycResXML));
			 is.setCharacterStream(new StringReader(eKycResXML));
			 	      
				Document doc = db.parse(is);
		        doc.getDocumentElement().normalize();
		        NodeList nList = doc.getElementsByTagName("UidData");
		        NodeList nList1 = doc.getElementsByTagName("Poi");
			    org.w3c.dom.Node nNode = nList1.item(0);
			    org.w3c.dom.Node nNode1 = nList.item(0);
			       
			    if (nNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
		           Element eElement = (Element) nNode;
		           FullName=eElement.getAttribute("name");
		        }
			         
			    if (nNode1.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
		           Element eElement = (Element) nNode1;
		           AadhaarNumber = eElement.getAttribute("uid");     
		        }
			}
			
			SimpleDateFormat tsFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat txnFormat = new SimpleDateFormat(
					"yyyyMMddHHmmssSSS");

			// When AuthXML is supplied, ts is taken from TimeStamp so the request carries the
			// caller's time; otherwise it is the clock plus three minutes.
			Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3));
			String ts = "";
			if(AuthXML!="" && AuthXML!=null && TimeStamp!="")
				 ts = TimeStamp;
			
			else ts = tsFormat.format(now);
			
			String txn = "";
			// Without aadhaar the txn falls back to the shifted clock as yyyyMMddHHmmssSSS, which
			// is 17 digits ending in milliseconds.
			if(aadhaar!="" && aadhaar !=null)
				 txn = System.currentTimeMillis() + aadhaar.substring(0, 5);
			else 
			      txn = txnFormat.format(now);

			logger.info("Transaction ID : " + txn);
			List<String> Alhashdocuments = new ArrayList<String>();
			String BASE64AadhaarXML = "";

			Iterator<String> itr = TextToSign.iterator();
			while (itr.hasNext()) {
				String st = itr.next();
			
				// Each string is hashed as its default-charset bytes, so the same text can produce
				// a different hash under a different platform charset.
				MessageDigest mDigest = MessageDigest.getInstance("SHA256");
				byte[] result = mDigest.digest(st.getBytes());
				
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < result.length; i++) {
					// Adding 0x100 before formatting and then dropping the first digit keeps
					// leading zeros: byte 0x0a becomes 266, which formats as 10a and is kept as
					// 0a. The 32 digest bytes therefore give 64 hex characters.
					sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
				}
				String hashData=sb.toString();
				Alhashdocuments.add(hashData);			
			}
			// With no AuthXML the Auth block is built and encoded here, with Settings.getASPID()
			// as the aspid. A supplied AuthXML is only Base64-encoded, unlike BulkeSign, which
			// takes AuthXML as already encoded.
			if("".equals(AuthXML) || AuthXML=="" || AuthXML==null) 
				 BASE64AadhaarXML = Base64EncodedAadhaarXML(otp,aadhaar,ts,auth_mode,uniquedevicecode,txn,Settings.getASPID());
			else 
				 BASE64AadhaarXML = new String(Base64.encode(AuthXML.getBytes()));
				
			// The aspId in the Esign element also comes from Settings.getASPID() rather than from
			// a caller argument.
			String RequestXML = GenerateXML(BASE64AadhaarXML, aadhaar,Alhashdocuments, Settings.getASPID(), auth_mode, ts,txn, eKycResXML);

			String b64data = null;
			String result = "";
			String status = "";
			String statusResult = "";
			String errorCode = "";
			String errorCodeResult = "";
			String errorMessage = "";
			String errorMessageResult = "";
			DocumentBuilder db1 = null;
			String txnNo = "";
			String signedData = "";

			// GenerateXML has already signed the inner Esign element, so the request is only
			// URL-encoded here and not passed to signData again.
			b64data = URLEncoder.encode(RequestXML, "UTF-8");
			result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getSIGNDOCUMENT(), b64data, proxyIp, proxyPort, proxyreq);

			result = result.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");
			DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
			responseXML = result;
			dbf1.setFeature(DISALLOW_DOCTYPE_DECL, true);
			db1 = dbf1.newDocumentBuilder();
			InputSource is1 = new InputSource();
			is1.setCharacterStream(new StringReader(result));
			Document doc1 = db1.parse(is1);
			NodeList x1 = doc1.getChildNodes();
			status = x1.item(0).getAttributes().getNamedItem("status").toString();
			statusResult = String.valueOf(status.charAt(8));
			errorCode = x1.item(0).getAttributes().getNamedItem("errCode").toString();
			txnNo = x1.item(0).getAttributes().getNamedItem("txn").toString();
			errorMessage = x1.item(0).getAttributes().getNamedItem("errMsg").toString();
			errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
			errorMessageResult = errorMessage.split("=")[1].replaceAll("\"", "");
			txnNum = txnNo.split("=")[1].replaceAll("\"", "");

			// The l-th DocSignature is paired with the l-th hash, relying on the reply keeping the
			// order of InputHash ids 1, 2 and so on. A reply with fewer DocSignature elements
			// makes item(l) return null, and the read then throws into the catch.
			if (statusResult.equals("1")) {
				List<String> SignedTextList = new ArrayList<String>();
				for (int l = 0; l < Alhashdocuments.size(); l++) {
					Element node = (Element) (doc1.getElementsByTagName("DocSignature").item(l));
					signedData = getCharacterDataFromElement(node);
					SignedTextList.add(signedData);
				}

				serviceReturnObj.setErrorMessage("NA");
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("Success");
				serviceReturnObj.setErrorCode("NA");
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setSignedTextList(SignedTextList);
			}

			else {
				serviceReturnObj.setErrorMessage(errorMessageResult);
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode(errorCodeResult);
				serviceReturnObj.setResponseXML(responseXML);
			}

		} catch (Exception e) {
			logger.error("Exception in eSignImpl.bulkesign : Exception ", e);
			logger.info("Exception in eSignImpl.bulkesign : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setTxnNo(txnNum);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
		}
		return serviceReturnObj;
	}

	/**
	 * Runs an eKYC request. AadhaarXML builds the encrypted Auth block, which is Base64-encoded
	 * into an Ekyc element with mode 1, 2 or 3, signed with the key store and posted to the EKYC
	 * URL. The status attributes are read as in the other methods, and on success the Base64
	 * payload of EkycResp is decoded into DecodedResponseXML.
	 */
	@SuppressWarnings("deprecation")
	ServiceReturn eKYCOLD(String aadhaar, String otp, String ASPID,
			eSign_Auth auth_mode, String uniquedevicecode, String sigPath){
		
		SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat txnFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3)); 
		String dttxn = tsFormat.format(now);
		String TransactionID = txnFormat.format(now);
		
		ServiceReturn serviceReturnObj = new ServiceReturn();
		String responseXML = "";

		String txnNum =  "";
		try {
			
			// AadhaarXML catches its own exceptions, so a failure there reaches this method only
			// as an empty Auth text, which is then encoded and sent.
			String AADHARXML = AadhaarXML(otp,aadhaar,dttxn,auth_mode,uniquedevicecode,TransactionID,ASPID);
			String BASE64AadhaarXML = new String(Base64.encode(AADHARXML.trim().getBytes()));

			// modVal becomes the Ekyc mode attribute: 1 for OTP, 2 for Biometric and 3 for
			// anything else.
			int modVal = 0;
			if (auth_mode.toString().equals("OTP"))
				modVal = 1;

			else if (auth_mode.toString().equals("Biometric"))
				modVal = 2;

			else modVal = 3 ;

			StringBuilder ekycxml = new StringBuilder();
			ekycxml.append("<Ekyc ver=\"1.0\"  ts=\"" + dttxn +"\" txn=\"" + TransactionID + "\" aspId=\"" + escapeXml(ASPID) + 
					"\" mode=\"" + modVal + "\" >");
			ekycxml.append("<Aadhaar>" + BASE64AadhaarXML + "</Aadhaar>");
			ekycxml.append("</Ekyc>");

			SignFile signFile = new SignFile();
			// The Ekyc text is signed with the key store; the signed bytes are read as a
			// platform-charset string and then URL-encoded as UTF-8.
			byte[] Request = signFile.signData(ekycxml.toString().trim(),pfxpath,password);

			String b64data = null;
			String result = "";
			String status = "";
			String statusResult = "";
			String errorCode = "";
			String errorCodeResult = "";
			String errorMessage = "";
			String errorMessageResult = "";
			DocumentBuilder db = null;
			String txnNo = "";
			String EkycResp = "";
			b64data = URLEncoder.encode(new String(Request), "UTF-8");

			result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getEKYC(), b64data, proxyIp,proxyPort, proxyreq);
			
			result = result.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>","");
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			responseXML = result;
			dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
			db = dbf.newDocumentBuilder();
			InputSource is1 = new InputSource();
			is1.setCharacterStream(new StringReader(result));
			Document doc = db.parse(is1);
			NodeList x = doc.getChildNodes();
			status = x.item(0).getAttributes().getNamedItem("status").toString();
			statusResult = String.valueOf(status.charAt(8));
			errorCode = x.item(0).getAttributes().getNamedItem("errCode").toString();
			txnNo = x.item(0).getAttributes().getNamedItem("txn").toString();
			errorMessage = x.item(0).getAttributes().getNamedItem("errMsg").toString();
			errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
			errorMessageResult = errorMessage.split("=")[1].replaceAll("\"","");
			txnNum = txnNo.split("=")[1].replaceAll("\"", "");
			// The payload is cut out as text rather than through the DOM. Everything after the
			// first ?> is kept; the (?s) pattern removes only the opening EkycResp tag, because
			// its lazy .*? matches nothing; and the last 12 characters are dropped before Base64
			// decoding. This runs before the status test, so a reply that does not fit this shape
			// throws into the catch.
			String XmlString = result.substring(result.indexOf("?>") + 2);
			String xml = XmlString.replaceFirst("(?s)<EkycResp[^>]*>.*?","");
			int x1 = xml.length();
			String kyc = xml.substring(0, (x1 - 12));
			EkycResp = new String(DatatypeConverter.parseBase64Binary(kyc));
			if (statusResult.equals("1")) {
				serviceReturnObj.setErrorMessage("NA");
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("Success");
				serviceReturnObj.setErrorCode("NA");
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				serviceReturnObj.setDecodedResponseXML(EkycResp);
			} 
			else {
				serviceReturnObj.setErrorMessage(errorMessageResult);
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode(errorCodeResult);
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				serviceReturnObj.setDecodedResponseXML(null);
			}
		} catch (Exception e) {
			logger.error("Exception in eSignImpl.bulkesign : Exception ", e);
			logger.info("Exception in eSignImpl.bulkesign : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setTxnNo(txnNum);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
			serviceReturnObj.setLicFilePath(sigPath);
		}

		return serviceReturnObj;
	}

	/**
	 * Builds the raw Auth XML for OTP or biometric mode: a new session key, its
	 * public-key-encrypted Base64 copy in Skey, the PID block encrypted with the session key in
	 * Data, and the encrypted SHA-256 of the PID block in Hmac. The OTP form also carries txn,
	 * empty ac, lk and sa attributes, and a udc made of EM:eSign: followed by aspid; the biometric
	 * form uses uniquedevicecode as udc. Any exception leaves aadharxml empty; it is logged, and
	 * that empty text is returned.
	 */
	private String AadhaarXML(String otp,String aadhaar,String ts,eSign_Auth auth_mode,String uniquedevicecode,String txn,String aspid)throws IOException,GeneralSecurityException,Exception
	{
	EncryptionUtil encimp = new EncryptionUtil();
	String aadharxml="";
	try {
		byte[] sessionKey = null;
		sessionKey = encimp.generateSessionKey();
		byte[] encryptSessionKey = null;
		encryptSessionKey = encimp.encryptUsingPublicKey(sessionKey);
		String encodedencryptSessionKey = "";
		encodedencryptSessionKey = new String(Base64.encode(encryptSessionKey));
		String pidBlockXML = "";
		switch (auth_mode) {
		case OTP:
			pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\""
						+ escapeXml(ts) + "\" ver=\"1.0\"><Pv otp=\"" + escapeXml(otp) + "\"/></Pid>";
			break;
		case Biometric:
			pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\""
					+ escapeXml(ts) + "\" ver=\"1.0\"><Bios><Bio type=\"FMR\"  posh=\"UNKNOWN\">"
					+ escapeXml(otp) + "</Bio></Bios></Pid>";
			break;
		case IRIS:
			break;
		}
		 
		byte[] encPIDBlock = null;
		encPIDBlock = encimp.encryptUsingSessionKey(sessionKey, pidBlockXML.getBytes());
		String encodedencPIDBlock = "";
		encodedencPIDBlock = new String(Base64.encode(encPIDBlock));
		byte[] pidHash = null;
		pidHash = encimp.generateSha256Hash(pidBlockXML.getBytes());
		byte[] encPID = null;
		encPID = encimp.encryptUsingSessionKey(sessionKey, pidHash);
		byte[] b64encPID = null;
		b64encPID = Base64.encode(encPID);
		String strb64encPID = new String(b64encPID);
		
		switch (auth_mode) {
		case OTP:
			aadharxml = new StringBuilder()
					.append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
					.append(escapeXml(aadhaar.trim())).append("\" tid=\"public\" ver=\"1.6\" ac=\"\" lk=\"\" sa=\"\" txn=\"").append(escapeXml(txn)).append("\" >")
					.append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"EM:eSign:")
					.append(escapeXml(aspid)).append("\"/>")
					.append("<Skey ci=\"").append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
					.append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
					.append(encodedencPIDBlock).append("</Data>").append("<Hmac>").append(strb64encPID)
					.append("</Hmac>").append("</Auth>").toString();
			break;
		case Biometric:
			aadharxml = new StringBuilder()
					.append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
					.append(escapeXml(aadhaar.trim())).append("\" tid=\"public\" ver=\"1.6\" >")
					.append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"")
					.append(escapeXml(uniquedevicecode)).append("\"/>").append("<Skey ci=\"")
					.append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
					.append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
					.append(encodedencPIDBlock).append("</Data>").append("<Hmac>").append(strb64encPID)
					.append("</Hmac>").append("</Auth>").toString();
			break;
		case IRIS:
			break;
		}
	}
	catch(Exception ex) {
		logger.error("Exception in AadhaarXML : " , ex);
		logger.info("Exception in AadhaarXML : " + ex.getLocalizedMessage());
	}
	return aadharxml;
	
	}

	/**
	 * Core of the multi-PDF flow. Phase one walks the inputs: each PDF is read, stamped into
	 * temppath//txn_k.pdf, given a visible signature on the chosen pages with 16386 bytes
	 * reserved, and the SHA-256 of its byte ranges is kept as hex together with its appearance.
	 * Phase two builds one request for all hashes and posts it; on status 1 each appearance is
	 * closed with its DocSignature and every signed PDF is returned as Base64. A failure status or
	 * an exception discards the temp files that are still open.
	 */
	@SuppressWarnings("deprecation")
	private ServiceReturn BulkeSign(String otp, String aadhar, eSign_Auth auth_mode,
			List<eSignInputs> oeSigninputs, String eKycResXML,String aSPID,String sigPath,String uniquedevicecode,String temppath,String AuthXML, String TimeStamp) {
		
		String txnNum = "";
		// txnNum gets a provisional value for error results; the reply's txn replaces it once
		// parsed.
		if(aadhar!="" && aadhar != null){
		 txnNum = System.currentTimeMillis() + aadhar.substring(0, 5);
		}

		ServiceReturn serviceReturnObj = new ServiceReturn();
		// csize is the reserved signature size in bytes. The reservation below is csize*2+2, and
		// each returned signature is padded to exactly csize bytes.
		int csize = 8192;
		String responseXML = "";
		DocumentBuilder db = null;
		String FullName = "";
		String AadhaarNumber = "";
		List<String> Tempfilepath = new ArrayList<String>();
		List<FileOutputStream> Tempfiles = new ArrayList<FileOutputStream>();
		// otp must not be null, because trim runs before the try; callers that pass AuthXML pass
		// an empty otp.
		otp = otp.trim();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		if(oeSigninputs.size() > 10){
			serviceReturnObj.setResponseXML("");
			serviceReturnObj.setTxnNo("NA");
			serviceReturnObj.setErrorMessage("Maximum 10 Documents can be signed in a single request.");
			return serviceReturnObj;
		}
		
		try {
			dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
			// Here eKycResXML is parsed as given, not Base64-decoded as in eSignText. A non-empty
			// Poi name read from it becomes the name shown on every signature.
			if(eKycResXML!="" && eKycResXML!= null){
			 db = dbf.newDocumentBuilder();
			 InputSource is = new InputSource();
			 is.setCharacterStream(new StringReader(eKycResXML));
			 Document doc = db.parse(is);
		        doc.getDocumentElement().normalize();
		        NodeList nList = doc.getElementsByTagName("UidData");
		        NodeList nList1 = doc.getElementsByTagName("Poi");
			    org.w3c.dom.Node nNode = nList1.item(0);
			    org.w3c.dom.Node nNode1 = nList.item(0);
			       
			    if (nNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
		           Element eElement = (Element) nNode;
		           FullName=eElement.getAttribute("name");
		        }
			         
			    if (nNode1.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
		           Element eElement = (Element) nNode1;
		           AadhaarNumber = eElement.getAttribute("uid");     
		        }
			}	
			SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat txnFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			// Layer2date formats the time printed in the visible signature as dd-MMM-yyyy
			// (HH:mm:ss), using the same three-minutes-ahead instant as ts.
			SimpleDateFormat Layer2date = new SimpleDateFormat("dd-MMM-yyyy (HH:mm:ss)");

			Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3));
			String ts = "";
			// A caller-supplied AuthXML comes with its own TimeStamp, which then becomes ts;
			// otherwise ts is the clock plus three minutes.
			if(AuthXML!="" && AuthXML!=null && TimeStamp!="")
				 ts = TimeStamp;
			else ts = tsFormat.format(now);
			
			String txn = "";
			// With an empty aadhar, as when called with AuthXML, the txn is the shifted clock as
			// yyyyMMddHHmmssSSS; otherwise it is clock millis followed by the first five
			// characters of aadhar. The txn also names the temp files.
			if(aadhar!="" && aadhar !=null)
				 txn = System.currentTimeMillis() + aadhar.substring(0, 5);
			else txn = txnFormat.format(now);

			logger.info("Transaction ID : " + txn);
			String layer2date = Layer2date.format(now);

			List<String> Alhashdocuments = new ArrayList<String>();
			List<PdfSignatureAppearance> AlSignatureappearances = new ArrayList<PdfSignatureAppearance>();
			
			String BASE64AadhaarXML = "";
			String base64EncodedPDFData = "";
			boolean isCosign = false;
			String location = "";
			String reason = "";
			PageTobeSigned Page = null;
			Coordinates coordinates = null;
			String pagenumber = null;
			String Signername = null;
			// appearance is reassigned for each document; AlSignatureappearances keeps every one
			// of them for phase two.
			PdfSignatureAppearance appearance = null;
			Iterator<eSignInputs> itr = oeSigninputs.iterator();
			int k = 0;
			while (itr.hasNext()) {

				eSignInputs st = itr.next();
				base64EncodedPDFData = st.getPDFBase64();
				isCosign = st.isCosign();
				reason = st.getReason();
				location = st.getLocation();
				Page = st.getPage();
				coordinates = st.getCoordinates();
				pagenumber = st.getPagenumbers();
				Signername = st.getSignedBy();

				// The input PDF arrives as Base64; a bad encoding or an unreadable PDF throws
				// before any temp file is opened for that document.
				byte[] decodePDF = Base64.decode(base64EncodedPDFData);
				logger.debug("Decoded Pdf");
				PdfReader reader = new PdfReader(decodePDF);
				logger.debug("PdfReader read the Pdf");
				// Temp files are named txn_k.pdf under temppath. After a completed loop, index k
				// in Tempfilepath, Tempfiles, Alhashdocuments and AlSignatureappearances refers to
				// the same document.
				Tempfilepath.add(temppath+"//"+txn+"_"+k+".pdf");
				logger.debug("Pdf file written in temp path.");
				
				FileOutputStream fos = new FileOutputStream(Tempfilepath.get(k));
				Tempfiles.add(fos);
				// fos stays open after this call; it is closed either by appearance.close in phase
				// two or by discardTempFiles after a failure.
				PdfStamper stamper = PdfStamper.createSignature(reader, fos, '\0', null, isCosign);
				logger.debug("PdfStamper created");
				// The visible text starts with Digitally Signed, then shows the eKYC name, else
				// the input's signer name, else the aadhar value, then the date, then reason and
				// location only when they are non-empty. With no eKYC, signer X and reason R it
				// reads Digitally Signed, Name:  X, Date: ..., Reason:  R.
				StringBuilder layer2text = new StringBuilder();
				layer2text.append("Digitally Signed.\n");
				if (FullName != null && !FullName.equals("")) {
					layer2text.append("Name:  " + FullName + "\n");
				} else if (Signername != null && !Signername.equals("")) {
					layer2text.append("Name:  " + Signername + "\n");
				} else {
					layer2text.append("Aadhaar:  " + aadhar + "\n");
				}
				layer2text.append("Date:  " + layer2date + "\n");

				if (reason != null && !reason.equals("")) {
					layer2text.append("Reason:  " + reason + "\n");
				}

				if (location != null && !location.equals("")) {
					layer2text.append("Location:  " + location);
				}
				 appearance = stamper.getSignatureAppearance();
				// The signing time recorded in the PDF is one minute after the clock, while ts is
				// three minutes ahead.
				Calendar cal = Calendar.getInstance();

				appearance.setLayer2Text(layer2text.toString());
				cal.add(Calendar.MINUTE, 1);
				appearance.setSignDate(cal);
				appearance.setSignerName(st.getSignedBy());
				appearance.setAcro6Layers(false);
				appearance.setReason(reason);
				appearance.setLocation(location);
				appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

				int[] pages = null;
				ArrayList<Integer> ar = null;
				String coord = null;

				// Page numbers start at 1. With 5 pages, All gives 1 to 5, Even gives 2,4, Odd
				// gives 1,3,5, Last gives 5 and First gives 1; Specify with 2,5 gives 2,5.
				// PageLevel has no case here because its pages are parsed from pagenumber below,
				// and a Specify entry that is not an integer throws into the outer catch.
				switch (Page) 
				{
				case All:
					ar = new ArrayList<Integer>();
					pages = new int[reader.getNumberOfPages()];
					for (int i = 0; i < reader.getNumberOfPages(); i++) {
						ar.add(i + 1);
					}
					for (int j = 0; j < pages.length; j++) {
						pages[j] = ar.get(j);
					}
					break;
				case Even:
					ar = new ArrayList<Integer>();
					for (int i = 2; i <= reader.getNumberOfPages(); i = i + 2) {
						ar.add(i);
					}
					pages = new int[ar.size()];
					for (int j = 0; j < ar.size(); j++) {
						pages[j] = ar.get(j);
					}
					break;
				case Odd:
					ar = new ArrayList<Integer>();
					for (int i = 1; i <= reader.getNumberOfPages(); i = i + 2) {
						ar.add(i);
					}
					pages = new int[ar.size()];
					for (int j = 0; j < ar.size(); j++) {
						pages[j] = ar.get(j);
					}
					break;
				case Last:
					pages = new int[1];
					pages[0] = reader.getNumberOfPages();
					break;
				case First:
					pages = new int[1];
					pages[0] = 1;
					break;
				case Specify:
					ar = new ArrayList<Integer>();
					String[] Pagelevel = pagenumber.split(",");
					pages = new int[Pagelevel.length];
					for (int j = 0; j < Pagelevel.length; j++) {
						pages[j] = Integer.parseInt(Pagelevel[j]);
					}
					break;

				}
				
				// Every mode except PageLevel takes its box from coordinates. The default text
				// cannot be parsed as numbers, so it would lead to the fallback box below.
				if (!Page.toString().equalsIgnoreCase("pagelevel")) {
				switch (coordinates) {
				case TopLeft:
					coord = "25,725,145,785";
					break;
				case TopMiddle:
					coord = "225,725,345,785";
					break;
				case TopRight:
					coord = "425,725,545,785";
					break;
				case CenterLeft:
					coord = "25,425,145,485";
					break;
				case CenterMiddle:
					coord = "225,425,345,485";
					break;
				case CenterRight:
					coord = "425,425,545,485";
					break;
				case BottomLeft:
					coord = "25,100,145,160";
					break;
				case BottomMiddle:
					coord = "225,100,345,160";
					break;
				case BottomRight:
					coord = "425,100,545,160";
					break;
				default:
					coord = "exception in case";
				}
				}

				Rectangle rect = null;
				List<Rectangle> rList = new ArrayList<Rectangle>();

				if (Page.toString().equalsIgnoreCase("pagelevel")) {

					// pagenumber reads like 2-25,100,145,160;4-425,100,545,160. Each entry between
					// semicolons gives a page number before the dash and four numbers after it, so
					// this example yields pages 2 and 4 with one rectangle each.
					String[] pl = pagenumber.split(";");
					pages = new int[pl.length];
					int y = 0;
					for (int x = 0; x < pl.length; x++) {

						String[] newpages = pl[x].split("-");
						String[] numbers = newpages[1].split(",");
						float x1, y1, x2, y2;
						try {
							x1 = Float.valueOf(numbers[0]);
							y1 = Float.valueOf(numbers[1]);
							x2 = Float.valueOf(numbers[2]);
							y2 = Float.valueOf(numbers[3]);
						} catch (Exception ex) {
							logger.error(ex.getLocalizedMessage());
							logger.debug("Entered into default coordinates - bottom,right");
							x1 = 425;
							y1 = 100;
							x2 = 555;
							y2 = 160;
						}
						pages[y] = Integer.parseInt(newpages[0]);
						rect = new Rectangle(x1, y1, x2, y2);
						rList.add(rect);
						y++;
						appearance.setVisibleSignature(rect, pages, null, rList);
					}
				}
				else {
				String[] numbers = coord.split(",");
				float x1, y1, x2, y2;
				try {
					x1 = Float.valueOf(numbers[0]);
					y1 = Float.valueOf(numbers[1]);
					x2 = Float.valueOf(numbers[2]);
					y2 = Float.valueOf(numbers[3]);
				} catch (Exception ex) {
					logger.error(ex.getLocalizedMessage());
					logger.debug("Entered into default coordinates - bottom,right");
					x1 = 425;
					y1 = 100;
					x2 = 555;
					y2 = 160;
				}
				
				 rect = new Rectangle(x1, y1, x2, y2);
				 appearance.setVisibleSignature(rect, pages, null, rList);
				}
				logger.debug("Appearance created");
				// The signature dictionary names the PPKLite filter and the detached PKCS#7
				// subfilter, matching the responseSigType pkcs7 that GenerateXML requests. It
				// carries the same date, reason and location as the appearance.
				PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
				dic.setDate(new PdfDate(appearance.getSignDate()));
				if (appearance.getReason() != null)
					dic.setReason(appearance.getReason());
				if (appearance.getLocation() != null)
					dic.setLocation(appearance.getLocation());
				appearance.setCryptoDictionary(dic);
				HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();

				// 16386 = 8192*2+2: each signature byte takes two hex digits in the PDF, and the
				// hex string adds its two delimiters. The padded signature written in phase two
				// must fit this space.
				exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));

				try {
					// A preClose failure is logged and ends the batch in the outer catch.
					appearance.preClose(exc);
					logger.debug("Appearance pre closed.");
				} catch (Exception ex) {
					logger.error("Exception in eSignImpl.bulkeSign appearance.preClose: Exception ", ex);
					logger.info("Exception in eSignImpl.bulkeSign appearance.preClose: Exception " + ex);
					throw ex;
				}

				// getRangeStream gives the file bytes outside the reserved contents, which are the
				// bytes the signature is made over; the digest is taken over them.
				InputStream is1 = appearance.getRangeStream();
				byte[] data = IOUtils.toByteArray(is1);
				// addProvider does nothing when BouncyCastle is already installed, so repeating it
				// for each document changes nothing. The digest is then requested from the BC
				// provider by name.
				Security.addProvider(new BouncyCastleProvider());
				MessageDigest digest = MessageDigest.getInstance("SHA256", "BC");
				digest.update(data);
				byte[] hash = digest.digest();
				// Encoding to Base64 and decoding back yields the same 32 bytes, so the hex text
				// sent is 64 lowercase characters.
				String hashData = new String(Base64.encode(hash));
				byte[] hashdata = Base64.decode(hashData);
				String hexHashDocument = Hex.encodeHexString(hashdata);

				Alhashdocuments.add(hexHashDocument);
				AlSignatureappearances.add(appearance);
				k++;
			}
			// A supplied AuthXML is used unchanged as the Aadhaar payload, so it must already be
			// Base64-encoded; otherwise the Auth block is built and encoded here.
			if(!"".equals(AuthXML) && AuthXML != null)
				BASE64AadhaarXML = AuthXML;
			else
				BASE64AadhaarXML = Base64EncodedAadhaarXML(otp,aadhar,ts,auth_mode,uniquedevicecode,txn,aSPID);
			// eKycResXML is passed through. When it is empty, GenerateXML sends the AuthHash of
			// BASE64AadhaarXML with preVerified n.
			String RequestXML = GenerateXML(BASE64AadhaarXML, aadhar,Alhashdocuments, aSPID, auth_mode, ts,txn, eKycResXML);
			logger.debug("Request XML formed.");
			String b64data = null;
			String result = "";
			String status = "";
			String statusResult = "";
			String errorCode = "";
			String errorCodeResult = "";
			String errorMessage = "";
			String errorMessageResult = "";
			String encodedStampedPDFString = null;
			DocumentBuilder db1 = null;
			String txnNo = "";
			String signedData = "";

			// Only URL-encoding is applied here, because GenerateXML has already signed the inner
			// Esign element.
			b64data = URLEncoder.encode(RequestXML, "UTF-8");
			result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getSIGNDOCUMENT(), b64data, proxyIp, proxyPort, proxyreq);

			result = result.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");
			DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
			responseXML = result;
			dbf1.setFeature(DISALLOW_DOCTYPE_DECL, true);
			db1 = dbf1.newDocumentBuilder();
			InputSource is1 = new InputSource();
			is1.setCharacterStream(new StringReader(result));
			Document doc1 = db1.parse(is1);
			NodeList x1 = doc1.getChildNodes();
			status = x1.item(0).getAttributes().getNamedItem("status").toString();
			// The status code is read as in generateOTP. A reply without these root attributes
			// throws into the catch, which discards the temp files.
			statusResult = String.valueOf(status.charAt(8));
			errorCode = x1.item(0).getAttributes().getNamedItem("errCode").toString();
			txnNo = x1.item(0).getAttributes().getNamedItem("txn").toString();
			errorMessage = x1.item(0).getAttributes().getNamedItem("errMsg").toString();
			errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
			errorMessageResult = errorMessage.split("=")[1].replaceAll("\"", "");
			txnNum = txnNo.split("=")[1].replaceAll("\"", "");

			if (statusResult.equals("1")) {
				List<String> PDFdata = new ArrayList<String>();
				// The l-th DocSignature goes to the l-th appearance, the same order in which
				// GenerateXML numbered the InputHash elements.
				for (int l = 0; l < AlSignatureappearances.size(); l++) {
					
					Element node = (Element) (doc1.getElementsByTagName("DocSignature").item(l));
					signedData = getCharacterDataFromElement(node);
				
					appearance = AlSignatureappearances.get(l);
					byte[] sigbytes = Base64.decode(signedData);
					// The decoded signature is copied into a zeroed 8192-byte buffer so its hex
					// form fills the reserved space exactly. A signature longer than 8192 bytes
					// makes arraycopy throw, and the batch ends in the catch.
					byte[] paddedSig = new byte[csize];
					System.arraycopy(sigbytes, 0, paddedSig, 0, sigbytes.length);
					PdfDictionary dic2 = new PdfDictionary();
					dic2.put(PdfName.CONTENTS, new PdfString(paddedSig)
							.setHexWriting(true));
					// After close, the temp file holds the finished signed PDF, which is then read
					// back whole.
					appearance.close(dic2);

					Path filePath = Paths.get(Tempfilepath.get(l));
					byte[] pdfByte = Files.readAllBytes(filePath);
					encodedStampedPDFString = new String(Base64.encode(pdfByte));
					byte[] decodeddata = Base64.decode(encodedStampedPDFString);
					
					PDFdata.add(encodedStampedPDFString);
					
					FileOutputStream fileOutputStream = new FileOutputStream(temppath+"//"+txn+"_"+l+".pdf");
					fileOutputStream.write(decodeddata);
					fileOutputStream.flush();
					fileOutputStream.close();
					
				}
				
				serviceReturnObj.setErrorMessage("NA");
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("Success");
				serviceReturnObj.setErrorCode("NA");
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				serviceReturnObj.setSignedPDFContentArr(PDFdata);
				// SignedPDFContent holds the Base64 of the last document only, while
				// SignedPDFContentArr holds every document in input order.
				serviceReturnObj.setSignedPDFContent(encodedStampedPDFString);

			} else {
				serviceReturnObj.setErrorMessage(errorMessageResult);
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode(errorCodeResult);
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				// A failure status leaves every stamper unclosed, so discardTempFiles closes and
				// deletes those files.
				discardTempFiles(Tempfiles, Tempfilepath);
			}
			
		} catch (Exception e) {
			logger.error("Exception in eSignImpl.bulkesign : Exception ", e);
			logger.info("Exception in eSignImpl.bulkesign : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setTxnNo(txnNum);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
			serviceReturnObj.setLicFilePath(sigPath);
			discardTempFiles(Tempfiles, Tempfilepath);
		}
		return serviceReturnObj;
	}
	
	
	/**
	 * Closes each temp PDF that a failed request left open and unsigned, and removes it. A signed
	 * one was closed when its signature was written, and stays.
	 */
	private void discardTempFiles(List<FileOutputStream> Tempfiles, List<String> Tempfilepath) {
		// Tempfiles and Tempfilepath are indexed together; an open channel marks a file whose
		// stamper was never closed.
		for (int i = 0; i < Tempfiles.size(); i++) {
			if (Tempfiles.get(i).getChannel().isOpen()) {
				try {
					Tempfiles.get(i).close();
					Files.deleteIfExists(Paths.get(Tempfilepath.get(i)));
				} catch (IOException e) {
					// A failed close or delete is logged, and the loop continues with the next
					// file.
					logger.error("Temp file not removed: " + Tempfilepath.get(i), e);
				}
			}
		}
	}

	/**
	 * Wraps the document hashes in a signed Esign element and returns the Request XML that is
	 * posted. InputHash elements are numbered from 1. Without an eKYC reply the next element is
	 * AuthHash, the SignFile.getSHA256 of BASE64AadhaarXML; with one it is KycRes, holding the
	 * reply Base64-encoded. The Esign text is signed with the key store and Base64-encoded into
	 * EsignXml, and BASE64AadhaarXML is placed, escaped, in Aadhaar.
	 */
	private String GenerateXML(String BASE64AadhaarXML, String aadhaarNumber,
			List<String> hashdocument, String aSPID, eSign_Auth auth_mode,
			String ts, String txn,String KYCResXML) throws Exception {

		StringBuilder esignxml = new StringBuilder();
		String preverified = "";
		// preVerified is y only when an eKYC reply is given; AuthMode is 1 for OTP, 2 for
		// Biometric and 3 for anything else.
		if(KYCResXML!="" && !KYCResXML.equals(""))
		  preverified = "y";
		else    
		  preverified = "n";

		int modVal = 0;
		if (auth_mode.toString().equals("OTP"))
			modVal = 1;

		else if (auth_mode.toString().equals("Biometric"))
			modVal = 2;

		else modVal = 3 ;

		esignxml.append("<Esign ver=\"1.6\" sc=\"Y\" uid=\"" + escapeXml(aadhaarNumber)
				+ "\" aspId=\"" + escapeXml(aSPID) + "\" AuthMode=\"" + modVal + "\"  responseSigType=\"pkcs7\" preVerified=\"" + preverified + "\"  ts=\"" + escapeXml(ts) + "\" txn=\"" + escapeXml(txn) + "\">");

		esignxml.append("<Docs>");
		// Each hash becomes one InputHash element, numbered from 1 in list order: two hashes give
		// id 1 and then id 2, each with hashAlgorithm SHA256.
		for (int j = 0; j < hashdocument.size(); j++) {
			esignxml.append("<InputHash id=\"" + (j + 1) + "\" hashAlgorithm=\"SHA256" + "\">" + hashdocument.get(j) + "</InputHash>");
		}
		byte[] eKYCResXML = Base64.encode(KYCResXML.getBytes());
		if(KYCResXML == "")
		esignxml.append("</Docs><AuthHash>" + SignFile.getSHA256(BASE64AadhaarXML) + "</AuthHash>");
		else
		esignxml.append("</Docs><KycRes>" + new String(eKYCResXML) + "</KycRes>");
		esignxml.append("</Esign>");

		SignFile signFile = new SignFile();
		// Only the Esign element is signed; the Aadhaar payload travels beside it, and in the
		// AuthHash branch its hash sits inside the signed part.
		byte[] Request = signFile.signData(new String(esignxml).trim(),pfxpath,password);
		String baseesign = new String(Base64.encode(Request));

		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><Request>" + "<EsignXml>"
				+ baseesign + "</EsignXml>" + "<Aadhaar>" + escapeXml(BASE64AadhaarXML)
				+ "</Aadhaar>" + "</Request>";
	}

	/**
	 * Builds the same Auth block as AadhaarXML but returns it Base64-encoded, ready for the
	 * Aadhaar element. Any exception is logged, and the encoding of the still-empty aadharxml is
	 * returned, so callers receive no exception from here.
	 */
	private String Base64EncodedAadhaarXML(String otp,String aadhaar,String ts,eSign_Auth auth_mode,String uniquedevicecode,String txn,String aspid)
			throws IOException, GeneralSecurityException, Exception {
		
		EncryptionUtil encimp = new EncryptionUtil();
		String aadharxml = "";
		try {
			byte[] sessionKey = null;
			// A new session key per call means each Auth block is encrypted under a different key,
			// even for the same otp.
			sessionKey = encimp.generateSessionKey();
			byte[] encryptSessionKey = null;
			encryptSessionKey = encimp.encryptUsingPublicKey(sessionKey);
			String encodedencryptSessionKey = "";
			encodedencryptSessionKey = new String(Base64.encode(encryptSessionKey));
			String pidBlockXML = "";
			switch (auth_mode) {
			case OTP:
				pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\""
							+ escapeXml(ts) + "\" ver=\"1.0\"><Pv otp=\"" + escapeXml(otp) + "\"/></Pid>";
				break;
			case Biometric:
				pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\""
						+ escapeXml(ts) + "\" ver=\"1.0\"><Bios><Bio type=\"FMR\"  posh=\"UNKNOWN\">"
						+ escapeXml(otp) + "</Bio></Bios></Pid>";
				break;
			case IRIS:
				break;
			}
			 
			byte[] encPIDBlock = null;
			encPIDBlock = encimp.encryptUsingSessionKey(sessionKey, pidBlockXML.getBytes());
			String encodedencPIDBlock = "";
			encodedencPIDBlock = new String(Base64.encode(encPIDBlock));
			byte[] pidHash = null;
			pidHash = encimp.generateSha256Hash(pidBlockXML.getBytes());
			byte[] encPID = null;
			encPID = encimp.encryptUsingSessionKey(sessionKey, pidHash);
			byte[] b64encPID = null;
			b64encPID = Base64.encode(encPID);
			String strb64encPID = new String(b64encPID);
			
			switch (auth_mode) {
			case OTP:
				aadharxml = new StringBuilder()
						.append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
						.append(escapeXml(aadhaar.trim())).append("\" tid=\"public\" ver=\"1.6\" ac=\"\" lk=\"\" sa=\"\" txn=\"").append(escapeXml(txn)).append("\" >")
						.append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"EM:eSign:")
						.append(escapeXml(aspid)).append("\"/>")
						.append("<Skey ci=\"").append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
						.append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
						.append(encodedencPIDBlock).append("</Data>").append("<Hmac>").append(strb64encPID)
						.append("</Hmac>").append("</Auth>").toString();
				break;
			case Biometric:
				aadharxml = new StringBuilder()
						.append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
						.append(escapeXml(aadhaar.trim())).append("\" tid=\"public\" ver=\"1.6\" >")
						.append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"")
						.append(escapeXml(uniquedevicecode)).append("\"/>").append("<Skey ci=\"")
						.append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
						.append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
						.append(encodedencPIDBlock).append("</Data>").append("<Hmac>").append(strb64encPID)
						.append("</Hmac>").append("</Auth>").toString();
				break;
			case IRIS:
				break;
			}
		}
		catch(Exception ex) {
			logger.error("Exception in Base64EncodedAadhaarXML",ex);
			logger.info("Exception in Base64EncodedAadhaarXML" + ex);
		}
		
		return new String(Base64.encode(aadharxml.getBytes()));
	}
 
	/**
	 * Variant that always sends AuthMode 1 and preVerified "n". It Base64-encodes AADHARXML itself
	 * and sends its hash in AuthHash.
	 */
	private String GenerateXML(String AADHARXML, String aadhaar,List<String> hashdocument, String aspid, 
			eSign_Auth auth_mode,String dttxn, String TransactionID) throws Exception {

		StringBuilder esignxml = new StringBuilder();
		// The same encoded string is hashed into AuthHash and sent in Aadhaar, so the hash matches
		// the payload exactly.
		String BASE64AadhaarXML = new String(Base64.encode(AADHARXML.trim().getBytes()));
		String preverified = "";
		preverified = "n";

		esignxml.append("<Esign ver=\"1.6\" sc=\"Y\" uid=\"" + escapeXml(aadhaar) + "\" aspId=\"" + escapeXml(aspid) + 
				"\" AuthMode=\"" + 1 + "\"  responseSigType=\"pkcs7\" preVerified=\"" + preverified + "\"  ts=\"" + dttxn + "\" txn=\"" + TransactionID + "\">");

		esignxml.append("<Docs>");
		for (int j = 0; j < hashdocument.size(); j++)
			esignxml.append("<InputHash id=\"" + (j + 1) + "\" hashAlgorithm=\"SHA256" + "\">" + hashdocument.get(j) + "</InputHash>");
	
		esignxml.append("</Docs><AuthHash>" + SignFile.getSHA256(BASE64AadhaarXML) + "</AuthHash>");
		esignxml.append("</Esign>");

		SignFile signFile = new SignFile();
		byte[] Request = signFile.signData(esignxml.toString().trim(),pfxpath,password);
		String baseesign = new String(Base64.encode(Request));

		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><Request>" + 
		"<EsignXml>"+ baseesign + "</EsignXml>" + "<Aadhaar>" + BASE64AadhaarXML + "</Aadhaar>" + "</Request>";

	}

	/**
	 * Signs each PDF in a request of its own. The Auth block is built once before the loop. Each
	 * document then gets its own temp file, appearance and hash, a one-hash request through
	 * GenerateXML and a post, and on status 1 the first DocSignature is embedded. All requests
	 * share that Auth block, ts and txn, so the temp file names differ only by k.
	 */
	public ServiceReturn bulkeSign(String otp, String aadhaar, String aspid,
			eSign_Auth auth_mode, String uniquedevicecode,
			List<eSignInputs> oeSigninputs,String sigPath,String temppath,String authXML, String timestamp){
		logger.info("eSignLogicImpl.bulkeSign START");
		String txnNum = "";
		ServiceReturn serviceReturnObj = new ServiceReturn();
		int csize = 8192;
		String responseXML = "";
		List<String> Tempfilepath = new ArrayList<String>();
		List<FileOutputStream> Tempfiles = new ArrayList<FileOutputStream>();
		
		if(oeSigninputs.size() > 10){
			serviceReturnObj.setResponseXML("");
			serviceReturnObj.setTxnNo("NA");
			serviceReturnObj.setErrorMessage("Maximum 10 Documents can be signed in a single request.");
			return serviceReturnObj;
		}
		
		if(auth_mode.toString().equals("Biometric") && (uniquedevicecode == null || uniquedevicecode.equals(""))) {
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorMessage("Unique Device Code is mandatory for biometric authentication");
			return serviceReturnObj;
		}
		
		try {
			
			SimpleDateFormat tsFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat txnFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");

			Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3));
			String ts = tsFormat.format(now);
			// Here the txn is yyyyMMddHHmmss of the three-minutes-ahead instant and is not derived
			// from aadhaar.
			String txn = txnFormat.format(now);

			String Base64EncodedAadhaarXML ="";
			
			Base64EncodedAadhaarXML = Base64EncodedAadhaarXML(otp,aadhaar,ts,auth_mode,uniquedevicecode,txn,aspid);
			
			String base64EncodedPDFData = "";
			boolean isCosign = false;
			String signerName = "";
			String location = "";
			String reason = "";
			PageTobeSigned Page = null;
			Coordinates coordinates = null;
			String pagenumber = null;
			String tempPath=temppath;
			
			
			for(int k=0;k<oeSigninputs.size();k++){
				// The lists are created anew for each document, so each request carries exactly
				// one hash and the closing loop below runs once.
				List<String> Alhashdocuments = new ArrayList<String>();
				List<PdfSignatureAppearance> AlSignatureappearances = new ArrayList<PdfSignatureAppearance>();
				eSignInputs st = oeSigninputs.get(k);
				base64EncodedPDFData = st.getPDFBase64();
				isCosign = st.isCosign();
				reason = st.getReason();
				location = st.getLocation();
				Page = st.getPage();
				coordinates = st.getCoordinates();
				pagenumber = st.getPagenumbers();	
				signerName = st.getSignedBy();
			// The input PDF arrives as Base64; a bad encoding or an unreadable PDF throws into the
			// catch before this document's temp file is opened.
			byte[] decodePDF = Base64.decode(base64EncodedPDFData);
			PdfReader reader = new PdfReader(decodePDF);
			Tempfilepath.add(tempPath+"//"+txn+"_"+k+".pdf");
			FileOutputStream fos = new FileOutputStream(Tempfilepath.get(k));
			Tempfiles.add(fos);
			PdfStamper stamper = PdfStamper.createSignature(reader, fos, '\0',
					null, isCosign);

			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			Calendar cal = Calendar.getInstance();

			cal.add(Calendar.MINUTE, 1);
			appearance.setSignDate(cal);
			appearance.setSignerName(signerName);
			appearance.setAcro6Layers(false);
			appearance.setReason(reason);
			appearance.setLocation(location);
			appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

			int[] pages = null;
			ArrayList<Integer> ar = null;
			String coord = null;

			switch (Page) 
			{
			case All:
				ar = new ArrayList<Integer>();
				pages = new int[reader.getNumberOfPages()];
				for (int i = 0; i < reader.getNumberOfPages(); i++) {
					ar.add(i + 1);
				}
				for (int j = 0; j < pages.length; j++) {
					pages[j] = ar.get(j);
				}
				break;
			case Even:
				ar = new ArrayList<Integer>();
				for (int i = 2; i <= reader.getNumberOfPages(); i = i + 2) {
					ar.add(i);
				}
				pages = new int[ar.size()];
				for (int j = 0; j < ar.size(); j++) {
					pages[j] = ar.get(j);
				}
				break;
			case Odd:
				ar = new ArrayList<Integer>();
				for (int i = 1; i <= reader.getNumberOfPages(); i = i + 2) {
					ar.add(i);
				}
				pages = new int[ar.size()];
				for (int j = 0; j < ar.size(); j++) {
					pages[j] = ar.get(j);
				}
				break;
			case Last:
				pages = new int[1];
				pages[0] = reader.getNumberOfPages();
				break;
			case First:
				pages = new int[1];
				pages[0] = 1;
				break;
			case Specify:
				ar = new ArrayList<Integer>();
				String[] Pagelevel = pagenumber.split(",");
				pages = new int[Pagelevel.length];
				for (int j = 0; j < Pagelevel.length; j++) {
					pages[j] = Integer.parseInt(Pagelevel[j]);
				}
				break;

			}
			
			if (!Page.toString().equalsIgnoreCase("pagelevel")) {
			switch (coordinates) {
			case TopLeft:
				coord = "25,725,145,785";
				break;
			case TopMiddle:
				coord = "225,725,345,785";
				break;
			case TopRight:
				coord = "425,725,545,785";
				break;
			case CenterLeft:
				coord = "25,425,145,485";
				break;
			case CenterMiddle:
				coord = "225,425,345,485";
				break;
			case CenterRight:
				coord = "425,425,545,485";
				break;
			case BottomLeft:
				coord = "25,100,145,160";
				break;
			case BottomMiddle:
				coord = "225,100,345,160";
				break;
			case BottomRight:
				coord = "425,100,545,160";
				break;
			default:
				coord = "exception in case";
			}
			}
			
			Rectangle rect = null;
			List<Rectangle> rList = new ArrayList<Rectangle>();

			// Unlike BulkeSign, setVisibleSignature is called once, after every PageLevel entry is
			// parsed, with the last rectangle and the full rList.
			if (Page.toString().equalsIgnoreCase("pagelevel")) {

				String[] pl = pagenumber.split(";");
				pages = new int[pl.length];
				int y = 0;
				for (int p = 0; p < pl.length; p++) {

					String[] newpages = pl[p].split("-");
					String[] numbers = newpages[1].split(",");
					float x1, y1, x2, y2;
					try {
						x1 = Float.valueOf(numbers[0]);
						y1 = Float.valueOf(numbers[1]);
						x2 = Float.valueOf(numbers[2]);
						y2 = Float.valueOf(numbers[3]);
					} catch (Exception ex) {
						logger.error(ex.getLocalizedMessage());
						logger.debug("Entered into default coordinates - bottom,right");
						x1 = 425;
						y1 = 100;
						x2 = 555;
						y2 = 160;
					}
					pages[y] = Integer.parseInt(newpages[0]);
					rect = new Rectangle(x1, y1, x2, y2);
					rList.add(rect);
					y++;
				}
				appearance.setVisibleSignature(rect, pages, null, rList);
			}
			else {
			String[] numbers = coord.split(",");
			float x1, y1, x2, y2;
			try {
				x1 = Float.valueOf(numbers[0]);
				y1 = Float.valueOf(numbers[1]);
				x2 = Float.valueOf(numbers[2]);
				y2 = Float.valueOf(numbers[3]);
			} catch (Exception ex) {
				logger.error(ex.getLocalizedMessage());
				logger.debug("Entered into default coordinates - bottom,right");
				x1 = 425;
				y1 = 100;
				x2 = 555;
				y2 = 160;
			}
			
			 rect = new Rectangle(x1, y1, x2, y2);
			 appearance.setVisibleSignature(rect, pages, null, rList);
			}
			
			
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
					PdfName.ADBE_PKCS7_DETACHED);
			dic.setDate(new PdfDate(appearance.getSignDate()));
			if (appearance.getReason() != null)
				dic.setReason(appearance.getReason());
			if (appearance.getLocation() != null)
				dic.setLocation(appearance.getLocation());
			appearance.setCryptoDictionary(dic);
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();

			// Same reservation as in BulkeSign: 8192*2+2 = 16386 bytes for the hex signature and
			// its two delimiters.
			exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));

			try {
				appearance.preClose(exc);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}

			InputStream is = appearance.getRangeStream();
			byte[] data = IOUtils.toByteArray(is);
			Security.addProvider(new BouncyCastleProvider());
			MessageDigest digest = MessageDigest.getInstance("SHA256", "BC");
			digest.update(data);
			byte[] hash = digest.digest();
			String hashData = new String(Base64.encode(hash));
			byte[] hashdata = Base64.decode(hashData);
			String hexHashDocument = Hex.encodeHexString(hashdata);

			Alhashdocuments.add(hexHashDocument);
			AlSignatureappearances.add(appearance);
			
			// An empty eKYC argument makes GenerateXML send AuthHash with preVerified n.
			String RequestXML = GenerateXML(Base64EncodedAadhaarXML, aadhaar,Alhashdocuments, aspid, auth_mode, ts, txn, "");
			
			String b64data = null;
			String result = "";
			String status = "";
			String statusResult = "";
			String errorCode = "";
			String errorCodeResult = "";
			String errorMessage = "";
			String errorMessageResult = "";
			String encodedStampedPDFString = null;
			DocumentBuilder db = null;
			String txnNo = "";
			String signedData = "";

			b64data = URLEncoder.encode(RequestXML, "UTF-8");
			result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getSIGNDOCUMENT(), b64data, proxyIp, proxyPort, proxyreq);

			result = result.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			responseXML = result;
			dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
			db = dbf.newDocumentBuilder();

			InputSource is1 = new InputSource();
			is1.setCharacterStream(new StringReader(result));

			Document doc = db.parse(is1);
			NodeList x = doc.getChildNodes();
			status = x.item(0).getAttributes().getNamedItem("status").toString();
			statusResult = String.valueOf(status.charAt(8));
			errorCode = x.item(0).getAttributes().getNamedItem("errCode").toString();
			txnNo = x.item(0).getAttributes().getNamedItem("txn").toString();
			errorMessage = x.item(0).getAttributes().getNamedItem("errMsg").toString();
			errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
			errorMessageResult = errorMessage.split("=")[1].replaceAll("\"", "");
			txnNum = txnNo.split("=")[1].replaceAll("\"", "");

			if (statusResult.equals("1")) {
				// Each request holds a single hash, so only the first DocSignature is read.
				Element node = (Element) (doc.getElementsByTagName("DocSignature").item(0));
				signedData = getCharacterDataFromElement(node);

				PdfSignatureAppearance oapp = null;
				
				List<String> PDFdata = new ArrayList<String>();
				for (int l = 0; l < AlSignatureappearances.size(); l++) {
					oapp = AlSignatureappearances.get(l);
					byte[] sigbytes = Base64.decode(signedData);
					byte[] paddedSig = new byte[csize];
					System.arraycopy(sigbytes, 0, paddedSig, 0, sigbytes.length);
					PdfDictionary dic2 = new PdfDictionary();
					dic2.put(PdfName.CONTENTS, new PdfString(paddedSig)
							.setHexWriting(true));
					oapp.close(dic2);

					// The file read back is this document's own temp file, indexed by the outer k.
					Path filePath = Paths.get(Tempfilepath.get(k));
					byte[] pdfByte = Files.readAllBytes(filePath);
					PDFdata.add(new String(Base64.encode(pdfByte)));
					encodedStampedPDFString = new String(Base64.encode(pdfByte));
					byte[] decodeddata = Base64.decode(encodedStampedPDFString);					
					System.out.println(decodeddata.length);
					
					FileOutputStream fileOutputStream = new FileOutputStream(temppath+"//"+txn+"_"+k+".pdf");
					fileOutputStream.write(decodeddata);
					fileOutputStream.flush();
					fileOutputStream.close();
					
				}
								
				serviceReturnObj.setErrorMessage("NA");
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("Success");
				serviceReturnObj.setErrorCode("NA");
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				serviceReturnObj.setSignedPDFContentArr(PDFdata);
				serviceReturnObj.setSignedPDFContent(encodedStampedPDFString);

			} else {
				serviceReturnObj.setErrorMessage(errorMessageResult);
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode(errorCodeResult);
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				// A failure status discards the open temp files, and the loop then moves on to the
				// next document.
				discardTempFiles(Tempfiles, Tempfilepath);
			}
			
			}
		}catch (Exception e) {
			logger.error("Exception in eSignImpl.bulkesign : Exception ", e);
			logger.info("Exception in eSignImpl.bulkesign : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setTxnNo(txnNum);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
			serviceReturnObj.setLicFilePath(sigPath);
			discardTempFiles(Tempfiles, Tempfilepath);
		}
		logger.info("eSignLogicImpl.bulkeSign END");
		return serviceReturnObj;
	}
	/**
	 * Signs up to 10 PDFs using a prior eKYC reply instead of fresh authentication. The reply's
	 * Poi name becomes the signer name on every document, and its UidData uid becomes both the uid
	 * and the txn seed. The reply itself goes to GenerateXML, which marks the request preVerified
	 * and carries it as KycRes. The rest follows BulkeSign: per-document temp files and hashes,
	 * one request, then each DocSignature closes its appearance.
	 */
	public ServiceReturn bulkeSign(eSign_Auth auth_mode,
			String aspid, List<eSignInputs> oeSigninputs,String sigPath,String temppath,String eKycResXML) {
		logger.info("eSignLogicImpl.bulkeSign START");
		String txnNum = ""; 
		ServiceReturn serviceReturnObj = new ServiceReturn();
		int csize = 8192;
		String responseXML = "";
		DocumentBuilder db = null;
		String FullName = "";
		String AadhaarNumber = "";
		List<String> Tempfilepath = new ArrayList<String>();
		List<FileOutputStream> Tempfiles = new ArrayList<FileOutputStream>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		if(oeSigninputs.size() > 10){
			serviceReturnObj.setResponseXML("");
			serviceReturnObj.setTxnNo("NA");
			serviceReturnObj.setErrorMessage("Maximum 10 Documents can be signed in a single request.");
			return serviceReturnObj;
		}
		
		try {

			dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();

			// eKycResXML is parsed as plain XML here; a null or malformed reply throws into the
			// catch before any temp file exists.
			is.setCharacterStream(new StringReader(eKycResXML));
			   
			Document doc = db.parse(is);
	        doc.getDocumentElement().normalize();
	        NodeList nList = doc.getElementsByTagName("UidData");
	        NodeList nList1 = doc.getElementsByTagName("Poi");
		    org.w3c.dom.Node nNode = nList1.item(0);
		    org.w3c.dom.Node nNode1 = nList.item(0);
		       
		    if (nNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
	           Element eElement = (Element) nNode;
	           FullName=eElement.getAttribute("name");
	        }
		         
		    if (nNode1.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
	           Element eElement = (Element) nNode1;
	           AadhaarNumber = eElement.getAttribute("uid");     
	        }	

			SimpleDateFormat tsFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3));
			String ts = tsFormat.format(now);
			// The txn is clock millis followed by the first five characters of the eKYC uid; a
			// missing uid attribute reads as empty, and substring then throws.
			String txn = System.currentTimeMillis() + AadhaarNumber.substring(0, 5);
			txnNum = txn;
			logger.info("eSign.BulkeSign request for aadhaar no: " + AadhaarNumber + "aspid :" + Settings.getASPID());
			logger.info("TransactionID :" + txnNum);

			List<String> Alhashdocuments = new ArrayList<String>();
			List<PdfSignatureAppearance> AlSignatureappearances = new ArrayList<PdfSignatureAppearance>();
			String AADHARXML = "";
			String base64EncodedPDFData = "";
			boolean isCosign = false;
			String location = "";
			String reason = "";
			PageTobeSigned Page = null;
			Coordinates coordinates = null;
			String pagenumber = null;

			PdfSignatureAppearance appearance = null;

			Iterator<eSignInputs> itr = oeSigninputs.iterator();
			int k = 0;
			while (itr.hasNext()) {

				eSignInputs st = itr.next();
				base64EncodedPDFData = st.getPDFBase64();
				isCosign = st.isCosign();
				reason = st.getReason();
				location = st.getLocation();
				Page = st.getPage();
				coordinates = st.getCoordinates();
				pagenumber = st.getPagenumbers();

				byte[] decodePDF = Base64.decode(base64EncodedPDFData);

				PdfReader reader = new PdfReader(decodePDF);
				Tempfilepath.add(temppath+"//"+txn+"_"+k+".pdf");
				FileOutputStream fos = new FileOutputStream(Tempfilepath.get(k));
				Tempfiles.add(fos);
				PdfStamper stamper = PdfStamper.createSignature(reader, fos,'\0', null, isCosign);
				appearance = stamper.getSignatureAppearance();

				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1);
				appearance.setSignDate(cal);
				// Every document shows the eKYC name as its signer name.
				appearance.setSignerName(FullName);
				appearance.setAcro6Layers(false);
				appearance.setReason(reason);
				appearance.setLocation(location);
				appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

				int[] pages = null;
				ArrayList<Integer> ar = null;
				String coord = null;

				switch (Page) 
				{
				case All:
					ar = new ArrayList<Integer>();
					pages = new int[reader.getNumberOfPages()];
					for (int i = 0; i < reader.getNumberOfPages(); i++) {
						ar.add(i + 1);
					}
					for (int j = 0; j < pages.length; j++) {
						pages[j] = ar.get(j);
					}
					break;
				case Even:
					ar = new ArrayList<Integer>();
					for (int i = 2; i <= reader.getNumberOfPages(); i = i + 2) {
						ar.add(i);
					}
					pages = new int[ar.size()];
					for (int j = 0; j < ar.size(); j++) {
						pages[j] = ar.get(j);
					}
					break;
				case Odd:
					ar = new ArrayList<Integer>();
					for (int i = 1; i <= reader.getNumberOfPages(); i = i + 2) {
						ar.add(i);
					}
					pages = new int[ar.size()];
					for (int j = 0; j < ar.size(); j++) {
						pages[j] = ar.get(j);
					}
					break;
				case Last:
					pages = new int[1];
					pages[0] = reader.getNumberOfPages();
					break;
				case First:
					pages = new int[1];
					pages[0] = 1;
					break;
				case Specify:
					ar = new ArrayList<Integer>();
					String[] Pagelevel = pagenumber.split(",");
					pages = new int[Pagelevel.length];
					for (int j = 0; j < Pagelevel.length; j++) {
						pages[j] = Integer.parseInt(Pagelevel[j]);
					}
					break;

			    }
				
				
				if (!Page.toString().equalsIgnoreCase("pagelevel")) {
				switch (coordinates) {
				case TopLeft:
					coord = "25,725,145,785";
					break;
				case TopMiddle:
					coord = "225,725,345,785";
					break;
				case TopRight:
					coord = "425,725,545,785";
					break;
				case CenterLeft:
					coord = "25,425,145,485";
					break;
				case CenterMiddle:
					coord = "225,425,345,485";
					break;
				case CenterRight:
					coord = "425,425,545,485";
					break;
				case BottomLeft:
					coord = "25,100,145,160";
					break;
				case BottomMiddle:
					coord = "225,100,345,160";
					break;
				case BottomRight:
					coord = "425,100,545,160";
					break;
				default:
					coord = "exception in case";
				}
				}

				Rectangle rect = null;
				List<Rectangle> rList = new ArrayList<Rectangle>();

				if (Page.toString().equalsIgnoreCase("pagelevel")) {

					String[] pl = pagenumber.split(";");
					pages = new int[pl.length];
					int y = 0;
					for (int x = 0; x < pl.length; x++) {

						String[] newpages = pl[x].split("-");
						String[] numbers = newpages[1].split(",");
						float x1, y1, x2, y2;
						try {
							x1 = Float.valueOf(numbers[0]);
							y1 = Float.valueOf(numbers[1]);
							x2 = Float.valueOf(numbers[2]);
							y2 = Float.valueOf(numbers[3]);
						} catch (Exception ex) {
							logger.error(ex.getLocalizedMessage());
							logger.debug("Entered into default coordinates - bottom,right");
							x1 = 425;
							y1 = 100;
							x2 = 555;
							y2 = 160;
						}
						pages[y] = Integer.parseInt(newpages[0]);
						rect = new Rectangle(x1, y1, x2, y2);
						rList.add(rect);
						y++;
						appearance.setVisibleSignature(rect, pages, null, rList);
					}
				}
				else {
				String[] numbers = coord.split(",");
				float x1, y1, x2, y2;
				try {
					x1 = Float.valueOf(numbers[0]);
					y1 = Float.valueOf(numbers[1]);
					x2 = Float.valueOf(numbers[2]);
					y2 = Float.valueOf(numbers[3]);
				} catch (Exception ex) {
					logger.error(ex.getLocalizedMessage());
					logger.debug("Entered into default coordinates - bottom,right");
					x1 = 425;
					y1 = 100;
					x2 = 555;
					y2 = 160;
				}
				
				 rect = new Rectangle(x1, y1, x2, y2);
				 appearance.setVisibleSignature(rect, pages, null, rList);
				}

				PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,PdfName.ADBE_PKCS7_DETACHED);
				dic.setDate(new PdfDate(appearance.getSignDate()));
				if (appearance.getReason() != null)
					dic.setReason(appearance.getReason());
				if (appearance.getLocation() != null)
					dic.setLocation(appearance.getLocation());
				appearance.setCryptoDictionary(dic);
				HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();

				exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));

				try {
					appearance.preClose(exc);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw ex;
				}

				InputStream is1 = appearance.getRangeStream();
				byte[] data = IOUtils.toByteArray(is1);
				Security.addProvider(new BouncyCastleProvider());
				MessageDigest digest = MessageDigest.getInstance("SHA256", "BC");
				digest.update(data);
				byte[] hash = digest.digest();
				String hashData = new String(Base64.encode(hash));
				byte[] hashdata = Base64.decode(hashData);
				String hexHashDocument = Hex.encodeHexString(hashdata);

				Alhashdocuments.add(hexHashDocument);
				AlSignatureappearances.add(appearance);
				k++;
			}

			// AADHARXML stays empty, so the Aadhaar element of the request is empty and the
			// identity travels in KycRes.
			String RequestXML = GenerateXML(AADHARXML, AadhaarNumber,Alhashdocuments, aspid, auth_mode, ts, txn,eKycResXML);

			String b64data = null;
			String result = "";
			String status = "";
			String statusResult = "";
			String errorCode = "";
			String errorCodeResult = "";
			String errorMessage = "";
			String errorMessageResult = "";
			String encodedStampedPDFString = null;
			DocumentBuilder db1 = null;
			String txnNo = "";
			String signedData = "";

			b64data = URLEncoder.encode(RequestXML, "UTF-8");
			result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getSIGNDOCUMENT(), b64data, proxyIp, proxyPort, proxyreq);

			result = result.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");
			DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();

			responseXML = result;

			dbf1.setFeature(DISALLOW_DOCTYPE_DECL, true);
			db1 = dbf1.newDocumentBuilder();

			InputSource is1 = new InputSource();
			is1.setCharacterStream(new StringReader(result));

			Document doc1 = db1.parse(is1);
			NodeList x1 = doc1.getChildNodes();
			status = x1.item(0).getAttributes().getNamedItem("status").toString();
			statusResult = String.valueOf(status.charAt(8));
			errorCode = x1.item(0).getAttributes().getNamedItem("errCode").toString();
			txnNo = x1.item(0).getAttributes().getNamedItem("txn").toString();

			errorMessage = x1.item(0).getAttributes().getNamedItem("errMsg").toString();
			errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
			errorMessageResult = errorMessage.split("=")[1].replaceAll("\"", "");
			txnNum = txnNo.split("=")[1].replaceAll("\"", "");

			if (statusResult.equals("1")) {
				List<String> PDFdata = new ArrayList<String>();
				for (int l = 0; l < AlSignatureappearances.size(); l++) {
					// The l-th DocSignature closes the l-th appearance, in the order the hashes
					// were added.
					Element node = (Element) (doc1.getElementsByTagName("DocSignature").item(l));
					signedData = getCharacterDataFromElement(node);
					appearance = AlSignatureappearances.get(l);
					byte[] sigbytes = Base64.decode(signedData);
					byte[] paddedSig = new byte[csize];
					System.arraycopy(sigbytes, 0, paddedSig, 0, sigbytes.length);
					PdfDictionary dic2 = new PdfDictionary();
					dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
					appearance.close(dic2);

					Path filePath = Paths.get(Tempfilepath.get(l));
					byte[] pdfByte = Files.readAllBytes(filePath);
					encodedStampedPDFString = new String(Base64.encode(pdfByte));
					byte[] decodeddata = Base64.decode(encodedStampedPDFString);
					
					PDFdata.add(encodedStampedPDFString);
					
					FileOutputStream fileOutputStream = new FileOutputStream(temppath+"//"+txn+"_"+l+".pdf");
					fileOutputStream.write(decodeddata);
					fileOutputStream.flush();
					fileOutputStream.close();
					
				}
				
				serviceReturnObj.setErrorMessage("NA");
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("Success");
				serviceReturnObj.setErrorCode("NA");
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				serviceReturnObj.setSignedPDFContentArr(PDFdata);
				serviceReturnObj.setSignedPDFContent(encodedStampedPDFString);

			} else {
				serviceReturnObj.setErrorMessage(errorMessageResult);
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode(errorCodeResult);
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				discardTempFiles(Tempfiles, Tempfilepath);
			}

		} catch (Exception e) {
			logger.error("Exception in eSignImpl.bulkesign : Exception ", e);
			logger.info("Exception in eSignImpl.bulkesign : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setTxnNo(txnNum);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
			serviceReturnObj.setLicFilePath(sigPath);
			discardTempFiles(Tempfiles, Tempfilepath);
		}
		logger.info("eSignLogicImpl.bulkeSign END");
		return serviceReturnObj;
	}


	
	/**
	 * Signs up to 10 PDFs with a caller-supplied, already Base64-encoded AuthXML and its
	 * timestamp. Both must be non-empty, and OTP mode is refused. BulkeSign then runs with an
	 * empty otp and aadhar, so its txn comes from the clock and the timestamp becomes ts.
	 */
	public ServiceReturn  bulkeSign(String aspid,eSign_Auth auth_mode,List<eSignInputs> oeSigninputs,String sigPath,String temppath,String AuthXML,String timestamp)
	{		
		ServiceReturn serviceReturnObj = new ServiceReturn();
		logger.info("eSignLogicImpl.bulkeSign START");
		if(oeSigninputs.size() > 10){
			serviceReturnObj.setResponseXML("");
			serviceReturnObj.setTxnNo("NA");
			serviceReturnObj.setErrorMessage("Maximum 10 Documents can be signed in a single request.");
			return serviceReturnObj;
		}
		if(timestamp != "" && timestamp != null){
		if(AuthXML != "" && AuthXML != null){
		
		// OTP is refused because no otp reaches BulkeSign from here; authentication comes only
		// from AuthXML.
		if(auth_mode.toString().equals("OTP")){
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorMessage("This method doesn't support OTP authentication.");
			return serviceReturnObj;
		}
		serviceReturnObj = this.BulkeSign("","", auth_mode,oeSigninputs, "",aspid, sigPath,"",temppath,AuthXML,timestamp);
		logger.info("eSignLogicImpl.bulkeSign END");
		return serviceReturnObj;
		}
		else
		{
		    serviceReturnObj.setStatus("failure");
		    serviceReturnObj.setErrorMessage("AuthXML is required");
			return serviceReturnObj;
		}
		}
		else
		{
		    serviceReturnObj.setStatus("failure");
		    serviceReturnObj.setErrorMessage("Timestamp is required");
			return serviceReturnObj;
		}
	}
	
	/**
	 * Sends an eKYC request built from a caller-supplied Base64 authXML, escaped into the Aadhaar
	 * element of an Ekyc element with mode 1, 2 or 3. The request is signed with the key store and
	 * posted to the EKYC URL. For Biometric and other non-OTP modes the caller's timestamp is sent
	 * as ts; OTP uses the clock plus three minutes. The reply's EkycResp payload is cut out and
	 * decoded as in eKYCOLD.
	 */
	ServiceReturn eKYC_NotAllowed(eSign_Auth auth_mode, String authXML, String timestamp,String aspID, String sigPath){
		
		SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat txnFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3)); 
		String dttxn = tsFormat.format(now);
		String TransactionID = txnFormat.format(now);
		
		ServiceReturn serviceReturnObj = new ServiceReturn();
		String responseXML = "";

		String txnNum =  "";
		try {
			int modVal = 0;
			if (auth_mode.toString().equals("OTP")) {
				modVal = 1;
			}

			else if (auth_mode.toString().equals("Biometric")) {
				modVal = 2;
				dttxn = timestamp;
			}

			else { 
				modVal = 3 ;
				dttxn = timestamp;
			}
			
			String BASE64AadhaarXML = authXML;
			StringBuilder ekycxml = new StringBuilder();
			ekycxml.append("<Ekyc ver=\"1.0\"  ts=\"" + escapeXml(dttxn) +"\" txn=\"" + TransactionID + "\" aspId=\"" + escapeXml(aspID) + 
			"\" mode=\"" + modVal + "\" >");
			// escapeXml leaves Base64 text unchanged, since the Base64 alphabet contains none of
			// the five escaped characters.
			ekycxml.append("<Aadhaar>" + escapeXml(BASE64AadhaarXML) + "</Aadhaar>");
			ekycxml.append("</Ekyc>");

			SignFile signFile = new SignFile();
			byte[] Request = signFile.signData(ekycxml.toString().trim(),pfxpath,password);

			String b64data = null;
			String result = "";
			String status = "";
			String statusResult = "";
			String errorCode = "";
			String errorCodeResult = "";
			String errorMessage = "";
			String errorMessageResult = "";
			DocumentBuilder db = null;
			String txnNo = "";
			String EkycResp = "";
			b64data = URLEncoder.encode(new String(Request), "UTF-8");

			result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getEKYC(), b64data, proxyIp,proxyPort, proxyreq);
			
			result = result.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>","");
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			responseXML = result;
			dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
			db = dbf.newDocumentBuilder();
			InputSource is1 = new InputSource();
			is1.setCharacterStream(new StringReader(result));
			Document doc = db.parse(is1);
			NodeList x = doc.getChildNodes();
			status = x.item(0).getAttributes().getNamedItem("status").toString();
			statusResult = String.valueOf(status.charAt(8));
			errorCode = x.item(0).getAttributes().getNamedItem("errCode").toString();
			txnNo = x.item(0).getAttributes().getNamedItem("txn").toString();
			errorMessage = x.item(0).getAttributes().getNamedItem("errMsg").toString();
			errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
			errorMessageResult = errorMessage.split("=")[1].replaceAll("\"","");
			txnNum = txnNo.split("=")[1].replaceAll("\"", "");
			// As in eKYCOLD, the payload is extracted before the status test, so a reply without
			// that shape throws into the catch.
			String XmlString = result.substring(result.indexOf("?>") + 2);
			String xml = XmlString.replaceFirst("(?s)<EkycResp[^>]*>.*?","");
			int x1 = xml.length();
			String kyc = xml.substring(0, (x1 - 12));
			EkycResp = new String(DatatypeConverter.parseBase64Binary(kyc));
			if (statusResult.equals("1")) {
				serviceReturnObj.setErrorMessage("NA");
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("Success");
				serviceReturnObj.setErrorCode("NA");
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				serviceReturnObj.setDecodedResponseXML(EkycResp);
			} 
			else {
				serviceReturnObj.setErrorMessage(errorMessageResult);
				serviceReturnObj.setTxnNo(txnNum);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode(errorCodeResult);
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
				serviceReturnObj.setDecodedResponseXML(null);
			}
		} catch (Exception e) {
			logger.error("Exception in eSignImpl.bulkesign : Exception ", e);
			logger.info("Exception in eSignImpl.bulkesign : Exception " + e);
			serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
			serviceReturnObj.setTxnNo(txnNum);
			serviceReturnObj.setStatus("failure");
			serviceReturnObj.setErrorCode("ESS-100");
			serviceReturnObj.setResponseXML(responseXML);
			serviceReturnObj.setLicFilePath(sigPath);
		}

		return serviceReturnObj;
	}
	
	/**
	 * Builds the whole eKYC request locally from aadhaar and otp: a session-key-encrypted PID
	 * block, an Auth element with OTP or biometric Meta, and an Ekyc element with mode 1 or 2. It
	 * then signs the request, posts it to the EKYC URL and, only on status 1, decodes the EkycResp
	 * payload into DecodedResponseXML. Unlike eKYCOLD, the XML sent is returned as RequestXML.
	 */
	@SuppressWarnings("deprecation")
	ServiceReturn eKYC_NotAllowed(String aadhaar, String otp, String aspid,
			eSign_Auth auth_mode, String deviceCode, String sigPath)
			throws HeadlessException, IOException, ParseException {
		
		ServiceReturn serviceReturnObj = new ServiceReturn();

		logger.info("eSignImpl.eKYC START");
		logger.debug("aadhaar ---------->" + aadhaar);
		logger.debug("aspid ---------->" + aspid);
		logger.debug("auth_mode ---------->" + auth_mode);
		logger.debug("sigPath ---------->" + sigPath);
		SignFile signFile = new SignFile();
		EncryptionUtil encimp = new EncryptionUtil();
		String result = null;
		DocumentBuilder db = null;

		SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat txnFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date(System.currentTimeMillis() + (1000 * 60 * 3));
		String ts = tsFormat.format(now);
		String txn = txnFormat.format(now);
		String pidBlockXML= null;
		String status = "";
		String errorCode = "";
		String errorCodeResult = "";
		String errorMessage = "";
		String errorMessageResult = "";
		String statusResult = "";
		String responseXML = "";
		String mainxml = "";
		String txnNo = "";
		String txnNum = "";
	
		try {
					
					byte[] sessionKey = null;
					sessionKey = encimp.generateSessionKey();
					byte[] encryptSessionKey = null;
					encryptSessionKey = encimp.encryptUsingPublicKey(sessionKey);
					String encodedencryptSessionKey = "";
					encodedencryptSessionKey = new String(Base64.encode(encryptSessionKey));
					

					switch (auth_mode) {
					case OTP:
						pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\""
								+ ts+ "\" ver=\"1.0\"><Pv otp=\""+ escapeXml(otp) + "\"/></Pid>";
								break;
					case Biometric:
						pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\""
								+ ts + "\" ver=\"1.0\"><Bios><Bio type=\"FMR\" posh=\"UNKNOWN\">"
								+ escapeXml(otp) + "</Bio></Bios></Pid>";
						break;
					case IRIS:
						break;
					}
					
					byte[] encPIDBlock = null;
					encPIDBlock = encimp.encryptUsingSessionKey(sessionKey,
							pidBlockXML.getBytes());
					String encodedencPIDBlock = "";
					encodedencPIDBlock = new String(Base64.encode(encPIDBlock));
					byte[] pidHash = null;
					pidHash = encimp.generateSha256Hash(pidBlockXML.getBytes());
	
					byte[] encPID = null;
					encPID = encimp.encryptUsingSessionKey(sessionKey, pidHash);
					byte[] b64encPID = null;
					b64encPID = Base64.encode(encPID);
					String strb64encPID = new String(b64encPID);
					
					// As in signPDF, the device-code check runs after the PID block is encrypted,
					// and the early return sets only the status and the message.
					if(auth_mode.toString().equals("Biometric") && (deviceCode == null || deviceCode.equals(""))) {
						serviceReturnObj.setStatus("failure");
						serviceReturnObj.setErrorMessage("Unique Device Code is mandatory for biometric authentication");
						return serviceReturnObj;
					}
					
					String aadharxml = "";
					switch (auth_mode) {
					case OTP:
						aadharxml = new StringBuilder().append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
								.append(escapeXml(aadhaar.trim())).append("\" tid=\"public\" ver=\"1.6\" >")
								.append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"UIDAI:Device:1\"/>")
								.append("<Skey ci=\"").append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
								.append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
								.append(encodedencPIDBlock).append("</Data>").append("<Hmac>").append(strb64encPID)
								.append("</Hmac>").append("</Auth>").toString();
						break;
					case Biometric:
						aadharxml = new StringBuilder().append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
								.append(escapeXml(aadhaar.trim())).append("\" tid=\"public\" ver=\"1.6\" >")
								.append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"")
								.append(escapeXml(deviceCode)).append("\"/>").append("<Skey ci=\"")
								.append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
								.append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
								.append(encodedencPIDBlock).append("</Data>").append("<Hmac>")
								.append(strb64encPID).append("</Hmac>").append("</Auth>").toString();
						break;
					case IRIS:
						break;
					}
					
					String b64aadharxml = new String(Base64.encode(aadharxml.trim().getBytes()));
						
					// The biometric Ekyc element also carries sc and esignClass 2; the OTP one has
					// only ver, ts, txn, aspId and mode.
					switch (auth_mode) {
					case OTP:
						mainxml = new StringBuilder().append("<Ekyc ver=\"1.0\" ts=\"").append(ts)
								.append("\" txn=\"").append(txn).append("\" aspId=\"")
								.append(escapeXml(aspid)).append("\" mode=\"1\">").append("<Aadhaar>")
								.append(b64aadharxml).append("</Aadhaar>").append("</Ekyc>").toString();
						break;
					case Biometric:
						mainxml = new StringBuilder().append("<Ekyc ver=\"1.0\" sc=\"Y\" aspId=\"")
								.append(escapeXml(aspid)).append("\" esignClass=\"2\" ts=\"").append(ts)
								.append("\" txn=\"").append(txn).append("\" mode=\"2\">")
								.append("<Aadhaar>").append(b64aadharxml).append("</Aadhaar>")
								.append("</Ekyc>").toString();
						break;
					case IRIS:
						break;
					} 

					byte[] dataSigned = null;
					dataSigned = signFile.signData(mainxml.trim(),pfxpath,password);
					
					String signedValue = new String(dataSigned);
					String b64data = null;
					b64data = URLEncoder.encode(signedValue, "UTF-8");
	
					result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getEKYC(), b64data, proxyIp, proxyPort, proxyreq);
					logger.info("eSignImpl.eKYC response from ESP :  " + result);
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					responseXML = result;

					dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
					db = dbf.newDocumentBuilder();

					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(result));

					Document doc = db.parse(is);
					NodeList x = doc.getChildNodes();
					status = x.item(0).getAttributes().getNamedItem("status").toString();
					statusResult = String.valueOf(status.charAt(8));
					errorCode = x.item(0).getAttributes().getNamedItem("errCode").toString();
					txnNo = x.item(0).getAttributes().getNamedItem("txn").toString();
					errorMessage = x.item(0).getAttributes().getNamedItem("errMsg").toString();
					errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
					errorMessageResult = errorMessage.split("=")[1].replaceAll("\"","");
					txnNum = txnNo.split("=")[1].replaceAll("\"", "");
				           	
				if (statusResult.equals("1")) {
					  // The same text extraction as eKYCOLD, but reached only when the status is
					  // 1.
					  String XmlString = result.substring(result.indexOf("?>") + 2);
					  String xml = XmlString.replaceFirst("(?s)<EkycResp[^>]*>.*?","");
					  int  x1 = xml.length();
					  String kyc = xml.substring(0, (x1 - 12));   
					  String decoded = new String(DatatypeConverter.parseBase64Binary(kyc));
					  
					  serviceReturnObj.setErrorMessage("NA");
					  serviceReturnObj.setRequestXML(mainxml);
					  serviceReturnObj.setTxnNo(txnNum);
					  serviceReturnObj.setStatus("Success");
					  serviceReturnObj.setErrorCode("NA");
					  serviceReturnObj.setResponseXML(responseXML);
					  serviceReturnObj.setDecodedResponseXML(decoded);
					  serviceReturnObj.setLicFilePath(sigPath);
					}
					else {
					  serviceReturnObj.setErrorMessage(errorMessageResult);
					  serviceReturnObj.setRequestXML(mainxml);
					  serviceReturnObj.setTxnNo(txnNum);
					  serviceReturnObj.setStatus("failure");
					  serviceReturnObj.setErrorCode(errorCodeResult);
					  serviceReturnObj.setResponseXML(responseXML);
					  serviceReturnObj.setLicFilePath(sigPath);
					}
				}
			catch (Exception e) {
				logger.error("Exception in eSignImpl.eKYC : Exception ", e);
				logger.info("Exception in eSignImpl.eKYC : Exception " + e);
				serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
				serviceReturnObj.setRequestXML("");
				// The catch reports the local txn and an empty RequestXML, since the service's txn
				// may not have been read yet.
				serviceReturnObj.setTxnNo(txn);
				serviceReturnObj.setStatus("failure");
				serviceReturnObj.setErrorCode("ESS-100");
				serviceReturnObj.setResponseXML(responseXML);
				serviceReturnObj.setLicFilePath(sigPath);
			}
		return serviceReturnObj;
	}
}
