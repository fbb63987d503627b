/*
 * XORs the input, read as big-endian 8-byte longs, into one accumulator; single-int updates throw
 * UnsupportedOperationException.
 */
package app.hashing;

import java.nio.ByteBuffer;

public class XorLongChecksum implements LongChecksum {
  private long accum = 0;

  @Override
  public long getValue() {
    return accum;
  }

  @Override
  public void reset() {
    accum = 0;
  }

  @Override
  public void update(int b) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void update(byte[] b, int off, int len) {
    // A wrapped ByteBuffer reads big-endian by default, so bytes 01..08 xor in as
    // 0x0102030405060708.
    ByteBuffer buf = ByteBuffer.wrap(b, off, len);

    while (buf.remaining() >= 8) {
      accum ^= buf.getLong();
    }
    // the last one to seven bytes count as a long padded with zeros
    for (int shift = 56; buf.hasRemaining(); shift -= 8) {
      accum ^= (buf.get() & 0xFFL) << shift;
    }
  }
}
