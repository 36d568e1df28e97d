/*
 * Draws text glyphs with the shared device font from FontLayout and passes frame drawing and frame
 * size queries to a SpriteSheet source. Both constructors load the font image into a static field
 * when it is not yet loaded. A failed load leaves that field null, so the next construction tries
 * again. Giving a sheet through setSource switches mode to 1 and makes getSize count the sheet's
 * frames; the frame and size methods need that source set first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FontRenderer extends BaseEntity {
   private byte[] pixelData;
   byte mode;
   SpriteSheet source;
   private static Image fontImage;

   FontRenderer() {
      this.pixelData = null;
      this.mode = 0;
      if(fontImage == null) {
         this.loadFontImages();
      }

   }

   FontRenderer(SpriteSheet sheet) {
      this.pixelData = null;
      this.mode = 0;
      this.setSource(sheet);
      if(fontImage == null) {
         this.loadFontImages();
      }

   }

   final void loadFontImages() {
      try {
         fontImage = Image.createImage("/01_font.png");
         Image.createImage("/02_bigfont.png");
         Image.createImage("/03_fontyellow.png");
      } catch (Exception e) {
         System.out.println("!! error loading font !!");
         e.printStackTrace();
      }
   }

   final void setSource(SpriteSheet sheet) {
      if(sheet == null) {
         // A null sheet is rejected at once rather than later, on the first frame call.
         throw new NullPointerException();
      } else {
         this.source = sheet;
         // Dropping pixelData makes getSize report source.noFrames.
         this.pixelData = null;
         this.mode = 1;
      }
   }

   final void setMode(int newMode) {
      this.mode = (byte)newMode;
   }

   final void drawGlyph(Graphics g, int x, int y, int anchor, int frame, int height, int glyph) {
      g.setFont(FontLayout.font);
      // The 0xFFFF mask drops the blink bit and the other layout flags.
      g.drawChar((char)(glyph & '\uffff'), x, y, Graphics.TOP | Graphics.LEFT);
   }

   final void drawGlyphs(Graphics g, int x, int y, int frame, boolean flipped) {
      this.source.drawFrame(g, x, y, frame, flipped);
   }

   final int getFrameHeight(int frame) {
      return this.source.getFrameRect(frame)[3];
   }

   final int getWidth() {
      return this.source.frameSize[2];
   }

   final int getHeight() {
      return this.source.frameSize[3];
   }

   final int getSize() {
      // Counts the frames in the source while no pixel data is held, otherwise the pixel bytes.
      return this.pixelData == null?this.source.noFrames:this.pixelData.length;
   }

   public final String toString() {
      // Appends the source sheet on a new line after the inherited description.
      return (new StringBuffer(String.valueOf(super.toString()))).append("\n").append(this.source).toString();
   }
}
