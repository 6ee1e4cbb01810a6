/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAnnotation;

/**
 * The signature of one stamper. The box stands on every page of the last setVisibleSignature
 * call: a signature field on the first of them, and an annotation with the same appearance on
 * each further one.
 */
public class PdfSignatureAppearance {

	public static final int NOT_CERTIFIED = com.lowagie.text.pdf.PdfSignatureAppearance.NOT_CERTIFIED;

	private final com.lowagie.text.pdf.PdfStamper stamper;
	private final com.lowagie.text.pdf.PdfSignatureAppearance appearance;
	private Rectangle rect;
	private int[] pages;
	private String fieldName;
	private List<? extends Rectangle> rects;
	private String signerName;

	PdfSignatureAppearance(com.lowagie.text.pdf.PdfStamper stamper) {
		this.stamper = stamper;
		this.appearance = stamper.getSignatureAppearance();
	}

	/**
	 * The box goes on each page in pages, in rects.get(i) where the list has one and in rect
	 * otherwise. No pages gives an invisible signature; a null fieldName, a new field.
	 */
	public void setVisibleSignature(Rectangle rect, int[] pages, String fieldName, List<? extends Rectangle> rects) {
		this.rect = rect;
		this.pages = pages;
		this.fieldName = fieldName;
		this.rects = rects;
	}

	private Rectangle boxOn(int i) {
		return i < rects.size() ? rects.get(i) : rect;
	}

	/** Without a layer 2 text, the box shows this name, the sign date, and the reason and location. */
	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public void setLayer2Text(String text) {
		appearance.setLayer2Text(text);
	}

	public void setSignDate(Calendar signDate) {
		appearance.setSignDate(signDate);
	}

	public Calendar getSignDate() {
		return appearance.getSignDate();
	}

	public void setAcro6Layers(boolean acro6Layers) {
		appearance.setAcro6Layers(acro6Layers);
	}

	public void setReason(String reason) {
		appearance.setReason(reason);
	}

	public String getReason() {
		return appearance.getReason();
	}

	public void setLocation(String location) {
		appearance.setLocation(location);
	}

	public String getLocation() {
		return appearance.getLocation();
	}

	public void setCertificationLevel(int certificationLevel) {
		appearance.setCertificationLevel(certificationLevel);
	}

	public void setCryptoDictionary(com.lowagie.text.pdf.PdfDictionary cryptoDictionary) {
		appearance.setCryptoDictionary(cryptoDictionary);
	}

	/** Places the boxes and writes the document with room for the signatures as asked. */
	public void preClose(HashMap<PdfName, Integer> exclusionSizes) throws IOException {
		if (appearance.getLayer2Text() == null) {
			StringBuilder text = new StringBuilder("Digitally signed by " + signerName);
			text.append("\nDate: " + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(appearance.getSignDateNullSafe().getTime()));
			if (getReason() != null && !getReason().isEmpty()) {
				text.append("\nReason: " + getReason());
			}
			if (getLocation() != null && !getLocation().isEmpty()) {
				text.append("\nLocation: " + getLocation());
			}
			appearance.setLayer2Text(text.toString());
		}
		if (pages != null && pages.length > 0) {
			appearance.setVisibleSignature(boxOn(0), pages[0], fieldName);
			for (int i = 1; i < pages.length; i++) {
				PdfAnnotation box = PdfAnnotation.createStamp(stamper.getWriter(), boxOn(i), appearance.getLayer2Text(), "Signature");
				box.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance.getAppearance());
				box.setFlags(PdfAnnotation.FLAGS_PRINT | PdfAnnotation.FLAGS_LOCKED);
				stamper.addAnnotation(box, pages[i]);
			}
		}
		appearance.preClose(new HashMap<>(exclusionSizes));
	}

	/** The bytes that the signature covers: the whole document but the reserved /Contents. */
	public InputStream getRangeStream() {
		return appearance.getRangeStream();
	}

	/** Fills the reserved room and writes the signed PDF to the stamper's output. */
	public void close(com.lowagie.text.pdf.PdfDictionary update) throws IOException {
		appearance.close(update);
	}
}
