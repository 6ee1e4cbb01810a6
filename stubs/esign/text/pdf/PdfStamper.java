/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class PdfStamper {

	private final PdfSignatureAppearance appearance;

	private PdfStamper(com.lowagie.text.pdf.PdfStamper stamper) {
		appearance = new PdfSignatureAppearance(stamper);
	}

	/** A stamper whose signed PDF is written to os when the signature appearance is closed. */
	public static PdfStamper createSignature(PdfReader reader, OutputStream os, char pdfVersion, File tempFile,
			boolean append) throws IOException {
		return new PdfStamper(com.lowagie.text.pdf.PdfStamper.createSignature(reader.reader, os, pdfVersion, tempFile,
				append));
	}

	public PdfSignatureAppearance getSignatureAppearance() {
		return appearance;
	}
}
