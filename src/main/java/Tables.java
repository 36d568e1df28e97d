/**
 * Shared constant tables.
 */
final class Tables {
    /**
     * The empty rectangle SpriteSheet.getFrameRect returns for glyph 0.
     */
    static final short[] defaultRect = new short[4];
}
