package com.dalvetix.esign;

/**
 * One document to sign: the PDF as Base64, the text of its signature box, and where the box goes.
 * pagenumbers is read for PageTobeSigned.Specify ("1,3") and PageLevel ("2-25,100,145,160;4-...").
 */
public class eSignInputs {

	/**
	 * Base64 text of the PDF, not raw bytes.
	 */
	private String PDFBase64;
	private String location;
	private String reason;
	private boolean cosign;
	private eSignImpl.PageTobeSigned page;
	private eSignImpl.Coordinates coordinates;
	/**
	 * For PageLevel, each entry is a page number, a dash and four numbers, with entries split by
	 * semicolons. A null coordinates is accepted with PageLevel.
	 */
	private String pagenumbers;
	private String signedBy;

	/**
	 * Nothing is checked here. Every field is stored as given, null included.
	 */
	public eSignInputs(String PDFBase64, String location, String reason, boolean cosign,
			eSignImpl.PageTobeSigned page, eSignImpl.Coordinates coordinates, String pagenumbers, String signedBy) {
		this.PDFBase64 = PDFBase64;
		this.location = location;
		this.reason = reason;
		this.cosign = cosign;
		this.page = page;
		this.coordinates = coordinates;
		this.pagenumbers = pagenumbers;
		this.signedBy = signedBy;
	}

	public String getPDFBase64() {
		return PDFBase64;
	}
	public String getLocation() {
		return location;
	}
	public String getReason() {
		return reason;
	}
	public boolean isCosign() {
		return cosign;
	}
	public eSignImpl.PageTobeSigned getPage() {
		return page;
	}
	public eSignImpl.Coordinates getCoordinates() {
		return coordinates;
	}
	public String getPagenumbers() {
		return pagenumbers;
	}
	public String getSignedBy() {
		return signedBy;
	}
}
