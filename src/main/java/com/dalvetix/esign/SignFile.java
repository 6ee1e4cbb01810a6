/*
 * Prepares and completes detached PKCS#7 signatures on PDFs, signs XML with an enveloped XML-DSig
 * signature, checks the signatures already in a PDF, and turns strings into hex digests. PDF
 * signing is a two-step exchange. GenerateSigningRequest places the signature fields, reserves
 * space for the signature and returns the Base64 SHA-256 hash of the signed byte ranges. The hash
 * is signed elsewhere, and EmbedPDFSignature then writes the Base64 signature into the reserved
 * space. Both steps share the sap and baos fields, so they must run in that order on the same
 * instance. XML signing runs through signData, which loads a PKCS12 key and calls signXMLFile.
 */
package com.dalvetix.esign;

import esign.text.DocumentException;
import esign.text.Rectangle;
import esign.text.pdf.AcroFields;
import esign.text.pdf.PdfDate;
import esign.text.pdf.PdfDictionary;
import esign.text.pdf.PdfName;
import esign.text.pdf.PdfPKCS7;
import esign.text.pdf.PdfReader;
import esign.text.pdf.PdfSignature;
import esign.text.pdf.PdfSignatureAppearance;
import esign.text.pdf.PdfStamper;
import esign.text.pdf.PdfString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.ElementProxy;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignFile {
	private static Logger logger = Logger.getLogger(SignFile.class);
	String JCE_PROVIDER = "BC";
	Provider provider = null;
	PdfSignatureAppearance sap;
	/**
	 * Number of raw bytes reserved for the PKCS#7 signature; the placeholder in the PDF is twice
	 * this plus two, and the signature buffer in the embed methods has this length.
	 */
	int csize = 8192;
	/**
	 * Receives the stamped PDF; preClose leaves it incomplete, and the embed methods read it only
	 * after sap.close has finished writing.
	 */
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	boolean LicenseFlag;
	List<String> signatureOnPages = new ArrayList<String>();
	Rectangle signRectangle = null;
	/**
	 * Page numbers that get a signature, filled by GenerateSigningRequest and paired with the
	 * rectangle list passed to setVisibleSignature.
	 */
	int[] signatureOnPage = null;
	List<Rectangle> rect = new ArrayList<Rectangle>();

	public static final boolean verifyPdf(byte[] bindata) throws IOException, DocumentException, Exception {
		PdfReader reader = new PdfReader(bindata);
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();
		// every signature is checked; a document without signatures does not verify
		for (int k = 0; k < names.size(); k++) {
			String name = names.get(k);
			logger.debug("Signature name: " + name);
			logger.debug("Signature covers whole document: " + af.signatureCoversWholeDocument(name));
			logger.debug("Document revision: " + af.getRevision(name) + " of " + af.getTotalRevisions());
			logger.debug("Signature Dictionary : " + af.getSignatureDictionary(name));
			logger.debug("Field type : " + af.getFieldType(name));
			PdfPKCS7 pk = af.verifySignature(name);
			logger.debug("Document modified : " + !pk.verify());
			// Each signature is verified again here because the debug line above discards its
			// result.
			boolean res = pk.verify();
			System.out.println("Output :" + res);
			if (!res) {
				return false;
			}
		}
		return !names.isEmpty();
	}

	public String makeSHA1Hash(String input)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.reset();
		byte[] buffer = input.getBytes("UTF-8");
		md.update(buffer);
		byte[] digest = md.digest();

		String hexStr = "";
		for (int i = 0; i < digest.length; i++) {
			// Adding 0x100 always gives three hex digits, and dropping the first one leaves two
			// with any leading zero kept. For example, byte 0x0a gives 266, which is "10a" and
			// becomes "0a".
			hexStr += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
		}
		return hexStr;
	}
	
	
	/**
	 * Returns the raw digest, not hex. data.getBytes() uses the platform default charset, so the
	 * same text can hash differently on platforms with different defaults.
	 */
	public byte[] createHAsh(String  algorithm, String data) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] digest = null;

		MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update(data.getBytes());
		digest = md.digest();
		return digest;
	}

	

	public byte[] signData(String data, String filepath, String password) throws Exception {
		logger.info("Calling signData method");
		logger.debug("filepath "+filepath);
		byte[] signedBytes = null;
		String KEYSTORE_FILE = filepath;
		String KEYSTORE_INSTANCE = "PKCS12";
		String KEYSTORE_PWD = password;
		try {
			java.security.Security.addProvider(new BouncyCastleProvider());
			KeyStore ks = KeyStore.getInstance(KEYSTORE_INSTANCE);
			ks.load(new FileInputStream(KEYSTORE_FILE), KEYSTORE_PWD.toCharArray());
			// Only the first alias in the keystore is used, and its key and certificate are read
			// with the keystore password.
			String KEYSTORE_ALIAS = ks.aliases().nextElement();

			Key key = ks.getKey(KEYSTORE_ALIAS, KEYSTORE_PWD.toCharArray());
			PrivateKey privKey = (PrivateKey) key;
			X509Certificate certificate = (X509Certificate) ks.getCertificate(KEYSTORE_ALIAS);

			ByteArrayOutputStream baos = signXMLFile(new ByteArrayInputStream(data.getBytes()), privKey, certificate);

			signedBytes = baos.toByteArray();
		} catch (Exception e) {
			logger.error("Exception in signData method :"+Arrays.toString(e.getStackTrace()));
			logger.error("Exception in signData method :"+e.toString());
		}

		return signedBytes;
	}

	public ByteArrayOutputStream signXMLFile(InputStream xmlFile, PrivateKey privatekey,
			X509Certificate certificate) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External entities and external DTDs are turned off before parsing, so the parser does
		// not fetch outside content named in the input XML.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		Document doc = dbf.newDocumentBuilder().parse(xmlFile);

		// Init.init() sets up the XML security library; it must run before any XMLSignature or
		// Transforms object is built.
		Init.init();
		ElementProxy.setDefaultPrefix("http://www.w3.org/2000/09/xmldsig#", "");

		XMLSignature sig = new XMLSignature(doc, null, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

		Transforms transforms = new Transforms(doc);
		transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		// The empty URI references the whole document. The enveloped-signature transform leaves
		// out the Signature element when the digest is recomputed, so appending that element to
		// the root after signing keeps the digest valid.
		sig.addDocument("", transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
		PrivateKey privateKey = privatekey;
		sig.sign(privateKey);
		// The certificate and subject name are added to KeyInfo after sign(), so they are not
		// covered by the signature value.
		X509Data x509data=new X509Data(doc);
		x509data.addSubjectName(certificate);
		x509data.addCertificate(certificate);
		sig.getKeyInfo().add(x509data);
		Element eeElement = doc.getDocumentElement();
		eeElement.appendChild(sig.getElement());

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The output is the canonical form of the whole document with comments kept, not the
		// parser's original text.
		outputStream.write(Canonicalizer
				.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS).canonicalizeSubtree(doc));
		return outputStream;
	}

	public String GenerateSigningRequest(byte pdfData[], String signerName, String reason, String location, String pagesTBS, String coordinates, boolean isappendmode) throws IOException, DocumentException, NoSuchAlgorithmException, NoSuchProviderException {
		logger.info("GenerateSigningRequest START");
		logger.debug("signerName ---------->"+signerName);
		logger.debug("reason ---------->"+reason);
		logger.debug("location ---------->"+location);
		logger.debug("pagesTBS ---------->"+pagesTBS);
		logger.debug("coordinates ---------->"+coordinates);
		logger.debug("isappendmode ---------->"+isappendmode);
		

		sap = null;
		List<Rectangle> rList = new ArrayList<Rectangle>();
		PdfReader reader = new PdfReader(pdfData);
		PdfStamper stp = PdfStamper.createSignature(reader, baos, (char) 0, null, isappendmode);
		sap = stp.getSignatureAppearance();
		sap.setReason(reason);
		sap.setLocation(location);

		List<Integer> pagesToBeSignedList = new ArrayList<Integer>();
		int totalPages = reader.getNumberOfPages();
		int pageToBeSigned = 0;
		int i = 0;
		// In "pagelevel" mode, coordinates has the form "page-x1,y1,x2,y2;page-...". For example,
		// "2-10,20,110,80;5-10,20,110,80" signs pages 2 and 5, with one rectangle each in rList.
		if (pagesTBS.equalsIgnoreCase("pagelevel")) {
			String[] pl = coordinates.split(";");
			signatureOnPage = new int[pl.length];
			int y = 0;
			for (int x = 0; x < pl.length; x++) {
				String[] newpages = pl[x].split("-");
				String[] numbers = newpages[1].split(",");
				float x1;
				float y1;
				float x2;
				float y2;
				try {
					 x1 = Float.valueOf(numbers[0]);
					 y1 = Float.valueOf(numbers[1]);
					 x2 = Float.valueOf(numbers[2]);
					 y2 = Float.valueOf(numbers[3]);
				}catch(Exception ex) {
					logger.error(ex.getLocalizedMessage());
					//Bottom right
					logger.debug("Entered into default coordinates - bottom,right");
					 x1 = 425;
					 y1 = 100;
					 x2 = 555;
					 y2 = 160;
				}
				signatureOnPage[y] = Integer.parseInt(newpages[0]);
				signRectangle = new Rectangle(x1, y1, x2, y2);
				rList.add(signRectangle);
				y++;
			}
		} else {
			String pagestoSign = pagesTBS;
			String[] numbers = coordinates.split(",");
			float x1;
			float y1;
			float x2;
			float y2;
			try {
				 x1 = Float.valueOf(numbers[0]);
				 y1 = Float.valueOf(numbers[1]);
				 x2 = Float.valueOf(numbers[2]);
				 y2 = Float.valueOf(numbers[3]);
			}catch(Exception ex) {
				logger.error(ex.getLocalizedMessage());
				//Bottom right
				logger.debug("Entered into default coordinates - bottom,right");
				 x1 = 425;
				 y1 = 100;
				 x2 = 555;
				 y2 = 160;
			}
			signRectangle = new Rectangle(x1,y1,x2,y2);
			// This list always holds every page from 1 to totalPages, and the named modes below
			// choose from it.
			for (int j = 1; j <= totalPages; j++) {
				pageToBeSigned = j;

				if (pageToBeSigned > 0 && !pagesToBeSignedList.contains(pageToBeSigned)) {
					pagesToBeSignedList.add(pageToBeSigned);
				}
			}

			if (pagesToBeSignedList != null) {
				signatureOnPage = new int[pagesToBeSignedList.size()];

				// In "all" mode the same rectangle is added once per page, so rList and
				// signatureOnPage have the same length.
				if (pagestoSign.equalsIgnoreCase("all")) {
					signatureOnPage = new int[pagesToBeSignedList.size()];
					
					for (Integer integer : pagesToBeSignedList) {
						int pageToSign = integer;
						
						
						rList.add(signRectangle);
						signatureOnPage[i] = pageToSign;
						
						i++;
						
					}
				} else if (pagestoSign.equalsIgnoreCase("first")) {
					rList.add(signRectangle);
					signatureOnPage = new int[1];
					signatureOnPage[0] = 1;
				} else if (pagestoSign.equalsIgnoreCase("last")) {
					rList.add(signRectangle);
					signatureOnPage = new int[1];
					// The list holds pages 1 to totalPages, so its size is the last page number.
					signatureOnPage[0] = pagesToBeSignedList.size();
				} 
				else if (pagestoSign.equalsIgnoreCase("Even")) {
					int q=0;
					List<Integer> evenPagesList = new ArrayList<Integer>();
					for(int p=1;p<=totalPages;p++) {
						if(p%2==0) {
							evenPagesList.add(p);
						}
					}
					signatureOnPage = new int[evenPagesList.size()];
					for (Integer integer : evenPagesList) {
						int evenPage = integer;
					
						signatureOnPage[q] = evenPage;

						q++;
					}
				}else if (pagestoSign.equalsIgnoreCase("Odd")) {
					int q=0;
					List<Integer> oddPagesList = new ArrayList<Integer>();
					for(int p=1;p<=totalPages;p++) {
						if(p%2!=0) {
							oddPagesList.add(p);
						}
					}
					signatureOnPage = new int[oddPagesList.size()];
					for (Integer integer : oddPagesList) {
						int oddPage = integer;
					
						signatureOnPage[q] = oddPage;

						q++;
					}
				}else if (pagestoSign.equalsIgnoreCase("first")) {
					int q=0;
					List<Integer> firstPage = new ArrayList<Integer>();
					
					firstPage.add(1);
					signatureOnPage = new int[firstPage.size()];
					for (Integer integer : firstPage) {
						int oddPage = integer;
					
						signatureOnPage[q] = oddPage;

						q++;
					}
				}else if (pagestoSign.equalsIgnoreCase("last")) {
					int q=0;
					List<Integer> lastPage = new ArrayList<Integer>();
					
					lastPage.add(totalPages);
					signatureOnPage = new int[lastPage.size()];
					for (Integer integer : lastPage) {
						int oddPage = integer;
					
						signatureOnPage[q] = oddPage;

						q++;
					}
				}
			}
		}

		// signRectangle is the last rectangle built. In pagelevel mode that is the rectangle of
		// the last entry.
		sap.setVisibleSignature(signRectangle, signatureOnPage, null, rList);
		
		
		Calendar cal = Calendar.getInstance();
		// The signing time is set one minute ahead of the current time, and the same value goes
		// into the signature dictionary through getSignDate.
		cal.add(Calendar.MINUTE, 1);
		sap.setSignDate(cal);
		sap.setSignerName(signerName);
		
		sap.setAcro6Layers(false);
		sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
		// This sets a detached PKCS#7 signature under the Adobe PPKLite filter, so the PDF holds
		// only the externally produced PKCS#7 bytes.
		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
		dic.setDate(new PdfDate(sap.getSignDate()));
		
		if(sap.getReason()!=null) {
			dic.setReason(sap.getReason());
		}
		if(sap.getLocation()!=null) {
			dic.setLocation(sap.getLocation());
		}

		
		sap.setCryptoDictionary(dic);
		HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
		// This reserves the Contents placeholder as 8192 bytes written as 16384 hex digits plus
		// the two angle brackets, 16386 in all. preClose excludes this placeholder from the byte
		// ranges.
		exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));
		try {
			sap.preClose(exc);
		} catch (Exception ex) {
			
			ex.printStackTrace();
			throw ex;
		}

		// The range stream is every byte of the prepared PDF except the Contents placeholder. Its
		// SHA-256 hash, Base64-encoded, is what the caller must get signed.
		InputStream is = sap.getRangeStream();

		byte[] data = IOUtils.toByteArray(is);
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		MessageDigest digest = MessageDigest.getInstance("SHA256", "BC");
		digest.update(data);

		byte hash[] = digest.digest();
		String hashData = new String(Base64.encode(hash));
		return hashData;
	}

	public byte[] EmbedPDFSignature(String signature) throws IOException, DocumentException {
		// The buffer is zero-filled, so a shorter signature is padded with zeros to fill the
		// reserved space. A decoded signature longer than csize makes arraycopy throw
		// IndexOutOfBoundsException.
		byte outc[] = new byte[csize];

		byte[] sigbytes = Base64.decode(signature);

		PdfDictionary dic2 = new PdfDictionary();
		System.arraycopy(sigbytes, 0, outc, 0, sigbytes.length);
		dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
		// This depends on sap from an earlier GenerateSigningRequest call on this instance. close
		// writes the Contents value and finishes the PDF into baos.
		sap.close(dic2);
		byte[] signedpdfbytes = baos.toByteArray();
		return signedpdfbytes;
	}
	
	 public static String getSHA256(String data) throws NoSuchAlgorithmException, IOException{
	        MessageDigest md = null;
			try{
	        // If getInstance throws, the message is printed and md stays null, so md.digest()
	        // below throws NullPointerException.
	        md =MessageDigest.getInstance("SHA-256");
	        md.update(data.getBytes());
			}catch(Exception e) {
				System.out.println(e.getLocalizedMessage());
			}
	        byte[] byteData = md.digest();
	        StringBuffer hexString = new StringBuffer(); 
	        for (int i=0;i<byteData.length;i++) { 
	            String hex=Integer.toHexString(0xff & byteData[i]); 
	   	     // toHexString drops leading zeros, so single digits are padded. For example, byte
	   	     // 0x05 gives "5", which becomes "05".
	   	     if(hex.length()==1) hexString.append('0'); 
	   	     hexString.append(hex); 
	   	    }
	        return hexString.toString();
	       
	   }

	/**
	 * This works like EmbedPDFSignature but closes the given appearance. The returned bytes still
	 * come from this instance's baos, so they hold the PDF only when oapp's stamper writes to that
	 * stream.
	 */
	public byte[] EmbedPDFSignatures(String signedData, PdfSignatureAppearance oapp) throws IOException, DocumentException {
		
		byte outc[] = new byte[csize];
		byte[] sigbytes = Base64.decode(signedData);
		PdfDictionary dic2 = new PdfDictionary();
		System.arraycopy(sigbytes, 0, outc, 0, sigbytes.length);
		dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
		oapp.close(dic2);
		byte[] signedpdfbytes = baos.toByteArray();
		return signedpdfbytes;
	}


}
