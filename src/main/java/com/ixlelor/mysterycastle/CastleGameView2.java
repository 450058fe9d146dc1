/*
 * Lays out and draws the game's screens on an Android canvas: the level-select grid with page
 * arrows and banner, the play-scene header, typed dialogue, pop-up dialogs, help, the ending panel
 * and the looping credits. Assets arrive through loadStage, called with 0 to 4 in turn, and each
 * later stage relies on fonts, sprites, cell sizes and the open resource stream left by earlier
 * ones. Layout methods such as setMessage, layoutTitle, layoutBanner, openDialog, openHelp and
 * layoutEnding write the shared panelRect, gradient, textLayout and overlayText. The matching draw
 * method reads those values, so the layout call has to come first. onTick advances the timers, the
 * typing machine and the credits machine for the state number it is given, and subclasses supply
 * the level, dialogue, sound and map-status callbacks.
 */
package com.ixlelor.mysterycastle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.Debug;

import com.ixlelor.mysterycastle.episode1.R;
import com.ixlelor.graphics.BaseView;
import com.ixlelor.graphics.DataReader;
import com.ixlelor.graphics.ImageDraw;
import com.ixlelor.graphics.Layout;
import com.ixlelor.graphics.RandomUtil;
import com.ixlelor.graphics.SpriteSheet;
import com.ixlelor.graphics.StringUtil;
import com.ixlelor.graphics.Timer;
import com.ixlelor.ui.BitmapFont;
import com.ixlelor.ui.OptionDialog;
import com.ixlelor.ui.ScrollableText;
import com.ixlelor.ui.SlotPanel;
import com.ixlelor.ui.SymbolRenderer;
import com.ixlelor.ui.TransitionEffect;

import java.io.IOException;

/**
 * Sizes are authored for a 1200-pixel-wide screen and converted with px or scaleX, so every layout
 * value scales with screenRect.right.
 */
public abstract class CastleGameView2 extends ImageDraw implements SymbolRenderer, Tables, GameHost
{
	/**
	 * Both fades last 500 units, as set in the constructor. drawUi draws nothing while
	 * fadeInEffect is active, and drawScene shows the level pop-up only while fadeOutEffect is
	 * active.
	 */
	public BaseView fadeInEffect, fadeOutEffect;
	private String[] miscStrings, helpStrings, labelStrings, castleNames, creditLines, levelNames, dialogueLines, scriptTitles;
	/**
	 * ready becomes true only at the end of loadStage(1), once fonts and strings exist.
	 * drawLoadingBar draws nothing before that.
	 */
	public boolean ready, splashShowing;
	/**
	 * Shared by loadStage, reloadAssets and loadPosters. loadStage(2) opens it, and loadStage(3)
	 * keeps reading the same stream before closing it.
	 */
	public DataReader resourceLoader;
	public TransitionEffect splash;
	private Bitmap mapBitmap, titleBitmap, pageBitmap, previewBitmap, narratorBitmap, speakerBitmap, headerBitmap, tokenBitmap, ornamentBitmap, posterBitmap;
	private SpriteSheet markerSprite, headerIconSprite, headerItemSprite, iconSmall, levelStateSprite, pageArrowSprite, pageDotSprite, buttonSprite, digitSprite;
	private BitmapFont fontTiny, fontSmall, fontMedium, fontLarge, fontSelect;
	/**
	 * boardRect spans the screen width down to boardView.rowY. headerRect is as tall as the header
	 * bitmap, and bodyRect covers the rest of the screen below it.
	 */
	public Rect boardRect, bodyRect, headerRect, mapRect;
	private RectF bubbleRect;
	/**
	 * textLayout holds the wrap result of the most recent layout call: index 0 is used as the text
	 * width and index 1 as its height. Each layout method overwrites it, so text draws correctly
	 * only for the screen laid out last. The grid origin and spacings are computed in
	 * layoutBanner.
	 */
	private int cellWidth, cellHeight, cellSpacingX, cellSpacingY, gridX, gridY, textLayout[];
	private Bitmap sparkleMask;
	private Paint outlinePaint, strokePaint, thinStrokePaint, fillPaint, shadowPaint, shaderPaint;
	private Rect cellRect, cellHighlightRect;
	/**
	 * These offsets keep cellHighlightRect centred over a cell when offsetTo moves it, because
	 * that rect is one sixteenth of a cell larger on each side.
	 */
	private int highlightDx, highlightDy;
	private int posterIndex;
	public SlotPanel boardView;
	/**
	 * Credits state: cycleIndex points into creditPairs, and cycleStage and cycleTimeIndex are the
	 * creditLines indices of that entry's upper and lower line.
	 */
	private int cycleIndex, cycleStage, cycleTimeIndex;
	/**
	 * The credits phase counters count down in onTick, and onTick serves the first one still above
	 * zero in the order A, B, C, D. A is a pause, B fades in the upper line, C fades in the lower
	 * line, and D fades the lower line out, as read by drawCredits.
	 */
	private int phaseTimerA, phaseTimerB, phaseTimerC, phaseTimerD;
	/**
	 * True when the next creditPairs entry has the same upper line, so that line stays at full
	 * alpha across the change.
	 */
	private boolean lastCycle;
	public OptionDialog textBoxView;
	public ScrollableText footerView;
	private Timer pageTimer = new Timer();
	private Timer cursorTimer = new Timer();
	private Timer flashTimer = new Timer();
	private Timer messageTimer = new Timer();
	/**
	 * pageIndex selects a block of 12 level slots. cursorIndex is a cell index from 0 to 15 on the
	 * current page, or -1 for none. cycleCount counts the full passes over the credits.
	 */
	public int selectedIndex, cursorIndex, pageIndex, cycleCount;
	private String overlayText, titleText, messageText;
	/**
	 * messageKind 0 is the narrator and any other value is the speaker. typeDelay is the wait
	 * before typing starts, and typeAccum is the time budget for revealing characters, both in the
	 * units of onTick's delta.
	 */
	private int messageKind, typeDelay, typeAccum, typedChars;
	/**
	 * Panel bounds written by each layout or dialog method and read by the draw method for that
	 * screen.
	 */
	private Rect panelRect;
	private Matrix matrix = new Matrix();
	private Paint paint = new Paint();
	/**
	 * Vertical gradient built from y 0 to the panel height. Draw calls move it to the panel's top
	 * through the shader's local matrix.
	 */
	private Shader gradient;

	private GameView ambience;

	public float scale;
	private static final int[] slotOrder = Board.slotOrder;
	/**
	 * Frames for the blinking continue marker. The -1 frame makes cursorTimer.value negative, and
	 * every draw site treats a negative value as hidden.
	 */
	private static final int[] cursorFrames =
		{ 0, 0, 1, 1, 2, 2, -1 };
	public Rect mapBounds;

	public abstract void startLevel(int index, boolean announced);

	public abstract void advanceDialogue();

	public abstract boolean isAvailable(Castle castle, int index);

	public abstract boolean isOnMap(int stage);

	public abstract boolean isPurchased(int stage);

	public abstract boolean isVisited(int stage);

	public CastleGameView2(Context context)
	{
		super(context);
		paint.setStyle(Style.FILL);
		outlinePaint = new Paint();
		outlinePaint.setStyle(Style.FILL);
		outlinePaint.setAntiAlias(true);

		fadeInEffect = new BaseView(500);
		fadeOutEffect = new BaseView(500);
	}

	/**
	 * Converts a coordinate to a row or column index. Each cell's hit area starts half a spacing
	 * before the cell. Example: origin 100, spacing 20, cell 200; value 95 gives 10 - 100 + 95 =
	 * 5, so cell 0. Value 315 gives 225 / 220 = 1. Any point more than half a spacing before the
	 * origin returns -1. The callers reject indices of 4 or more.
	 */
	private int findCell(int value, int origin, int spacing, int cellSize)
	{
		int offset = (spacing >> 1) - origin + value;
		if (offset < 0)
		{
			return -1;
		}
		return offset / (cellSize + spacing);
	}

