/*
 * Draws text from glyphs packed into one atlas bitmap, using per-glyph source rectangles and top
 * offsets loaded from a resource and found through an open-addressed character table. A space
 * advances spaceWidth, and an unknown character advances missingWidth without drawing; every
 * length is multiplied by scale. Drawing adds spacing after each character, while measuring adds
 * it only between characters. wrapText builds a line table that drawLines consumes, and a spacing
 * mode can give chosen characters a fixed cell width. The copy constructor shares the glyph arrays
 * and atlas but gets its own Paint and the default scale and spacing mode.
 */
package com.ixlelor.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixlelor.graphics.DataReader;

import java.io.IOException;

public final class BitmapFont
{
 private int spacing,
          spaceWidth,
          lineHeight,
          maxWidth,
          sourceHeight,
          missingWidth,
          glyphCount;

 private int[]
         glyphX,
         glyphY,
         glyphWidth,
         glyphHeight,
         glyphTop;

 private Bitmap atlas;
 private Paint paint;
 private char[]
         charKeys;

 private short hashMask;

 private float scale = 1;
 private Rect
  srcRect = new Rect();
 private RectF
  dstRect = new RectF();

 public BitmapFont(BitmapFont bf)
 {
  spacing = bf.spacing;
  spaceWidth = bf.spaceWidth;
  lineHeight = bf.lineHeight;
  maxWidth = bf.maxWidth;
  sourceHeight = bf.sourceHeight;
  missingWidth = maxWidth;

  charKeys = bf.charKeys;
  hashMask = bf.hashMask;
  glyphCount = bf.glyphCount;
  glyphX = bf.glyphX;
  glyphY = bf.glyphY;
  glyphWidth = bf.glyphWidth;
  glyphHeight = bf.glyphHeight;
  glyphTop = bf.glyphTop;

  atlas = bf.atlas;

  paint = new Paint();
  paint.setAntiAlias(true);
  paint.setFilterBitmap(true);
 }

 /**
  * Reads, in order: an int that is skipped, spacing, space width, line height, max width, source
  * height, the keys as a string and the hash mask. Then for each glyph it reads two shorts for the
  * atlas position, an unsigned width and height, and a signed top offset, followed by the image
  * bytes. Glyph i belongs to charKeys[i]. With a8 the atlas becomes ALPHA_8, so it draws in the
  * paint colour.
  */
 public BitmapFont(Resources res, int resource, boolean a8)
         throws IOException
 {
  DataReader reader;
  byte[]    png_bytes;

  reader = DataReader.open(res, resource);
  reader.readInt();
  spacing = reader.readByte();
  spaceWidth = reader.readInt();
  lineHeight = reader.readInt();
  maxWidth = reader.readInt();
  sourceHeight = reader.readInt();
  missingWidth = maxWidth;

  charKeys = reader.readString().toCharArray();
  hashMask = reader.readShort();
  glyphCount = charKeys.length;
  glyphX = new int[glyphCount];
  glyphY = new int[glyphCount];
  glyphWidth = new int[glyphCount];
  glyphHeight = new int[glyphCount];
  glyphTop = new int[glyphCount];

  for(int i = 0; i < glyphCount; i++)
  {
   glyphX[i] = reader.readShort();
   glyphY[i] = reader.readShort();
   glyphWidth[i] = reader.readByte() & 0xff;
   glyphHeight[i] = reader.readByte() & 0xff;
   glyphTop[i] = reader.readByte();
  }

  // The length is read as an unsigned 16-bit value, so the image holds at most 65535 bytes.
  png_bytes = new byte[reader.readShort() & 0xffff];
  reader.readFully(png_bytes);
  reader.close();

  atlas = BitmapFactory
          .decodeByteArray(png_bytes, 0, png_bytes.length);

  if(a8)
  {
   atlas = atlas.copy(Bitmap.Config.ALPHA_8, false);
  }

  paint = new Paint();
  paint.setAntiAlias(true);
  paint.setFilterBitmap(true);
 }

