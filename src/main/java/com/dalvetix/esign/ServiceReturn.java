/*
 * Carries the outcome of an eSign call as plain get/set pairs with no logic, and every field stays
 * null until the call sets it. Callers read status first; the tests see "Success", "Failure",
 * "failure" or a licence refusal there. They then read errorCode and errorMessage, and on success
 * the output: one signed PDF, a list of signed PDFs from bulk signing, or a list of text
 * signatures.
 */
package com.dalvetix.esign;

import java.util.List;

/**
 * The result of every eSign call. Failures are reported in status, errorCode and errorMessage,
 * not thrown.
 */
public class ServiceReturn {

	private String status;
	private String txnNo;
	private String errorCode;
	private String errorMessage;
	private String licFilePath;
	/**
	 * On success the request XML holds a txn attribute equal to txnNo, as
	 * generateOtpReturnsTheServiceTxn checks.
	 */
	private String requestXML;
	private String responseXML;
	/**
	 * This is one signed PDF in Base64. When the licence is refused it stays null.
	 */
	private String signedPDFContent;
	/**
	 * This holds signed PDFs in Base64 from bulk signing. The tests compare its size with the
	 * number of documents expected back.
	 */
	private List<String> signedPDFContentArr;
	/**
	 * There is one Base64 PKCS#7 per input text, in the same order, and each is detached over that
	 * text's UTF-8 bytes.
	 */
	private List<String> signedTextList;
	/**
	 * This is the response XML after Base64 decoding. eKYCOLD fills it, and the KYC overload of
	 * bulkeSign takes it back as input.
	 */
	private String decodedResponseXML;

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getTxnNo() {
		return txnNo;
	}
	public void setTxnNo(String txnNo) {
		this.txnNo = txnNo;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getLicFilePath() {
		return licFilePath;
	}
	public void setLicFilePath(String licFilePath) {
		this.licFilePath = licFilePath;
	}
	public String getRequestXML() {
		return requestXML;
	}
	public void setRequestXML(String requestXML) {
		this.requestXML = requestXML;
	}
	public String getResponseXML() {
		return responseXML;
	}
	public void setResponseXML(String responseXML) {
		this.responseXML = responseXML;
	}
	public String getSignedPDFContent() {
		return signedPDFContent;
	}
	public void setSignedPDFContent(String signedPDFContent) {
		this.signedPDFContent = signedPDFContent;
	}
	public List<String> getSignedPDFContentArr() {
		return signedPDFContentArr;
	}
	public void setSignedPDFContentArr(List<String> signedPDFContentArr) {
		this.signedPDFContentArr = signedPDFContentArr;
	}
	public List<String> getSignedTextList() {
		return signedTextList;
	}
	public void setSignedTextList(List<String> signedTextList) {
		this.signedTextList = signedTextList;
	}
	public String getDecodedResponseXML() {
		return decodedResponseXML;
	}
	public void setDecodedResponseXML(String decodedResponseXML) {
		this.decodedResponseXML = decodedResponseXML;
	}
}
