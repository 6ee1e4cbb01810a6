/*
 * A JPA entity mapped to the txn_esign table. Each row records one signing exchange: the Aadhaar
 * number, the transaction number, the request and response text, the API name, and the request and
 * response times. The class has only fields with plain getters and setters, so persistence and
 * serialization use the fields as they are.
 */
package com.dalvetix.esign;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "txn_esign")
public class Txn_eSign implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is generated by the persistence provider, so it stays null until the entity is
	 * saved.
	 */
	@Id
	@GeneratedValue
	@Column(name = "txn_esign_id")
	private Integer txn_esign_id;

	@Column(name = "aadhaar_no")
	private String aadhaar_no;

	/**
	 * Both timestamps may be null, for example while a request has been stored but no response has
	 * arrived.
	 */
	@Column(name = "response_date", nullable = true)
	private Date responseDate;

	@Column(name = "request_date", nullable = true)
	private Date requestDate;

	@Column(name = "txn_no")
	private String txnNo;
	
	@Column(name = "espRequest")
	private String espRequest;
	
	@Column(name = "espResponse")
	private String espResponse;
	
	@Column(name = "apiName")
	private String apiName;

	public String getApiName() {
		return apiName;
	}
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	public String getEspRequest() {
		return espRequest;
	}
	public void setEspRequest(String espRequest) {
		this.espRequest = espRequest;
	}
	public String getEspResponse() {
		return espResponse;
	}
	public void setEspResponse(String espResponse) {
		this.espResponse = espResponse;
	}
	public Integer getTxn_esign_id() {
		return txn_esign_id;
	}
	public void setTxn_esign_id(Integer txn_esign_id) {
		this.txn_esign_id = txn_esign_id;
	}
	public String getAadhaar_no() {
		return aadhaar_no;
	}
	public void setAadhaar_no(String aadhaar_no) {
		this.aadhaar_no = aadhaar_no;
	}
	public Date getResponseDate() {
		return responseDate;
	}
	public void setResponseDate(Date responseDate) {
		this.responseDate = responseDate;
	}
	public Date getRequestDate() {
		return requestDate;
	}
	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}
	
	public String getTxnNo() {
		return txnNo;
	}
	public void setTxnNo(String txnNo) {
		this.txnNo = txnNo;
	}
	
}