 /**
  * Returns one character's advance without spacing. In any spacing mode other than 0, a listed
  * character (or every character when the list is null) measures missingWidth. For example, a
  * 5-wide '1' in a 9-wide cell measures 9.
  */
 private float measureChar(char ch)
 {
  int index;
  int width;

  if(ch == ' ')
  {
   width = spaceWidth;
  }
  else
  {
   index = findIndex(ch);

   if(index < 0)
   {
    width = missingWidth;
   }
   else
   {
    width = glyphWidth[index];
   }

   boolean   check;

   // in a spacing mode the listed characters (all, if there is no list)
   // take a fixed cell of missingWidth
   check = spacingMode != 0;

   if((check) && (spacingExceptions != null))
   {
    boolean ok = false;
    for(
            int u = spacingExceptions.length;
            --u >= 0;
            )
    {
     if(spacingExceptions[u] == ch)
     {
      ok = true;
      break;
     }
    }
    check = ok;
   }

   if(check)
   {
    width = missingWidth;
   }
  }

  return width * scale;
 }

 /**
  * Draws one glyph with its top offset added to y and returns the x for the next character,
  * spacing included. A fixed-cell glyph keeps its own width but is shifted by half the free space
  * in mode 2, by all of it in mode 3, and not at all otherwise. For example, cell 9 and glyph 5
  * give offset 2 in mode 2 and 4 in mode 3. The offset is not multiplied by scale.
  */
 private float drawChar(Canvas c, char ch, float x, float y, Paint paint)
 {
  int index;
  int   width,
     srcX,
     srcY,
     srcWidth,
     srcHeight;
  float   offset;

  if(ch == ' ')
  {
   x += spaceWidth * scale;
  }
  else
  {
   index = findIndex(ch);

   if(index < 0)
   {
    x += missingWidth * scale;
   }
   else
   {
    width = glyphWidth[index];
    boolean   check;

    check = (spacingMode != 0);

    if((check) && (spacingExceptions != null))
    {
     check = false;
     for(
             int u = spacingExceptions.length;
             --u >= 0;
             )
     {
      if(spacingExceptions[u] == ch)
      {
       check = true;
       break;
      }
     }
    }

    srcWidth = width;
    srcHeight = glyphHeight[index];
    srcX = glyphX[index];
    srcY = glyphY[index];
    y += glyphTop[index] * scale;
    offset = 0;

    if(check)
    {
     srcWidth = missingWidth;
     offset = srcWidth - width;

     // 2 centres the glyph in its cell, 3 aligns it to the right
     switch(spacingMode)
     {
      case 2:
       offset /= 2f;
       break;

      case 3:
       break;

      default:
       offset = 0;
     }
    }

    // srcRect and dstRect are fields overwritten for every glyph.
    srcRect.set(
            srcX,
            srcY,
            srcX + width,
            srcY + srcHeight);
    dstRect.set(
            x + offset,
            y,
            x + offset + (width * scale),
            y + (srcHeight * scale));

    c.drawBitmap(
            atlas,
            srcRect,
            dstRect,
            paint);

    x += check ? (missingWidth * scale) : (width * scale);
   }
  }

  x += spacing * scale;

  return x;
 }

 private void drawChars(Canvas c, char[] chars, float x, int y, Paint paint)
 {
  drawCharRange(c, chars, 0, chars.length, x, y, paint);
 }

 private void drawCharRange(Canvas c, char[] chars, int start, int len, float x, int y, Paint paint)
 {
  for(int k = start; k < start + len; k++)
  {
   x = drawChar(c, chars[k], x, y, paint);
  }
 }

 /**
  * 0x2b is the union of the four alignment bits, so text with none of them is drawn at x, y
  * without being measured. Vertical alignment uses sourceHeight rather than lineHeight:
  * sourceHeight 20 at scale 1.5 with bit 1 moves y up 15.
  */
 private void drawAlignedChars(Canvas c, char[] chars, int x, int y, int alignment, Paint paint)
 {
  int   lineWidth;

  // alignment bits: 8 right, 2 horizontal centre, 0x20 bottom, 1 vertical centre
  if((alignment & 0x2b) > 0)
  {
   lineWidth = (int) measureChars(chars, 0, chars.length);

   if((alignment & 8) > 0)
   {
    x -= lineWidth;
   }
   else
    if((alignment & 2) > 0)
    {
     x -= lineWidth / 2;
    }

   if((alignment & 0x20) > 0)
   {
    y -= sourceHeight * scale;
   }
   else
    if((alignment & 1) > 0)
    {
     y -= sourceHeight * scale / 2f;
    }
  }

  drawCharRange(c, chars, 0, chars.length, x, y, paint);
 }

