/*
 * Shows wrapped text inside a rectangle and scrolls it vertically by drag when it is taller than
 * the area. setText must run before draw or onDrag. It wraps the text, derives maxScroll, and then
 * either builds a scroll track and thumb or shrinks the box to the text. onDrag turns drag offsets
 * into a clamped scrollY, and draw uses that value to place the thumb and pick the visible lines.
 */
package com.ixlelor.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class ScrollableText
{
	private int styleId;
	private String text;
	private Rect bounds;
	private Paint background;
	private Rect textArea;
	private Point lastOffset = new Point();
	private Rect scrollTrack;
	private RectF thumb;

	private BitmapFont font;
	private int padding;
	private int rightMargin;
	private int scrollbarWidth;

	private int[] lineOffsets;
	private int scrollY;
	private int maxScroll;

	public ScrollableText(BitmapFont font, int padding, int rightMargin, int scrollbarWidth)
	{
		this.font = font;
		this.padding = padding;
		this.rightMargin = rightMargin;
		this.scrollbarWidth = scrollbarWidth;
	}

	public void release()
	{
		lastOffset.set(0, 0);
	}

	public void setText(int styleId, String text, Rect canvasBounds)
	{
		this.styleId = styleId;
		this.text = text;
		bounds = canvasBounds;

		int wrapWidth = bounds.width() - (scrollbarWidth + rightMargin + (padding << 1));
		int viewHeight = bounds.height() - (padding << 1);

		lineOffsets = font.wrapText(text, wrapWidth);
		scrollY = 0;
		// lineOffsets[1] is used as the wrapped text's total height, so a positive difference is
		// how far the text can scroll.
		maxScroll = (lineOffsets[1] - viewHeight);

		if (maxScroll > 0)
		{
			scrollTrack = new Rect(bounds.right - (rightMargin + scrollbarWidth), bounds.top + padding, bounds.right - rightMargin, bounds.bottom - padding);
			textArea = new Rect(bounds.left + padding, bounds.top + padding, scrollTrack.right - padding, bounds.bottom - padding);

			int thumbHeight = (scrollTrack.height() * textArea.height()) / lineOffsets[1];

			thumb = new RectF(0, 0, scrollTrack.width(), thumbHeight);
		}
		else
		{
			// maxScroll is zero or negative here, so this inset shrinks the caller's own Rect by
			// half the spare height at top and bottom: a view of 280 with text of 200 gives
			// maxScroll -80 and 40 off each edge.
			bounds.inset(0, -(maxScroll / 2));

			textArea = new Rect(bounds);
			textArea.inset(padding, padding);

			scrollTrack = null;
			thumb = null;
		}
	}

	public void draw(Canvas canvas, Paint paint)
	{
		if (background != null)
			canvas.drawRect(bounds, background);

		if (scrollTrack != null)
		{
			// Thumb travel is proportional: with a track of 200 and a thumb of 100, scrollY equal
			// to maxScroll moves it 100 down, flush with the track bottom.
			float thumbOffset = ((scrollTrack.height() - thumb.height()) * scrollY) / maxScroll;

			thumb.offsetTo(scrollTrack.left, scrollTrack.top + thumbOffset);

			canvas.drawRoundRect(thumb, scrollbarWidth / 2, scrollbarWidth / 2, paint);
		}

		canvas.clipRect(textArea, Region.Op.REPLACE);

		font.drawWrappedAligned(canvas, this.text, lineOffsets, -1, scrollY, textArea.height(), textArea.centerX(), textArea.top + padding - padding, 2);
	}

	public void onDrag(Point dragOffset)
	{
		if (maxScroll > 0)
		{
			// Subtracts the change since the last drag event, so dragging upward scrolls down;
			// release zeroes lastOffset so each new gesture starts from 0.
			scrollY += (lastOffset.y - dragOffset.y);

			if (scrollY < 0)
				scrollY = 0;
			else if (scrollY > maxScroll)
				scrollY = maxScroll;

			lastOffset.set(dragOffset.x, dragOffset.y);
		}
	}
}
