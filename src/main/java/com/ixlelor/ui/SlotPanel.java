/*
 * A bar with two slot buttons that can open into a vertical pick list of symbols; each choice is
 * reported as listener.onAction(2, symbol). While closed, presses on the left or right button on
 * rowY act on that slot. setSymbols lays the list out above the bottom edge and opens the panel;
 * while fully open, a press selects a row, and a release over it reports that row's symbol unless
 * its bit is set in disabledMask. activeRect, pressed and selectedRow carry state from down to up
 * and also pick the highlighted frame in draw: symbol n uses frame 2n, or 2n+1 when pressed or
 * selected.
 */
package com.ixlelor.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.ixlelor.graphics.BaseView;
import com.ixlelor.graphics.Layout;
import com.ixlelor.graphics.SpriteSheet;

public class SlotPanel extends BaseView
{
	/**
	 * Top edge of the two slot buttons: a bounds.bottom of 800, frame height 64 and padding 8 give
	 * 728.
	 */
	public int rowY;

	private SymbolRenderer listener;
	private SpriteSheet sheet;
	private SpriteSheet dimSheet;
	private SpriteSheet greySheet;
	private Paint paint;

	private Rect bounds;
	private int padding;
	private Rect leftRect;
	private Rect rightRect;
	private Rect barRect;
	private Rect listRect;
	private Rect activeRect;
	private int selectedRow;
	/**
	 * Bit n set means symbol n is drawn grey and cannot be picked; only symbol indexes 0 to 31 get
	 * distinct bits, since Java masks an int shift count to five bits.
	 */
	private int disabledMask;
	private boolean pressed;
	private int leftSlot;
	private int rightSlot;
	private int[] symbols;

	public SlotPanel(SymbolRenderer listener, Rect bounds, SpriteSheet sheet, int padding)
	{
		super(200);

		this.listener = listener;
		this.bounds = bounds;
		this.sheet = sheet;
		this.padding = padding;

		dimSheet = new SpriteSheet(sheet);
		dimSheet.setAlpha(128);

		// Grey copy at half brightness, used for list rows whose bit is set in disabledMask.
		greySheet = new SpriteSheet(sheet);
		greySheet.makeMutable();
		greySheet.toGreyscale(0.5f);

		rowY = bounds.bottom - (sheet.frameHeight + padding);

		barRect = Layout.makeRect(0, 0, sheet.frameWidth + (padding << 1), bounds.bottom);
		leftRect = Layout.makeRect(padding, rowY, sheet.frameWidth, sheet.frameHeight);
		rightRect = Layout.makeRect(bounds.right - (sheet.frameWidth + padding), rowY, sheet.frameWidth, sheet.frameHeight);

		reset();

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}

	public void setSlot(int row, int index)
	{
		if (row == 0)
			rightSlot = index;
		else
			leftSlot = index;
	}

