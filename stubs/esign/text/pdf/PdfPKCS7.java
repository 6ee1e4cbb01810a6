/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

import java.security.SignatureException;

public class PdfPKCS7 {

	private final com.lowagie.text.pdf.PdfPKCS7 pkcs7;

	PdfPKCS7(com.lowagie.text.pdf.PdfPKCS7 pkcs7) {
		this.pkcs7 = pkcs7;
	}

	/** Checks the embedded signature against the signed byte ranges of the document. */
	public boolean verify() throws SignatureException {
		return pkcs7.verify();
	}
}
