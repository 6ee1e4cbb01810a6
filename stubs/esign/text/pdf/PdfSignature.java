/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

public class PdfSignature extends com.lowagie.text.pdf.PdfSignature {

	public PdfSignature(PdfName filter, PdfName subFilter) {
		super(filter, subFilter);
	}
}
