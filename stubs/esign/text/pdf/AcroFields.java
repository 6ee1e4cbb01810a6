/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

import java.util.ArrayList;

public class AcroFields {

	private final com.lowagie.text.pdf.AcroFields fields;

	AcroFields(com.lowagie.text.pdf.AcroFields fields) {
		this.fields = fields;
	}

	/** The names of the signature fields that hold a signature. */
	public ArrayList<String> getSignatureNames() {
		return new ArrayList<String>(fields.getSignedFieldNames());
	}

	public boolean signatureCoversWholeDocument(String name) {
		return fields.signatureCoversWholeDocument(name);
	}

	public int getRevision(String name) {
		return fields.getRevision(name);
	}

	public int getTotalRevisions() {
		return fields.getTotalRevisions();
	}

	public com.lowagie.text.pdf.PdfDictionary getSignatureDictionary(String name) {
		return fields.getSignatureDictionary(name);
	}

	public int getFieldType(String name) {
		return fields.getFieldType(name);
	}

	public PdfPKCS7 verifySignature(String name) {
		return new PdfPKCS7(fields.verifySignature(name));
	}
}
