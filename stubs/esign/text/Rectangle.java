/*
 * Stand-in for the repackaged PDF library that no registry serves: only the members that the
 * library calls, handing the work on to OpenPDF (com.lowagie.text).
 */
package esign.text;

public class Rectangle extends com.lowagie.text.Rectangle {

	public Rectangle(float llx, float lly, float urx, float ury) {
		super(llx, lly, urx, ury);
	}
}