 /**
  * Probes from ch & hashMask forward, wrapping to 0, over at most glyphCount + 1 slots, so every
  * key is reachable and a missing character returns -1 after a full cycle. Example: with 8 glyphs
  * and mask 7, 'A' (65) starts at slot 1.
  */
 private int findIndex(int ch)
 {
  int       index;
  int       limit;
  boolean   found;

  // open addressing: start at the hashed slot and probe forward
  index = ch & hashMask;
  limit = glyphCount;
  found = false;

  while(true)
  {
   if(index >= glyphCount)
   {
    index = 0;
   }
   if(charKeys[index] == ch)
   {
    found = true;

    break;
   }
   if(limit == 0)
   {
    break;
   }
   index++;
   limit--;
  }

  return found ? index : -1;
 }

 public float measureText(String s)
 {
  return measureChars(s.toCharArray(), 0, s.length());
 }

 /**
  * Spacing is added between characters but not after the last one, so the result is one spacing
  * narrower than the advance drawChar produces. An empty range measures 0.
  */
 public float measureChars(char[] chars, int offset, int len)
 {
  float result;

  result = 0;

  while(--len >= 0)
  {
   result += measureChar(chars[offset]);
   if(len != 0)
   {
    result += spacing * scale;
   }

   offset++;
  }

  return result;
 }

 public int getLineHeight()
 {
  return (int) (lineHeight * scale);
 }

 private int spacingMode = 0;
 private char []  spacingExceptions = null;

 public void setScaleToWidth(float srcWidth, int destWidth)
 {
  scale = destWidth / srcWidth;
 }

 /**
  * Keeps the larger of the width and height ratios, so the text fills the box in at least one
  * direction. Example: 100 to 200 wide and sourceHeight 20 into 30 high gives the larger of 2.0
  * and 1.5, which is 2.0.
  */
 public void setScaleToBox(float srcWidth, int destWidth, int destHeight)
 {
  float d;

  scale = destWidth / srcWidth;
  d = destHeight / (float) sourceHeight;

  if(scale < d)
  {
   scale = d;
  }
 }

 public void setColor(int color)
 {
  paint.setColor(color);
 }

 public void drawInt(Canvas c, int number, int x, int y, int alignment)
 {
  drawAlignedChars(c, Integer.toString(number).toCharArray(),x, y, alignment, paint);
 }

 public void drawText(Canvas c, String text, int x, int y)
 {
  drawChars(c, text.toCharArray(), x, y, paint);
 }

 public void drawTextAligned(Canvas c, String text, int x, int y, int anchor)
 {
  drawAlignedChars(c, text.toCharArray(), x, y, anchor, paint);
 }

 public void drawWrapped(Canvas c, String text, int [] lines, int x, int y, int anchor)
 {
  drawLines(c, text, lines, -1, 0, 0, x, y, anchor, paint);
 }

 public void drawWrappedAligned(
         Canvas c,
         String text,
         int[] lineIndices,
         int textLen,
         int topClip,
         int bottomClip,
         int x,
         int y,
         int anchor)
 {
  drawLines(
          c,
          text,
          lineIndices,
          textLen,
          topClip,
          bottomClip,
          x,
          y,
          anchor,
          paint);
 }

 /**
  * Reads the wrapText table after its two header entries, four ints per line. It stops at the -1
  * marker, after maxLen characters (all of them when maxLen is negative), or at the first line
  * starting at or below top + bottom when bottom is positive. Lines ending above top are skipped
  * but still count toward maxLen. Only align 2 has an effect, centring each line on x. y is
  * shifted up by top.
  */
 public void drawLines(Canvas c, String text, int[] indices, int maxLen, int top,
                       int bottom, int x, int y, int align, Paint paint)
 {
  int index;
  int remaining;
  int   width,
     startY,
     lineIndex,
     len;

  remaining = (maxLen < 0) ? text.length() : maxLen;

  char[]  chars;

  chars = text.toCharArray();
  index = 2;

  while((remaining > 0) && (index < indices.length))
  {
   width = indices[index++];
   startY = indices[index++];

   if(width < 0)
   {
    break;
   }

   lineIndex = indices[index++];
   len = indices[index++];

   // The last drawn line is cut to the characters still allowed.
   if(len > remaining)
   {
    len = remaining;
   }

   // line lies above the visible area
   if((startY + getLineHeight()) < top)
   {
    remaining -= len;
    continue;
   }

   // line lies below the visible area
   if((bottom > 0) && (startY >= top + bottom))
   {
    break;
   }

   drawCharRange(
           c,
           chars,
           lineIndex,
           len,
           (align == 2) ? (x - (width >> 1)) : x,
           y + (startY - top),
           paint);

   remaining -= len;
  }
 }

