/*
 * Loads a packed resource file from the classpath into an in-memory table of sprite sheets and raw
 * byte arrays keyed by a one-byte id, and drives a percentage progress screen while doing so. load
 * reads a header and a directory, then each entry's payload in directory order. Every stream
 * helper reports the bytes it consumes to updateProgress, which only counts once startProgress has
 * set a positive total. finishLoad clears that total and restores the game state saved before the
 * load.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

final class ResourceLoader
{
  /**
   * Total bytes expected for the progress bar; -1, or any value not above zero, means progress is
   * not tracked and updateProgress ignores the bytes read.
   */
  private static int progressTotal = -1;
  private static int progressDone = 0;
  private String loadedName = null;
  private Hashtable entries = null;
  public static int savedState;

  static final short unsignedByte(byte b)
  {
    // Maps a signed byte to 0..255, e.g. -1 becomes 255.
    if (b < 0)
      return (short)(b + 256);
    return b;
  }

  static final int readIntAt(byte[] array, int index)
  {
    // Big-endian: bytes 00 00 01 02 starting at index give 258. index+3 must lie inside the array.
    return unsignedByte(array[(index++)]) << 24 | unsignedByte(array[(index++)]) << 16 | unsignedByte(array[(index++)]) << 8 | unsignedByte(array[index]);
  }

  static final int readInt(InputStream istream)
    throws IOException
  {
    updateProgress(4);
    return (istream.read() & 0xFF) << 24 | (istream.read() & 0xFF) << 16 | (istream.read() & 0xFF) << 8 | istream.read() & 0xFF;
  }

  static final int readUnsignedShort(InputStream istream)
    throws IOException
  {
    updateProgress(2);
    return (istream.read() & 0xFF) << 8 | istream.read() & 0xFF;
  }

  static final short readUnsignedByte(InputStream istream)
    throws IOException
  {
    updateProgress(1);
    // At end of stream this returns -1 rather than a byte value.
    return (short)istream.read();
  }

  static final int readFully(InputStream istream, byte[] buffer, int offset, int amount)
    throws IOException
  {
    int amountRead = 0;
    while (true)
    {
      int bytesLeft = amount - amountRead;
      // Reads at most 1024 bytes per call; e.g. an amount of 2500 takes reads of 1024, 1024 and
      // 452 when the stream delivers full chunks.
      if (bytesLeft > 1024)
        bytesLeft = 1024;
      int nextRead = istream.read(buffer, offset, bytesLeft);
      // Stops early at end of stream or on a zero-length read, so callers must compare the
      // returned count with amount.
      if (nextRead < 1)
        break;
      amountRead += nextRead;
      offset += nextRead;

      updateProgress(nextRead);

      if (amountRead >= amount)
        break;
    }
    return amountRead;
  }

  static final void skipFully(InputStream istream, int amount)
    throws IOException
  {
    int amountSkipped = 0;
    while (true)
    {
      int nextSkip = (int)istream.skip(amount - amountSkipped);
      // A skip of zero ends the loop, so fewer than amount bytes may be skipped without any error.
      if (nextSkip < 1)
        break;
      amountSkipped += nextSkip;

      updateProgress(nextSkip);

      if (amountSkipped >= amount)
        break;
    }
  }

  final void release()
  {
    this.entries = null;
    this.loadedName = null;
    System.gc();
  }

  final void load(String name, boolean showProgress)
    throws IOException
  {
    // Reloading the file already held does nothing; any other name first drops the previous table.
    if (name.equals(this.loadedName))
      return;
    release();
    InputStream istream = name.getClass().getResourceAsStream(name);
    if (istream == null) {
      throw new IOException(new StringBuffer(String.valueOf(name)).append(" not found").toString());
    }

    // Layout: a 4-byte directory size, a 2-byte entry count, the directory of 6-byte records
    // (4-byte size, type byte, id byte), then each payload in directory order.
    int directorySize = readInt(istream);
    int nEntries = readUnsignedShort(istream);

    byte[] directory = new byte[directorySize];
    if (readFully(istream, directory, 0, directorySize) != directorySize) {
      throw new IOException();
    }
    int index = 0;

    // Without a progress screen, finishLoad runs now with the current state saved. That leaves
    // progressTotal at -1, so the reads below update nothing and the final finishLoad restores the
    // same state.
    if (showProgress)
    {
      int totalSpriteSize = sumEntrySizes(directory);

      startProgress(totalSpriteSize);
    }
    else {
      savedState = GameView.state;
      finishLoad();
    }

    this.entries = new Hashtable(nEntries);
    for (int i = 0; i < nEntries; i++)
    {
      int size = readIntAt(directory, index);
      index += 4;
      // Type and id are read as signed bytes, so ids range from -128 to 127; a repeated id
      // replaces the earlier entry.
      int type = directory[(index++)];
      int id = directory[(index++)];
      switch (type)
      {
      case 5:
    	  // Type 5 payloads are handed to SpriteSheet with the stream at their start; the next
    	  // entry is read from wherever SpriteSheet leaves the stream.
    	  SpriteSheet sprite = new SpriteSheet(istream, size);
          this.entries.put(new Integer(id), sprite);
          System.gc();
          break;
      default:
        // Every other type is kept as a raw byte array of the size given in the directory.
        byte[] data = new byte[size];
        readFully(istream, data, 0, data.length);
        this.entries.put(new Integer(id), data);
      }
    }

    istream.close();

    finishLoad();
  }

  private static int sumEntrySizes(byte[] array)
  {
    int totalSize = 0;
    for (int i = 0; i < array.length; ) {
      int nBytes = readIntAt(array, i);
      totalSize += nBytes;
      // Each directory record is 6 bytes and only its leading size counts, e.g. records with sizes
      // 100 and 50 give 150. The total covers payloads only, so the header and directory reads do
      // not advance the bar.
      i += 6;
    }

    return totalSize;
  }

  final SpriteSheet getSprite(int id)
  {
    // An id that holds raw bytes instead of a sprite fails this cast with ClassCastException.
    SpriteSheet ret = (SpriteSheet)this.entries.get(new Integer(id));
    if (ret == null)
      throw new RuntimeException(new StringBuffer("sprite #").append(id).append(" not loaded").toString());
    return ret;
  }

  static final void startProgress(int totalSpriteSize)
  {
    try
    {
      Dialog.values = FontLayout.layoutText(LanguageStrings.getText(0), 0);
      progressTotal = totalSpriteSize;
      progressDone = 0;
      savedState = GameView.state;
      GameView.state = 3;
    } catch (Exception e) {
      System.out.println("der var ikke loaded noget sprog endnu!!!");
      Dialog.values = FontLayout.layoutText("Please Wait", 0);

      progressTotal = totalSpriteSize;
      progressDone = 0;

      savedState = GameView.state;

      GameView.state = 3;
    }
  }

  private static void finishLoad() {
    System.out.println();
    progressTotal = -1;

    GameView.showProgress = false;
    GameView.state = savedState;
  }

  private static void updateProgress(int amount)
  {
    if (progressTotal > 0) {
      progressDone += amount;
      // Integer percentage, e.g. 500 of 2000 bytes gives 25. The screen is redrawn only when that
      // number changes.
      int progress = progressDone * 100 / progressTotal;
      if (progress != GameView.getProgress()) {
        GameView.setProgress(progress, true);
        GameView.render();
      }
    }
  }
}
