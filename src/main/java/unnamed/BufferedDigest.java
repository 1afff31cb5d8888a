package unnamed;

/**
 * A Buffered Digest (Block Digest) that uses a block size of four bytes and processes the blocks in
 * 32 bit chunks.
 */
public abstract class BufferedDigest implements Digest {
  public final byte[] buffer = new byte[4];
  public int bufferPos = 0;
  public long totalBytes;

  /** Update the digest with the given byte (increases totalBytes). */
  @Override
  public void updateByte(byte b) {
    buffer[bufferPos++] = b;
    if (bufferPos == buffer.length) {
      processBlock(buffer, 0);
      bufferPos = 0;
    }
    totalBytes += 1;
  }

  /** Finish this round of buffered updates. */
  public void finish() {
    // bitLength is taken before padding, because padding goes through updateByte and raises
    // totalBytes.
    long bitLength = totalBytes << 3;
    // Pads with 0x80 and then zeros until the word is full. For example, after 5 bytes bufferPos
    // is 1, so 0x80 and two zeros are added. An empty buffer gets a whole word of padding.
    for (byte b = (byte) 128; ; b = 0) {
      updateByte(b);
      if (bufferPos == 0) {
        break;
      }
    }
    processLength(bitLength);
    finishBlock();
  }

  /** Process the length. */
  public abstract void processLength(long length);

  /** Finish the block. */
  public abstract void finishBlock();

  public abstract void processBlock(byte[] in, int inOff);

  /** Reset the Buffered Digest for a new round of calculations. */
  @Override
  public void reset() {
    totalBytes = 0;
    bufferPos = 0;
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = 0;
    }
  }

  @Override
  public void update(byte[] in, int inOff, int len) {
    // Negative lengths are treated as zero.
    len = Math.max(0, len);

    // Fill the current word
    int i = 0;
    // The partial word is filled first so that later words are read in step with the buffer.
    if (bufferPos != 0) {
      for (; ; ) {
        if (i >= len) {
          break;
        }
        buffer[bufferPos++] = in[i + inOff];
        i++;
        if (bufferPos == 4) {
          processBlock(buffer, 0);
          bufferPos = 0;
          break;
        }
      }
    }

    // Process whole words.
    int limit = ((len - i) & ~3) + i;
    for (; i < limit; i += 4) {
      processBlock(in, inOff + i);
    }

    // Load in the remainders.
    while (i < len) {
      buffer[bufferPos++] = in[i + inOff];
      i++;
    }
    totalBytes += len;
  }
}