 /**
  * Splits the text into lines no wider than maxWidth (no limit if it is not
  * positive). The result holds the widest line width and the total height,
  * then width, y, start and length of each line; -1 ends the list.
  * A tag "&lt;brk&gt;" adds an empty line, other tags are skipped.
  */
 public int [] wrapText(String text, int maxWidth)
 {
  int i;
  int   width,
  lastCharPos,
  lastSpacePos,
  lineStartPos,
  nextLineStart,
  startY,
  totalHeight,
  maxLineWidth,
  tagEnd,
  next;
  boolean   finished,
  addLine;
  int [] lineIndices;
  char  ch;
  int   index;

  index         = 2;
  // Fixed size: two header ints, four per line and the end marker leave room for at most 127
  // lines.
  lineIndices   = new int[512];
  i             = 0;
  lastCharPos   = 0;
  lastSpacePos  = 0;
  lineStartPos  = 0;
  nextLineStart = 0;
  startY        = 0;
  totalHeight   = 0;
  maxLineWidth  = 0;
  finished      = false;
  addLine       = false;

  while(true)
  {
   if(addLine)
   {
    // no break point in the line: cut right before the current position
    if(lastSpacePos <= lineStartPos)
    {
     lastSpacePos  = i - 1;
     nextLineStart = i;
    }

    // lastSpacePos marks the last kept character. For "ab cd" breaking before "cd" it is 1, so
    // "ab" is measured and the space is skipped on the next line.
    width = (int) measureText(text.substring(lineStartPos, lastSpacePos + 1));
    lineIndices[index++]  = width;
    lineIndices[index++]  = startY;
    lineIndices[index++]  = lineStartPos;
    lineIndices[index++]  = lastSpacePos + 1 - lineStartPos;

    if(width > maxLineWidth)
    {
     maxLineWidth = width;
    }

    // Each line adds one line height, so totalHeight ends at the bottom of the last line, counting
    // any brk gaps before it.
    totalHeight   = getLineHeight() + startY;
    startY        = totalHeight;
    lineStartPos  = nextLineStart;
    addLine       = false;
    i             = lineStartPos;
   }

   if(finished)
   {
    lineIndices[0]      = maxLineWidth;
    lineIndices[1]      = totalHeight;
    lineIndices[index]  = -1;

    return lineIndices;
   }

   ch = text.charAt(i);

   if(ch == '<')
   {
    if(lineStartPos < i)
    {
     // close the pending line first, then come back to the tag
     addLine       = true;
     nextLineStart = i;
     lastSpacePos  = lastCharPos;

     continue;
    }

    // Text after the tag starts a new line, and a brk tag also leaves one empty line.
    tagEnd = text.indexOf('>', i + 1);

    if(text.substring(i + 1, tagEnd).equals("brk"))
    {
     startY += getLineHeight();
    }

    lineStartPos  = tagEnd + 1;
    next          = tagEnd;
   }
   else
    if(ch == ' ')
    {
     // A space at the start of a line is skipped; any other space records the last kept character
     // as a break point.
     if(lineStartPos == i)
     {
      lineStartPos  = lineStartPos + 1;
      lastSpacePos  = lineStartPos;
     }
     else
     {
      lastSpacePos  = lastCharPos;
     }

     next = i;
    }
    else
    {
     width = (int) measureText(text.substring(lineStartPos, i + 1));

     // The overflowing character is not consumed: the line is closed and scanning restarts at
     // nextLineStart. With no break point, the cut falls just before this character.
     if((maxWidth > 0) && (width > maxWidth))
     {
      lastCharPos    = i;
      nextLineStart  = lastSpacePos + 1;
      addLine        = true;

      continue;
     }

     next         = i;
     lastCharPos  = i;
    }

   next++;

   // At the end of the text the pending line is emitted with finished set, after which the header
   // and end marker are written.
   if(next >= text.length())
   {
    lastSpacePos  = lastCharPos;
    finished      = true;
    addLine       = true;
    i             = next;

    continue;
   }

   i = next;
  }
 }
}
