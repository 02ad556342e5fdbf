import javax.microedition.lcdui.Graphics;

/**
 * The yes/no prompt. In play (menu state 9) it asks whether to leave for the main menu; in role
 * select (substate 13) it asks to confirm the role.
 */
public final class MenuController {

		/** The role confirmed so far, -1 before the first. */
		private int confirmedRole = -1;

		private int pendingRole;

		/** 0 yes, 1 no. */
		private int choice;

		private int progressChapter;

		private int progressSection;

		/**
		 * GameCanvas hands itself in; the prompt works through its statics alone.
		 */
		public MenuController(GameCanvas canvas) {
		}

		public final void open() {
			choice = 1;
			GameCanvas.setMenuState(9);
		}

		/**
		 * True for the role already confirmed; otherwise the prompt opens for role r.
		 */
		public final boolean selectRole(int r) {
			if (r == confirmedRole) {
				return true;
			}
			pendingRole = r;
			choice = 0;
			GameCanvas.setSubState(13);
			return false;
		}

		public final void onProgress(int chapter, int section) {
			progressChapter = chapter;
			progressSection = section;
		}

		public final void update() {
			boolean inPlay = GameCanvas.state == 4;
			if (GameCanvas.keyTapped(1) || GameCanvas.keyTapped(2)
					|| GameCanvas.keyTapped(4) || GameCanvas.keyTapped(8)) {
				choice = 1 - choice;
			} else if (GameCanvas.keyTapped(16) || GameCanvas.keyTapped(4096)) {
				if (choice == 0 && inPlay) {
					GameCanvas.resetGameFlags();
					GameCanvas.setSubState(0);
					GameCanvas.changeState(3);
				} else if (choice == 0) {
					confirmedRole = pendingRole;
					GameCanvas.player.setRole(pendingRole);
					GameCanvas.setSubState(12);
				} else {
					back(inPlay);
				}
			} else if (GameCanvas.keyTapped(8192)) {
				back(inPlay);
			}
		}

		private void back(boolean inPlay) {
			if (inPlay) {
				GameCanvas.setMenuState(0);
			} else {
				GameCanvas.setSubState(11);
			}
		}

		public final void draw(Graphics g) {
			int w = GameCanvas.screenW;
			g.setClip(0, 0, w, GameCanvas.screenH);
			g.setColor(0);
			g.fillRect(20, 110, w - 40, 100);
			g.setColor(16777215);
			g.drawRect(20, 110, w - 40, 100);
			g.setFont(GameCanvas.font);
			String question = GameCanvas.state == 4 ? new StringBuffer(
				"Ch\u01b0\u01a1ng ").append(progressChapter + 1).append(" - ")
				.append(progressSection + 1).append(": v\u1ec1 menu ch\u00ednh?")
				.toString() : "Ch\u1ecdn nh\u00e2n v\u1eadt n\u00e0y?";
			String lines[] = GameCanvas.wrapText(question, GameCanvas.font, w - 60);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], w >> 1, 120 + i * GameCanvas.font.getHeight(), 17);
			}
			String options[] = { "C\u00f3", "Kh\u00f4ng" };
			for (int i = 0; i < 2; i++) {
				g.setColor(i == choice ? 16773120 : 16777215);
				g.drawString(options[i], w / 3 * (i + 1), 170, 17);
			}
		}
}
