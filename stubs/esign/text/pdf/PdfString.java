/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

public class PdfString extends com.lowagie.text.pdf.PdfString {

	public PdfString(byte[] bytes) {
		super(bytes);
	}
}
