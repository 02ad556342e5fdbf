import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image helpers. load prints a failure and returns null, so callers need no try.
 */
public final class ImageLoader {

		private static Random rnd = new Random();

		public static final Image load(String path) {
			try {
				return Image.createImage(path);
			} catch (Exception e) {
				System.out.println(new StringBuffer("load image failed: ")
					.append(path).append(" ").append(e).toString());
				return null;
			}
		}

		/**
		 * Clips the source region to the image and draws nothing when it is empty, so a bar of
		 * width 0 or a row past the sheet's end is simply skipped.
		 */
		public static final void drawRegion(Graphics g, int sx, int sy, int w,
					int h, int dx, int dy, int transform, Image img) {
			if (img == null) {
				return;
			}
			if (sx + w > img.getWidth()) {
				w = img.getWidth() - sx;
			}
			if (sy + h > img.getHeight()) {
				h = img.getHeight() - sy;
			}
			if (sx < 0 || sy < 0 || w <= 0 || h <= 0) {
				return;
			}
			g.drawRegion(img, sx, sy, w, h, transform, dx, dy, 20);
		}

		public static final int width(Image img) {
			return img == null ? 0 : img.getWidth();
		}

		public static final int height(Image img) {
			return img == null ? 0 : img.getHeight();
		}

		/**
		 * 0 to n - 1.
		 */
		public static final int random(int n) {
			return (rnd.nextInt() >>> 1) % n;
		}

		/**
		 * Draws each digit from a strip of ten cells. With alignRight, x is the right edge.
		 */
		public static final void drawNumber(Graphics g, String digits, int cellW,
					int cellH, int x, int y, Image strip, boolean alignRight) {
			if (alignRight) {
				x -= digits.length() * cellW;
			}
			for (int i = 0; i < digits.length(); i++) {
				int d = digits.charAt(i) - '0';
				if (d >= 0 && d <= 9) {
					drawRegion(g, d * cellW, 0, cellW, cellH, x + i * cellW, y, 0, strip);
				}
			}
		}
}
