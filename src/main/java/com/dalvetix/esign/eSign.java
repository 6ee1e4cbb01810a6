/*
 * Signing requests pass through a licence check before they reach the service. The constructor
 * registers the BouncyCastle provider and adjusts the log4j root logger. It then stores the key
 * store path, its password and the proxy settings, and hands the licence file to Settings. Every
 * public method other than the constructors first asks Settings whether the licence is valid and
 * returns early if it is not. The others build an eSignImpl from the stored fields and pass on the
 * ASP id from Settings and the sign-document URL from ReadURLProperties. signPDF_1_O skips
 * eSignImpl and does the whole round trip itself: it encrypts the authentication data, adds a hash
 * of the PDF, signs the XML, posts it over HTTPS and embeds the returned signature.
 */
package com.dalvetix.esign;

import java.awt.HeadlessException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class eSign {

    /**
     * Key store path and its password, passed to SignFile.signData in signPDF_1_O and to every
     * eSignImpl this class creates.
     */
    String pfxpath;
    String password;
    /**
     * Proxy settings set once by the constructor and passed unchanged to HttpsConnection and to
     * each eSignImpl.
     */
    private boolean proxyreq;
    private String proxyIp;
    private int proxyPort;
    private static Logger logger = Logger.getLogger(eSign.class);

    /**
     * Signs one PDF by wrapping its arguments into a single eSignInputs and delegating to the
     * first BulkeSign overload, so the licence is checked both here and there. Any exception is
     * caught and the object in serviceReturnObj at that moment is returned. That is the empty one
     * created below if BulkeSign itself threw, or BulkeSign's result if a later step threw, for
     * example on a null content list.
     */
    public ServiceReturn signPDF
    (
            String encodedPdfBytes,
            String aadhaar,
            String otp,
            String signerName,
            String reason,
            String location,
            eSignImpl.PageTobeSigned page,
            eSignImpl.Coordinates coordinates,
            String pagelevelCoordinates,
            eSignImpl.eSign_Auth auth_mode,
            boolean isCosign,
            String deviceCode,
            String Tempath
    ) throws GeneralSecurityException, Exception
    {

        ServiceReturn serviceReturnObj = new ServiceReturn();
        logger.debug("License Verify response ---------->" + Settings.getValidationError());
        // On an invalid licence the error text is put into status and no other field is set.
        if (!Settings.isValidLicence()) {
            serviceReturnObj.setStatus("Please provide correct licence file. " + Settings.getValidationError());
            return serviceReturnObj;
        }

        try {
             List<eSignInputs> oeSigninputs = new ArrayList<>();
                // The PDF text is passed to eSignInputs as given, still Base64-encoded.
                eSignInputs esInputs = new eSignInputs(encodedPdfBytes, location, reason, true, page, coordinates, pagelevelCoordinates, signerName);
                oeSigninputs.add(esInputs);

            serviceReturnObj=BulkeSign(aadhaar, otp,auth_mode,deviceCode,oeSigninputs, Tempath);
            Iterator<String> itr=serviceReturnObj.getSignedPDFContentArr().iterator();
            String[] data=new String[10];
            int i=0;
            while(itr.hasNext()){
            data[i]=itr.next();
            if(data[i]!=null)
            if(data[i].equals(""))
            {
                serviceReturnObj.setSignedPDFContent(data[i]);
                break;
            }            
            i++;
            }            
            return serviceReturnObj;
        } catch (Exception e) {
            return serviceReturnObj;
        }
    }

    /**
     * Runs one complete signing round trip with no licence check of its own. Failures inside the
     * try come back as a ServiceReturn with status failure rather than being thrown. The page and
     * coordinate mapping and the transaction id are built before the try, so exceptions there
     * reach the caller.
     */
    ServiceReturn signPDF_1_O(String pdfData, String aadhaar, String otp, String signerName, String reason, String location, eSignImpl.PageTobeSigned page,
                              eSignImpl.Coordinates coordinates, String pagelevelCoord, String aspId, eSignImpl.eSign_Auth auth_mode, boolean isappend, String deviceCode, String sigPath, boolean verifyPDF) throws GeneralSecurityException, Exception {
        ServiceReturn serviceReturnObj = new ServiceReturn();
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
        logger.debug("verifyPDF ---------->" + verifyPDF);
        String ptbs = null;
        String coord = null;

        // Maps the page choice to the keyword passed to GenerateSigningRequest. Only PageLevel
        // takes the caller's coordinate string; every other choice gets one of the preset boxes
        // below.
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
            default:
                break;
        }
        if (!ptbs.equals("pagelevel")) {
            // Each preset is four comma-separated numbers. In every preset the first and third
            // differ by 120 and the second and fourth by 60, so only the position changes: the
            // first number is 25, 225 or 425 by column, and the second is 725, 425 or 100 by row.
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
                    break;
            }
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
        // ts is formatted in the JVM default time zone from a clock five minutes ahead of now. The
        // same value goes into both the Pid block and the Esign element.
        SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date now = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
        String ts = tsFormat.format(now);
        // The transaction id is the current milliseconds followed by the first five characters of
        // aadhaar; a clock of 1000 and "98765..." give "100098765". An aadhaar shorter than five
        // characters throws here, before the try.
        String TransactionID = System.currentTimeMillis() + aadhaar.substring(0, 5);
        DocumentBuilder db = null;
        try {
            byte[] sessionKey = null;
            // A fresh session key is made for each call. It encrypts both the Pid block and its
            // hash, and its encrypted, Base64-encoded form goes into the Skey element.
            sessionKey = encimp.generateSessionKey();
            byte[] encryptSessionKey = null;
            encryptSessionKey = encimp.encryptUsingPublicKey(sessionKey);
            String encodedencryptSessionKey = "";
            encodedencryptSessionKey = new String(Base64.encode(encryptSessionKey));
            String pidBlockXML = "";
            // The otp argument carries either the OTP, placed in the otp attribute, or the
            // biometric record, placed as the Bio element's text; both are escaped. For any other
            // mode pidBlockXML stays empty and an empty block is encrypted.
            switch (auth_mode) {
                case OTP:
                    pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\"" + ts + "\" ver=\"1.0\"><Pv otp=\"" + escapeXml(otp) + "\"/></Pid>";
                    break;
                case Biometric:
                    pidBlockXML = "<Pid xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request-data/1.0\" ts=\"" + ts + "\" ver=\"1.0\"><Bios><Bio type=\"FMR\"  posh=\"UNKNOWN\">" + escapeXml(otp) + "</Bio></Bios></Pid>";
                    break;
                default:
                    break;
            }
            byte[] encPIDBlock = null;

            encPIDBlock = encimp.encryptUsingSessionKey(sessionKey, pidBlockXML.getBytes());
            String encodedencPIDBlock = "";

            //The encodedencPIDBlock is the base64 encoded encPIDBlock (PID Block encrypted using the session key)

            encodedencPIDBlock = new String(Base64.encode(encPIDBlock));
            byte[] pidHash = null;
            // Both this hash and the encrypted block use getBytes with the platform default
            // charset, so they cover identical bytes. The hash, encrypted with the same session
            // key and Base64-encoded, becomes the Hmac element.
            pidHash = encimp.generateSha256Hash(pidBlockXML.getBytes());
            byte[] encPID = null;

            encPID = encimp.encryptUsingSessionKey(sessionKey, pidHash);
            byte[] b64encPID = null;

            b64encPID = Base64.encode(encPID);
            String strb64encPID = new String(b64encPID);
            // The device code is checked only after the encryption work. A null or empty code in
            // Biometric mode returns a failure before anything is sent.
            if (auth_mode.toString().equals("Biometric")) {
                if (deviceCode == null || deviceCode.equals("")) {
                    serviceReturnObj.setStatus("failure");
                    serviceReturnObj.setErrorMessage("Unique Device Code is mandatory for biometric authentication");
                    return serviceReturnObj;
                }
            }
            String aadharxml = "";
            // The two Auth variants differ only in the udc attribute: OTP sends the fixed prefix
            // followed by the escaped aspId, while Biometric sends the escaped device code. The ci
            // value from ReadCertificateProperties is inserted unescaped.
            switch (auth_mode) {
                case OTP:
                    aadharxml = new StringBuilder()
                            .append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
                            .append(escapeXml(aadhaar.trim()))
                            .append("\" tid=\"public\" ver=\"1.6\" >")
                            .append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"EM:eSign:")
                            .append(escapeXml(aspId)).append("\"/>")
                            .append("<Skey ci=\"").append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
                            .append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
                            .append(encodedencPIDBlock).append("</Data>").append("<Hmac>")
                            .append(strb64encPID).append("</Hmac>")
                            .append("</Auth>").toString();
                    break;
                case Biometric:
                    aadharxml = new StringBuilder()
                            .append("<Auth xmlns=\"http://www.uidai.gov.in/authentication/uid-auth-request/1.0\" uid=\"")
                            .append(escapeXml(aadhaar.trim()))
                            .append("\" tid=\"public\" ver=\"1.6\" >")
                            .append("<Meta fdc=\"NC\" idc=\"NA\" lot=\"P\" lov=\"560103\" pip=\"NA\" udc=\"").append(escapeXml(deviceCode)).append("\"/>")
                            .append("<Skey ci=\"").append(ReadCertificateProperties.getUIDAICertExpiry()).append("\">")
                            .append(encodedencryptSessionKey).append("</Skey>").append("<Data type=\"X\">")
                            .append(encodedencPIDBlock).append("</Data>").append("<Hmac>")
                            .append(strb64encPID).append("</Hmac>")
                            .append("</Auth>").toString();
                    break;
                default:
                    break;
            }
            // The trimmed Auth XML is Base64-encoded whole and becomes the text of the Aadhaar
            // element.
            String b64aadharxml = new String(Base64.encode(aadharxml.trim().getBytes()));
            String hashDocument = null;
            // pdfData must be Base64. The Base64 value returned by GenerateSigningRequest is
            // decoded and re-encoded as lowercase hex for the Input element, so bytes 0x0A 0xFF
            // become "0aff".
            byte[] decodePDF = Base64.decode(pdfData);
            hashDocument = signFile.GenerateSigningRequest(decodePDF, signerName, reason, location, ptbs, coord, isappend);
            byte[] hashdata = Base64.decode(hashDocument); // for Hexencode
            String hexHashDocument = Hex.encodeHexString(hashdata);
            // OTP requests declare esignClass 1 and Biometric requests esignClass 2; otherwise the
            // Esign elements are identical. Any other mode leaves mainxml empty.
            switch (auth_mode) {
                case OTP:
                    mainxml = new StringBuilder()
                            .append("<Esign ver=\"1.0\" sc=\"Y\" aspId=\"")
                            .append(escapeXml(aspId)).append("\" esignClass=\"1\" ts=\"")
                            .append(ts).append("\" txn=\"")
                            .append(TransactionID).append("\">")
                            .append("<Input>").append(hexHashDocument)
                            .append("</Input>").append("<Aadhaar>").append(b64aadharxml)
                            .append("</Aadhaar>")
                            .append("</Esign>").toString();
                    break;
                case Biometric:
                    mainxml = new StringBuilder()
                            .append("<Esign ver=\"1.0\" sc=\"Y\" aspId=\"")
                            .append(escapeXml(aspId)).append("\" esignClass=\"2\" ts=\"")
                            .append(ts).append("\" txn=\"")
                            .append(TransactionID).append("\">")
                            .append("<Input>").append(hexHashDocument)
                            .append("</Input>").append("<Aadhaar>").append(b64aadharxml)
                            .append("</Aadhaar>")
                            .append("</Esign>").toString();
                    break;
                default:
                    break;
            }
            byte[] dataSigned = null;

            // Signs the trimmed request with the key store at pfxpath. The signed bytes become a
            // String in the default charset and are URL-encoded as UTF-8 for the POST body.
            dataSigned = signFile.signData(mainxml.trim(), this.pfxpath, this.password);
            String signedValue = new String(dataSigned);

            String b64data = null;

            b64data = URLEncoder.encode(signedValue, "UTF-8");
            try {
                // The finally block fills txn_eSign whether or not the post throws; after a throw,
                // result is still the empty string.
                result = HttpsConnection.excutePostHttpsXml(ReadURLProperties.getSIGNDOCUMENT(), b64data, this.proxyIp, this.proxyPort, this.proxyreq);
            } catch (Exception e) {
                throw e;
            } finally {
                txn_eSign.setEspResponse(result);
                txn_eSign.setResponseDate(new Date());
                txn_eSign.setAadhaar_no(aadhaar);
                txn_eSign.setApiName("signPDF");
                txn_eSign.setEspRequest(b64data);
                txn_eSign.setRequestDate(new Date());
                txn_eSign.setTxnNo(TransactionID);
            }
            result = result.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // the ESP response must not pull in external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Stored before parsing so the catch below can still return the raw response if
            // parsing or attribute reading fails.
            responseXML = result;
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(result));
            Document doc = db.parse(is);
            // The document's first child is taken as the response element. Its status, errCode,
            // txn and errMsg attributes must all exist, or a NullPointerException sends control to
            // the catch.
            NodeList x = doc.getChildNodes();
            status = x.item(0).getAttributes().getNamedItem("status").toString();
            // Attributes are read through their name="value" text form. For status="1", index 8 is
            // the first character of the value, and splitting on = and stripping quotes turns
            // errCode="NA" into NA.
            statusResult = String.valueOf(status.charAt(8));
            errorCode = x.item(0).getAttributes().getNamedItem("errCode").toString();
            txnNo = x.item(0).getAttributes().getNamedItem("txn").toString();
            errorMessage = x.item(0).getAttributes().getNamedItem("errMsg").toString();
            errorCodeResult = errorCode.split("=")[1].replaceAll("\"", "");
            errorMessageResult = errorMessage.split("=")[1].replaceAll("\"", "");
            txnNum = txnNo.split("=")[1].replaceAll("\"", "");
            // Any status other than 1 is returned as a failure carrying the service's error code
            // and message together with the raw response.
            if (!statusResult.equals("1")) {
                serviceReturnObj.setErrorMessage(errorMessageResult);
                serviceReturnObj.setTxnNo(txnNum);
                serviceReturnObj.setRequestXML("");
                serviceReturnObj.setStatus("failure");
                serviceReturnObj.setErrorCode(errorCodeResult);
                serviceReturnObj.setResponseXML(responseXML);
                serviceReturnObj.setLicFilePath(sigPath);
                return serviceReturnObj;
            } else {
                logger.info("eSignLogicImpl.signPDF END");
                // Without a Pkcs7Response element, node is null and the helper throws, which ends
                // in the ESS-100 failure. EmbedPDFSignature runs on the same SignFile instance
                // that produced the signing request.
                Element node = (Element) doc.getElementsByTagName("Pkcs7Response").item(0);
                signedData = getCharacterDataFromElement(node);
                byte[] stampedPDF = null;
                stampedPDF = signFile.EmbedPDFSignature(signedData);
                String encodedStampedPDFString = new String(Base64.encode(stampedPDF));
                boolean output = false;
                // With verifyPDF false, the stamped PDF is returned without any check.
                if (!verifyPDF) {
                    serviceReturnObj.setErrorMessage(errorMessageResult);
                    serviceReturnObj.setTxnNo(txnNum);
                    serviceReturnObj.setStatus("Success");
                    serviceReturnObj.setErrorCode("NA");
                    serviceReturnObj.setErrorMessage("NA");
                    serviceReturnObj.setResponseXML(responseXML);
                    serviceReturnObj.setRequestXML("");
                    serviceReturnObj.setLicFilePath(sigPath);
                    serviceReturnObj.setSignedPDFContent(encodedStampedPDFString);

                    return serviceReturnObj;
                } else {
                    // When verification fails, the object is returned with none of its fields set
                    // by this method.
                    output = SignFile.verifyPdf(stampedPDF);
                    if (!output) {
                        return serviceReturnObj;
                    } else {
                        serviceReturnObj.setErrorMessage("NA");
                        serviceReturnObj.setTxnNo(txnNum);
                        serviceReturnObj.setStatus("Success");
                        serviceReturnObj.setErrorCode("NA");
                        serviceReturnObj.setResponseXML(responseXML);
                        serviceReturnObj.setRequestXML("");
                        serviceReturnObj.setLicFilePath(sigPath);
                        serviceReturnObj.setSignedPDFContent(encodedStampedPDFString);
                        return serviceReturnObj;
                    }



                }
            }
        } catch (Exception e) {
            // Every exception in the try becomes status failure with code ESS-100 and the
            // exception's localized message. responseXML is empty unless the failure came after
            // the response arrived.
            logger.error("Exception in eSignImpl.signPDF : Exception " + e);
            serviceReturnObj.setErrorMessage(e.getLocalizedMessage());
            serviceReturnObj.setTxnNo(TransactionID);
            serviceReturnObj.setStatus("failure");
            serviceReturnObj.setErrorCode("ESS-100");
            serviceReturnObj.setRequestXML("");
            serviceReturnObj.setResponseXML(responseXML);
            serviceReturnObj.setLicFilePath(sigPath);
            return serviceReturnObj;
        }
    }

    /**
     * Returns the text of the element's first child when that child is text or CDATA, otherwise an
     * empty string. A null element throws a NullPointerException.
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
     * Null passes through unchanged. Each of the five XML special characters becomes its entity,
     * so "a<b" becomes "a&lt;b".
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Characters other than the five listed, including control characters, are copied
        // unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Uses session timeout 0 and full logging.
     */
    public eSign(String licenceFilePath, String pfxpath, String password, boolean proxyreq, String proxyIp, int proxyPort) {
        this(licenceFilePath, pfxpath, password, proxyreq, proxyIp, proxyPort, 0, eSignImpl.LogType.AllLog);
    }

    /**
     * Same as the full constructor, with full logging.
     */
    public eSign(String licenceFilePath, String pfxpath, String password, boolean proxyreq, String proxyIp,
                 int proxyPort, int sessionTimeout) {
        this(licenceFilePath, pfxpath, password, proxyreq, proxyIp, proxyPort, sessionTimeout, eSignImpl.LogType.AllLog);
    }

    public eSign(String licenceFilePath, String pfxpath, String password, boolean proxyreq, String proxyIp,
                 int proxyPort, int sessionTimeout, eSignImpl.LogType logType) {
        // addProvider leaves an already installed provider in place, so building many instances
        // registers BouncyCastle only once.
        Security.addProvider(new BouncyCastleProvider());
        // These settings act on the log4j root logger, so they affect all logging in the JVM, not
        // just this instance. NoLog turns the root off, NoDebugLog detaches the root appender
        // named debugfile, and any other type leaves logging as configured.
        switch (logType) {
            case NoLog:
                Logger.getRootLogger().setLevel(Level.OFF);
                break;
            case NoDebugLog:
                Logger root = Logger.getRootLogger();
                Appender app = root.getAppender("debugfile");
                root.removeAppender(app);
                break;
            default:
                break;
        }
        this.pfxpath = pfxpath;
        this.password = password;
        this.proxyreq = proxyreq;
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
        // Timeout and licence go to Settings through static calls after the fields are set. Each
        // method's isValidLicence check later reads the outcome.
        Settings.setSessionTimeout(sessionTimeout);
        Settings.ValidateAndRead(licenceFilePath);
    }

    /**
     * Requests an OTP for the given aadhaar through a new eSignImpl. The aadhaar and the ASP id
     * are written to the info log.
     */
    public ServiceReturn generateOTP(String aadhaar) throws HeadlessException, IOException, ParseException {
        ServiceReturn serviceReturnObj = new ServiceReturn();
        logger.debug("License Verify response ---------->" + Settings.getValidationError());
        if (!Settings.isValidLicence()) {
            serviceReturnObj.setStatus("Please provide corect licence file. " + Settings.getValidationError());
            return serviceReturnObj;
        }
        logger.info("eSign.generateOTP request for aadhaar no: " + aadhaar + " and aspId: " + Settings.getASPID());
        eSignImpl logicImpl = new eSignImpl(pfxpath, password, proxyIp, proxyPort, proxyreq);
        serviceReturnObj = logicImpl.generateOTP(aadhaar, Settings.getASPID(), ReadURLProperties.getSIGNDOCUMENT());
        return serviceReturnObj;
    }

    /**
     * Signs a list of documents using an OTP or biometric value plus a device code. signPDF
     * reaches the service through this overload.
     */
    public ServiceReturn BulkeSign(String aadhaar, String otp,eSignImpl.eSign_Auth auth_mode,String Uniquedevicecode,List<eSignInputs> oeSigninputs, String Temppath) throws HeadlessException, IOException, ParseException {
        ServiceReturn serviceReturnObj = new ServiceReturn();
        logger.debug("License Verify response ---------->" + Settings.getValidationError());
        if (!Settings.isValidLicence()) {
            serviceReturnObj.setStatus("Please provide corect licence file. " + Settings.getValidationError());
            return serviceReturnObj;
        }
        logger.info("eSign.BulkeSign request for aadhaar no: " + aadhaar+"aspid :"+Settings.getASPID());
        eSignImpl logicImpl = new eSignImpl(pfxpath, password, proxyIp, proxyPort, proxyreq);
        serviceReturnObj=logicImpl.bulkeSign(otp, aadhaar,Settings.getASPID(),auth_mode,Uniquedevicecode,oeSigninputs,ReadURLProperties.getSIGNDOCUMENT(), Temppath);
        return serviceReturnObj;
    }
        /**
         * Variant for an authentication XML and timestamp built by the caller, so no aadhaar or
         * OTP is taken here.
         */
        public ServiceReturn BulkeSign(eSignImpl.eSign_Auth auth_mode,List<eSignInputs> oeSigninputs, String Temppath,String AuthXML,String Timestamp) throws HeadlessException, IOException, ParseException {
        logger.debug("License Verify response ---------->" + Settings.getValidationError());
        ServiceReturn serviceReturnObj = new ServiceReturn();
        if (!Settings.isValidLicence()) {
            serviceReturnObj.setStatus("Please provide corect licence file. " + Settings.getValidationError());
            return serviceReturnObj;
        }
        logger.info("eSign.BulkeSign request for  aspid :"+Settings.getASPID());
        eSignImpl logicImpl = new eSignImpl(pfxpath, password, proxyIp, proxyPort, proxyreq);
        serviceReturnObj=logicImpl.bulkeSign(Settings.getASPID(),auth_mode,oeSigninputs,ReadURLProperties.getSIGNDOCUMENT(), Temppath,AuthXML,Timestamp);
        return serviceReturnObj;
    }
            
    /**
     * Variant that passes an eKYC response XML in place of authentication data.
     */
    public ServiceReturn BulkeSign(eSignImpl.eSign_Auth Mode,List<eSignInputs> oeSigninputs, String Temppath,String eKycResXML) throws HeadlessException, IOException, ParseException {
        ServiceReturn serviceReturnObj = new ServiceReturn();
        logger.debug("License Verify response ---------->" + Settings.getValidationError());
        if (!Settings.isValidLicence()) {
            serviceReturnObj.setStatus("Please provide corect licence file. " + Settings.getValidationError());
            return serviceReturnObj;
        }
        logger.info("eSign.BulkeSign request for aspid :"+Settings.getASPID());
        eSignImpl logicImpl = new eSignImpl(pfxpath, password, proxyIp, proxyPort, proxyreq);
        serviceReturnObj=logicImpl.bulkeSign(Mode,Settings.getASPID(),oeSigninputs,ReadURLProperties.getSIGNDOCUMENT(), Temppath,eKycResXML);
        return serviceReturnObj;
    }
        
    /**
     * Runs eKYC through eSignImpl.eKYCOLD, sending it to the same URL used for signing.
     */
    public ServiceReturn eKYC(String aadhaar, String otp, eSignImpl.eSign_Auth inputType, String deviceCode) throws Exception {
        ServiceReturn serviceReturnObj = new ServiceReturn();
        logger.debug("License Verify response ---------->" + Settings.getValidationError());
        if (!Settings.isValidLicence()) {
            serviceReturnObj.setStatus("Please provide corect licence file. " + Settings.getValidationError());
            return serviceReturnObj;
        }
        logger.info("eSign.eKYC request for aadhaar no: " + aadhaar);
        eSignImpl logicImpl = new eSignImpl(pfxpath, password, proxyIp, proxyPort, proxyreq);
        serviceReturnObj = logicImpl.eKYCOLD(aadhaar, otp, Settings.getASPID(), inputType, deviceCode, ReadURLProperties.getSIGNDOCUMENT());
        return serviceReturnObj;
    }

    
    /**
     * Signs a list of text values instead of PDFs. The OTP, device code, eKYC response, Auth XML
     * and timestamp are all passed on together to eSignText. Unlike the other methods, it declares
     * no checked exceptions.
     */
    public ServiceReturn BulkeSignText(String aadhaar, String otp,eSignImpl.eSign_Auth auth_mode,String Uniquedevicecode, List<String> TextToSignList, String eKYCRespXML, String AuthXML, String TimeStamp) {
        ServiceReturn serviceReturnObj = new ServiceReturn();
        logger.debug("License Verify response ---------->" + Settings.getValidationError());
        if (!Settings.isValidLicence()) {
            serviceReturnObj.setStatus("Please provide correct licence file. " + Settings.getValidationError());
            return serviceReturnObj;
        }
        logger.info("eSign.BulkeSign request for aadhaar no: " + aadhaar + "aspid :" + Settings.getASPID());
        eSignImpl logicImpl = new eSignImpl(pfxpath, password, proxyIp, proxyPort, proxyreq);
        serviceReturnObj = logicImpl.eSignText(otp, aadhaar, Settings.getASPID(), auth_mode, Uniquedevicecode, TextToSignList, ReadURLProperties.getSIGNDOCUMENT(), eKYCRespXML, AuthXML, TimeStamp);
        return serviceReturnObj;

    }

}
