/*
 * Turns key codes into flag bits and keeps pending and saved input state. It also lays out and
 * draws text and blends colours, packs ints into bytes, formats fixed-point numbers and computes a
 * cubic scale value. layoutText turns a string into an int array: a header of width, line count
 * and style, then one packed entry per glyph, space, tab or line break, then an end marker.
 * drawLine, drawLineClipped and drawLineRange walk that array with a FontRenderer from fontSet,
 * which must be filled first. getTextWidth and getTextHeight read its header. All state is static,
 * and the fonts and advance tables are fixed when the class loads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FontLayout {
   private static final int[][] keyMap;
   static int pendingFlags;
   static int clearMask;
   static int pendingValue;
   static int savedFlags;
   static int savedValue;
   public static int[] slots;
   public static int tick;
   /**
    * Coefficients of the cubic in computeScale, set by initScale.
    */
   private static long curveA;
   private static long curveB;
   /**
    * Font size in the static block, and the divisor used by computeScale.
    */
   private static int scale;
   public static Font font;
   public static final int fontHeight;
   public static final int lineHeight;
   /**
    * Mask tested against GameView.frameCount; blinking glyphs are drawn only on frames where the
    * result is nonzero.
    */
   private static int drawFlags;
   /**
    * Line-relative x positions used by tabs in layoutText, in ascending order because the first
    * stop past the current line width is taken; null means every tab breaks the line.
    */
   public static int[] tabStops;
   public static FontRenderer[] fontSet;
   public static final int[] charAdvances;
   public static final int[] charAdvancesBig;
   /**
    * Holds the key code most recently passed to keyToFlag, whether or not it mapped to a flag.
    */
   static int lastCode;

   /**
    * Runs the garbage collector and then sleeps, ignoring any interruption, so the caller always
    * resumes after roughly the given delay.
    */
   public static final void pause(int millis) {
      System.gc();

      try {
         Thread.sleep((long)millis);
      } catch (Exception e) {
      }
   }

   /**
    * Menu 11 accepts only the negative codes and 42. Other menus also map codes 1, 50, 52, 53, 54
    * and 56 onto the same flags as -1, -3, -5, -4 and -2. For example, 52 and -3 both give 4, and
    * unknown codes give 0.
    */
   static final int keyToFlag(int keyCode) {
      lastCode = keyCode;
      if(MainMenu.currentMenu == 11) {
         switch(keyCode) {
         case -7:
            return 512;
         case -6:
            return 1024;
         case -5:
            return 256;
         case -4:
            return 32;
         case -3:
            return 4;
         case -2:
            return 64;
         case -1:
            return 2;
         case 42:
            return 2048;
         default:
            return 0;
         }
      } else {
         switch(keyCode) {
         case -7:
            return 512;
         case -6:
            return 1024;
         case -5:
            return 256;
         case -4:
            return 32;
         case -3:
            return 4;
         case -2:
            return 64;
         case -1:
            return 2;
         case 1:
            return 2;
         case 42:
            return 2048;
         case 50:
            return 2;
         case 52:
            return 4;
         case 53:
            return 256;
         case 54:
            return 32;
         case 56:
            return 64;
         default:
            return 0;
         }
      }
   }

   static final int getSavedFlags() {
      return savedFlags;
   }

   static final int getSavedValue() {
      return savedValue;
   }

   /**
    * Copies pending into saved, then clears the pending bits named in clearMask (clearMask ^ -1 is
    * its complement). Example: pending 0x06 with mask 0x02 gives saved 0x06 and pending 0x04.
    * Synchronized so a key handler cannot change the pending fields halfway through the copy.
    */
   static final synchronized void commitState() {
      savedFlags = pendingFlags;
      savedValue = pendingValue;
      pendingFlags &= clearMask ^ -1;
      clearMask = 0;
      pendingValue = 0;
   }

   /**
    * Styles 0 and 1 are plain and bold proportional fonts at MIDP size 8 (small); 2 and 3 are the
    * same at size 0 (medium). Any other style returns null.
    */
   public static final Font getFontByStyle(int style) {
      switch(style) {
      case 0:
         return Font.getFont(64, 0, 8);
      case 1:
         return Font.getFont(64, 1, 8);
      case 2:
         return Font.getFont(64, 0, 0);
      case 3:
         return Font.getFont(64, 1, 0);
      default:
         return null;
      }
   }

   public static final int[] layoutText(String text, int color) {
      return layoutText(text, color, 0);
   }

   // Layout: [0] = width | (line breaks << 16), [1] = color, then one entry per glyph,
   // 134217728 marks a space, 134283264 a line break and 134414336 the end.
   public static final int[] layoutText(String text, int color, int maxWidth) {
      try {
         // Width of a wide ideographic character, used as the worst-case glyph width when sizing
         // the array and as the smallest usable wrap width.
         int wideCharWidth = font.charWidth('我');
         if(maxWidth < 0) {
            return null;
         } else {
            int[] layout;
            if(maxWidth > 0) {
               if(maxWidth < wideCharWidth) {
                  return null;
               }

               int length = text.length();
               // One slot per character plus header and end marker, plus room for the line breaks
               // wrapping can add. For example, 20 chars, wide width 12 and maxWidth 60 give 20 +
               // 3 + 4 = 27 slots.
               layout = new int[length + 3 + wideCharWidth * length / maxWidth];
            } else {
               layout = new int[text.length() + 3];
            }

            int lineWidth = 0;
            int widest = 0;
            int lineCount = 0;
            int advance = 0;
            int pos = 2;
            int blink = 0;

            for(int index = 0; index < text.length(); ++index) {
               char ch;
               // '\b' toggles blinking for the following characters
               if((ch = text.charAt(index)) == 8) {
                  blink = blink != 0?0:1;
               } else {
                  // Newline becomes the line-break marker and tab becomes the tab marker
                  // 134348800; any other char keeps its code, which is below 65536 and so lacks
                  // the marker bit.
                  int code = ch == 10?134283264:(ch == 9?134348800:ch);
                  int entry;
                  if((code & 134217728) == 0) {
                     advance = font.charWidth(ch);
                     // Ordinary glyph: char code in bits 8 to 23, pixel advance in the low 8 bits.
                     entry = (code & '\uffff') << 8 | advance;
                  } else {
                     if(code == 134217728) {
                        advance = 4;
                     } else if(code == 134348800) {
                        // a tab jumps to the next tab stop, or breaks the line if there is none
                        boolean found = false;
                        if(tabStops != null) {
                           for(int stop = 0; stop < tabStops.length; ++stop) {
                              if(lineWidth < tabStops[stop]) {
                                 advance = tabStops[stop] - lineWidth;
                                 // A tab becomes a space-style entry whose advance reaches the
                                 // stop. For example, lineWidth 30 and stops {24, 48} give advance
                                 // 18.
                                 code = 134217728;
                                 found = true;
                                 break;
                              }
                           }
                        }

                        if(!found) {
                           advance = 0;
                           code = 134283264;
                        }
                     } else {
                        advance = 0;
                     }

                     entry = code;
                  }

                  // With maxWidth 0 only explicit or tab-made breaks start a new line; otherwise a
                  // break is inserted before any glyph that would pass maxWidth.
                  if(maxWidth > 0 || code == 134283264) {
                     if(lineWidth + advance > maxWidth || code == 134283264) {
                        layout[pos++] = 134283264;
                        if(lineWidth > widest) {
                           widest = lineWidth;
                        }

                        ++lineCount;
                        lineWidth = 0;
                     }
                  } else if(lineWidth > widest) {
                     widest = lineWidth;
                  }

                  lineWidth += advance;
                  // Break markers were already written above and are not written twice; space
                  // entries carry their advance in the low byte.
                  if((entry & 134217728) != 0) {
                     if(entry != 134283264) {
                        if(blink != 0) {
                           layout[pos++] = entry | advance & 255 | 0x4000000;
                        } else {
                           layout[pos++] = entry | advance & 255;
                        }
                     }
                  } else if(blink != 0) {
                     layout[pos++] = entry | 0x4000000;
                  } else {
                     layout[pos++] = entry;
                  }
               }
            }

            if(lineWidth > widest) {
               widest = lineWidth;
            }

            layout[pos] = 134414336;
            // Example: "ab\ncd" with maxWidth 0 and glyphs 6 wide gives entries a, b, break, c, d,
            // end, widest 12 and one break, so layout[0] = 12 | 1 << 16 = 65548. layout[1] keeps
            // only the low byte of color, which the draw methods read as a style index.
            layout[0] = widest & '\uffff' | (lineCount & 255) << 16;
            layout[1] = color & 255;
            return layout;
         }
      } catch (Exception e) {
         // Any exception, such as a null text, is printed and reported as a null layout.
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Draws text with the fixed per-glyph advance tables instead of a layout. Style 0 uses
    * fontSet[1], 1 uses fontSet[0] with the big table, and 2 uses fontSet[2]. Any other style
    * returns -1; otherwise the x after the last char is returned. If the renderer is null, nothing
    * is drawn and x comes back unchanged.
    */
   public static final int drawBitmapText(Graphics g, String text, int style, int x, int y) {
      int length = text.length();
      int[] advances;
      FontRenderer renderer;
      int height;
      switch(style) {
      case 0:
         advances = charAdvances;
         renderer = fontSet[1];
         height = fontHeight;
         break;
      case 1:
         advances = charAdvancesBig;
         renderer = fontSet[0];
         height = lineHeight;
         break;
      case 2:
         advances = charAdvances;
         renderer = fontSet[2];
         height = fontHeight;
         break;
      default:
         return -1;
      }

      int top = y;
      int clipHeight = height;
      if(renderer != null && advances != null) {
         // Clips to one text row at y across the full screen width.
         g.setClip(0, top, GameView.screenWidth, clipHeight);
         String original = text;
         String upper = text.toUpperCase();

         for(int index = 0; index < length; ++index) {
            char ch = upper.charAt(index);
            int glyph = -1;
            // The uppercased char maps to an index into the advance tables: A to Z give 0 to 25,
            // digits give 26 to 35, and the listed punctuation gives 36 onward.
            if(ch >= 65 && ch <= 90) {
               glyph = ch - 65;
            } else if(ch >= 48 && ch <= 57) {
               glyph = 26 + (ch - 48);
            } else if(ch == 44) {
               glyph = 36;
            } else if(ch == 46) {
               glyph = 37;
            } else if(ch == 58) {
               glyph = 38;
            } else if(ch == 34) {
               glyph = 39;
            } else if(ch == 47) {
               glyph = 40;
            } else if(ch == 63) {
               glyph = 41;
            } else if(ch == 33) {
               glyph = 42;
            } else if(ch == 39) {
               glyph = 43;
            } else if(ch == 40) {
               glyph = 44;
            } else if(ch == 41) {
               glyph = 45;
            } else if(ch == 63) {
               glyph = 46;
            } else if(ch >= 63 && ch <= 63) {
               if(original.charAt(index) == 63) {
                  ch = original.charAt(index);
               }

               glyph = 47 + ch - 63;
            }

            if(glyph != -1) {
               renderer.drawGlyph(g, x, top, 1, 0, height, ch);
               x += advances[glyph] + 1;
            } else {
               // Characters without a glyph index, including the space, advance a fixed 4 pixels.
               x += 4;
            }
         }

         return x;
      } else {
         return x;
      }
   }

   /**
    * Picks the colour from the style byte: white for 0 and unknown values, black for 1, 0xFFFF00
    * for 2. It then draws the entries from index 2 with fontSet[1] and returns the x where drawing
    * stopped.
    */
   public static final int drawLine(Graphics g, int[] layout, int x, int y) {
      int startX = x;
      int height = font.getHeight();
      FontRenderer renderer = fontSet[1];
      switch(layout[1]) {
      case 0:
         g.setColor(16777215);
         break;
      case 1:
         g.setColor(0);
         break;
      case 2:
         g.setColor(16776960);
         break;
      default:
         g.setColor(16777215);
      }

      int lineY = y;
      int lineStep = height;
      if(renderer != null) {
         for(int index = 2; index < layout.length; ++index) {
            int code;
            if(((code = layout[index]) & 134217728) == 0) {
               // blinking glyphs are only drawn on some frames
               if((GameView.frameCount & drawFlags) != 0 || (code & 0x4000000) == 0) {
                  renderer.drawGlyph(g, x, lineY, 1, 0, height, code >> 8);
               }

               x += code & 255;
            } else if((code & 0x8ff0000) == 134217728) {
               x += code & 255;
            } else if(code == 134283264) {
               // Each new line moves down one line height plus a one-pixel gap, the same spacing
               // getTextHeight assumes.
               lineY += lineStep + 1;
               x = startX;
               g.setClip(0, lineY, GameView.screenWidth, lineStep);
            } else if(code == 134414336) {
               return x;
            }
         }

         return x;
      } else {
         return x;
      }
   }

   /**
    * Like drawLine, but the style byte selects renderer, height and frame as drawBitmapText does,
    * returning -1 for an unknown style. The first line is clipped with margin pixels cut from both
    * sides; later lines use the full width.
    */
   public static final int drawLineClipped(Graphics g, int[] layout, int x, int y, int margin) {
      int startX = x;
      FontRenderer renderer;
      int height;
      int frame;
      switch(layout[1]) {
      case 0:
         renderer = fontSet[1];
         height = fontHeight;
         frame = 0;
         break;
      case 1:
         renderer = fontSet[0];
         height = lineHeight;
         frame = 2;
         break;
      case 2:
         renderer = fontSet[2];
         height = fontHeight;
         frame = 1;
         break;
      default:
         return -1;
      }

      int lineStep = height;
      int lineY = y;
      g.setClip(margin, lineY, GameView.screenWidth - (margin << 1), lineStep);
      if(renderer != null) {
         for(int index = 2; index < layout.length; ++index) {
            int code;
            if(((code = layout[index]) & 134217728) == 0) {
               if((GameView.frameCount & drawFlags) != 0 || (code & 0x4000000) == 0) {
                  renderer.drawGlyph(g, x, lineY, 1, frame, height, code >> 8);
               }

               x += code & 255;
            } else if((code & 0x8ff0000) == 134217728) {
               x += code & 255;
            } else if(code == 134283264) {
               lineY += lineStep + 1;
               x = startX;
               g.setClip(0, lineY, GameView.screenWidth, lineStep);
            } else if(code == 134414336) {
               return x;
            }
         }

         return x;
      } else {
         return x;
      }
   }

   /**
    * Like drawLine, but draws only the lines that overlap the band clipTop to clipBottom, trimming
    * each clip to the band. Example: line height 12 and band 15 to 40. A line at y=10 clips to
    * y=15, height 7; one at y=36 clips to height 4; one at y=49 is hidden. Hidden lines still
    * advance x, so the returned x matches a full draw.
    */
   public static final int drawLineRange(Graphics g, int[] layout, int x, int y, int clipTop, int clipBottom) {
      int startX = x;
      FontRenderer renderer = fontSet[1];
      int height = font.getHeight();
      switch(layout[1]) {
      case 0:
         g.setColor(16777215);
         break;
      case 1:
         g.setColor(0);
         break;
      case 2:
         g.setColor(16776960);
         break;
      default:
         g.setColor(16777215);
      }

      int lineY = y;
      int lineStep = height;
      int clipY = lineY;
      int clipHeight = lineStep;
      boolean visible;
      // only lines overlapping [clipTop, clipBottom] are drawn, clipped to that range
      if(lineY + lineStep >= clipTop && lineY <= clipBottom) {
         visible = true;
         if(lineY < clipTop && lineY + lineStep >= clipTop) {
            clipY = clipTop;
            clipHeight = lineStep - (clipTop - lineY);
         }

         if(lineY + lineStep > clipBottom) {
            clipHeight = clipBottom - lineY;
         }
      } else {
         visible = false;
      }

      if(visible) {
         g.setClip(0, clipY, GameView.screenWidth, clipHeight);
      }

      if(renderer != null) {
         for(int index = 2; index < layout.length; ++index) {
            int code;
            if(((code = layout[index]) & 134217728) == 0) {
               if(visible && ((GameView.frameCount & drawFlags) != 0 || (code & 0x4000000) == 0)) {
                  renderer.drawGlyph(g, x, lineY, 1, 0, height, code >> 8);
               }

               x += code & 255;
            } else if((code & 0x8ff0000) == 134217728) {
               x += code & 255;
            } else if(code == 134283264) {
               lineY += lineStep + 1;
               x = startX;
               int nextClipY = lineY;
               int nextClipHeight = lineStep;
               if(lineY + lineStep >= clipTop && lineY <= clipBottom) {
                  visible = true;
                  if(lineY < clipTop && lineY + lineStep >= clipTop) {
                     nextClipY = clipTop;
                     nextClipHeight = lineStep - (clipTop - lineY);
                  }

                  if(lineY + lineStep > clipBottom) {
                     nextClipHeight = clipBottom - lineY;
                  }
               } else {
                  visible = false;
               }

               if(visible) {
                  g.setClip(0, nextClipY, GameView.screenWidth, nextClipHeight);
               }
            } else if(code == 134414336) {
               return x;
            }
         }

         return x;
      } else {
         return x;
      }
   }

   public static final int getTextWidth(int[] layout) {
      // Returns the widest line width from the header, or 0 for a null layout.
      return layout != null?layout[0] & '\uffff':0;
   }

   public static final int getTextHeight(int[] layout) {
      if(layout != null) {
         // The header holds the break count, so the line count is one more.
         int lines = (layout[0] >> 16 & 255) + 1;
         switch(layout[1] & 255) {
         case 0:
         case 2:
            // One pixel between lines: 3 lines at font height 14 give 14 * 3 + 2 = 44. Styles
            // outside 0 to 2 fall through to 0.
            return fontHeight * lines + (lines - 1);
         case 1:
            return lineHeight * lines + (lines - 1);
         }
      }

      return 0;
   }

   public static final int getTextHeightWithGap(int[] layout) {
      if(layout != null) {
         int lines = (layout[0] >> 16 & 255) + 1;
         switch(layout[1] & 255) {
         case 0:
         case 2:
            return fontHeight * lines + (lines - 1);
         case 1:
            return lineHeight * lines + (lines - 1);
         }
      }

      return 0;
   }

   // mixes two RGB colors, amount 0..256
   public static final int blendColor(int from, int to, int amount) {
      if(amount <= 0) {
         return from;
      } else if(amount >= 256) {
         return to;
      } else {
         int red = (from & 16711680) >> 16;
         int green = (from & '\uff00') >> 8;
         int blue = from & 255;
         return ((red + ((((to & 16711680) >> 16) - red) * amount >> 8)) & 255) << 16
               | ((green + ((((to & '\uff00') >> 8) - green) * amount >> 8)) & 255) << 8
               | ((blue + (((to & 255) - blue) * amount >> 8)) & 255);
      }
   }

   public static final int bytesToInt(byte[] bytes) {
      // Reads the first four bytes little-endian; the inverse of intToBytes.
      return (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
   }

   /**
    * Little-endian: 0x01020304 becomes {4, 3, 2, 1}.
    */
   public static final byte[] intToBytes(int value) {
      byte[] bytes;
      (bytes = new byte[4])[0] = (byte)(value & 255);
      bytes[1] = (byte)(value >> 8 & 255);
      bytes[2] = (byte)(value >> 16 & 255);
      bytes[3] = (byte)(value >> 24 & 255);
      return bytes;
   }

   public static final String formatFixed(int value, int decimals) {
      String digits;
      int length = (digits = (new StringBuffer()).append(value).toString()).length();
      // Puts a point before the last decimals digits: 12345 with 2 gives "123.45". Strings of 3 or
      // fewer characters return language string 1 instead.
      return digits.length() > 3?(new StringBuffer(String.valueOf(digits.substring(0, length - decimals)))).append(".").append(digits.substring(length - decimals, length)).toString():LanguageStrings.getText(1);
   }

   public static final void initScale() {
      scale = 256;
      curveA = -42L;
      curveB = 64L;
      // scale is set to 256 first so the call divides by 256: (-42 * 256^3 >> 16) + (64 * 256^2 >>
      // 8) = -10752 + 16384 = 5632, and 5632 / 256 gives 22 as the new scale.
      scale = computeScale(256);
   }

   /**
    * Evaluates (curveA * x^3 >> 16) + (curveB * x^2 >> 8) in long arithmetic to avoid overflow,
    * then divides by the current scale. It returns 65536 when scale is not positive.
    */
   public static final int computeScale(int input) {
      long value = (long)input;
      long squared = value * value;
      long result = (curveA * value * squared >> 16) + (curveB * squared >> 8);
      return scale > 0?(int)(result / (long)scale):65536;
   }

   static {
      keyMap = new int[][]{{-3}, {-4}, {-1}, {-2}, {-5}, {-6}, {-7}, {'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}};
      pendingFlags = 0;
      clearMask = pendingFlags;
      pendingValue = pendingFlags;
      savedFlags = pendingFlags;
      savedValue = pendingFlags;
      slots = new int[8];
      scale = 8;
      // Builds the shared MIDP font as proportional face 64, plain style, size from scale (8
      // here).
      font = Font.getFont(64, 0, scale);
      fontHeight = font.getHeight();
      lineHeight = fontHeight;
      drawFlags = 4;
      tabStops = null;
      // Three empty renderer slots; the draw methods draw nothing while the slot they select is
      // null.
      fontSet = new FontRenderer[3];
      // Pixel advances indexed by the glyph index from drawBitmapText; charAdvancesBig is used for
      // style 1.
      charAdvances = new int[]{7, 7, 7, 7, 7, 7, 7, 7, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 7, 7, 7, 1, 1, 1, 3, 3, 6, 1, 1, 2, 2, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 2, 2, 3, 3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7};
      charAdvancesBig = new int[]{12, 12, 12, 12, 12, 12, 12, 12, 2, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 12, 12, 12, 12, 12, 12, 12, 12, 2, 2, 2, 5, 5, 10, 2, 2, 3, 3, 2, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 4, 4, 6, 6, 12, 12, 12, 12, 12, 12, 12, 10, 12, 12, 12, 12, 12, 12, 12, 12};
      lastCode = 0;
   }
}
