/*
 * Lays out and draws a choice box with a title, either wrapped body text or an icon, and a row of
 * at most three option buttons, then reports a tapped option to the listener. layoutText or
 * layoutIcon must run before draw or onTouch, because they store the content, clear the press
 * state and compute every rectangle. Text boxes take the title from primaryFont and icon boxes
 * from secondaryFont.
 */
package com.ixlelor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.graphics.ImageDraw;
import com.ixlelor.graphics.Layout;
import com.ixlelor.graphics.SpriteSheet;

public class OptionDialog
{
 private SymbolRenderer  listener;
 private BitmapFont primaryFont;
 private BitmapFont secondaryFont;
 private int   width,
    padding,
    gap;
 private String  title;
 private String  body;
 private int[]   bodyLines,
    optionIds;
 private SpriteSheet buttonSprites;
 private Bitmap  icon;
 private Rect    bounds,
    titleRect,
    bodyRect,
    selectedRect;
 private Rect [] buttonRects   = new Rect[3];
 private boolean pressed;

 public OptionDialog(
         SymbolRenderer listener,
         BitmapFont primaryFont,
         BitmapFont secondaryFont,
         int width,
         int padding,
         SpriteSheet buttonSprites)
 {
  this.primaryFont    = primaryFont;
  this.secondaryFont  = secondaryFont;
  this.width          = width;
  this.padding        = padding;
  gap                 = padding;
  this.buttonSprites  = buttonSprites;
  this.listener       = listener;
 }

 /**
  * Places the title top half the total height (title, body, button row and two gaps) above boxY,
  * so the stack is centred on it. Buttons get equal columns of the title-body union, with x at
  * each column's middle; for example, width 300 and two options give left + 75 and left + 225.
  * Padding is added around everything.
  */
 private Rect layoutBox(int width, int height, int boxX, int boxY)
 {
  int titleWidth;
  int titleHeight;
  int step;
  int x;

  if(icon == null)
  {
   titleWidth    = (int) primaryFont.measureText(title);
   titleHeight   = primaryFont.getLineHeight();
  }
  else
  {
   titleWidth    = (int) secondaryFont.measureText(title);
   titleHeight   = secondaryFont.getLineHeight();
  }

  // title, body and buttons are stacked and centred vertically on boxY
  titleRect   = Layout.alignedRect(boxX, boxY - (titleHeight + height
          + buttonSprites.frameHeight + gap * 2) / 2, titleWidth,
          titleHeight, 2);
  bodyRect    = Layout.alignedRect(boxX, titleRect.bottom + gap, width, height,
          2);
  bounds      = new Rect(titleRect);
  bounds.union(bodyRect);
  // optionIds must not be empty, or this divides by zero.
  step = bounds.width() / optionIds.length;
  x = bounds.left + step / 2;

  for(int i = 0; i < optionIds.length; i++, x += step)
  {
   buttonRects[ i ]  = Layout.alignedRect(x, bodyRect.bottom + gap,
                                buttonSprites.frameWidth, buttonSprites.frameHeight,
                                2);
   bounds.union(buttonRects[ i ]);
  }

  bounds.inset( -padding, -padding);

  return bounds;
 }

 public Rect layoutIcon(String title, Bitmap icon, int[] options, int boxX,
                        int boxY)
 {
  this.title    = title;
  body      = null;
  bodyLines = null;
  this.icon    = icon;
  optionIds    = options;
  reset();

  // The icon's own size serves as the body size.
  return layoutBox(icon.getWidth(), icon.getHeight(), boxX, boxY);
 }

 public Rect layoutText(String title, String text, int[] options, int boxX,
                        int boxY)
 {
  this.title    = title;
  body      = text;
  // The body wraps to the box width minus padding on both sides, and the table header supplies the
  // body width and height.
  bodyLines = secondaryFont.wrapText(text, width - padding * 2);
  icon      = null;
  optionIds    = options;
  reset();

  return layoutBox(bodyLines[ 0 ], bodyLines[ 1 ], boxX, boxY);
 }

 public void reset()
 {
  pressed       = false;
  selectedRect  = null;
 }

 /**
  * Action 0 selects the first button containing downPos, but only while nothing is pressed. With a
  * selection, it clears the selection once downPos plus dragOffset leaves that button. pressed
  * stays true after a drag-off, so that press cannot select another button. A release fires only
  * for a surviving selection that still contains downPos.
  */
 public void onTouch(int action, Point downPos, Point dragOffset)
 {
  int   buttonIndex;

  // action 0 starts or moves a press, actions 1 and 2 end it
  if(action == 0)
  {
   if(selectedRect != null)
   {
    if(!selectedRect.contains(downPos.x + dragOffset.x, downPos.y + dragOffset.y))
    {
     selectedRect  = null;
    }
   }
   else
    if(!pressed)
    {
     for(int i = 0; i < optionIds.length; i++)
     {
      if(buttonRects[ i ].contains(downPos.x, downPos.y))
      {
       selectedRect  = buttonRects[ i ];
       pressed       = true;

       break;
      }
     }
    }
  }
  else
   if((action == 1) || (action == 2))
   {
    if((selectedRect != null) && selectedRect.contains(downPos.x, downPos.y))
    {
     buttonIndex = -1;

     for(int i = 0; i < optionIds.length; i++)
     {
      if(selectedRect == buttonRects[ i ])
      {
       buttonIndex = i;

       break;
      }
     }

     if(buttonIndex >= 0)
     {
      // 3: an option was chosen
      listener.onAction( 3, optionIds[ buttonIndex ]);
     }
    }

    pressed       = false;
    selectedRect  = null;
   }
 }

 /**
  * offset_y moves every element down without changing the stored rectangles.
  */
 public void draw(Canvas g, int offset_y)
 {
  int   frameIndex;

  if(icon == null)
  {
   primaryFont.drawTextAligned(
    g,
    title,
    titleRect.centerX(),
    titleRect.top + offset_y,
    2);
  }
  else
  {
   secondaryFont.drawTextAligned(
    g,
    title,
    titleRect.centerX(),
    titleRect.top + offset_y,
    2);
  }

  if(body != null)
  {
   secondaryFont.drawWrapped(
     g,
     body,
     bodyLines,
     bodyRect.centerX(),
     bodyRect.top + offset_y,
     2);
  }

  if(icon != null)
  {
   ImageDraw.drawBitmap(
     g,
     icon,
     bodyRect.centerX(),
     bodyRect.top + offset_y,
     18);
  }

  // each option has a normal and a highlighted frame
  for(int i = 0; i < optionIds.length; i++)
  {
   // Option id 1, for example, uses frames 2 and 3.
   frameIndex = optionIds[ i ] * 2;

   if(selectedRect == buttonRects[ i ])
   {
    frameIndex++;
   }

   // Anchor 3 sets both centre bits of drawAligned, so each button is centred on its rectangle.
   buttonSprites.drawAligned(
     g,
     buttonRects[ i ].centerX(),
     buttonRects[ i ].centerY() + offset_y,
     frameIndex,
     3);
  }
 }
}
