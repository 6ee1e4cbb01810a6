/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

import java.util.Calendar;

public class PdfDate extends com.lowagie.text.pdf.PdfDate {

	public PdfDate(Calendar date) {
		super(date);
	}
}
