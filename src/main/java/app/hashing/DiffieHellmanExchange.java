/*
 * Runs one side of a Diffie-Hellman key agreement over a fixed prime and generator.
 * generatePublicKey makes a fresh key pair, arms the key agreement with its private key and
 * returns the encoded public key to send; computeSharedSecret parses the peer's public key and
 * returns the first 16 bytes of the agreed secret. The calls must come in that order. All
 * instances share one random source.
 */
package app.hashing;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;

public class DiffieHellmanExchange {
  public static SecureRandom random;
  public static BigInteger defaultGenerator;
  public static BigInteger defaultPrime;

  static {
    random = new SecureRandom();
    defaultGenerator = new BigInteger("5");
    defaultPrime = new BigInteger("27129533286287287757050576772808512804953858008007504677070913395386892574299153102695577703594490193730530899408717368153408278662082563038350550620285251516140275027859683124900571094338588678949419015886957696569635565594375590268767061622511156337324949823784610401903291894581919630824389082740029641201223174051441127196881398238952724934689776441529892807039472737876680747118899915665284474263664987048506345931084783836510699626618788408125927659044034663701007589391778270881765206820698691627612138822566850463048394902907920048380769736870444057295922970641590251899063627182168680778323775293568786323083");
  }

  private final KeyFactory keyFactory;
  private final KeyPairGenerator keyPairGenerator;
  private final KeyAgreement keyAgreement;
  private KeyPair keyPair;
  public final BigInteger prime;
  public final BigInteger generator;

  public DiffieHellmanExchange() {
    this(defaultPrime, defaultGenerator);
  }

  /**
   * Only looks up the JCA services here; no key exists until generatePublicKey. A missing provider
   * surfaces as an unchecked RuntimeException.
   */
  public DiffieHellmanExchange(BigInteger prime, BigInteger generator) {
    try {
      this.prime = prime;
      this.generator = generator;

      keyPairGenerator = KeyPairGenerator.getInstance("DiffieHellman");
      keyFactory = KeyFactory.getInstance("DiffieHellman");
      keyAgreement = KeyAgreement.getInstance("DiffieHellman");
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Security exception", e);
    }
  }

  public byte[] generatePublicKey() {
    try {
      DHParameterSpec params = new DHParameterSpec(prime, generator);

      keyPairGenerator.initialize(params, random);

      // Each call replaces keyPair and re-initialises keyAgreement, so a later secret always pairs
      // with the most recently returned public key.
      keyPair = keyPairGenerator.generateKeyPair();
      keyAgreement.init(keyPair.getPrivate());

      return keyPair.getPublic().getEncoded();
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Security exception", e);
    }
  }

  public byte[] computeSharedSecret(byte[] key) {
    try {
      X509EncodedKeySpec remoteKeySpec = new X509EncodedKeySpec(key);
      PublicKey otherKey = keyFactory.generatePublic(remoteKeySpec);
      // lastPhase is true because a two-party agreement has only this one phase. Without an
      // earlier generatePublicKey the agreement is uninitialised, and doPhase throws
      // IllegalStateException, which is not caught here.
      keyAgreement.doPhase(otherKey, true);

      byte[] sharedKey = keyAgreement.generateSecret();
      // copyOf keeps the first 16 bytes of the secret.
      return Arrays.copyOf(sharedKey, 16);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Security exception", e);
    }
  }
}