	/**
	 * Scales only the HSV brightness and keeps hue and saturation. Factor 0.75 on a colour with
	 * brightness 1.0 gives 0.75, a darker shade of the same colour. Color.HSVToColor returns it
	 * fully opaque.
	 */
	public int dimColor(int color, float factor)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float value = hsv[2];
		value *= factor;
		hsv[2] = value;
		return Color.HSVToColor(hsv);
	}

	/**
	 * Sizes the script-title panel. Its height is the larger of four small-font lines and the
	 * wrapped text, plus padding on both sides, the continue marker's height and px(32). A
	 * negative mode clears the title text.
	 */
	public void layoutTitle(int index, int mode, Board board)
	{
		titleText = mode < 0 ? null : scriptTitles[mode];
		selectedIndex = index;

		int border, padding, margin, width, height, offset;

		border = px(20);
		padding = px(20);
		margin = px(24);
		offset = px(48);

		width = screenRect.right - (margin << 1);

		height = fontSmall.getLineHeight() * 4;
		textLayout = fontSmall.wrapText(titleText, width - (border << 1));

		if (textLayout[1] > height)
			height = textLayout[1];
		height += (padding << 1);
		height += digitSprite.frameHeight;
		height += px(32);

		int rectLeft = margin;
		// Anchor 0 puts the panel offset px(48) below the top of the body. Any other anchor puts
		// it the same distance above the body's bottom.
		int rectTop = (board.anchor == 0 ? (bodyRect.top + offset) : (bodyRect.bottom - height - offset));
		int rectWidth = width;

		panelRect = Layout.rect(rectLeft, rectTop, rectWidth, height);
		gradient = new LinearGradient(0, 0, 0, height, -0x1, 0xff5090b0, TileMode.CLAMP);

		// The board is told the panel height plus the offset, so it can keep that space for slot
		// index.
		board.setTitleHeight(index, height + offset);
	}

	/**
	 * Sets up a centred message box with miscStrings entries as caption and body. chars is passed
	 * on to textBoxView, and placeholders fills the templates of two specific messages.
	 */
	public void openDialog(int icon, int message, int[] chars, int... placeholders)
	{
		String caption, body;
		caption = miscStrings[icon];
		body = miscStrings[message];

		// Message 17 takes its %remaining% and %total% values from placeholders in that order.
		// Message 26 maps placeholders[0] through castleNameIndex to a castle name.
		if (message == 17)
		{
			body = StringUtil.replace(body, new String[]

				{ "%remaining%", "%total%" }, placeholders);
		}
		else if (message == 26)
		{
			body = StringUtil.replace(body, "%name%", castleNames[castleNameIndex[placeholders[0]]]);
		}

		Rect r = textBoxView.layoutText(caption, body, chars, screenRect.centerX(), screenRect.centerY());

		panelRect = r;

		// The gradient runs from a 75 %-brightness version of the base colour at the top down to
		// the base colour.
		int color = dimColor(0xff300030, 0.75f);
		gradient = new LinearGradient(0, 0, 0, r.height(), color, 0xff300030, TileMode.CLAMP);

		// pageTimer drives the slide-in that drawFrame applies as a vertical offset, and ambience
		// is started around the panel's centre.
		pageTimer.setFrames(popupFrames, 30);
		pageTimer.setMode(1);
		ambience.start(panelRect.centerX(), panelRect.centerY(), screenRect.centerX(), r.height() / 2);
	}

	/**
	 * Same pop-up setup as openDialog, but for an image caption, with highlightRect passed on to
	 * textBoxView.
	 */
	public void openPosterDialog(int index, Bitmap bitmap, int[] highlightRect)
	{
		Rect r = textBoxView.layoutIcon(miscStrings[index], bitmap, highlightRect, screenRect.centerX(), screenRect.centerY());

		panelRect = r;

		int color = dimColor(0xff300030, 0.75f);
		gradient = new LinearGradient(0, 0, 0, r.height(), color, 0xff300030, TileMode.CLAMP);

		pageTimer.setFrames(popupFrames, 30);
		pageTimer.setMode(1);
		ambience.start(panelRect.centerX(), panelRect.centerY(), screenRect.centerX(), r.height() / 2);
	}

	/**
	 * Resets this view and the button panel, clears the cursor, and sets the button slots for the
	 * given screen action. Actions not listed only get the reset.
	 */
	public void enterState(int action, Castle castle)
	{
		reset();
		boardView.reset();
		cursorIndex = -1;

		switch (action)
		{
			case 20:

				{
					int idx = castle.getColor(1);

					// Cell gradient for the level grid, from a dimmed version of the castle's
					// colour 1 down to the full colour, sized to one cell.
					gradient = new LinearGradient(0, 0, 0, cellHeight, dimColor(idx, 0.75f), idx, TileMode.CLAMP);

					boardView.setSlot(1, 2);

					// An unpurchased castle gets the miscStrings[23] banner and button slot 0 set
					// to 16. Otherwise layoutBanner(-1, -1) gives the grid the whole board height.
					if (!isPurchased(castle.index))
					{
						layoutBanner(23, castle.index);
						boardView.setSlot(0, 16);
					}
					else
					{
						layoutBanner(-1, -1);
					}
					break;
				}

			case 80:

				{
					boardView.setSlot(1, 2);
					break;
				}

			case 10:

				{
					boardView.setSlot(1, 2);
					break;
				}

			case 0:

				{
					boardView.setSlot(1, 1);
					break;
				}

			case 70:

				{
					boardView.setSlot(1, 4);
					boardView.setSlot(0, 0);
					break;
				}

			case 3:

				{
					cursorTimer.restart();
					break;
				}
		}
	}

	public abstract void playSound(int index);

	/**
	 * Starts a typed message or clears it when text is null. It resets the typing counters and
	 * lays out the panel beside the speaker portrait.
	 */
	public void setMessage(int kind, String text)
	{
		// The slide-in animation runs only when a new message comes from a different kind of
		// speaker. Otherwise messageTimer is finished at once and the panel appears in place.
		boolean resized = (text != null) && (kind != messageKind);

		messageText = text;
		typedChars = 0;

		messageKind = kind;
		// A 200-unit wait before typing starts. onTick plays the voice sound for the kind when it
		// runs out.
		typeDelay = (text == null ? 0 : 200);
		typeAccum = 0;

		if (resized)
		{
			messageTimer.setFrames(slideFrames, 30);
			messageTimer.setMode(1);
		}
		else
		{
			messageTimer.finish();
		}

		if (messageText != null)
		{
			// The portrait width is 250 on a 1200- or 800-wide reference. For a 1200-wide screen
			// of class 0, iconWidth is 250, the text starts at 16 + 250 = 266, and the panel is
			// 1200 - (24 + 266) = 910 wide.
			int baseWidth = (screenClass == 0 ? 1200 : 800);
			int iconWidth = 250 * screenRect.right / baseWidth;

			int spacing, border, padding, margin, textHeight, offset, totalWidth;

			spacing = px(8);
			border = px(20);
			padding = px(20);
			margin = px(24);
			offset = px(64);

			totalWidth = px(32);

			int textStartX = spacing * 2 + iconWidth;

			int rightBound = screenRect.right;

			int availableWidth2 = rightBound - (margin + textStartX);
			int minHeight = fontSmall.getLineHeight() * 4;

			textLayout = fontSmall.wrapText(messageText, availableWidth2 - (border << 1));

			textHeight = textLayout[1];

			if (textHeight > minHeight)
				minHeight = textHeight;

			// The height is at least four lines, plus padding on both sides, the marker's height
			// and px(32). The panel's bottom sits px(64) above the screen's bottom.
			minHeight += (padding << 1);
			minHeight += digitSprite.frameHeight;
			minHeight += totalWidth;

			Rect panelBounds = Layout.rect(textStartX, screenRect.bottom - minHeight - offset, availableWidth2, minHeight);
			panelRect = panelBounds;
			gradient = new LinearGradient(0, 0, 0, minHeight, 0xffffffff, 0xff5090b0, TileMode.CLAMP);
		}
	}

	/**
	 * Draws sparkleMask tinted with color. The value passed as angle is the scale factor for both
	 * axes, and rotation turns the bitmap around (x, y). The scaled 85,90 offset is the mask point
	 * placed at (x, y).
	 */
	public void drawRotatedBitmap(Canvas canvas, int color, float x, float y, float angle, float rotation)
	{
		paint.setColor(color);

		canvas.save();
		{
			matrix.reset();

			matrix.postRotate(rotation, x, y);
			matrix.postScale(angle, angle, x, y);

			int offsetX = scaleX(85);
			int offsetY = scaleX(90);

			// setMatrix replaces the canvas's whole matrix, so it is bracketed by save and restore
			// to keep later drawing unaffected.
			canvas.setMatrix(matrix);
			canvas.drawBitmap(sparkleMask, x - offsetX, y - offsetY, paint);
		}
		canvas.restore();
	}

	public void drawMap(Canvas canvas, int x, int y)
	{
		drawBitmap(canvas, mapBitmap, x, y);
	}

	@Override
	public void drawTextShadow(Canvas canvas, int index, int x, int y)
	{
		String s = labelStrings[index];

		fontSmall.setColor(0xff000000);
		fontSmall.drawTextAligned(canvas, s, x, y + 2, 5);
		fontSmall.setColor(-1);
		fontSmall.drawTextAligned(canvas, s, x, y, 5);
	}

	/**
	 * Draws a castle name centred on centerX with a drop shadow 2 pixels down and right.
	 * alphaValue is 0 to 255 and applies to both passes.
	 */
	public void drawNameCentered(Canvas canvas, int centerX, int y, int castle, int alphaValue)
	{
		int index = castleNameIndex[castle];

		String s = castleNames[index];

		int width = (int) fontTiny.measureText(s);

		int x = centerX;

		x -= (width / 2);

		// A name that would cross either edge of mapRect is not drawn at all. It is never clipped.
		if (x < mapRect.left || width + x >= mapRect.right)
			return;

		// Shifting only the alpha into the top byte leaves RGB at zero, giving a black shadow.
		// OR-ing 0xffffff then makes the same alpha white.
		int alpha = (alphaValue << 0x18);

		fontTiny.setColor(alpha);
		fontTiny.drawText(canvas, s, x + 2, y + 2);

		alpha = (alphaValue << 0x18);
		alpha |= 0xffffff;

		fontTiny.setColor(alpha);
		fontTiny.drawText(canvas, s, x, y);

	}

	/**
	 * Draws a filled rounded panel with fillPaint's drop shadow, then the gradient, then the
	 * outline.
	 */
	public void drawRoundedPanel(Canvas canvas, Rect rect, int fillColor, int strokeColor, Shader shader)
	{
		RectF rectF = new RectF(rect);

		int radius = px(16);

		fillPaint.setColor(fillColor);
		canvas.drawRoundRect(rectF, radius, radius, fillPaint);

		int alpha = Color.alpha(fillColor);

		// The gradient is laid over the fill only when the fill is fully opaque. The shader is
		// translated to the rect's top, because every gradient here is built from y 0.
		if (alpha == 255)
		{
			matrix.reset();
			matrix.postTranslate(0, rectF.top);
			shader.setLocalMatrix(matrix);

			shaderPaint.setShader(shader);
			canvas.drawRoundRect(rectF, radius, radius, shaderPaint);
		}

		strokePaint.setColor(strokeColor);
		canvas.drawRoundRect(rectF, radius, radius, strokePaint);
	}

	/**
	 * Fills a rounded rect enlarged by the screen class's glow width in glowColor, which is
	 * skipped when glowColor is 0. It then strokes the rect itself with the shader on the
	 * hairline-width thinStrokePaint.
	 */
	public void drawHighlight(Canvas canvas, Rect rect, int glowColor, Shader shader)
	{
		int radius = px(16);

		float margin = glowWidths[screenClass];

		RectF rectF = new RectF(rect);
		rectF.inset(-margin, -margin);

		if (!(glowColor == 0))
		{
			outlinePaint.setColor(glowColor);
			canvas.drawRoundRect(rectF, radius, radius, outlinePaint);
		}

		rectF = new RectF(rect);

		matrix.reset();
		matrix.postTranslate(0, rectF.top);

		shader.setLocalMatrix(matrix);

		thinStrokePaint.setShader(shader);

		canvas.drawRoundRect(rectF, radius, radius, thinStrokePaint);
	}

	/**
	 * boardView exists only after loadStage(3). A modal panel first dims the screen with its alpha
	 * scaled from 0x88.
	 */
	public void drawUi(Canvas canvas, boolean selected)
	{
		if ((boardView == null) || fadeInEffect.isActive())
			return;

		if (boardView.isModal())

		{
			dimScreen(canvas, boardView.getScaledAlpha(0x88));
		}
		boardView.draw(canvas, selected);
	}

	/**
	 * The portrait slides by messageTimer.value and is drawn first. The panel and text wait until
	 * the slide has finished. Text is drawn twice, a black shadow 2 pixels down and right and then
	 * the colour pass, and only typedChars characters of it.
	 */
	public void drawDialogue(Canvas canvas, Castle castle, boolean shadow)
	{
		if (messageText == null)
			return;

		boolean hidden = !(messageTimer.finished);
		// Despite its name, typing is true once every character is shown. Only then does the
		// blinking continue marker appear.
		boolean typing = (messageText != null && typedChars >= messageText.length());

		int baseWidth = (screenClass == 0 ? 1200 : 800);

		int iconWidth = screenRect.right * 250 / baseWidth;
		int spacing = px(8);
		int textColor;

		Bitmap s = (messageKind == 0 ? narratorBitmap : speakerBitmap);

		drawBitmap(canvas, s, iconWidth / 2 + spacing - messageTimer.value, screenRect.bottom, 34);

		if (hidden)
			return;

		int border = px(20);
		int padding = px(20);

		Rect bounds = panelRect;
		int fillColor = (shadow) ? 0xff000000 : 0x88000000;

		Shader gradient = this.gradient;

		drawHighlight(canvas, bounds, fillColor, gradient);

		fontSmall.setColor(0xff000000);
		fontSmall.drawWrappedAligned(canvas, messageText, textLayout, typedChars, 0, 0, bounds.left + border + 2, bounds.top + padding + 2, 4);

		// Speaker text uses the castle's colour 4 and narrator text is white.
		if (messageKind != 0)
		{
			textColor = castle.getColor(4);
		}
		else
		{
			textColor = 0xffffffff;

		}

		fontSmall.setColor(textColor);
		fontSmall.drawWrappedAligned(canvas, messageText, textLayout, typedChars, 0, 0, bounds.left + border, bounds.top + padding, 4);

		if (typing && cursorTimer.value >= 0)
		{
			int offsetX = bounds.right - (border + digitSprite.frameWidth);
			int offsetY = bounds.bottom - (padding + digitSprite.frameHeight);

			digitSprite.setTint(textColor);
			digitSprite.drawTinted(canvas, offsetX, offsetY, cursorTimer.value);
		}

	}

	/**
	 * Draws a 4 by 4 grid. The first three rows hold up to 12 slots of the current page, and the
	 * last row holds the page arrows. slotIndex runs through all 16 cells, so indices 12 to 15 are
	 * arrow-row cells. Example: pageIndex 1 with 20 slots gives pageOffset 12, shows cells 0 to 7
	 * numbered 13 to 20, shows the back arrow, and hides the forward arrow because 20 <= 24.
	 */
	public void drawGrid(Canvas canvas, Castle castle, CastleProgress progress)
	{
		drawBase(canvas);

		int fillColor = castle.getColor(1);
		int strokeColor = castle.getColor(2);

		int pageOffset = pageIndex * 12;

		int slotCount = castle.getCount(0);

		boolean isFirstPage = (pageIndex == 0);
		boolean isLastPage = (!(slotCount > pageOffset + 12));

		int offsetY1 = cellWidth * 105 / 240;
		int offsetY2 = cellWidth * 240 / 240;

		int drawX = gridX;
		int drawY = gridY;

		int slotIndex = 0;

		for (int row = 0; row < 4; row++)
		{
			drawX = gridX;
			drawY = gridY + row * (cellRect.height() + cellSpacingY);

			for (int col = 0; col < 4; col++)
			{
				// The last row holds the page arrows instead of slots.
				boolean isPager = (row + 1 == 4);
				// In the arrow row only column 0 (back, unless first page) and column 3 (forward,
				// unless last page) can show. The two middle cells never draw.
				boolean isVisible = isPager ? (col == 0 ? !isFirstPage : col + 1 == 4 && !isLastPage)
						: slotIndex + pageOffset < slotCount;

				if (isVisible)
				{
					boolean isSelected = (slotIndex == cursorIndex);

					cellRect.offsetTo(drawX, drawY);

					// The cell under the cursor is drawn with the larger highlight rect, offset so
					// it stays centred on the cell.
					if (isSelected)
					{
						cellHighlightRect.offsetTo(highlightDx + drawX, highlightDy + drawY);
						drawRoundedPanel(canvas, cellHighlightRect, fillColor, strokeColor, gradient);
					}
					else
					{
						drawRoundedPanel(canvas, cellRect, fillColor, strokeColor, gradient);
					}
					if (isPager)
					{
						int iconX = cellRect.centerX();
						int iconY = drawY + (cellHeight >> 1);

						pageArrowSprite.drawAligned(canvas, iconX, iconY, col == 0 ? 0 : 1, 3);
					}
					else
					{
						fontSelect.drawInt(canvas, slotIndex + 1 + pageOffset, cellRect.centerX(), drawY + offsetY1, 3);

						boolean available = isAvailable(castle, slotIndex + pageOffset);

						boolean complete = progress.isStageCompleted(slotIndex + pageOffset);

						// State frame 0 means unavailable, 1 available but not completed, and 3
						// completed.
						int iconFrame = (available) ? ((complete) ? 3 : 1) : 0;

						levelStateSprite.drawAligned(canvas, cellRect.centerX(), drawY + offsetY2, iconFrame, 3);
					}
				}

				slotIndex++;

				drawX += cellRect.width() + cellSpacingX;
			}
		}

		// Three page dots are centred on the screen, with the one matching pageIndex drawn in
		// frame 1. drawY still holds the last row's top, so the dots sit between the arrows.
		int centerX = screenRect.centerX();

		int spacing = scaleX(30);
		int totalWidth = (spacing * 2 + pageDotSprite.frameWidth * 3);
		int startXDot = centerX - totalWidth / 2;
		int offsetY = (cellRect.height() - pageDotSprite.frameHeight) / 2 + drawY;

		int dotColor = castle.getColor(3);
		pageDotSprite.setTint(dotColor);

		for (int i = 0; i < 3; i++)
		{
			pageDotSprite.drawTinted(canvas, startXDot, offsetY, i == pageIndex ? 1 : 0);
			startXDot += pageDotSprite.frameWidth + spacing;
		}

		// The banner bubble text comes from layoutBanner and draws as a black shadow pass, then a
		// white pass.
		if (overlayText != null)
		{
			int border = px(20);
			int cornerRadius = px(16);

			paint.setColor(0xff000000);

			paint.setAlpha(170);

			canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, paint);

			strokePaint.setColor(0xff000000);

			canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, strokePaint);

			fontTiny.setColor(0xff000000);

			int offsetX = screenRect.centerX() + 2;
			offsetY2 = (int) (bubbleRect.top + border) + 2;

			fontTiny.drawWrapped(canvas, overlayText, textLayout, offsetX, offsetY2, 2);

			fontTiny.setColor(-1);

			offsetX = screenRect.centerX();
			offsetY2 = (int) (bubbleRect.top + border);

			fontTiny.drawWrapped(canvas, overlayText, textLayout, offsetX, offsetY2, 2);
		}

	}

	/**
	 * Draws the header, its icons and up to five carried items, then the board, layers and tokens.
	 * It finishes with an optional header tint and the level pop-up while fading out.
	 */
	public void drawScene(Canvas canvas, Board board, int popupLevel)
	{
		drawBitmap(canvas, headerBitmap, 0, headerRect.top);
		if (screenClass != 0)
		{
			int sideOffset = scaleX(455);
			int topOffset = scaleX(120);

			int x = sideOffset;
			int y = headerRect.top + topOffset;

			drawBitmap(canvas, ornamentBitmap, x, y);
		}
		for (int i = 0; i < GameState.headerIconCount; i++)
		{
			int x = scaleX(headerSlotX[i]);
			int y = headerRect.top + scaleX(62);

			headerIconSprite.drawAligned(canvas, x, y, 0, 3);
		}

		for (int i = 0; i < 5; i++)
		{
			// Items are taken from GameState.slots in reverse, so slot 4 appears in the first
			// header position.
			int j = 5 - (i + 1);
			int index = GameState.slots[j];

			if (index < 0)
				continue;

			// Frame is the position of the item in the slot order, -1 if absent.
			int position = slotOrder.length;

			while (--position >= 0 && index != slotOrder[position])
			{
			}

			int x = scaleX(headerSlotX[i]);
			int y = headerRect.top + scaleX(172);

			headerItemSprite.drawAligned(canvas, x, y, position, 3);
		}

		board.draw(canvas);

		drawLayers(canvas);

		// Tokens are drawn only if the board's spare height fits the token bitmap, centred
		// vertically in the leftover space. The row is centred as if three tokens were shown.
		if (GameState.showTokens())
		{
			int h1 = board.getSpareHeight();
			int h2 = tokenBitmap.getHeight();
			int left = h1 - h2;

			if (left >= 0)
			{
				int padding, spacing, totalWidth, offsetX, offsetY;

				padding = scaleX(70);
				spacing = padding;

				int tokenWidth = tokenBitmap.getWidth();
				totalWidth = tokenWidth * 3 + (spacing * 2);
				offsetX = bodyRect.centerX() - (totalWidth / 2);

				offsetY = bodyRect.bottom - left / 2;

				for (int i = 0; i < GameState.tokenCount(); i++)
				{
					drawBitmap(canvas, tokenBitmap, offsetX, offsetY, 32);
					offsetX += (spacing + tokenBitmap.getWidth());
				}
			}
		}

		int color = board.getTintColor();

		// The tint covers the header only when it is non-zero and pauseMode is 0.
		if (!(color == 0) && GameState.pauseMode == 0)
		{
			paint.setColor(color);

			canvas.drawRect(headerRect, paint);
		}

		if (popupLevel >= 0 && fadeOutEffect.isActive())

		{
			drawPopup(canvas, popupLevel, fadeOutEffect.getValue(255), 0);
		}
	}

	public void drawLayers(Canvas canvas)
	{
		GameState.drawAll(canvas);
	}

	/**
	 * Only highlights. It sets cursorIndex when the touched cell holds a slot on this page and
	 * leaves -1 otherwise. A touch in the arrow row can set 12 to 15 when enough slots follow, and
	 * getCursorStage maps those to -1.
	 */
	public void selectCell(Point point, Castle castle)
	{
		cursorIndex = -1;

		int column = findCell(point.x, gridX, cellSpacingX, cellRect.width());
		int row = findCell(point.y, gridY, cellSpacingY, cellRect.height());

		if (column < 0 || row < 0 || column >= 4 || row >= 4)
			return;

		int pageOffset = pageIndex * 12;

		int slotCount = castle.getCount(0);

		int slotIndex = column + row * 4;

		if (slotIndex + pageOffset < slotCount)

		{
			cursorIndex = slotIndex;
		}
	}

	/**
	 * Reloads the per-castle assets. With release set, the previous bitmaps and the header sprite
	 * are recycled first, so release must be false on the first load, when those fields are still
	 * null.
	 */
	public void reloadAssets(DataReader reader, Castle castle, boolean release) throws IOException
	{
		if (release)
		{
			pageBitmap.recycle();
			pageBitmap = null;

			previewBitmap.recycle();
			previewBitmap = null;

			speakerBitmap.recycle();
			speakerBitmap = null;

			ornamentBitmap.recycle();
			ornamentBitmap = null;

			headerIconSprite.recycle();
			headerIconSprite = null;

			System.gc();
		}
		// The reads must follow the order of the data in the file: page, preview, speaker variant,
		// ornament, header icon sheet, then the string tables.
		reader.setScale(1200, screenRect.right);
		pageBitmap = reader.readScaledBitmap(screenRect.width(), screenRect.height(), true);
		previewBitmap = reader.readBitmap();

		if (screenClass == 0)
			speakerBitmap = reader.readBitmapFor(1200, screenRect.right);
		else
			speakerBitmap = reader.readBitmapFor(800, screenRect.right);

		ornamentBitmap = reader.readBitmap();

		headerIconSprite = reader.readSprite(56, 56);
		levelNames = reader.readStrings(castle.getCount(0), true);
		scriptTitles = reader.readStrings(true);
		dialogueLines = reader.readStrings(true);
	}

	public void layoutMenu(Board board)
	{
		int f = fontSmall.getLineHeight();
		int offset = f * 4;
		int padding = px(120);
		int width = padding + offset;
		board.setReservedHeight(width);
	}

	/**
	 * Scales each value in place from the 1200-wide reference. Example: 600 on a 800-wide screen
	 * becomes 400. A second call on the same array would scale it again, so loadStage(4) does this
	 * once.
	 */
	public void scaleToScreen(int[] points)
	{
		for (int i = points.length; --i >= 0;)
		{
			points[i] = screenRect.right * points[i] / 1200;
		}
	}

	/**
	 * ticks is the current state number and delta the elapsed time. Each case advances only the
	 * timers that state shows.
	 */
	public void onTick(int ticks, int delta)
	{
		switch (ticks)
		{
			case 0:

				{
					fadeOutEffect.update(delta);
					break;
				}

			case 90:

				{
					// No break here, so state 90 also updates pageTimer with the states below.
					ambience.update(delta);
				}

			case 95:
			case 94:
			case 96:
			case 91:
			case 92:
			case 93:

				{
					pageTimer.update(delta);
					break;
				}

			case 1:

				{
					// Typing machine: no text asks for the next line, then come the slide-in, then
					// the start delay, then character reveal, then the blinking marker.
					if (messageText == null)
					{
						advanceDialogue();
					}
					else if (!(messageTimer.finished))
					{
						messageTimer.update(delta);
					}
					else if (typeDelay > 0)
					{
						typeDelay -= delta;
						if (typeDelay <= 0)
						{
							playSound(messageKind == 0 ? 19 : 20);
						}
					}

					else
					{
						if (typedChars >= messageText.length())
						{
							cursorTimer.update(delta);
						}
						else
						{
							GameState.setVoice(messageKind);

							// Reveal characters; spaces cost no time.
							typeAccum += delta;
							// Each revealed non-space character costs 50, and the loop stops once
							// the budget goes negative. Example: "Hello" with typedChars 0 and
							// delta 120 reveals 'e' (70 left), 'l' (20 left), 'l' (-30 left),
							// ending with typedChars 3, so "Hel" shows.
							while (typeAccum >= 0 && ++typedChars < messageText.length())
							{
								if (messageText.charAt(typedChars) != ' ')
								{
									typeAccum -= 50;
								}
							}
							// When the last character is reached, the marker restarts and the
							// voice and sound stop.
							if (typedChars >= messageText.length())
							{
								cursorTimer.restart();
								GameState.setVoice(-1);
								playSound(-1);
							}
						}
					}
					break;
				}

			case 2:
			case 3:

				{
					cursorTimer.update(delta);
					break;
				}

			// Credits machine: phase A pauses, and when B, C or D reaches zero, A is reloaded with
			// 300, 3000 or 500. When every counter is zero, the next credits entry starts.
			case 60:

				{
					ambience.update(delta);

					if (phaseTimerA > 0)
					{
						phaseTimerA -= delta;

					}
					else if (phaseTimerB > 0)
					{
						phaseTimerB -= delta;
						if (phaseTimerB <= 0)
						{
							phaseTimerB = 0;
							phaseTimerA = 300;
						}
					}

					else if (phaseTimerC > 0)
					{
						phaseTimerC -= delta;
						if (phaseTimerC <= 0)
						{
							phaseTimerC = 0;
							phaseTimerA = 3000;
						}
					}

					else if (phaseTimerD > 0)
					{
						phaseTimerD -= delta;
						if (phaseTimerD <= 0)
						{
							phaseTimerD = 0;
							phaseTimerA = 500;
						}
					}

					else
					{
						advanceCycle();
					}

					cursorTimer.update(delta);
					break;
				}

			case 10:

				{
					flashTimer.update(delta);
					break;
				}
		}
	}

	@Override
	public void drawBackdrop(Canvas canvas)
	{
		paint.setColor(0xffffffff);
		canvas.drawRect(screenRect, paint);
	}

	public void fillBackground(Canvas canvas, int color)
	{
		paint.setColor(color);
		canvas.drawRect(screenRect, paint);
	}

	/**
	 * Draws the level-name pop-up centred one third down the body. alpha from 0 to 255 fades
	 * everything, and the fill gets 170/255 of it, so 255 gives 170 and 128 gives 85.
	 */
	public void drawPopup(Canvas canvas, int level, int alpha, int controlsWidth)
	{
		int border = px(20);
		int padding = px(20);

		int cornerRadius = px(16);

		float stroke = strokeWidths[screenClass];

		String template = miscStrings[0];
		template = StringUtil.replace(template, "%n%", level + 1);
		template = StringUtil.replace(template, "%name%", levelNames[level]);

		int[] textLayout = fontMedium.wrapText(template, 0);

		int innerWidth = border * 2 + textLayout[0];
		int innerHeight = padding * 2 + textLayout[1];

		int popupLeft = bodyRect.centerX() - innerWidth / 2;
		int popupTop = bodyRect.top + bodyRect.height() / 3 - innerHeight / 2;

		int fillAlpha = alpha * 170 / 255;

		RectF rectF = new RectF(popupLeft, popupTop, popupLeft + innerWidth, popupTop + innerHeight);
		rectF.inset(-stroke, -stroke);

		// If the pop-up would start under the side controls, it shifts right by half their width.
		if (rectF.left < controlsWidth)
			rectF.offset(controlsWidth / 2, 0);

		paint.setColor(0xff000000);
		paint.setAlpha(fillAlpha);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

		strokePaint.setColor(0xff000000);
		strokePaint.setAlpha(alpha);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, strokePaint);

		int color = 0xffffff;
		color |= (alpha << 0x18);

		fontMedium.setColor(color);

		int left = (int) rectF.centerX();
		int top = popupTop + padding;

		fontMedium.drawWrapped(canvas, template, textLayout, left, top, 2);
	}

	/**
	 * Acts on a cell. In the arrow row, column 0 goes back a page and column 3 goes forward unless
	 * already at an end, and the middle columns do nothing. On a slot row, it starts the level at
	 * that global index when it exists.
	 */
	public void moveCursor(Point point, Castle castle)
	{
		cursorIndex = -1;

		int column = findCell(point.x, gridX, cellSpacingX, cellRect.width());
		int row = findCell(point.y, gridY, cellSpacingY, cellRect.height());

		if (column < 0 || row < 0 || column >= 4 || row >= 4)
			return;

		int pageOffset = pageIndex * 12;

		int slotCount = castle.getCount(0);

		boolean isFirstPage = (pageIndex == 0);
		boolean isLastPage = (slotCount <= pageOffset + 12);

		boolean isNavRow = (row + 1 == 4);

		if (isNavRow)
		{
			if (column == 0)
			{
				if (isFirstPage)
				{
					return;
				}
				pageIndex--;
				reset();
			}
			else if (column + 1 == 4)
			{
				if (isLastPage)
					return;
				pageIndex++;
				reset();
				return;
			}

			return;
		}

		// The global level index adds the page offset. Example: page 1, row 2, column 3 gives 12 +
		// 3 + 8 = 23.
		int index = pageOffset + column + row * 4;

		if (index < slotCount)
		{
			startLevel(index, false);
		}
	}

	/**
	 * A negative index clears the current message.
	 */
	public void setSpeaker(int kind, int index)
	{
		setMessage(kind, index < 0 ? null : dialogueLines[index]);
	}

	/**
	 * alpha 0 to 255 becomes a black fill of that opacity. Larger values would overflow into the
	 * colour byte.
	 */
	public void dimScreen(Canvas canvas, int alpha)

	{
		fillBackground(canvas, alpha << 0x18);
	}

	public void drawIcon(Canvas canvas, int x, int y, int frame)
	{
		iconSmall.drawAt(canvas, x, y, frame);
	}

	public void setLabel(int kind, int index)
	{
		setMessage(kind, helpStrings[index]);
	}

	public void drawFade(Canvas canvas)
	{
		if (fadeInEffect.isActive())
		{
			int alpha = fadeInEffect.getValue(255);
			dimScreen(canvas, alpha);
		}
	}

	/**
	 * Stage 4 always gets a marker. Other stages get one only while isOnMap is true, animated by
	 * flashTimer.
	 */
	public void drawMarker(Canvas canvas, int x, int y, int stage)
	{
		if (stage == 4 || isOnMap(stage))
		{
			markerSprite.drawAt(canvas, x, y, flashTimer.value);
		}
	}

	/**
	 * Lays out the level grid for the given banner message, or for none when icon is negative. It
	 * computes the spacings and the grid origin from the height left above the banner bubble.
	 */
	public void layoutBanner(int icon, int player)
	{
		int cellSize = cellWidth * 4;
		int gridHeight = this.cellHeight * 4;

		int spacing = px(12);
		int margin = spacing + 1;
		int gap = margin * 6;

		int availableHeight = gridHeight + gap;

		int spacingY;

		if (icon < 0)

		{
			overlayText = null;
			spacingY = boardRect.height();
		}
		else
		{
			int border = px(20);
			int padding = px(20);

			int maxWidth = screenRect.width();
			maxWidth -= (border * 2 + buttonSprite.frameWidth * 3);

			int bubbleY = screenRect.bottom - px(48);

			overlayText = miscStrings[icon];
			overlayText = StringUtil.replace(overlayText, "%name%", castleNames[castleNameIndex[player]]);
			textLayout = fontTiny.wrapText(overlayText, maxWidth);

			int textHeight = padding * 2 + textLayout[1];
			spacingY = bubbleY - textHeight;

			// If the grid will not fit above the bubble, message 23 falls back to message 24 and
			// any other message to no banner. The recursion ends because 24 maps to -1.
			if (spacingY < availableHeight)
			{
				int replacement = (icon == 23 ? 24 : -1);
				layoutBanner(replacement, player);
				return;
			}

			bubbleRect = Layout.anchoredF(screenRect.centerX(), bubbleY, border * 2 + textLayout[0], padding * 2
					+ textLayout[1], 34);
		}

		// Example: a 1200-wide screen with 200-wide cells has cellSize 800 and cellSpacingX 66.
		// The grid takes 800 + 198 = 998, so gridX = 202 / 2 = 101.
		cellSpacingX = (screenRect.width() - cellSize) / 6;

		cellSpacingY = (spacingY - gridHeight) / 6;

		// Vertical spacing is capped at half a cell height so sparse screens do not spread the
		// rows too far apart.
		if (cellSpacingY * 2 > cellHeight)

			cellSpacingY = cellHeight / 2;

		int spacingX = screenRect.width() - (cellSize + cellSpacingX * 3);
		int extraY = spacingY - (gridHeight + cellSpacingY * 3);

		gridX = spacingX / 2;
		gridY = extraY / 2;
	}

	public void drawTitle(Canvas canvas)
	{
		drawBitmap(canvas, titleBitmap, 0, 0);
	}

	/**
	 * Shows the miscStrings[22] hint only for a stage on the map that is neither purchased nor
	 * visited, and never for stage 4.
	 */
	public void drawHint(Canvas canvas, int x, int y, int index)
	{
		if (index == 4 || !isOnMap(index) || isPurchased(index) || isVisited(index))
			return;
		String s = miscStrings[22];
		fontTiny.setColor(0xff000000);
		fontTiny.drawTextAligned(canvas, s, x + 2, y + 2, 3);
		fontTiny.setColor(-1);
		fontTiny.drawTextAligned(canvas, s, x, y, 3);

	}

	/**
	 * Draws the current credits pair over the ambience, with upper-line and lower-line alphas
	 * derived from the phase counters.
	 */
	public void drawCredits(Canvas canvas)
	{
		int alpha, border, textTop;
		int textColor;

		int footerHeight = px(20);
		border = px(20);
		int offset = px(32);

		if (phaseTimerD < 1500)
		{
			textColor = phaseTimerD * 255 / 1500;

			if (lastCycle)
			{
				alpha = 0xff;
			}

			else
			{
				alpha = textColor;
			}
		}
		else
		{
			if (phaseTimerB < 400)
				alpha = 255 - phaseTimerB * 255 / 400;
			else
				alpha = 0;
			if (phaseTimerC < 800)
				textColor = 255 - phaseTimerC * 255 / 800;
			else
				textColor = 0;
		}

		int fillColor = 0xff000000;
		fillBackground(canvas, fillColor);

		ambience.draw(canvas, this);

		String from, to;

		from = creditLines[cycleStage];
		to = creditLines[cycleTimeIndex];

		int totalHeight = fontSmall.getLineHeight() + offset + fontLarge.getLineHeight();
		int centerY = screenRect.centerY();
		textTop = centerY - (totalHeight / 2);

		if (alpha > 0)

		{
			int textColor2 = 0xffffff | (alpha << 24);
			fontSmall.setColor(textColor2);
			fontSmall.drawTextAligned(canvas, from, screenRect.centerX(), textTop, 18);
		}

		textTop += ((fontSmall.getLineHeight()) + offset);

		if (textColor > 0)

		{
			int textColor2 = 0xffffff | (textColor << 24);
			fontLarge.setColor(textColor2);
			fontLarge.drawTextAligned(canvas, to, screenRect.centerX(), textTop, 18);
		}

		// The continue marker appears only after the credits have wrapped at least once.
		if (cycleCount > 0 && cursorTimer.value >= 0)
		{
			int offsetX = screenRect.right - (border + digitSprite.frameWidth);
			int offsetY = screenRect.bottom - (footerHeight + digitSprite.frameHeight);

			digitSprite.setTint(-1);
			digitSprite.drawTinted(canvas, offsetX, offsetY, cursorTimer.value);
		}

	}

	public void drawBase(Canvas canvas)
	{
		drawBitmap(canvas, pageBitmap, 0, 0);
	}

	/**
	 * Returns the global level index under the cursor, or -1 when nothing is selected.
	 */
	public int getCursorStage()
	{
		int stage = cursorIndex;

		// Indices past the slot rows belong to the page arrows.
		if (cursorIndex >= 12)
		{
			stage = -1;
		}
		else if (cursorIndex >= 0)
		{
			stage += pageIndex * 12;
		}
		return stage;
	}

	public void drawGray(Canvas canvas)
	{
		paint.setColor(0xff888888);
		canvas.drawRect(screenRect, paint);
	}

	/**
	 * The help panel is the screen inset by px(36) and px(96), with its bottom raised by 1.5
	 * button heights to leave room for the buttons.
	 */
	public void openHelp(int index)

	{
		int border = px(36);
		int offset = px(96);

		panelRect = new Rect(screenRect);
		panelRect.inset(border, offset);
		panelRect.bottom -= (buttonSprite.frameHeight + (buttonSprite.frameHeight / 2));
		gradient = new LinearGradient(0, 0, 0, panelRect.height(), 0xffffffff, 0xff5090b0, TileMode.CLAMP);

		String title = helpStrings[index];
		footerView.setText(index, title, panelRect);
	}

	public void drawLoading(Canvas canvas)
	{
		paint.setColor(0xff000000);
		canvas.drawRect(screenRect, paint);

		fontSmall.setColor(-1);
		fontSmall.drawTextAligned(canvas, miscStrings[11], screenRect.centerX(), screenRect.centerY(), 3);
	}

	public void drawLoadingBar(Canvas canvas)

	{
		if (!ready)
			return;

		drawBitmap(canvas, titleBitmap, 0, 0);

		paint.setColor(0xff000000);

		int spacing = px(12);
		int startY = screenRect.bottom - (fontSmall.getLineHeight() + spacing * 2);

		canvas.drawRect(0, startY, screenRect.right, screenRect.bottom, paint);
		fontSmall.setColor(-1);

		fontSmall.drawTextAligned(canvas, miscStrings[11], screenRect.right - spacing, startY + spacing, 24);
	}

	/**
	 * Frames previewBitmap px(36) wider on each side. It is centred on the header's centre plus
	 * half of panelRect's top, so it depends on a panel already laid out.
	 */
	public void drawPreview(Canvas canvas)

	{
		int border = px(36);

		Rect rect = panelRect;

		int centerX = screenRect.centerX();

		int offset = rect.top / 2;
		int centerY = headerRect.centerY() + offset;

		int textWidth = previewBitmap.getWidth();
		int textHeight = previewBitmap.getHeight();

		Rect textRect = Layout.anchored(centerX, centerY, textWidth, textHeight, 3);
		textRect.inset(-border, -border);

		int color1 = 0xff000000;

		drawHighlight(canvas, textRect, color1,
				new LinearGradient(0, 0, 0, textRect.height(), 0xffffffff, 0xff5090b0, TileMode.CLAMP));

		drawBitmap(canvas, previewBitmap, centerX, centerY, 3);
	}

	public void drawScriptTitle(Canvas canvas)
	{
		int border = px(20);
		int padding = px(20);

		drawHighlight(canvas, panelRect, 0x88000000, gradient);

		fontSmall.setColor(0xff000000);

		int offsetX = screenRect.centerX() + 2;
		int offsetY = panelRect.top + padding + 2;

		fontSmall.drawWrapped(canvas, titleText, textLayout, offsetX, offsetY, 2);

		fontSmall.setColor(-1);
		fontSmall.drawWrapped(canvas, titleText, textLayout, screenRect.centerX(), panelRect.top + padding, 2);

		if (cursorTimer.value >= 0)

		{
			int offsetX2 = panelRect.right - (border + digitSprite.frameWidth);
			int offsetY2 = panelRect.bottom - (padding + digitSprite.frameHeight);

			digitSprite.setTint(-1);
			digitSprite.drawTinted(canvas, offsetX2, offsetY2, cursorTimer.value);
		}
	}

	/**
	 * Loading is split into stages 0 to 4, and each relies on the ones before it: fonts from 1,
	 * the resource stream opened in 2, cell sizes and button sprites from 3.
	 */
	public void loadStage(int index) throws IOException
	{
		switch (index)
		{
			case 0:

				{
					resourceLoader = DataReader.open(assets, "preload.bin");

					resourceLoader.setScale(1200, screenRect.right);

					Bitmap transitionBitmap = resourceLoader.readBitmap();

					titleBitmap = resourceLoader.readScaledBitmap(screenRect.width(), screenRect.height(), false);

					// One of three transition effects is picked at random for the splash.
					int effectType = RandomUtil.nextInt(3);
					splash = new TransitionEffect(screenRect, transitionBitmap, effectType);

					splashShowing = true;

					resourceLoader.close();
					break;
				}

			case 1:

				{
					// Screen class 0 uses a different font resource and scales the small sizes to
					// a box of 12. The other fonts copy fontLarge's data with their own scale.
					if (screenClass == 0)
					{
						fontLarge = new BitmapFont(resources, R.raw.font_small, true);
						fontLarge.setScaleToWidth(250.0F, screenRect.right);
						fontMedium = new BitmapFont(fontLarge);
						fontMedium.setScaleToWidth(350.0F, screenRect.right);
						fontSmall = new BitmapFont(fontLarge);
						fontSmall.setScaleToBox(450.0F, screenRect.right, 12);
						fontTiny = new BitmapFont(fontLarge);
						fontTiny.setScaleToBox(550.0F, screenRect.right, 12);
					}
					else
					{
						fontLarge = new BitmapFont(resources, R.raw.font, true);
						fontLarge.setScaleToWidth(1000.0F, screenRect.right);
						fontMedium = new BitmapFont(fontLarge);
						fontMedium.setScaleToWidth(1400.0F, screenRect.right);
						fontSmall = new BitmapFont(fontLarge);
						fontSmall.setScaleToWidth(1800.0F, screenRect.right);
						fontTiny = new BitmapFont(fontLarge);
						fontTiny.setScaleToWidth(2200.0F, screenRect.right);
					}

					miscStrings = DataReader.loadStrings(resources, R.raw.misc);
					helpStrings = DataReader.loadStrings(resources, R.raw.help);
					labelStrings = DataReader.loadStrings(resources, R.raw.labels);
					castleNames = DataReader.loadStrings(resources, R.raw.castles);
					creditLines = DataReader.loadStrings(resources, R.raw.credits);
					helpStrings[0] = StringUtil.replace(helpStrings[0], "%version%", versionName);

					ready = true;
					break;
				}

			case 2:

				{
					mapRect = new Rect(screenRect);

					resourceLoader = DataReader.open(resources, R.raw.ui);
					// The map is scaled to screen height against a 1920 reference, and scale keeps
					// that ratio for map coordinates.
					resourceLoader.setScale(1920, mapRect.height());

					mapBitmap = resourceLoader.readScaledBitmap(0, mapRect.height(), false);

					markerSprite = resourceLoader.readSprite(240, 292, 120, 172);

					flashTimer.setFrames(markerFrames, 100);

					scale = mapRect.height() / 1920.0F;

					mapBounds = new Rect(0, 0, mapBitmap.getWidth(), mapBitmap.getHeight());
					break;
				}

			case 3:

				{
					int buttonSize, gap, spacing;

					if (screenClass == 0)
					{
						narratorBitmap = resourceLoader.readBitmapFor(1200, screenRect.right);
					}
					else
						narratorBitmap = resourceLoader.readBitmapFor(800, screenRect.right);

					resourceLoader.setScale(1200, screenRect.right);

					// The stream holds two consecutive variants here. Each screen class reads one
					// and skips the other, so the next read starts at the same point.
					if (screenClass == 0)
					{
						resourceLoader.skip(1);
						headerBitmap = resourceLoader.readScaledBitmap(screenRect.right, 0, false);
					}
					else
					{
						headerBitmap = resourceLoader.readBitmap();
						resourceLoader.skip(1);
					}
					headerItemSprite = resourceLoader.readSprite(56, 56);

					// The button size is the scaled 145 but never less than 0.3 of density. The
					// panel spacing uses the plain scaled size.
					buttonSize = scaleX(145);
					gap = (int) (density * 0.3f);
					buttonSize = Math.max(buttonSize, gap);

					if (screenClass == 0)
					{
						resourceLoader.skip(1);

						buttonSprite = resourceLoader.readSprites(34, buttonSize, buttonSize);
					}
					else
					{
						buttonSprite = resourceLoader.readSprites(34, buttonSize, buttonSize);

						resourceLoader.skip(1);
					}
					buttonSize = scaleX(145);
					spacing = buttonSize / 4;

					boardView = new SlotPanel(this, screenRect, buttonSprite, spacing);

					boardRect = new Rect(0, 0, screenRect.right, boardView.rowY);

					digitSprite = resourceLoader.readSprite(37, 11);

					cursorTimer.setFrames(cursorFrames, 300);

					tokenBitmap = resourceLoader.readBitmap();

					Bitmap maskSource = resourceLoader.readBitmap();
					sparkleMask = maskSource.copy(Bitmap.Config.ALPHA_8, false);

					ambience = new GameView(screenRect);

					// Cells are 3:4 and are shrunk to fit the board. Example: screen 1200, board
					// 600 high, cellWidth 240 gives cellHeight 320 against a limit of 120, so the
					// cell becomes 90 by 120.
					cellWidth = (int) (screenRect.width() / cellDivisors[densityClass]);
					cellHeight = cellWidth + cellWidth / 3;

					int offsetY1 = cellWidth * boardRect.height() / screenRect.width();

					if (cellHeight > offsetY1)
					{
						cellWidth = cellWidth * offsetY1 / cellHeight;
						cellHeight = offsetY1;
					}

					pageDotSprite = resourceLoader.readSprite(80, 95);

					// From here, sprites are scaled against a 240-wide cell, matching the 105/240
					// and 240/240 offsets in drawGrid.
					resourceLoader.setScale(240, cellWidth);

					pageArrowSprite = resourceLoader.readSprite(158, 141);

					levelStateSprite = resourceLoader.readSprite(110, 110);

					headerRect = new Rect(0, 0, screenRect.right, headerBitmap.getHeight());

					bodyRect = new Rect(0, headerRect.bottom, screenRect.right, screenRect.bottom);

					Board.setBounds(bodyRect, density);

					Board.loadTiles(resourceLoader);

					iconSmall = resourceLoader.readSprite(98, 98);

					iconSmall.centerOffset();

					resourceLoader.close();
					break;
				}

			case 4:

				{
					fontSelect = new BitmapFont(resources, R.raw.font_select, false);
					fontSelect.setScaleToWidth(240.0F, cellWidth);

					int panelWidth = px(900);
					int panelHeight = px(36);
					textBoxView = new OptionDialog(this, fontLarge, fontSmall, panelWidth, panelHeight, buttonSprite);

					int textMargin = px(24);
					int lineGap = px(12);
					int textPadding = px(24);

					footerView = new ScrollableText(fontSmall, textMargin, lineGap, textPadding);

					cellRect = new Rect(0, 0, cellWidth, cellHeight);

					cellHighlightRect = new Rect(cellRect);
					// A negative inset grows the highlight rect. With cellWidth 240 it gets 15
					// pixels wider on each side.
					highlightDx = -(cellWidth >> 4);
					highlightDy = -(cellHeight >> 4);
					cellHighlightRect.inset(highlightDx, highlightDy);

					// The frame tables are scaled in place, once, for the dialog and message slide
					// animations.
					scaleToScreen(popupFrames);
					scaleToScreen(slideFrames);

					int shadowRadius = px(12);

					fillPaint = new Paint(paint);
					fillPaint.setShadowLayer(shadowRadius, 0, shadowRadius, 0xff000000);
					shadowPaint = new Paint(paint);
					shadowPaint.setShadowLayer(shadowRadius, 0, 0, 0xff000000);
					shadowPaint.setAntiAlias(true);
					shadowPaint.setFilterBitmap(true);

					shaderPaint = new Paint();
					shaderPaint.setDither(true);

					strokePaint = new Paint();
					strokePaint.setStyle(Style.STROKE);
					strokePaint.setStrokeWidth(strokeWidths[screenClass]);
					strokePaint.setAntiAlias(true);

					thinStrokePaint = new Paint();
					thinStrokePaint.setStyle(Style.STROKE);
					thinStrokePaint.setStrokeWidth(0);

					posterIndex = RandomUtil.nextInt(6);

					ambience.reset();
					break;
				}

		}

	}

	/**
	 * Draws the ending panel from layoutEnding: a large title line, the wrapped overlayText below
	 * it, and the blinking marker.
	 */
	public void drawEnding(Canvas canvas)
	{
		int border = px(20);
		int padding = px(20);
		int spacing = px(32);

		drawHighlight(canvas, panelRect, 0xff000000, gradient);

		int currentY = panelRect.top + padding;

		fontLarge.setColor(-1);

		fontLarge.drawTextAligned(canvas, miscStrings[12], screenRect.centerX(), currentY, 2);

		currentY += fontLarge.getLineHeight() + spacing;

		fontSmall.setColor(-1);
		fontSmall.drawWrapped(canvas, overlayText, textLayout, screenRect.centerX(), currentY, 2);

		if (cursorTimer.value >= 0)
		{
			int offsetX = panelRect.right - (border + digitSprite.frameWidth);
			int offsetY = panelRect.bottom - (padding + digitSprite.frameHeight);

			digitSprite.setTint(-1);
			digitSprite.drawTinted(canvas, offsetX, offsetY, cursorTimer.value);
		}
	}

	/**
	 * Integer scaling from the 1200-wide reference, with truncation. Example: 145 on an 800-wide
	 * screen gives 96.
	 */
	public int scaleX(int value)
	{
		int width;
		width = 1200;
		return screenRect.right * value / width;
	}

	public void drawStatusLine(Canvas canvas)
	{
		if (fontSmall == null)
			return;

		BitmapFont font = fontSmall;

		int cx = 5;

		font.setColor(-1);

		int cy = fontSmall.getLineHeight();

		font.drawTextAligned(canvas, statusText, cx, cy, 20);
	}

	/**
	 * Same formula as scaleX. Example: px(20) on an 800-wide screen gives 13.
	 */
	public int px(int value)
	{
		int scale;
		scale = 1200;
		return screenRect.right * value / scale;
	}

	/**
	 * Debug overlay of screen, density and memory figures, drawn down the left edge one line
	 * apart.
	 */
	public void drawDebugInfo(Canvas canvas)
	{
		if (fontSmall == null)
			return;

		int maxValue = Board.tileSize;
		// Board.tileSize is a divisor in the tiles line below, so a zero value ends the drawing
		// here.
		if (maxValue == 0)
			return;

		BitmapFont font = fontSmall;
		font.setColor(-1);

		int startX;
		int startY;
		String text;

		startX = 5;

		text = "Resolution: " + screenRect.width() + "x" + screenRect.height() + " (" + screenClass + ")";

		startY = fontSmall.getLineHeight() * 2;

		fontSmall.drawTextAligned(canvas, text, startX, startY, 20);
		text = "Size: " + screenSize;
		startY += fontSmall.getLineHeight();
		fontSmall.drawTextAligned(canvas, text, startX, startY, 20);

		text = "Density: " + density + " (" + densityClass + ")";

		startY += fontSmall.getLineHeight();
		fontSmall.drawTextAligned(canvas, text, startX, startY, 20);
		text = "Tiles: " + density / Board.tileSize + " (" + Board.tileSize + ")";
		startY += fontSmall.getLineHeight();
		fontSmall.drawTextAligned(canvas, text, startX, startY, 20);
		text = "Memory: " + usedMemory + "/" + maxMemory;
		startY += fontSmall.getLineHeight();
		fontSmall.drawTextAligned(canvas, text, startX, startY, 20);

		// Byte counts are shifted right by 10 to show kilobytes.
		long allocated = Debug.getNativeHeapAllocatedSize() >> 10;
		long size = Debug.getNativeHeapSize() >> 10;
		text = "Native: " + allocated + "/" + size;

		startY += fontSmall.getLineHeight();
		fontSmall.drawTextAligned(canvas, text, startX, startY, 20);

		startY += fontSmall.getLineHeight();

		long total = Runtime.getRuntime().totalMemory() >> 10;
		long free = Runtime.getRuntime().freeMemory() >> 10;
		long max = Runtime.getRuntime().maxMemory() >> 10;

		long used = total - free;

		text = "Heap: " + total + "/" + max + " (" + used + ")";
		fontSmall.drawTextAligned(canvas, text, startX, startY, 20);
		text = "Accelerated? " + accelerated;
		startY += fontSmall.getLineHeight();
		fontSmall.drawTextAligned(canvas, text, startX, startY, 20);
	}

	public void drawHelp(Canvas canvas)
	{
		dimScreen(canvas, 0x88);

		drawHighlight(canvas, panelRect, -1157627904, gradient);

		outlinePaint.setColor(-1);

		footerView.draw(canvas, outlinePaint);
	}

	public void drawFrame(Canvas canvas)
	{
		ambience.draw(canvas, this);

		int translateY = pageTimer.value;
		Rect destination = panelRect;

		if (!(translateY == 0))
		{
			destination = new Rect(destination);
			destination.offset(0, -translateY);
		}
		dimScreen(canvas, 0x66);

		drawRoundedPanel(canvas, destination, -13631440, -607488, gradient);

		fontLarge.setColor(-1);
		fontSmall.setColor(-1);

		textBoxView.draw(canvas, -translateY);
	}

	/**
	 * Builds the ending text from miscStrings[13] with the castle and boss names. It sizes the
	 * panel for the title line, the text, the marker and two spacings, centred and raised by
	 * pageTimer.value.
	 */
	public void layoutEnding(Castle castle)
	{
		int index;
		index = castleNameIndex[castle.index];
		String name = castleNames[index];

		String boss = castleNames[bossNameIndex[castle.index]];

		overlayText = miscStrings[13];

		overlayText = StringUtil.replace(overlayText, "%subtitle%", name);
		overlayText = StringUtil.replace(overlayText, "%boss%", boss);

		int border = px(20);
		int padding = px(20);
		int spacing = px(32);

		int maxWidth = px(900);

		textLayout = fontSmall.wrapText(overlayText, maxWidth - border * 2);

		int totalHeight = padding * 2 + (fontLarge.getLineHeight() + digitSprite.frameHeight + spacing * 2 + textLayout[1]);

		int yOffset = -pageTimer.value;
		panelRect = Layout.anchored(screenRect.centerX(), screenRect.centerY() + yOffset, maxWidth, totalHeight, 3);

		gradient = new LinearGradient(0, 0, 0, totalHeight, 0xffffffff, 0xff5090b0, TileMode.CLAMP);
	}

	/**
	 * Sets pageIndex to the page that holds slot value by repeated subtraction of 12. Example: 25
	 * gives 2. Values below 12, negative ones included, give 0.
	 */
	public void setPage(int value)
	{
		pageIndex = 0;
		int remaining, cellsPerPage;

		remaining = value;
		cellsPerPage = 12;

		while (remaining >= cellsPerPage)
		{
			pageIndex++;
			remaining -= cellsPerPage;
		}
	}

	/**
	 * Replaces the current poster with the one at posterIndex and shows it in a pop-up. It then
	 * moves posterIndex on, wrapping after 6, so repeated calls cycle from the random start chosen
	 * in loadStage(4).
	 */
	public void loadPosters()
	{
		if (posterBitmap != null)
		{
			posterBitmap.recycle();
			posterBitmap = null;

			System.gc();
		}
		try
		{
			resourceLoader = DataReader.open(assets, "posters.bin");

			resourceLoader.setScale(1200, screenRect.right);

			// Posters are stored one after another, so skipping posterIndex entries reaches the
			// wanted one.
			resourceLoader.skip(posterIndex);

			posterBitmap = resourceLoader.readBitmap();

			resourceLoader.close();
		}

		catch (IOException ex)
		{
		}
		openPosterDialog(14, posterBitmap, new int[]

			{ 13, 14 });

		posterIndex++;
		if (posterIndex >= 6)
			posterIndex = 0;
	}

	/**
	 * Restarts the credits at the first entry. cycleIndex -1 becomes 0 in advanceCycle, and
	 * lastCycle false makes that entry run its full pause and fade-in.
	 */
	public void resetState()
	{
		ambience.reset();
		cycleCount = 0;
		cycleIndex = -1;
		lastCycle = false;
		advanceCycle();
	}

	public void advanceCycle()
	{
		cycleIndex++;

		// Wrapping past the last entry starts over and counts a completed pass.
		if (cycleIndex >= creditPairs.length)
		{
			cycleIndex = 0;
			cycleCount += 1;
		}

		cycleStage = creditPairs[cycleIndex][0];
		cycleTimeIndex = creditPairs[cycleIndex][1];

		// lastCycle still holds the flag from the previous entry here. If that entry had the same
		// first line, the pause and the fade-in of that line are skipped. B stays 0, so
		// drawCredits shows the line at full alpha.
		if (!lastCycle)
		{
			phaseTimerA = 1000;
			phaseTimerB = 400;
		}
		phaseTimerC = 800;
		phaseTimerD = 1500;

		if ((cycleIndex + 1 < creditPairs.length) && (cycleStage == creditPairs[cycleIndex + 1][0]))
		{
			lastCycle = true;
		}
		else
		{
			lastCycle = false;
		}
	}

	/**
	 * A tap while typing reveals the whole line at once and stops voice and sound. A tap after the
	 * line is complete asks for the next line.
	 */
	public void finishLine()
	{
		boolean typing;
		if (messageText == null)
			return;

		typing = (typedChars < messageText.length());
		typedChars = messageText.length();

		if (typing)
		{
			GameState.setVoice(-1);
			playSound(-1);
			typeDelay = 0;

			cursorTimer.restart();
		}
		else
		{
			advanceDialogue();
		}
	}

}
