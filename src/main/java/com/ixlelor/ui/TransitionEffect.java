/*
 * Reveals an image centred in bounds over a black fill, with time measured in milliseconds through
 * three phases. During the 1000 ms hold only black is drawn. During the 1200 ms fade the image is
 * partly masked: mode 0 uncovers random square cells, mode 1 clears alternating stripes in two
 * sweeps, and mode 2 opens twelve columns from their centres. The image is then shown unmasked for
 * 2300 ms. The caller alternates advance, which updates the mask state and returns true once the
 * final phase ends, with draw.
 */
package com.ixlelor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixlelor.graphics.RandomUtil;

public class TransitionEffect
{
	private Rect bounds;
	private Bitmap image;
	private int imageWidth;
	private int imageHeight;
	private Paint paint;
	private int mode;

	private int rows;
	private int cols;
	private int holdRemaining;
	private int fadeRemaining;
	private int finalRemaining;

	private int cellSize;
	private int gridX;
	private int gridY;
	private int cellCount;
	private boolean[] cellCovered;

	private int sweepLeft;
	private int sweepRight;

	private int columnWidth;
	private int columnX;
	private int[] columnOpenWidths = new int[12];

	public TransitionEffect(Rect bounds, Bitmap image, int mode)
	{
		this.bounds = bounds;
		this.image = image;
		this.mode = mode;

		imageWidth = image.getWidth();
		imageHeight = image.getHeight();

		switch (mode)
		{
			case 0:
				// Aims for about 48 columns and rounds cols and rows up so the grid covers the
				// image: 500 by 333 gives cells of 10, 50 columns and 34 rows, overhanging by 7
				// px. An image narrower than 48 px makes cellSize 0, and the division then throws.
				cellSize = imageWidth / 48;
				cols = imageWidth / cellSize;

				int width = cols * cellSize;

				if (width != imageWidth)
				{
					width += cellSize;
					++cols;
				}

				rows = imageHeight / cellSize;

				int height = rows * cellSize;

				if (height != imageHeight)
				{
					height += cellSize;
					++rows;
				}

				gridX = bounds.centerX() - (width >> 1);
				gridY = bounds.centerY() - (height >> 1);
				cellCount = cols * rows;

				cellCovered = new boolean[cellCount];

				for (int cellIndex = cellCount; --cellIndex >= 0;)
					cellCovered[cellIndex] = true;

				break;

			case 1:
				sweepLeft = 0;
				sweepRight = imageWidth;
				break;

			case 2:
				final int COLUMN_COUNT = 12;

				columnWidth = imageWidth / COLUMN_COUNT;
				// width is the variable declared in case 0, which is in scope across the whole
				// switch; here it is kept equal to 12 columns.
				width = columnWidth * COLUMN_COUNT;

				if (width != imageWidth)
				{
					width += COLUMN_COUNT;
					++columnWidth;
				}

				// An even width lets the two black halves drawn for each column cover it exactly
				// while it is shut; 500 px gives 41, which is rounded up to 42 and is already
				// even.
				if ((columnWidth & 0x1) != 0)
				{
					width += COLUMN_COUNT;
					++columnWidth;
				}

				columnX = bounds.centerX() - (width >> 1);

				for (int columnIndex = COLUMN_COUNT; --columnIndex >= 0;)
					columnOpenWidths[columnIndex] = 0;

				break;
		}

		holdRemaining = 1000;
		fadeRemaining = 1200;
		finalRemaining = 2300;

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff000000);
	}

	public void draw(Canvas canvas)
	{
		canvas.drawRect(bounds, paint);

		int x = bounds.centerX() - (imageWidth / 2);
		int y = bounds.centerY() - (imageHeight / 2);

		if (holdRemaining <= 0)
		{
			canvas.drawBitmap(image, x, y, null);

			if (fadeRemaining > 0)
			{
				switch (mode)
				{
					case 0:
						int cellX = gridX;
						int cellY = gridY;
						int colIndex = 0;
						int cellIndex = 0;
						int rowIndex = 0;

						while (true)
						{
							if (cellCovered[cellIndex])
								canvas.drawRect(cellX, cellY, cellX + cellSize, cellY + cellSize, paint);

							cellX += cellSize;

							++colIndex;
							++cellIndex;

							if (colIndex >= cols)
							{
								cellX = gridX;
								cellY += cellSize;

								++rowIndex;

								if (rowIndex >= rows)
									break;
								else
									colIndex = 0;
							}
						}

						break;

					case 1:
						final int OVERLAP = 4;
						boolean wasSubtraction = false;

						// Alternating 4 px stripes: even stripes stay black to the right of
						// sweepLeft, and odd ones stay black to the left of sweepRight.
						for (int columnX = 0; columnX < imageWidth; columnX += OVERLAP)
						{
							if (wasSubtraction == false)
							{
								if (columnX > sweepLeft)
									canvas.drawRect(x + columnX, y, x + columnX + OVERLAP, y + imageHeight, paint);
							}
							else
							{
								if (columnX < sweepRight)
									canvas.drawRect(x + columnX, y, x + columnX + OVERLAP, y + imageHeight, paint);
							}

							wasSubtraction = !wasSubtraction;
						}

						break;

					case 2:
						final int COLUMN_COUNT = 12;

						colIndex = 0;
						int columnX = this.columnX;

						while (colIndex < COLUMN_COUNT)
						{
							// Black fills each side of the column's open centre, so the opening
							// widens from the middle outward.
							int columnToEdge = (columnWidth - columnOpenWidths[colIndex]) >> 1;

							if (columnToEdge > 0)
							{
								canvas.drawRect(columnX, y, columnX + columnToEdge, y + imageHeight, paint);
								canvas.drawRect(columnWidth + columnX - columnToEdge, y, columnWidth + columnX, y + imageHeight, paint);
							}

							++colIndex;
							columnX += columnWidth;
						}

						break;
				}
			}
		}
	}

	public boolean advance(int msElapsed)
	{
		// Any overshoot past the end of the hold is not carried into the fade.
		if (holdRemaining > 0)
			holdRemaining -= msElapsed;
		else if (fadeRemaining > 0)
		{
			fadeRemaining -= msElapsed;

			if (fadeRemaining < 0)
				fadeRemaining = 0;

			final int FADE_DURATION = 1200;

			int fadeElapsed = FADE_DURATION - fadeRemaining;
			float intensity = (float)fadeElapsed / FADE_DURATION;

			switch (mode)
			{
				case 0:
					// Each step re-covers every cell and then uncovers intensity squared times
					// cellCount random picks, so the reveal speeds up: at 0.5 with 1700 cells that
					// is 425 picks. Repeated picks can leave cells covered, but draw stops masking
					// once fadeRemaining is 0.
					for (int cellIndex = cellCount; --cellIndex >= 0;)
						cellCovered[cellIndex] = true;

					int cellsToDeactivate = (int)(intensity * intensity * cellCount);

					while (--cellsToDeactivate >= 0)
						cellCovered[RandomUtil.nextInt(cellCount)] = false;

					break;

				case 1:
					sweepLeft = imageWidth;
					sweepRight = imageWidth;

					// In the first half sweepLeft runs from 0 to imageWidth while every odd stripe
					// stays black; in the second, sweepRight falls back to 0. For a width of 400,
					// intensity 0.25 gives sweepLeft 200 and 0.75 gives sweepRight 200.
					if (intensity >= 0.5f)
						sweepRight = (int)(imageWidth * 2 * (1 - intensity));
					else
						sweepLeft = (int)(imageWidth * 2 * intensity);

					break;

				case 2:
					final int COLUMN_COUNT = 12;
					final int EXPAND_DURATION = 400;

					int columnStart = 0;
					int columnIndex = 0;

					while (columnIndex < COLUMN_COUNT)
					{
						// Column i starts i * 66 ms into the fade and opens linearly over 400 ms:
						// at fadeElapsed 398, column 3 has run 200 ms and is half open, and the
						// last column is fully open at 1126 ms.
						int columnElapsed = fadeElapsed - columnStart;

						if (columnElapsed > EXPAND_DURATION)
							columnOpenWidths[columnIndex] = columnWidth;
						else if (columnElapsed > 0)
							columnOpenWidths[columnIndex] = (columnElapsed * columnWidth) / EXPAND_DURATION;

						++columnIndex;
						columnStart += 66;
					}

					break;
			}
		}
		else
			finalRemaining -= msElapsed;

		// Stays true on later calls because finalRemaining keeps falling.
		return (finalRemaining <= 0);
	}
}
