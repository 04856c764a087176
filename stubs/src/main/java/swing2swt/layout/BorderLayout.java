/*
 * Stand-in for swing2swt's BorderLayout (not served by any registry): an SWT layout whose
 * children take NORTH, SOUTH or CENTER as layout data. North and south keep their preferred
 * height across the whole width, center fills what is left; vgap separates the regions.
 */
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class BorderLayout extends Layout {

	public static final String NORTH = "North";
	public static final String SOUTH = "South";
	public static final String CENTER = "Center";

	private final int vgap;

	/** hgap would separate east and west from center, regions the view does not use */
	public BorderLayout(int hgap, int vgap) {
		this.vgap = vgap;
	}

	private static Control child(Composite composite, String region) {
		for (Control control : composite.getChildren())
			if (region.equals(control.getLayoutData())) return control;
		return null;
	}

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = 0;
		int height = 0;
		int regions = 0;
		for (String region : new String[] { NORTH, CENTER, SOUTH }) {
			Control control = child(composite, region);
			if (control == null) continue;
			Point size = control.computeSize(wHint, SWT.DEFAULT, flushCache);
			width = Math.max(width, size.x);
			height += size.y;
			regions++;
		}
		height += Math.max(0, regions - 1) * vgap;
		return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int top = area.y;
		int bottom = area.y + area.height;
		Control north = child(composite, NORTH);
		if (north != null) {
			int height = north.computeSize(area.width, SWT.DEFAULT, flushCache).y;
			north.setBounds(area.x, top, area.width, height);
			top += height + vgap;
		}
		Control south = child(composite, SOUTH);
		if (south != null) {
			int height = south.computeSize(area.width, SWT.DEFAULT, flushCache).y;
			south.setBounds(area.x, bottom - height, area.width, height);
			bottom -= height + vgap;
		}
		Control center = child(composite, CENTER);
		if (center != null)
			center.setBounds(area.x, top, area.width, Math.max(0, bottom - top));
	}
}
