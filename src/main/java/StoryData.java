import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The dialog texts, one per dialogId. Section 0 of chapter c opens dialog 2c and its boss
 * section dialog 2c + 1. In the file each dialog line is a text line and a blank line ends a
 * dialog; the lines of a dialog are joined with form feeds, as nextDialogLine splits them.
 */
public final class StoryData {

		public static String texts[] = new String[14];

		public static final void load() {
			try {
				InputStream in = StoryData.class.getResourceAsStream("/res/data/story");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
				in.close();
				String all = new String(bytes.toByteArray(), "UTF-8");
				Vector dialogs = new Vector();
				StringBuffer dialog = new StringBuffer();
				int start = 0;
				while (start <= all.length()) {
					int end = all.indexOf('\n', start);
					if (end == -1) {
						end = all.length();
					}
					String line = all.substring(start, end).trim();
					if (line.length() > 0) {
						if (dialog.length() > 0) {
							dialog.append('\f');
						}
						dialog.append(line);
					} else if (dialog.length() > 0) {
						dialogs.addElement(dialog.toString());
						dialog = new StringBuffer();
					}
					start = end + 1;
				}
				if (dialog.length() > 0) {
					dialogs.addElement(dialog.toString());
				}
				for (int i = 0; i < texts.length && i < dialogs.size(); i++) {
					texts[i] = (String) dialogs.elementAt(i);
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer("story load: ").append(e).toString());
			}
		}
}