	public void onTouch(int action, Point downPos, Point dragOffset)
	{
		if (action == MotionEvent.ACTION_DOWN)
		{
			if (activeRect != null)
			{
				// The point is tested with the drag offset added. A press that lands outside the
				// active rect cancels it.
				if (activeRect.contains(downPos.x + dragOffset.x, downPos.y + dragOffset.y) == false)
				{
					activeRect = null;
					selectedRow = -1;
				}

				// Row pitch is frame height plus padding, and half a padding is added so the gap
				// between rows is split between them: pitch 72, list top 400 and a touch at 470
				// give (470 + 4 - 400) / 72 = row 1.
				if (isFullyOpen() && (activeRect == listRect))
					selectedRow = (downPos.y + dragOffset.y + (padding >> 1) - listRect.top) / (sheet.frameHeight + padding);
			}
			else if (pressed == false)
			{
				if (isOpen())
				{
					if (isFullyOpen() && listRect.contains(downPos.x, downPos.y))
					{
						activeRect = listRect;
						pressed = true;

						selectedRow = (downPos.y + dragOffset.y + (padding >> 1) - listRect.top) / (sheet.frameHeight + padding);
					}
				}
				else
				{
					// Both buttons are tested; if a touch falls in both, the right one wins
					// because it is checked last.
					if ((leftSlot >= 0) && leftRect.contains(downPos.x, downPos.y))
					{
						activeRect = leftRect;
						pressed = true;
					}

					if ((rightSlot >= 0) && rightRect.contains(downPos.x, downPos.y))
					{
						activeRect = rightRect;
						pressed = true;
					}
				}
			}
		}
		else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_MOVE))
		{
			// A move is handled like a release: the press ends either way, and the action fires
			// only if the point is still inside the rect that was pressed.
			if ((activeRect != null) && activeRect.contains(downPos.x, downPos.y))
			{
				if (activeRect == listRect)
				{
					// Recomputed from the release point alone, without dragOffset, and then used
					// to look up the symbol and test its disabled bit.
					selectedRow = (downPos.y + (padding >> 1) - listRect.top) / (sheet.frameHeight + padding);

					int symbolIndex = symbols[selectedRow];
					boolean disabled = (((1 << symbolIndex) & disabledMask) != 0);

					if (!disabled)
						listener.onAction(2, symbolIndex);
				}
				else if (activeRect == leftRect)
					listener.onAction(2, leftSlot);
				else if (activeRect == rightRect)
					listener.onAction(2, rightSlot);
			}

			pressed = false;
			activeRect = null;
			selectedRow = -1;
		}
	}

	public void draw(Canvas canvas, boolean dimmed)
	{
		SpriteSheet sheet = this.sheet;

		if (isOpen())
		{
			// Shifting the alpha into the top byte gives black with that alpha; an alpha of 170
			// becomes 0xAA000000.
			paint.setColor(getScaledAlpha(170) << 24);
			canvas.drawRect(barRect, paint);

			if (isFullyOpen())
			{
				int top = listRect.top;

				// Rows step down by the same pitch the touch code divides by, so the drawn rows
				// line up with the rows that can be hit.
				for (int listIndex = 0; listIndex < symbols.length; ++listIndex)
				{
					boolean selected = (selectedRow == listIndex);
					int symbolIndex = symbols[listIndex];
					boolean disabled = (((1 << symbolIndex) & disabledMask) != 0);

					if (disabled)
						greySheet.drawAligned(canvas, listRect.left, top, (symbolIndex << 1) + (selected ? 1 : 0), 20);
					else
					{
						sheet.drawAligned(canvas, listRect.left, top, (symbolIndex << 1) + (selected ? 1 : 0), 20);

						// The hint is drawn only for the selected row, and never for disabled
						// rows.
						if (selected)
							listener.drawTextShadow(canvas, symbols[listIndex], barRect.right + padding, sheet.centerY(top));
					}

					top += (sheet.frameHeight + padding);
				}
			}
		}
		else
		{
			if (dimmed)
				sheet = dimSheet;

			if (leftSlot >= 0)
			{
				int frame = leftSlot << 1;

				if (activeRect == leftRect)
					++frame;

				sheet.drawAligned(canvas, leftRect.centerX(), rightRect.centerY(), frame, 3);
			}

			if (rightSlot >= 0)
			{
				int frame = rightSlot << 1;

				if (activeRect == rightRect)
					++frame;

				sheet.drawAligned(canvas, rightRect.centerX(), rightRect.centerY(), frame, 3);
			}
		}
	}

	public void close(boolean immediately)
	{
		if (immediately)
			closeImmediately();
		else
			close();
	}

	public void setSymbols(int[] symbols)
	{
		// Frames plus the gaps between them: 3 symbols of height 64 with padding 8 give 192 + 16 =
		// 208, and the list is placed to end one padding above bounds.bottom.
		int listHeight = (sheet.frameHeight * symbols.length) + (padding * (symbols.length - 1));

		listRect = Layout.makeRect(padding, bounds.bottom - (padding + listHeight), sheet.frameWidth, listHeight);
		this.symbols = symbols;

		disabledMask = 0;
		selectedRow = -1;

		open();
	}

	public void setSymbol(int symbolIndex)
	{
		// Needs a selected row, because a selectedRow of -1 throws here; it writes into the very
		// array that was passed to setSymbols.
		symbols[selectedRow] = symbolIndex;
	}

	public void disableSlot(int symbolIndex)
	{
		disabledMask |= (1 << symbolIndex);
	}

	public int getBarWidth()
	{
		return barRect.width();
	}

	public int getScaledAlpha(int alpha)
	{
		return fadeAlpha(alpha);
	}

	public void reset()
	{
		// -1 marks an empty slot, which draw skips and touches ignore.
		leftSlot = -1;
		rightSlot = -1;
		pressed = false;
		activeRect = null;

		closeImmediately();
	}

	public boolean isBusy()
	{
		return pressed || isOpen();
	}
}
