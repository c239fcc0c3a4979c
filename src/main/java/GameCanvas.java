/*
 * Draws every screen of the game onto a fixed 176x208 full-screen canvas and passes key events on
 * to KeyedValue. Images are loaded a step at a time by loadStageImages, one group for each value
 * of GameController.frameCounter, and many are cut out of larger sheets into mutable images. paint
 * then picks what to draw from GameController.state, reading the board, pieces, menus, spawner,
 * timing and progress fields that other classes keep. The static redraw flag gates the drawing of
 * static backgrounds, so later frames can repaint only the moving parts. buildLabels must have
 * filled labelImages for a menu before paint draws that menu.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
{
	/**
	 * Scratch reference that paint's loops reuse for the peg being drawn; it carries nothing from
	 * one frame to the next.
	 */
	private static Peg peg;
	/**
	 * All images are static, so they outlive any one canvas instance. Each stays null until the
	 * loadStageImages step that fills it has run without error.
	 */
	private static Image background, sideSlider, indicator, worldBackdrop, topBanner, pointerIcon, textBanner, titleArt, bottomBar, board, reelImage;
	/**
	 * Array sizes fix how many frames a loading step fills; slotFrames has 7 entries to match the
	 * 7 entries of slotX and slotY.
	 */
	private static Image[] waveFrames = new Image[2], slotFrames = new Image[7], pieceFrames = new Image[10];
	private static Image[] iconFrames = new Image[9], markFrames = new Image[3], scoreDigits = new Image[10], toggleFrames = new Image[2];
	private static Image[] labelImages = new Image[7], flashFrames = new Image[2], sideFrames = new Image[2], chipFrames = new Image[4], keyLabels = new Image[7];
	/**
	 * elapsedSeconds and previousBest keep the results values between paints. animTick counts
	 * world-map frames and wraps to 0 at 500.
	 */
	private static int elapsedSeconds, animTick, previousBest;

	/**
	 * Top-left positions for slotFrames[i] when slot i is the selected slot; index i is the same
	 * in all three arrays.
	 */
	private static final int[] slotX = {51, 90, 51, 17, 17, 17, 88};
	private static final int[] slotY = {31, 67, 104, 67, 0, 139, 139};
	/**
	 * Top-left corners of the piece cells. Chip frames are drawn at the corner, piece images at
	 * +15 and mark frames at +11 on both axes.
	 */
	private static final int[] pieceX = {31, 104, 31, 104, 82};
	private static final int[] pieceY = {48, 48, 121, 121, 176};
	/**
	 * Positions of keyLabels[i], drawn only while tooltips are on.
	 */
	private static final int[] keyLabelX = {27, 81, 15, 147, 25, 81, 137};
	private static final int[] keyLabelY = {11, 29, 94, 94, 177, 162, 177};
	/**
	 * Positions of the nine icons on the world backdrop. State 22 also maps entry k to a 3x3 grid
	 * cell: column (x-80)/23 and row (y-86)/22, so entry 5 (126,108) gives column 2, row 1.
	 */
	private static final int[] trailX = {80, 126, 126, 80, 103, 126, 103, 80, 103};
	private static final int[] trailY = {86, 86, 130, 130, 86, 108, 130, 108, 108};
	private static final int[] wobbleOffsets = {0, 1, 2, 3, 3, 2, 1, 0, -1, -2, -2, -1};

	/**
	 * releasedSlot starts at -2, and paint acts only on values of 0 or more. spawnerFlag and
	 * extraPieceFlag are set in paint and are never cleared in this class.
	 */
	public static boolean redraw = true, spawnerFlag, extraPieceFlag;
	public static int releasedSlot = -2;

	/**
	 * Loads only the first background; every other image comes from loadStageImages. If the load
	 * fails, the error is printed and background stays null.
	 */
	public GameCanvas() 
	{
		try
		{
			background = Image.createImage("/s.png");
		}
		catch (Exception e) 
		{
			System.out.println(e);
		}
	}

	// Loads one group of resources per call, chosen by the current frame counter
	public static void loadStageImages()
	{
		// When a load throws, the error is printed, and the images later in that step stay null.
		// Nothing here retries the step.
		try
		{
			// Case 10 sets the counter to -1 to end loading and moves on to nextState: the title,
			// or the memory full notice (21).
			switch (GameController.frameCounter)
			{
				case 0:
					topBanner = Image.createImage("/l.png");
					titleArt = Image.createImage("/w.png");
					waveFrames[0] = Image.createImage("/b.png");
					waveFrames[1] = Image.createImage("/p.png");
					indicator = Image.createImage("/c.png");
					break;
				case 1:
					reelImage = Image.createImage("/d.png");
					Image tile = Image.createImage("/c1.png");
					// The playfield is the sheet's top-left 176x208 region; the seven slot frames
					// come from the area to the right of x 176.
					board = Image.createImage(176, 208);
					// Anchor 20 is TOP|LEFT. Drawing a sheet at a negative offset into a smaller
					// mutable image crops that region: slotFrames[1] is the 69x71 block at x 250
					// of the tile.
					board.getGraphics().drawImage(tile, 0, 0, 20);
					slotFrames[0] = Image.createImage(74, 69);
					slotFrames[0].getGraphics().drawImage(tile, -176, 0, 20);
					slotFrames[1] = Image.createImage(69, 71);
					slotFrames[1].getGraphics().drawImage(tile, -250, 0, 20);
					slotFrames[2] = Image.createImage(74, 70);
					slotFrames[2].getGraphics().drawImage(tile, -176, -69, 20);
					slotFrames[3] = Image.createImage(69, 71);
					slotFrames[3].getGraphics().drawImage(tile, -250, -71, 20);
					slotFrames[4] = Image.createImage(71, 66);
					slotFrames[4].getGraphics().drawImage(tile, -319, 0, 20);
					slotFrames[5] = Image.createImage(71, 69);
					slotFrames[5].getGraphics().drawImage(tile, -319, -66, 20);
					slotFrames[6] = Image.createImage(72, 69);
					slotFrames[6].getGraphics().drawImage(tile, -176, -139, 20);
					break;
				case 2:
					Image sheet1 = Image.createImage("/r.png");
					worldBackdrop = Image.createImage(176, 208);
					worldBackdrop.getGraphics().drawImage(sheet1, 0, 0, 20);
					sideFrames[0] = Image.createImage(28, 73);
					sideFrames[0].getGraphics().drawImage(sheet1, -176, 0, 20);
					sideFrames[1] = Image.createImage(29, 73);
					sideFrames[1].getGraphics().drawImage(sheet1, -176, -73, 20);
					pointerIcon = Image.createImage(47, 39);
					pointerIcon.getGraphics().drawImage(sheet1, -204, 0, 20);
					flashFrames[0] = Image.createImage(43, 51);
					flashFrames[0].getGraphics().drawImage(sheet1, -205, -39, 20);
					flashFrames[1] = Image.createImage(43, 50);
					flashFrames[1].getGraphics().drawImage(sheet1, -176, -146, 20);
					sideSlider = Image.createImage(9, 15);
					sideSlider.getGraphics().drawImage(sheet1, -205, -90, 20);
					toggleFrames[1] = Image.createImage(15, 9);
					toggleFrames[1].getGraphics().drawImage(sheet1, -214, -90, 20);
					toggleFrames[0] = Image.createImage(15, 9);
					toggleFrames[0].getGraphics().drawImage(sheet1, -229, -90, 20);
					bottomBar = Image.createImage(33, 14);
					bottomBar.getGraphics().drawImage(sheet1, -214, -99, 20);
					break;
				case 3:
					Image sheet2 = Image.createImage("/c5.png");
					// The --i >= 0 loop runs i from 8 down to 0. Icon i is the 13x13 cell at x
					// 13*i of the strip, so icon 3 starts at x 39.
					for (int i = 9; --i >= 0;)
					{
						iconFrames[i] = Image.createImage(13, 13);
						iconFrames[i].getGraphics().drawImage(sheet2, -i * 13, 0, 20);
					}
					break;
				case 4:
					Image chipSheet = Image.createImage("/c3.png");
					for (int i = 4; --i >= 0;)
					{
						chipFrames[i] = Image.createImage(39, 39);
						// Chip frames are stacked vertically in the sheet, 39 px apart, so frame 2
						// starts at y 78.
						chipFrames[i].getGraphics().drawImage(chipSheet, 0, -i * 39, 20);
					}
					break;
				case 5:
					Image numSheet = Image.createImage("/n.png");
					for (int i = 7; --i >= 0;)
					{
						keyLabels[i] = Image.createImage(13, 16);
						keyLabels[i].getGraphics().drawImage(numSheet, -i * 13, 0, 20);
					}
					break;
				case 6:
					for (int i = 3; --i >= 0;)
					{
						markFrames[i] = Image.createImage("/p" + i + ".png");
					}
					break;
				case 7:
					for (int i = 10; --i >= 0;)
					{
						pieceFrames[i] = Image.createImage("/s" + i + ".png");
					}
					break;
				case 8:
					// Frees unreferenced memory before the font is built.
					System.gc();
					BitmapFont.loadFont(".,!_#£$%^&",
						new byte[]{9, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 9, 3, 2, 9, 8, 13, 10, 9, 9, 9, 9, 9, 9, 9, 9, 15, 9, 9, 2, 9, 9, 9, 9, 8,
									8, 9, 9, 3, 2, 9, 8, 13, 10, 9, 9, 9, 9, 9, 9, 9, 9, 15, 9, 9, 9, 9, 2, 3, 9, 3, 9, 5, 9, 9, 9});
					break;
				case 9:
					// Replaces the image that the constructor loaded.
					background = Image.createImage("/t.png");
					for (int i = 10; --i >= 0;)
					{
						// Digits 0 to 9 are drawn once into images, so the score display in paint
						// needs no font calls for each frame.
						scoreDigits[i] = BitmapFont.drawString(Integer.toString(i), 0xFFFFFF);
					}
					break;
				case 10:
					GameController.frameCounter = -1;
					GameController.state = GameController.nextState;
					redraw = true;
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Renders each item of menus[screen] into labelImages[i]. The colour is 0xFFD6EF when the
	 * item's first character is lowercase and 0x6B848C otherwise. Screen 4 instead fills only slot
	 * 0 with the LEVEL_CLEAR label, which drawScene's case 9 shows. Entries past the current
	 * menu's length keep their earlier images.
	 */
	public static void buildLabels(int screen) 
	{
		if (screen != 4)
		{
			for (int i = GameController.menus[screen].items.length; --i >= 0;)
			{
				char[] text = GameController.menus[screen].items[i].toCharArray();
				if (Character.isLowerCase(text[0]))
				{
					labelImages[i] = BitmapFont.drawChars(text, 0xFFD6EF);
				}
				else
				{
					labelImages[i] = BitmapFont.drawChars(text, 0x6B848C);
				}
			}
		}
		else
		{
			labelImages[0] = BitmapFont.drawChars("LEVEL_CLEAR".toCharArray(), 0x6B848C);
		}
	}

	public void keyPressed(int code) 
	{
		// Passes both the game action and the raw key code, so KeyedValue gets the mapped action
		// and the physical key.
		KeyedValue.set(getGameAction(code), code);
	}

	public void keyReleased(int code) 
	{
		// Hands the same action and code pair to KeyedValue.clearIfKey, so a release is matched
		// against the press recorded above.
		KeyedValue.clearIfKey(getGameAction(code), code);
	}

	public void paint(Graphics g) 
	{
		g.setColor(0xFFFFFF);
		// States fall through: 17 sets 4 and then increments to menu 5, 10 increments to menu 2,
		// and 12 keeps menu 1.
		int menuIdx = 1;
		switch (GameController.state) 
		{
			case 0:
			case 1:
			case 5:
			case 9:
			case 13:
				// These states show returnState at rest, with no vertical offset.
				drawScene(GameController.returnState, g, 0);
				return;
			case 3:
				// Slide transition: the old scene moves with frameCounter and the new one sits one
				// screen height (208) away. With direction > 0 and frameCounter 50, the old scene
				// is at y 50 and the new one at y -158.
				drawScene(GameController.returnState, g, GameController.frameCounter);
				if (GameController.direction > 0)
				{
					drawScene(GameController.nextState, g, GameController.frameCounter - 208);
				}
				else
				{
					drawScene(GameController.nextState, g, GameController.frameCounter + 208);
				}
				return;
			case 4:
				drawResults(g);
				return;
			case 2:
			case 7:
			case 8:
			case 11:
				// The board is drawn in full on every frame here, so the flag is only cleared.
				if (redraw) redraw = false;
				if (releasedSlot > -1)
				{
					if (releasedSlot == 4) spawnerFlag = true;
					else if (releasedSlot >= 5) extraPieceFlag = true;
					// Setting -1 consumes the event, so each flag is raised once per event;
					// only values of 0 or more are acted on.
					releasedSlot = -1;
				}
				g.drawImage(board, 0, 0, 20);
				int sel = GameController.selectedSlot;
				if (sel >= 0) g.drawImage(slotFrames[sel], slotX[sel], slotY[sel], 20);
				for (int i = 4; --i >= 0;)
				{
					// The chip frame comes from the piece timer. A negative t gives t+4, so -3
					// gives 1. Any other t gives 10-t, so 8 gives 2 and 0 gives 4 after the clamp.
					// A value from 1 to 4 shows chipFrames[val-1] and hides the piece; 0 or less
					// draws the piece.
					int val = GameController.pieces[i].timer;
					val = val < 0 ? val+4 : 10 - val;
					if (val > 4) val = 4;
					if (val > 0)
					{
						g.drawImage(chipFrames[val-1], pieceX[i], pieceY[i], 20);
						continue;
					}
					// A baseValue below 0 marks an empty cell; state 8 hides base pieces
					// altogether.
					if (GameController.pieces[i].baseValue >= 0 && GameController.state != 8)
					{
						g.drawImage(pieceFrames[GameController.pieces[i].baseValue], pieceX[i] + 15, pieceY[i] + 15, 20);
					}
				}
				// Level codes 20 to 23 show a two-digit score. The tens digit ends at x 86 and the
				// units digit starts at x 87, so 47 shows 4 right-aligned before 7.
				if (GameController.levelCode > 19 && GameController.levelCode < 24)
				{
					g.fillRect(75, 96, 23, 16);
					g.setColor(0xFFFFFF);					
					g.drawImage(scoreDigits[(GameController.score / 10) % 10], 86 - scoreDigits[(GameController.score / 10) % 10].getWidth(), 98, 20);
					g.drawImage(scoreDigits[GameController.score % 10], 87, 98, 20);
				}
				// Queued pieces sit at y 8, 12 px apart, from x 69. While the spawned peg is right
				// of x 59, the queue follows it at peg.x + 12.
				if (Spawner.spawning)
				{
					peg = Spawner.spawnedPeg;
					g.drawImage(pieceFrames[peg.type], peg.x, peg.y, 20);
					if (Spawner.spawnedPeg.x > 59)
					{
						for (int i = Spawner.queueSize; --i >= 0;)
						{
							g.drawImage(pieceFrames[Spawner.queue[i]], peg.x + 12 + i * 12, 8, 20);
						}
					}
					else
					{
						for (int i = Spawner.queueSize; --i >= 0;)
						{
							g.drawImage(pieceFrames[Spawner.queue[i]], 69 + i * 12, 8, 20);
						}
					}
				}
				else
				{
					for (int i = Spawner.queueSize; --i >= 0;)
					{
						g.drawImage(pieceFrames[Spawner.queue[i]], 69 + i * 12, 8, 20);
					}
				}
				// Pegs of the extra piece are drawn over the board and the queue.
				for (int i = GameController.extraPiece.pegCount; --i >= 0;)
				{
					peg = GameController.extraPiece.launchPegs[i];
					g.drawImage(pieceFrames[peg.type], peg.x, peg.y, 20);
				}
				if (GameController.tooltipsOn)
				{
					for (int i = 7; --i >= 0;)
					{
						g.drawImage(keyLabels[i], keyLabelX[i], keyLabelY[i], 20);
					}
					g.drawImage(bottomBar, 0, 194, 20);
				}
				// Each of the four pieces holds up to 8 pegs; null entries are free slots.
				for (int i = 4; --i >= 0;)
				{
					for (int j = 8; --j >= 0;)
					{
						peg = GameController.pieces[i].pegs[j];
						if (peg != null)
						{
							g.drawImage(pieceFrames[peg.type], peg.x, peg.y, 20);
						}
					}
				}
				switch (GameController.state) 
				{
					// For its first three frames, state 8 flashes mark frames over every non-empty
					// cell; state 11 flashes them over cells whose baseValue differs from
					// targetValue.
					case 8:
						for (int i = 4; --i >= 0;)
						{
							if (GameController.pieces[i].baseValue >= 0 && GameController.frameCounter < 3)
							{
								g.drawImage(markFrames[GameController.frameCounter], pieceX[i] + 11, pieceY[i] + 11, 20);
							}
						}
						return;
					case 11:
						for (int i = 5; --i >= 0;)
						{
							if (GameController.pieces[i].baseValue != GameController.pieces[i].targetValue && GameController.frameCounter < 3)
							{
								g.drawImage(markFrames[GameController.frameCounter], pieceX[i] + 11, pieceY[i] + 11, 20);
							}
						}
						return;
				}		
				return;
			case 15:
				// The black fill and the whole title image are drawn only when a redraw is
				// pending. The band from y 69 is refilled on every frame.
				if (redraw)
				{
					redraw = false;
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(titleArt, 0, 42, 20);
				}
				g.setColor(0xFFEFEF);
				g.fillRect(0, 69, 176, 92);
				// The 93-px window starts at 176 - frameCounter/2 and shows one of four 93-px
				// frames of titleArt, chosen by (frameCounter/4)%4. At frameCounter 40, the window
				// is at x 156, frame 2 is chosen, and the art is drawn at x -30.
				g.setClip(176 - (GameController.frameCounter >> 1), 69, 93, 82);
				g.drawImage(titleArt, 176 - (GameController.frameCounter >> 1) - ((GameController.frameCounter >> 2) % 4) * 93, 42, 20);
				g.setClip(0, 109, 176, 100);
				// Back waves move at half speed with a 100-px period, and three copies cover x
				// -100 to 200. Front waves move at full speed with a 300-px period, and two copies
				// cover the screen.
				g.drawImage(waveFrames[1], (GameController.frameCounter >> 1) % 100, 110, 20);
				g.drawImage(waveFrames[1], (GameController.frameCounter >> 1) % 100 + 100, 110, 20);
				g.drawImage(waveFrames[1], (GameController.frameCounter >> 1) % 100 - 100, 110, 20);
				g.drawImage(waveFrames[0], GameController.frameCounter % 300, 109, 20);
				g.drawImage(waveFrames[0], GameController.frameCounter % 300 - 300, 109, 20);
				break;
			case 17:
				menuIdx = 4;
			case 10:
				menuIdx++;
			case 12:
				if (redraw)
				{
					redraw = false;
					drawTextBox(GameController.menus[menuIdx].items, g, 0);
					if (menuIdx < 3)
					{
						g.setColor(0);
						// The MENU header band moves up 7 px for each menu index: y 60 for menu 1
						// and y 53 for menu 2.
						g.fillRect(0, 60 - (menuIdx - 1) * 7, 176, 14);
						g.drawImage(BitmapFont.drawString("MENU", 0), 68, 60 - (menuIdx - 1) * 7, 20);
						g.setColor(0xFFFFFF);
					}
				}
				// Rows are 14 px tall, and the block is centred at top (208 - 14n + 1) >> 1; with
				// n = 4 items, the top is 76 and the clip height is 55.
				g.setClip(0, 208 - 14 * (GameController.menus[menuIdx].items.length) + 1 >> 1, 176, 14 * (GameController.menus[menuIdx].items.length) - 1);
				for (int i = GameController.menus[menuIdx].items.length; --i >= 0;)
				{
					final int w = labelImages[i].getWidth();
					// The cursor row gets a glyph on each side of its label. Other rows (rows past
					// 0 in menus below 5, and rows past 3 in later menus) have those spots painted
					// over in the current white, so a marker left from an earlier cursor row is
					// erased.
					if (i == GameController.menus[menuIdx].cursor)
					{
						g.drawImage(
								BitmapFont.drawChar('.', 0xFFFFFF), (176 - w >> 1) - 9, (208 - 14 * (GameController.menus[menuIdx].items.length) + 1 >> 1) + 14 * i, 20);
						g.drawImage(
								BitmapFont.drawChar('z', 0xFFFFFF), (176 + w >> 1) + 2, (208 - 14 * (GameController.menus[menuIdx].items.length) + 1 >> 1) + 14 * i, 20);
					}
					else if ((menuIdx < 5 && i > 0) || i > 3)
					{
						g.fillRect((176 - w >> 1) - 9, (208 - 14 * (GameController.menus[menuIdx].items.length) + 1 >> 1) + 14 * i, 9, 12);
						g.fillRect((176 + w >> 1) + 2, (208 - 14 * (GameController.menus[menuIdx].items.length) + 1 >> 1) + 14 * i, 9, 12);
					}
				}
				break;
			case 14:
				drawTextBox(new String[]{"after generating", "the final power", "unitJ you throw", "the activation", "lever and bring", "your robotic",
																	"creation to life", "mwah ha ha ha#"}, g, 1);
				// Black bars cover the screen above y 45 and below y 160 around the text box.
				g.setColor(0);
				g.fillRect(0, 0, 176, 45);
				g.fillRect(0, 160, 176, 48);
				break;
			case 16:
				drawTextBox(new String[]{"designed and", "developed by", "acme games", "acmejexample", "copyright 2002",
																	"acme games", "all rights", "reserved"}, g, 0);
				break;
			case 18:
				drawTextBox(new String[]{"move the lift up", "and down to", "select a floor", "using the 2 and 8", "or menu scroll",
																	"keysj press 5 or", "menu to selectj"}, g, 1);
				break;
			case 19:
				drawTextBox(new String[]{"move the lift left", "and right to ", "select a level", "using the 4 and 6", "or menu scroll",
																	"keysj the level", "goal is shown at", "the bottom of the", "screenj"}, g, 1);
				break;
			case 20:
				drawTextBox(new String[]{"sorryJ you do", "not have the", "required shapes"}, g, 1);
				break;
			case 21:
				drawTextBox(new String[]{"phone memory is", "fullj progress and", "times will not be", "storedj"}, g, 1);
				break;
			case 22:
				// A full redraw paints the background and a 3x3 grid of 5x5 squares at 8-px pitch
				// from (75,120). On later frames 0 to 8, one square per frame is restored by
				// redrawing the background clipped to it, using the trailX/trailY mapping.
				if (redraw)
				{
					redraw = false;
					g.drawImage(background, 0, 0, 20);
					g.setColor(0x6B8494);
					for (int i = 3; --i >= 0;)
					{
						for (int j = 3; --j >= 0;)
						{
							g.fillRect(75 + (i << 3), 120 + (j << 3), 5, 5);
						}
					}
				}
				else if (GameController.frameCounter >= 0 && GameController.frameCounter < 9)
				{
					g.setClip(75 + (trailX[GameController.frameCounter] - 80) / 23 * 8, 120 + (trailY[GameController.frameCounter] - 86) / 22 * 8, 5, 5);
					g.drawImage(background, 0, 0, 20);
				}
				break;
		} 
	}

	/**
	 * Draws screen idx moved down by offset. paint calls it with 0 at rest and with the slide
	 * offsets during a transition.
	 */
	private void drawScene(int idx, Graphics g, int offset) 
	{
		switch (idx)
		{
			case 0:
			case 1:
				if (redraw)
				{
					redraw = false;
					g.drawImage(background, 0, offset, 20);
					// Scene 1 adds a panel listing the three items of menus[0], with a filled
					// highlight behind the cursor item.
					if (idx == 1)
					{
						g.setColor(0xADADAD);
						g.fillRect(45, 122 + offset, 86, 3);
						g.setColor(0x6B848C);
						g.fillRect(45, 125 + offset, 86, 49);
						g.setColor(0x4A5A63);
						g.fillRect(45, 174 + offset, 86, 3);
						g.setColor(0xFFD6EF);
						for (int i = 3; --i >= 0;)
						{
							if (i == GameController.menus[0].cursor) g.fillRect(176 - labelImages[i].getWidth() - 4 >> 1, 126 + offset + 16 * i, labelImages[i].getWidth() + 4, 16);
							g.drawImage(labelImages[i], 176 - labelImages[i].getWidth() >> 1, 128 + offset + 16 * i, 20);
						}
						g.setColor(0xFFFFFF);
					}
				}
				if (GameController.state == 0) g.drawImage(bottomBar, 0, 194, 20);
				int shift = 0;
				// Outside a slide, the reel area is restored and the reels step through four 15-px
				// frames as frameCounter%4. During a slide, shift stays 0.
				if (GameController.state != 3)
				{
					g.setClip(38, 34, 84, 16);
					g.drawImage(background, 0, offset, 20);
					shift = GameController.frameCounter % 4;
				}
				for (int i = 3; --i >= 0;)
				{
					// The reel windows are at x 38, 72 and 107; the third one is one pixel further
					// right.
					int x = 38 + 34 * i;
					if (i > 1) x++;
					g.setClip(x, 34 + offset, 15, 16);
					g.drawImage(reelImage, x - shift * 15, 34 + offset, 20);
				}
				// Resets the clip so that the reel windows do not limit later drawing.
				g.setClip(0, 0, 176, 208);
				return;
			case 2:
				g.drawImage(board, 0, offset, 20);
				for (int i = 4; --i >= 0;)
				{
					if (GameController.direction > 0)
					{
						g.drawImage(pieceFrames[GameController.pieces[i].baseValue], pieceX[i] + 15, pieceY[i] + 15 + offset, 20);
					}
				}
				return;
			case 9:
				g.drawImage(topBanner, 0, offset, 20);
				if (GameController.state == 5)
				{
					g.drawImage(indicator, GameController.menus[4].cursor * 22 + GameController.frameCounter, 16, 20);
				}
				else
				{
					// In state 5, the indicator slides sideways by frameCounter. Otherwise it
					// follows the vertical offset at 22 px per cursor step.
					g.drawImage(indicator, GameController.menus[4].cursor * 22, 16 + offset, 20);
				}
				if (GameController.menus[4].cursor > 0)
				{
					for (int i = GameController.requiredFlags.length; --i >= 0;)
					{
						// requiredFlags holds digit characters; subtracting 48 gives the index, so
						// '3' gives icon 3 at x 71.
						int val = GameController.requiredFlags[i] - 48;
						g.drawImage(iconFrames[val], 8 + 21 * val, 43 + offset, 20);
						// An even levelProgress shows a completion toggle under each icon; an odd
						// value shows the LEVEL_CLEAR band instead.
						if (GameController.levelProgress[GameController.currentLevel] % 2 == 0) 
						{
							if (GameController.completedFlags[val])
							{
								g.drawImage(toggleFrames[1], 7 + 21 * val, 66 + offset, 20);
							}
							else
							{
								g.drawImage(toggleFrames[0], 7 + 21 * val, 66 + offset, 20);
							}
						}
					}
					if (GameController.levelProgress[GameController.currentLevel] % 2 > 0) 
					{
						g.setColor(0xBDCECE);
						g.fillRect(5, 61 + offset, 166, 2);
						g.setColor(0x6B848C);
						g.fillRect(5, 63 + offset, 166, 15);
						g.drawImage(labelImages[0], 7, 65 + offset, 20);
						g.setColor(0x4A5A63);
						g.fillRect(5, 78 + offset, 166, 2);
						g.setColor(0xFFFFFF);
					}
					// The goal text is rendered when the counter reaches 88. It then scrolls in
					// from the right by 3 px per paint and restarts at 1 once it has fully left.
					// The counter is advanced inside paint itself.
					if (GameController.state == 9)
					{
						if (GameController.frameCounter == 88)
						{
							textBanner = BitmapFont.drawChars(GameController.goalText, 0x31);
						}
						if (GameController.frameCounter > 176 + textBanner.getWidth()) GameController.frameCounter = 1;
						g.drawImage(textBanner, 176 - GameController.frameCounter, 191, 20);
						GameController.frameCounter += 3;
					}
				}
				return;
			case 13:
				g.drawImage(worldBackdrop, 0, offset, 20);
				if (GameController.state == 5)
				{
					// The slider is drawn at y 190 - 22 * cursor, moved by frameCounter in state 5
					// and by the offset otherwise.
					g.drawImage(sideSlider, 0, 190 - GameController.menus[3].cursor * 22 - GameController.frameCounter, 20);
				}
				else
				{
					g.drawImage(sideSlider, 0, 190 - GameController.menus[3].cursor * 22 + offset, 20);
				}
				for (int i = 9; --i >= 0;) 
				{
					if (GameController.completedFlags[i])
					{
						g.drawImage(iconFrames[i], trailX[i], trailY[i] + offset, 20);
					}
				}
				g.setColor(0xFDDF);
				// One 2x14 bar is drawn for each completed level, at a 3-px pitch.
				for (int i = GameController.completedCount; --i >= 0;)
				{
					g.fillRect(20 + i * 3, 9 + offset, 2, 14);
				}
				g.setColor(0xFFFFFF);
				if (GameController.completedFlags[8] && GameController.state != 3)
				{
					// Extra effects appear once completedCount passes 9, 19, 29, 39 and 48. Each
					// of the first four is drawn for 4 of every 4*period ticks; for example,
					// flashFrames[0] shows when animTick+4 falls in [88k, 88k+3]. The pointer is
					// shown for 8 ticks and then hidden for 8.
					if (GameController.completedCount > 9 && (animTick + 4 >> 2) % 22 == 0) g.drawImage(flashFrames[0], 54, 155, 20);
					if (GameController.completedCount > 19 && (animTick + 4 >> 2) % 16 == 0) g.drawImage(flashFrames[1], 122, 155, 20);
					if (GameController.completedCount > 29 && (animTick + 4 >> 2) % 12 == 0) g.drawImage(sideFrames[0], 44, 79, 20);
					if (GameController.completedCount > 39 && (animTick + 4 >> 2) % 14 == 0) g.drawImage(sideFrames[1], 147, 79, 20);
					if (GameController.completedCount > 48 && (animTick >> 2) % 4 < 2) g.drawImage(pointerIcon, 86, 38, 20);
					if (++animTick >= 500) animTick = 0;
				}
		}
	}

	private void drawResults(Graphics g) 
	{
		// The time and the best time before it are taken on the first paint of the results, and
		// startTime is cleared, so that later paints show the same lines.
		if (GameController.startTime > 0)
		{
			elapsedSeconds = (int) (System.currentTimeMillis() - GameController.startTime) / 1000;
			// The time is capped at 599 seconds, the largest value with a one-digit minute.
			if (elapsedSeconds > 599) elapsedSeconds = 599;
			previousBest = GameController.bestTimes[GameController.currentLevel];
			GameController.startTime = 0;
		}
		String[] msg = {"well done#", " ", " ", " ", " "};
		String pad = "";
		if (GameController.flagIndex >= 0) msg[1] = "you got a";
		// Seconds are padded to two digits, so 65 s shows 1, then the separator character, then
		// 05.
		if ((elapsedSeconds % 60) < 10) pad = "0";
		msg[2] = "your time " + elapsedSeconds / 60 + "Z" + pad + elapsedSeconds % 60;
		if (previousBest > 0)
		{
			String pad2 = "";
			if ((previousBest % 60) < 10) pad2 = "0";
			msg[3] = "best time " + previousBest / 60 + "Z" 
					+ pad2 + previousBest % 60;
		}
		// The level's best time is overwritten when none is stored (negative) or when this run is
		// faster.
		if (previousBest < 0 || elapsedSeconds < previousBest)
		{
			GameController.bestTimes[GameController.currentLevel] = elapsedSeconds;
			msg[4] = "new record#";
		}
		drawTextBox(msg, g, 0);
	}

	/**
	 * Draws a framed box sized to the line count, with lines centred for alignment 0 and
	 * left-aligned at x 3 otherwise. With 5 lines, h is 72, the black frame starts at y 66, the
	 * first line is at y 69 and the bottom rule is at y 139.
	 */
	private void drawTextBox(String[] msg, Graphics g, int alignment) 
	{
		System.gc();
		final int h = 14 * msg.length + 2;
		g.setColor(0);
		g.fillRect(0, 204 - h >> 1, 176, h + 2);
		g.setColor(0xFFFFFF);
		g.fillRect(1, 206 - h >> 1, 174, h);
		for (int i = msg.length; --i >= 0;)
		{
			Image line = BitmapFont.drawString(msg[i], 0xFFFFFF);
			if (alignment == 0)
			{
				g.drawImage(line, 176 - line.getWidth() >> 1, (208 - 14 * msg.length + 1 >> 1) + 14 * i, 20);
			}
			else
			{
				g.drawImage(line, 3, (208 - 14 * msg.length + 1 >> 1) + 14 * i, 20);
			}
		}
		g.setColor(0);
		g.drawLine(0, 208 + h - 2 >> 1, 176, 208 + h - 2 >> 1);
		g.setColor(0xFFFFFF);
		// On the results screen, a won piece, picked by flagIndex, is drawn beside the text lines.
		if (GameController.state == 4 && GameController.flagIndex >= 0)
		{
			g.drawImage(pieceFrames[GameController.flagIndex], 143, 84, 20);
		}
	}
}
