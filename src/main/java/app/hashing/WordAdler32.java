/*
 * Runs an Adler-style sum over little-endian 32-bit words: v1 adds the words, v2 adds each running
 * v1, both mod 2^32. getValue puts v2 in the high half and v1 in the low half.
 */
package app.hashing;

import java.util.zip.Checksum;

public class WordAdler32 implements Checksum, LongChecksum {
  private long v1 = 0;
  private long v2 = 0;

  @Override
  public long getValue() {
    return v2 << 32 | v1;
  }

  @Override
  public void reset() {
    v1 = 0;
    v2 = 0;
  }

  @Override
  public void update(int i) {
    v1 = (v1 + i) & 0xFFFFFFFFL;
    v2 = (v2 + v1) & 0xFFFFFFFFL;
  }

  @Override
  public void update(byte[] b, int off, int len) {
    // A final group of 1 to 3 bytes leaves its upper bytes zero, e.g. bytes 01 02 form the word
    // 0x0201.
    for (int i = off; i < off + len; i += 4) {
      int v = b[i] & 0xFF;
      if (i + 1 < off + len) v |= (b[i + 1] & 0xFF) << 8;
      if (i + 2 < off + len) v |= (b[i + 2] & 0xFF) << 16;
      if (i + 3 < off + len) v |= (b[i + 3] & 0xFF) << 24;

      v1 = (v1 + v) & 0xFFFFFFFFL;
      v2 = (v2 + v1) & 0xFFFFFFFFL;
    }
  }
}
