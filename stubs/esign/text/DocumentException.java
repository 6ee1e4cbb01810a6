/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text;

public class DocumentException extends com.lowagie.text.DocumentException {

	private static final long serialVersionUID = 1L;
}
