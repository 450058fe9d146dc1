package com.ixlelor.ui;

import android.graphics.Canvas;

/**
 * Receives the panels' and dialogs' events (type 1 back, 2 slot chosen, 3 dialog option) and draws
 * a symbol's label.
 */
public interface SymbolRenderer
{
	public void onAction(int type, int slot);
	public void drawTextShadow(Canvas canvas, int index, int x, int y);
}
