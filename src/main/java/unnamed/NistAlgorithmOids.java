/*
 * Declares a tree of ObjectIdentifier constants for hash, AES and signature algorithms. The root
 * is built from a dotted string, and every other constant comes from calling branch on its parent
 * with one arc string. As interface fields they are implicitly public, static and final, and they
 * are set once, when the interface is initialised.
 */
package unnamed;

public abstract interface NistAlgorithmOids
{
  /**
   * Every other constant descends from this root through branch chains, so editing this string
   * shifts the whole tree.
   */
  static final ObjectIdentifier nistAlgorithms = new ObjectIdentifier("2.16.840.1.101.3.4");
  /**
   * Parents must stay declared above their children: a child placed earlier would reference its
   * parent before it is set, which the compiler rejects as an illegal forward reference.
   */
  static final ObjectIdentifier hashAlgs = nistAlgorithms.branch("2");
  static final ObjectIdentifier sha256 = hashAlgs.branch("1");
  static final ObjectIdentifier sha384 = hashAlgs.branch("2");
  static final ObjectIdentifier sha512 = hashAlgs.branch("3");
  static final ObjectIdentifier sha224 = hashAlgs.branch("4");
  static final ObjectIdentifier sha512_224 = hashAlgs.branch("5");
  static final ObjectIdentifier sha512_256 = hashAlgs.branch("6");
  static final ObjectIdentifier sha3_224 = hashAlgs.branch("7");
  static final ObjectIdentifier sha3_256 = hashAlgs.branch("8");
  static final ObjectIdentifier sha3_384 = hashAlgs.branch("9");
  static final ObjectIdentifier sha3_512 = hashAlgs.branch("10");
  /**
   * SHAKE and HMAC entries continue the same hash group at arcs 11 to 20 rather than opening a
   * separate branch.
   */
  static final ObjectIdentifier shake128 = hashAlgs.branch("11");
  static final ObjectIdentifier shake256 = hashAlgs.branch("12");
  static final ObjectIdentifier hmacSha3_224 = hashAlgs.branch("13");
  static final ObjectIdentifier hmacSha3_256 = hashAlgs.branch("14");
  static final ObjectIdentifier hmacSha3_384 = hashAlgs.branch("15");
  static final ObjectIdentifier hmacSha3_512 = hashAlgs.branch("16");
  static final ObjectIdentifier hmacSha512_224 = hashAlgs.branch("17");
  static final ObjectIdentifier hmacSha512_256 = hashAlgs.branch("18");
  static final ObjectIdentifier hmacSha224 = hashAlgs.branch("19");
  static final ObjectIdentifier hmacSha256 = hashAlgs.branch("20");
  /**
   * Arcs 1 to 8 list the modes in the order ECB, CBC, OFB, CFB, Wrap, GCM, CCM, WrapPad. The 192
   * and 256 sets repeat that order at 21 to 28 and 41 to 48, so a mode's arc is its base arc plus
   * 20 or 40, e.g. aes256Gcm is 6 + 40 = 46.
   */
  static final ObjectIdentifier aes = nistAlgorithms.branch("1");
  static final ObjectIdentifier aesEcb = aes.branch("1");
  static final ObjectIdentifier aesCbc = aes.branch("2");
  static final ObjectIdentifier aesOfb = aes.branch("3");
  static final ObjectIdentifier aesCfb = aes.branch("4");
  static final ObjectIdentifier aesWrap = aes.branch("5");
  static final ObjectIdentifier aesGcm = aes.branch("6");
  static final ObjectIdentifier aesCcm = aes.branch("7");
  static final ObjectIdentifier aesWrapPad = aes.branch("8");
  static final ObjectIdentifier aes192Ecb = aes.branch("21");
  static final ObjectIdentifier aes192Cbc = aes.branch("22");
  static final ObjectIdentifier aes192Ofb = aes.branch("23");
  static final ObjectIdentifier aes192Cfb = aes.branch("24");
  static final ObjectIdentifier aes192Wrap = aes.branch("25");
  static final ObjectIdentifier aes192Gcm = aes.branch("26");
  static final ObjectIdentifier aes192Ccm = aes.branch("27");
  static final ObjectIdentifier aes192WrapPad = aes.branch("28");
  static final ObjectIdentifier aes256Ecb = aes.branch("41");
  static final ObjectIdentifier aes256Cbc = aes.branch("42");
  static final ObjectIdentifier aes256Ofb = aes.branch("43");
  static final ObjectIdentifier aes256Cfb = aes.branch("44");
  static final ObjectIdentifier aes256Wrap = aes.branch("45");
  static final ObjectIdentifier aes256Gcm = aes.branch("46");
  static final ObjectIdentifier aes256Ccm = aes.branch("47");
  static final ObjectIdentifier aes256WrapPad = aes.branch("48");
  static final ObjectIdentifier signatureAlgs = nistAlgorithms.branch("3");
  /**
   * This is the same object as signatureAlgs, not a new branch, so the two names compare equal
   * even with ==.
   */
  static final ObjectIdentifier nistSignatureAlgs = signatureAlgs;
  /**
   * Arcs 1 to 12 come in runs of four (224, 256, 384, 512) for DSA, ECDSA and RSA in turn. Arcs 13
   * to 16 pair the two truncated SHA-512 variants with DSA, then with ECDSA.
   */
  static final ObjectIdentifier dsaWithSha3_224 = nistSignatureAlgs.branch("1");
  static final ObjectIdentifier dsaWithSha3_256 = nistSignatureAlgs.branch("2");
  static final ObjectIdentifier dsaWithSha3_384 = nistSignatureAlgs.branch("3");
  static final ObjectIdentifier dsaWithSha3_512 = nistSignatureAlgs.branch("4");
  static final ObjectIdentifier ecdsaWithSha3_224 = nistSignatureAlgs.branch("5");
  static final ObjectIdentifier ecdsaWithSha3_256 = nistSignatureAlgs.branch("6");
  static final ObjectIdentifier ecdsaWithSha3_384 = nistSignatureAlgs.branch("7");
  static final ObjectIdentifier ecdsaWithSha3_512 = nistSignatureAlgs.branch("8");
  static final ObjectIdentifier rsaWithSha3_224 = nistSignatureAlgs.branch("9");
  static final ObjectIdentifier rsaWithSha3_256 = nistSignatureAlgs.branch("10");
  static final ObjectIdentifier rsaWithSha3_384 = nistSignatureAlgs.branch("11");
  static final ObjectIdentifier rsaWithSha3_512 = nistSignatureAlgs.branch("12");
  static final ObjectIdentifier dsaWithSha512_224 = nistSignatureAlgs.branch("13");
  static final ObjectIdentifier dsaWithSha512_256 = nistSignatureAlgs.branch("14");
  static final ObjectIdentifier ecdsaWithSha512_224 = nistSignatureAlgs.branch("15");
  static final ObjectIdentifier ecdsaWithSha512_256 = nistSignatureAlgs.branch("16");
}
