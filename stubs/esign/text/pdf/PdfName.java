/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

public class PdfName extends com.lowagie.text.pdf.PdfName {

	public static final PdfName ADOBE_PPKLITE = new PdfName("Adobe.PPKLite");
	public static final PdfName ADBE_PKCS7_DETACHED = new PdfName("adbe.pkcs7.detached");
	public static final PdfName CONTENTS = new PdfName("Contents");

	public PdfName(String name) {
		super(name);
	}
}
