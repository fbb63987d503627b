/*
 * Hashes a byte range to a 64-bit value with seed 0 for strings. Whole 16-byte blocks are read
 * little-endian into two 64-bit lanes, h1 and h2, which mix into each other. Any 1 to 15 leftover
 * bytes are then folded in, the length is mixed in, both lanes are avalanched, and their sum is
 * returned.
 */
package app.hashing;

public class Hash64Util {
  public static long hashString(String str) {
    // getBytes with no argument uses the platform default charset, so the bytes hashed for a
    // string follow that setting.
    byte[] bytes = str.getBytes();
    return hash(bytes, 0, bytes.length, 0);
  }

  /**
   * Reads input[offset] through input[offset+length-1], so the caller must keep that range inside
   * the array. Length 0 skips the block loop and the tail, leaving only finalization of the seed.
   */
  public static long hash(byte[] input, int offset, int length, long seed) {
    // Murmur3-style 128-bit mixing over 16-byte blocks, folded into 64 bits.
    final long C1 = 0x87c37b91114253d5L;
    final long C2 = 0x4cf5ad432745937fL;

    // Whole 16-byte blocks: e.g. length 37 gives 2 blocks (32 bytes) and a 5-byte tail (37 & 15).
    int nblocks = length >> 4;
    long h1 = seed;
    long h2 = seed;

    for (int i = 0; i < nblocks; i++) {
      int index = offset + (i * 16);
      // Masking with 0xFF makes each byte contribute 0..255, so a byte like -1 adds 0xFF rather
      // than a sign-extended value.
      long k1 = ((long)(input[index+0] & 0xFF)) +
              (((long)(input[index+1] & 0xFF)) << 8) +
              (((long)(input[index+2] & 0xFF)) << 16) +
              (((long)(input[index+3] & 0xFF)) << 24) +
              (((long)(input[index+4] & 0xFF)) << 32) +
              (((long)(input[index+5] & 0xFF)) << 40) +
              (((long)(input[index+6] & 0xFF)) << 48) +
              (((long)(input[index+7] & 0xFF)) << 56);
      long k2 = ((long)(input[index+8] & 0xFF)) +
              (((long)(input[index+9] & 0xFF)) << 8) +
              (((long)(input[index+10] & 0xFF)) << 16) +
              (((long)(input[index+11] & 0xFF)) << 24) +
              (((long)(input[index+12] & 0xFF)) << 32) +
              (((long)(input[index+13] & 0xFF)) << 40) +
              (((long)(input[index+14] & 0xFF)) << 48) +
              (((long)(input[index+15] & 0xFF)) << 56);

      k1 *= C1;
      k1 = Long.rotateLeft(k1, 31);
      k1 *= C2;
      h1 ^= k1;

      // Adding the other lane into each one means both halves depend on every block processed so
      // far.
      h1 = Long.rotateLeft(h1, 27);
      h1 += h2;
      h1 = h1 * 5 + 0x52dce729;

      k2 *= C2;
      k2 = Long.rotateLeft(k2, 33);
      k2 *= C1;
      h2 ^= k2;

      h2 = Long.rotateLeft(h2, 31);
      h2 += h1;
      h2 = h2 * 5 + 0x38495ab5;
    }

    int tailIndex = offset + (nblocks * 16);
    long k1 = 0;
    long k2 = 0;
    // Cases fall through with no break: a tail of n bytes enters at case n and collects every
    // lower byte too. Bytes 9 to 15 finish in k2 before bytes 1 to 8 go to k1; a zero-length tail
    // matches no case.
    switch (length & 15) {
      case 15:
        k2 ^= ((long) input[tailIndex + 14]) << 48;
      case 14:
        k2 ^= ((long) input[tailIndex + 13]) << 40;
      case 13:
        k2 ^= ((long) input[tailIndex + 12]) << 32;
      case 12:
        k2 ^= ((long) input[tailIndex + 11]) << 24;
      case 11:
        k2 ^= ((long) input[tailIndex + 10]) << 16;
      case 10:
        k2 ^= ((long) input[tailIndex + 9]) << 8;
      case 9:
        k2 ^= ((long) input[tailIndex + 8]) << 0;
        k2 *= C2;
        k2 = Long.rotateLeft(k2, 33);
        k2 *= C1;
        h2 ^= k2;
      case 8:
        k1 ^= ((long) input[tailIndex + 7]) << 56;
      case 7:
        k1 ^= ((long) input[tailIndex + 6]) << 48;
      case 6:
        k1 ^= ((long) input[tailIndex + 5]) << 40;
      case 5:
        k1 ^= ((long) input[tailIndex + 4]) << 32;
      case 4:
        k1 ^= ((long) input[tailIndex + 3]) << 24;
      case 3:
        k1 ^= ((long) input[tailIndex + 2]) << 16;
      case 2:
        k1 ^= ((long) input[tailIndex + 1]) << 8;
      case 1:
        k1 ^= ((long) input[tailIndex]);
        k1 *= C1;
        k1 = Long.rotateLeft(k1, 31);
        k1 *= C2;
        h1 ^= k1;
    }

    // finalization
    h1 ^= length;
    h2 ^= length;

    // Cross-adding the lanes before and after the avalanche lets each half influence the other;
    // only the final sum h1 + h2 leaves the method.
    h1 += h2;
    h2 += h1;

    // Xor-shift-multiply rounds spread every bit of each lane across all 64 output bits.
    h1 = (h1 ^ (h1 >>> 33)) * 0xff51afd7ed558ccdL;
    h1 = (h1 ^ (h1 >>> 33)) * 0xc4ceb9fe1a85ec53L;
    h1 = h1 ^ (h1 >>> 33);

    h2 = (h2 ^ (h2 >>> 33)) * 0xff51afd7ed558ccdL;
    h2 = (h2 ^ (h2 >>> 33)) * 0xc4ceb9fe1a85ec53L;
    h2 = h2 ^ (h2 >>> 33);

    h1 += h2;
    return h1;
  }
}
