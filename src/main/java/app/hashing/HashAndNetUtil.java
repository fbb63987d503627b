/*
 * Groups static helpers: version comparison, picking a local IPv4 address on a physical-looking
 * interface, SHA-1 to lowercase hex (plain and salted), UTF-8 encoding and decoding, URL encoding,
 * and a 64-bit string hash from Hash64Util. The SHA-1 helpers share one lazily created
 * MessageDigest.
 */
package app.hashing;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;

public class HashAndNetUtil {
  /**
   * Created on the first getSha1Digest call and reused by every sha1 call after that.
   */
  private static MessageDigest sha1Digest;
  private static final Charset utf8Charset = Charset.forName("utf-8");

  /**
   * Compares two dot-delimited version numbers for which is newer. e.g. 0.4.2 < 0.13.1.5
   */
  public static int compareVersions(String a, String b) {
    // Reference equality covers the case where both are null; a null version ranks older than any
    // non-null one.
    if (a == b) return 0;
    if (a == null) return -1;
    if (b == null) return 1;

    String[] aParts = a.split("\\.");
    String[] bParts = b.split("\\.");

    for (int i = 0; i < 4; i++) {
      if (aParts.length == i || bParts.length == i) {
        return aParts.length - bParts.length;
      }

      int a1 = Integer.valueOf(aParts[i]);
      int b1 = Integer.valueOf(bParts[i]);
      if (a1 != b1) return a1 - b1;
    }

    return 0;
  }

  /**
   * Keeps the given address if its interface passes isUsableInterface. Otherwise it takes the
   * first IPv4 address of the first usable interface in enumeration order. A SocketException, or
   * no match, ends in InetAddress.getLocalHost.
   */
  public static InetAddress findLocalAddress(InetAddress fallback) throws UnknownHostException {
    try {
      if (fallback != null && isUsableInterface(NetworkInterface.getByInetAddress(fallback))) {
        return fallback;
      }

      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface next = networkInterfaces.nextElement();
        if (!isUsableInterface(next)) continue;

        InetAddress addr = firstIpv4Address(next);
        if (addr != null) return addr;
      }
    } catch (SocketException e) {
      // ignore
    }
    return InetAddress.getLocalHost();
  }

  protected static InetAddress firstIpv4Address(NetworkInterface networkInterface) {
    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
    while (inetAddresses.hasMoreElements()) {
      InetAddress inetAddress = inetAddresses.nextElement();
      if (inetAddress instanceof Inet4Address)
        return inetAddress;
    }

    // null makes findLocalAddress move on to the next interface.
    return null;
  }

  protected static boolean isUsableInterface(NetworkInterface networkInterface) throws SocketException {
    // null covers an address that getByInetAddress maps to no interface. Down, loopback and
    // virtual sub-interfaces are dropped before the name is checked.
    if (networkInterface == null || !networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual())
      return false;

    String displayName = networkInterface.getDisplayName();
    // Lowercasing lets the substring checks match any case; an interface with no display name
    // counts as unusable.
    if (displayName != null) displayName = displayName.toLowerCase(Locale.getDefault());
    return
      displayName != null &&
        !displayName.contains("virtual") &&
        !displayName.contains("docker") &&
        !displayName.contains("vmnet") &&
        !displayName.contains("tun") &&
        !displayName.contains("vpn");
  }

  public static MessageDigest getSha1Digest() {
    if (sha1Digest == null) {
      try {
        // On NoSuchAlgorithmException the field stays null and creation is tried again on the next
        // call.
        sha1Digest = MessageDigest.getInstance("SHA");
      } catch (NoSuchAlgorithmException e) {
        // ignore
      }
    }
    return sha1Digest;
  }

  public static byte[] encodeUtf8(String str) {
    ByteBuffer converted = utf8Charset.encode(str);
    byte[] bs = new byte[converted.limit()];
    // Copies only up to limit because the encoder's backing array can be longer than the encoded
    // bytes.
    System.arraycopy(converted.array(), 0, bs, 0, bs.length);
    return bs;
  }

  public static byte[] sha1(byte[] input) {
    MessageDigest digest = getSha1Digest();
    // The lock makes callers take turns with the shared digest; digest(input) also resets it for
    // the next caller.
    synchronized (digest) {
      return digest.digest(input);
    }
  }

  public static String sha1Hex(String src) {
    byte[] result = sha1(encodeUtf8(src));

    // convert to base16 hex in lowercase
    StringBuilder sb = new StringBuilder(result.length * 2);
    for (byte b : result) {
      // For a byte, %02x prints two lowercase hex digits even when the byte is negative, so the
      // 20-byte result becomes 40 characters.
      sb.append(String.format("%02x", b));
    }

    return sb.toString();
  }

  public static String saltedHashHex(String password, String salt) {
    // The password is lowercased with the English locale first, so passwords differing only in
    // case give the same hash. That hex string plus the salt is then hashed again.
    String hashedPwd = sha1Hex(password.toLowerCase(Locale.ENGLISH));
    return sha1Hex(hashedPwd + salt);
  }

  public static String urlEncode(String str) {
    try {
      // URLEncoder turns spaces into + and a literal plus into %2B, so every + left is a space and
      // becomes %20.
      return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String decodeUtf8(byte[] b) {
    return utf8Charset.decode(ByteBuffer.wrap(b)).toString();
  }

  public static boolean isNullOrEmpty(String str) {
    return str == null || str.equals("");
  }

  public static long hash64(String str) {
    return Hash64Util.hashString(str);
  }
}
