/*
 * Builds an image sheet from one sequential stream. The header gives the frame count, a default
 * size and tagged chunks: dock point, vector flag, tile size, collision points, shared image bytes
 * and a clip table. Each frame then carries its offset, its own tagged chunks and stored image
 * bytes. Those bytes are wrapped into a complete PNG and decoded, except that a tiled sheet stores
 * one image, which the vector flag then cuts into frames. getFrameRect and drawFrame address
 * frames by a 1-based glyph, where 0 means none.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {

    /**
     * Placed before every frame's stored bytes ahead of decoding.
     */
    private static final byte PNG_SIGNATURE[] = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Appended after every frame's stored bytes. Its first four bytes stay zero and the static
     * block fills the rest.
     */
    private static final byte PNG_EOF[] = new byte[12];

    static {
        PNG_EOF[4] = 73;
        PNG_EOF[5] = 69;
        PNG_EOF[6] = 78;
        PNG_EOF[7] = 68;
        PNG_EOF[8] = -82;
        PNG_EOF[9] = 66;
        PNG_EOF[10] = 96;
        PNG_EOF[11] = -126;
    }
    /**
     * One image per frame, or a single image when the sheet is tiled and not vector.
     */
    Image[] img = null;
    /**
     * Default {0, 0, width, height}, returned for frames without their own rectangle.
     */
    short[] frameSize = null;
    /**
     * Per frame {x offset, y offset, width, height}, or null when the frame uses frameSize.
     */
    short[][] frameRect = null;
    /**
     * Per frame, four bytes taken from the frame's tag-1 chunk or else from the header's. It stays
     * null when neither exists.
     */
    short[][] dockPoint = null;
    byte[][] clips = null;
    byte[] clipIds = null;
    short[][] collideRect = null;
    short[][][] frameCollide = null;
    /**
     * Read as one unsigned byte, so a sheet has at most 255 frames.
     */
    int noFrames = 0;
    short tileSize[] = null;

    /**
     * Every read advances the same stream, so the header and frame chunks are consumed strictly in
     * order. Tags with no case are skipped by their declared length. Any IOException from the
     * reader propagates.
     */
    SpriteSheet(InputStream inputstream, int size)
            throws IOException {
        noFrames = ResourceLoader.readUnsignedByte(inputstream);
        short[] defaultSize = new short[4];
        defaultSize[2] = (short) ResourceLoader.readUnsignedShort(inputstream);
        defaultSize[3] = (short) ResourceLoader.readUnsignedShort(inputstream);
        frameSize = defaultSize;
        // Reused: first as the header chunk count, later as each frame's chunk count.
        short maxClips = (short) ResourceLoader.readUnsignedByte(inputstream);
        byte[] atlasData = null;
        short[] globalDock = null;
        boolean isVector = false;
        int customFrameSize = 0;
        int customClipSize = 0;
        for (int chunk = 0; chunk < maxClips; chunk++) {
            byte chunkTag = (byte) inputstream.read();
            // Non-negative tags carry a one-byte length and negative tags a two-byte length.
            int chunkLength = chunkTag >= 0 ? (ResourceLoader.readUnsignedByte(inputstream)) : (ResourceLoader.readUnsignedShort(inputstream));
            switch (chunkTag) {
                case 1:
                    globalDock = new short[]{
                        (short) ResourceLoader.readUnsignedByte(inputstream), (short) ResourceLoader.readUnsignedByte(inputstream),
                        (short) ResourceLoader.readUnsignedByte(inputstream), (short) ResourceLoader.readUnsignedByte(inputstream)
                    };
                    break;
                case 5:
                    isVector = true;
                    break;
                case 3:
                    tileSize = new short[2];
                    tileSize[0] = ResourceLoader.readUnsignedByte(inputstream);
                    tileSize[1] = ResourceLoader.readUnsignedByte(inputstream);
                    break;
                case 2:
                    // One point per two bytes of length, e.g. length 8 gives 4 points.
                    collideRect = new short[chunkLength / 2][2];
                    for (int point = 0; point < collideRect.length; point++) {
                        collideRect[point][0] = (short) ResourceLoader.readUnsignedByte(inputstream);
                        collideRect[point][1] = (short) ResourceLoader.readUnsignedByte(inputstream);
                    }
                    break;
                case -2:
                    atlasData = new byte[chunkLength];
                    ResourceLoader.readFully(inputstream, atlasData, 0, atlasData.length);
                    break;
                // Clip table: a count, then for each clip an id and a length byte. A length of 0
                // leaves that clip null.
                case -1:
                    short clipCount = (short) ResourceLoader.readUnsignedByte(inputstream);
                    clipIds = new byte[clipCount];
                    clips = new byte[clipCount][];
                    for (int clip = 0; clip < clipCount; clip++) {
                        clipIds[clip] = (byte) ResourceLoader.readUnsignedByte(inputstream);
                        if ((customFrameSize = (short) ResourceLoader.readUnsignedByte(inputstream)) > 0) {
                            clips[clip] = new byte[customFrameSize];
                            ResourceLoader.readFully(inputstream, clips[clip], 0, clips[clip].length);
                        } else clips[clip] = null;
                    }
                    break;
                default:
                    ResourceLoader.skipFully(inputstream, chunkLength);
                    break;
            }
        }
        // Tiled non-vector sheets keep only the first decoded image.
        img = new Image[(tileSize != null) && (!isVector) ? 1 : noFrames];
        frameRect = new short[noFrames][];
        for (int glyph = 0; glyph < frameRect.length; glyph++)
            frameRect[glyph] = null;
        for (int frame = 0; frame < noFrames; frame++) {
            short offsetX = (short) ResourceLoader.readUnsignedByte(inputstream);
            short offsetY = (short) ResourceLoader.readUnsignedByte(inputstream);
            // Non-zero offsets create a rectangle whose width and height stay 0 until a tag-4
            // chunk or the decoded image fills them.
            if ((offsetX | offsetY) != 0) {
                short[] frameXywh = new short[4];
                frameXywh[0] = offsetX;
                frameXywh[1] = offsetY;
                frameRect[frame] = frameXywh;
            }

            short[] dockPoint = null;
            maxClips = (short) ResourceLoader.readUnsignedByte(inputstream);
            for (int frameChunk = 0; frameChunk < maxClips; frameChunk++) {
                byte frameTag = (byte) inputstream.read();
                // Same length rule as the header chunks.
                customClipSize = frameTag >= 0 ? (ResourceLoader.readUnsignedByte(inputstream)) : (ResourceLoader.readUnsignedShort(inputstream));
                switch (frameTag) {
                    case 1:
                        dockPoint = new short[]{
                            (short) ResourceLoader.readUnsignedByte(inputstream), (short) ResourceLoader.readUnsignedByte(inputstream),
                            (short) ResourceLoader.readUnsignedByte(inputstream), (short) ResourceLoader.readUnsignedByte(inputstream)
                        };
                        break;
                    case 4:
                        short W = (short) ResourceLoader.readUnsignedByte(inputstream);
                        short H = (short) ResourceLoader.readUnsignedByte(inputstream);
                        if (frameRect[frame] == null) {
                            short[] siz = new short[4];
                            siz[2] = W;
                            siz[3] = H;
                            frameRect[frame] = siz;
                        } else {
                            frameRect[frame][2] = W;
                            frameRect[frame][3] = H;
                        }
                        break;
                    case 2:
                        short[][] cr = new short[customClipSize / 2][2];
                        for (int point = 0; point < cr.length; point++) {
                            cr[point][0] = (short) ResourceLoader.readUnsignedByte(inputstream);
                            cr[point][1] = (short) ResourceLoader.readUnsignedByte(inputstream);
                        }
                        if (frameCollide == null) {
                            frameCollide = new short[noFrames][][];
                            for (int point = 0; point < frameCollide.length; point++)
                                frameCollide[frame] = null;
                        }
                        frameCollide[frame] = cr;
                        break;
                    default:
                        ResourceLoader.skipFully(inputstream, customClipSize);
                        break;
                }
            }
            // A frame's own dock point overrides the header's. The array is allocated only when
            // some dock point exists.
            if ((dockPoint != null) || (globalDock != null)) {
                if (this.dockPoint == null) {
                    this.dockPoint = new short[noFrames][];
                    for (int glyph = 0; glyph < noFrames; glyph++) {
                        this.dockPoint[glyph] = null;
                    }
                }
                this.dockPoint[frame] = ((dockPoint != null) ? dockPoint : globalDock);
            }
            // Image bytes are read for every frame unless the sheet is tiled, in which case only
            // frame 0 has them.
            if ((tileSize == null) || (frame == 0)) {
                // Rebuild a complete PNG: signature, stored header, shared chunk data, stored rest, IEND
                int frmDataSize = 0;
                frmDataSize = ResourceLoader.readInt(inputstream);
                // Example: frmDataSize 300 with 100 shared bytes gives 420 bytes in order: 8
                // signature, the first 25 stored bytes, the 100 shared bytes, the remaining 275
                // stored bytes, then the 12-byte trailer.
                byte[] frmData = new byte[frmDataSize + PNG_SIGNATURE.length + PNG_EOF.length + (atlasData != null ? atlasData.length : 0)];
                System.arraycopy(PNG_SIGNATURE, 0, frmData, 0, PNG_SIGNATURE.length);
                int off = PNG_SIGNATURE.length;
                ResourceLoader.readFully(inputstream, frmData, off, 25);
                off += 25;
                if (atlasData != null) {
                    System.arraycopy(atlasData, 0, frmData, off, atlasData.length);
                    off += atlasData.length;
                }
                ResourceLoader.readFully(inputstream, frmData, off, frmDataSize - 25);
                System.arraycopy(PNG_EOF, 0, frmData, off + (frmDataSize - 25), PNG_EOF.length);
                img[frame] = Image.createImage(frmData, 0, frmData.length);
                // For untiled sheets, the decoded image size replaces any tag-4 size whenever the
                // frame has offsets or differs from frameSize.
                if ((tileSize == null) && (((frameRect[frame] != null) || (img[frame].getWidth() != frameSize[2])) || (img[frame].getHeight() != frameSize[3]))) {
                    if (frameRect[frame] == null) {
                        short[] frm = new short[4];
                        frm[2] = (short) img[frame].getWidth();
                        frm[3] = (short) img[frame].getHeight();
                        frameRect[frame] = frm;
                    } else {
                        frameRect[frame][2] = (short) img[frame].getWidth();
                        frameRect[frame][3] = (short) img[frame].getHeight();
                    }

                }
            }
        }
        // Cuts the single image into frames in row-major order. Columns are the image width
        // divided by tileSize[0]; e.g. width 64 and tile 16 give 4 columns, so glyph 5 starts at
        // (16, 16). Each frame needs a frameRect for its size. Clearing tileSize afterward lets
        // drawFrame take its normal path.
        if ((tileSize != null) && (isVector)) {
            Image srcImg = img[0];
            for (int glyph = 0; glyph < noFrames; glyph++) {
                int im = srcImg.getWidth() / tileSize[0];
                int x = glyph % im * tileSize[0];
                int y = glyph / im * tileSize[1];
                img[glyph] = Image.createImage(srcImg, x, y, frameRect[glyph][2], frameRect[glyph][3], 0);
            }
            tileSize = null;
        }
    }

    /**
     * Glyph 0 returns Tables.defaultRect. A negative glyph maps to the same frame as its positive
     * value, e.g. -3 and 3 both use frame 2. A frame without its own rectangle falls back to
     * frameSize.
     */
    final short[] getFrameRect(int glyph) {
        if (glyph == 0) {
            return Tables.defaultRect;
        }
        int frmNo = 0;
        if (glyph > 0) frmNo = glyph - 1;
        else frmNo = -glyph - 1;
        short[] rect = null;
        if ((frameRect != null) && ((rect = frameRect[frmNo]) != null)) {
            return rect;
        }
        return this.frameSize;
    }

    final void drawFrame(Graphics graphics, int x, int y, int glyph, boolean flipHorizontal) {
        // glyph is 1-based; 0 draws nothing.
        if (glyph == 0) {
            return;
        }
        short glyphRect[] = getFrameRect(glyph);
        int frame = glyph - 1;
        // Only untiled sheets are drawn. A sheet that still has tileSize prints a message and
        // draws nothing.
        if (tileSize == null) {
            if (flipHorizontal) {
                // TRANS_MIRROR mirrors horizontally, so the offset is taken from the right of
                // frameSize. With width 32, offset 4 and frame width 20, the frame is drawn at x +
                // 8.
                graphics.drawRegion(img[frame], 0, 0, glyphRect[2], glyphRect[3], Sprite.TRANS_MIRROR, x + ((frameSize[2] - (glyphRect[0] + glyphRect[2]))), y + glyphRect[1], 0);
            } else {
                // Unflipped frames are placed at their stored offsets from (x, y), with anchor 0
                // meaning top-left.
                graphics.drawImage(img[frame], x + glyphRect[0], y + glyphRect[1], 0);
            }
            return;
        }

        System.out.println("TEGNER MED DEN FORKERTE METODE!!!");
    }
}
