/*
 * Converts key bytes to Base64 text and back with Android's Base64, where the flags choose the
 * encoding variant.
 */
package app.hashing;

import android.util.Base64;

/**
 * Text form of the public keys exchanged in the connect handshake.
 */
public class CryptoUtil {
  public static String encodeKey(byte[] key, int flags) {
    return Base64.encodeToString(key, flags);
  }

  public static byte[] decodeKey(String text, int flags) {
    return Base64.decode(text, flags);
  }
}
