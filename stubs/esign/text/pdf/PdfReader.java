/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

import java.io.IOException;

public class PdfReader {

	final com.lowagie.text.pdf.PdfReader reader;

	public PdfReader(byte[] pdf) throws IOException {
		reader = new com.lowagie.text.pdf.PdfReader(pdf);
	}

	public int getNumberOfPages() {
		return reader.getNumberOfPages();
	}

	public AcroFields getAcroFields() {
		return new AcroFields(reader.getAcroFields());
	}
}
