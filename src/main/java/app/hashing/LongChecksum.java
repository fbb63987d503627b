/*
 * Adds no members to Checksum; implementers return a full 64-bit getValue.
 */
package app.hashing;

import java.util.zip.Checksum;

public interface LongChecksum extends Checksum {
}
