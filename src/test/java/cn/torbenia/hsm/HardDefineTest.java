package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.SJJ1507.devices.HardDefine;
import standin.Crypto;
import standin.StandInHsm.StoredKey;

/**
 * The HardDefine engine built from config text, on a stand-in whose keys the test stores, and its
 * bare RSA key to DER text helpers.
 */
public class HardDefineTest extends StandInTest {

	/**
	 * The provider object is passed straight to getInstance, so it needs no registration.
	 */
	private static final Provider BC = new BouncyCastleProvider();
	/**
	 * 32 bytes is a whole number of 8- and 16-byte blocks, so the NoPadding ciphers and CBC-MACs
	 * below need no padding.
	 */
	private static final byte[] DATA = "thirty-two bytes of test data!!!".getBytes(StandardCharsets.US_ASCII);
	private static HardDefine engine;

	@BeforeClass
	public static void startEngine() throws Exception {
		engine = HardDefine.getInstance(config(hsm));
	}

	private static byte[] storeSymm(int index, int alg, String hexKey) {
		hsm.store("SYMM", index, new StoredKey(alg, Hex.decode(hexKey), null));
		return Hex.decode(hexKey);
	}

	private static byte[] jce(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation, BC);
		SecretKeySpec spec = new SecretKeySpec(key, transformation.split("/")[0]);
		if (iv == null)
			c.init(mode, spec);
		else
			c.init(mode, spec, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	@Test
	public void engineFromConfigText() throws Exception {
		assertNotNull(engine);
		assertSame(engine, HardDefine.getInstance(config(hsm)));
		assertEquals(16, engine.generateRandom(16).length);
		// A config text holding only a host line is rejected.
		fails("", () -> HardDefine.getInstance("[HOST 1];host=127.0.0.1"));
	}

	@Test
	public void hashOneCallAndStreamed() throws Exception {
		// Algorithm 6 is SHA-256 and 20 is SM3. With no key or ID given these are plain digests.
		assertArrayEquals(MessageDigest.getInstance("SHA-256", BC).digest(DATA), engine.hash(6, null, null, null, DATA));
		assertArrayEquals(MessageDigest.getInstance("SM3", BC).digest(DATA), engine.hash(20, null, null, null, DATA));
		KeyPair pair = Crypto.ecKeyPair(7);
		// The uncompressed point is 65 bytes, 04||X||Y. Dropping the first byte leaves the 64-byte
		// X||Y.
		byte[] xy = Arrays.copyOfRange(((ECPublicKey) pair.getPublic()).getQ().getEncoded(false), 1, 65);
		byte[] id = "ALICE123@YAHOO.COM".getBytes(StandardCharsets.US_ASCII);
		// Given X, Y and an ID, SM3 hashing returns e = SM3(Z||M) rather than a plain digest.
		assertArrayEquals(sm2Digest(id, xy, DATA),
				engine.hash(20, Arrays.copyOf(xy, 32), Arrays.copyOfRange(xy, 32, 64), id, DATA));

		// Each update returns a new context that replaces the old one. The 5 + 27 byte split must
		// match the one-shot digest.
		byte[] ctx = engine.hashInit(20, id, xy);
		ctx = engine.hashUpdate(ctx, Arrays.copyOf(DATA, 5));
		ctx = engine.hashUpdate(ctx, Arrays.copyOfRange(DATA, 5, 32));
		assertArrayEquals(sm2Digest(id, xy, DATA), engine.hashFinal(ctx));
		fails("", () -> engine.hash(6, null, null, null, null));
	}

	@Test
	public void rsaKeyPairAndPublicKey() throws Exception {
		// The key is also stored at index 1, since its public modulus can then be read back by
		// that index. Item 2 is the private key under the LMK, and fromLmk opens it as PKCS#8.
		List<byte[]> pair = engine.genRSAKeyPair(0, 1024, 0, 65537, 1, "k");
		RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA", BC)
				.generatePublic(new RSAPublicKeySpec(new BigInteger(1, pair.get(0)), new BigInteger(1, pair.get(1))));
		assertEquals(1024, pub.getModulus().bitLength());
		assertEquals(BigInteger.valueOf(65537), pub.getPublicExponent());
		RSAPrivateCrtKey pri = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA", BC)
				.generatePrivate(new PKCS8EncodedKeySpec(hsm.fromLmk(pair.get(2))));
		assertEquals(pub.getModulus(), pri.getModulus());
		assertEquals(pub.getModulus(), new BigInteger(1, engine.getRsaPublicKeyComponent(1).get(0)));

		KeyPair stored = Crypto.rsaKeyPair(2048, 65537);
		hsm.store("RSA", 7, new StoredKey(1, null, stored));
		RSAPublicKey want = (RSAPublicKey) stored.getPublic();
		org.bouncycastle.asn1.pkcs.RSAPublicKey der = org.bouncycastle.asn1.pkcs.RSAPublicKey
				.getInstance(engine.getRsaPublicKey(7));
		assertEquals(want.getModulus(), der.getModulus());
		assertEquals(want.getPublicExponent(), der.getPublicExponent());
		List<byte[]> parts = engine.getRsaPublicKeyComponent(7);
		assertEquals(want.getModulus(), new BigInteger(1, parts.get(0)));
		assertEquals(want.getPublicExponent(), new BigInteger(1, parts.get(1)));
		// Index 0 is rejected as a storage index, and index 8 holds no key.
		fails("", () -> engine.genRSAKeyPair(0, 1024, 0, 65537, 0, "k"));
		fails("", () -> engine.getRsaPublicKey(8));
	}

	@Test
	public void rsaSignVerifyEncryptDecrypt() throws Exception {
		KeyPair pair = Crypto.rsaKeyPair(1024, 65537);
		hsm.store("RSA", 2, new StoredKey(1, null, pair));
		// NONEwithRSA verifies PKCS#1 v1.5 over DATA as given, so the device pads the bytes
		// without hashing them.
		byte[] sig = engine.rsaGenerateSignature(2, 1, 6, DATA);
		Signature v = Signature.getInstance("NONEwithRSA", BC);
		v.initVerify(pair.getPublic());
		v.update(DATA);
		assertTrue(v.verify(sig));
		assertTrue(engine.rsaVerifySignature(2, 1, 6, DATA, sig));
		assertFalse(engine.rsaVerifySignature(2, 1, 6, "other data".getBytes(), sig));
		// keys given as PKCS#1 DER
		byte[] pri = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()).parsePrivateKey()
				.toASN1Primitive().getEncoded();
		byte[] pub = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded())
				.parsePublicKey().getEncoded();
		assertArrayEquals(sig, engine.rsaGenerateSignature(pri, 1, 6, DATA));
		assertTrue(engine.rsaVerifySignature(pub, 1, 6, DATA, sig));
		byte[] flipped = sig.clone();
		flipped[7] ^= 1;
		// A corrupted signature gives false, not an exception.
		assertFalse(engine.rsaVerifySignature(pub, 1, 6, DATA, flipped));

		// Device PKCS#1 v1.5 encryption must be readable by BouncyCastle, and device OAEP
		// decryption must read BouncyCastle OAEP with SHA-1 and MGF1.
		byte[] c = engine.asymmEncrypt(2, "RSA/PKCS#1V1.5", DATA);
		assertArrayEquals(DATA, jceRsa("RSA/NONE/PKCS1Padding", Cipher.DECRYPT_MODE, pair, c));
		c = jceRsa("RSA/NONE/OAEPWithSHA1AndMGF1Padding", Cipher.ENCRYPT_MODE, pair, DATA);
		assertArrayEquals(DATA, engine.asymmDecrypt(2, "RSA/OAEP", c));
		// Index 65 is refused for signing, and index 3 holds no RSA key for verifying.
		fails("", () -> engine.rsaGenerateSignature(65, 1, 6, DATA));
		fails("", () -> engine.rsaVerifySignature(3, 1, 6, DATA, sig));
	}

	private static byte[] jceRsa(String transformation, int mode, KeyPair pair, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation, BC);
		c.init(mode, mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate());
		return c.doFinal(data);
	}

	@Test
	public void sm2PublicKeySignVerify() throws Exception {
		KeyPair pair = Crypto.ecKeyPair(7);
		hsm.store("ECC", 3, new StoredKey(7, null, pair));
		byte[] xy = Arrays.copyOfRange(((ECPublicKey) pair.getPublic()).getQ().getEncoded(false), 1, 65);
		// getSM2PublicKey answers the bare 64-byte X||Y.
		assertArrayEquals(xy, engine.getSM2PublicKey(3));
		byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
		byte[] e = sm2Digest(id, xy, DATA);

		SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
		verifier.init(false, new ParametersWithID(ECUtil.generatePublicKeyParameter(pair.getPublic()), id));
		// Three signatures over the same e: by index through both signing calls, and from the
		// private key under the LMK. Each must verify over DATA with the same ID.
		for (byte[] sig : new byte[][] { engine.genSM2Signature(id, e, 3, null, null, 0),
				engine.genEccSignature(7, e, 3, 0), engine.genEccSignature(7, e, hsm.underLmk(pair.getPrivate().getEncoded()), 0) }) {
			verifier.update(DATA, 0, DATA.length);
			assertTrue(verifier.verifySignature(sig));
		}

		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
		signer.init(true, new ParametersWithID(ECUtil.generatePrivateKeyParameter(pair.getPrivate()), id));
		signer.update(DATA, 0, DATA.length);
		byte[] sig = signer.generateSignature();
		// A BouncyCastle signature must verify both by stored index and by explicit X||Y. A
		// corrupted one makes verification throw.
		assertTrue(engine.verifyEccSignature(7, 0, sig, e, 3));
		assertTrue(engine.verifyEccSignature(7, 0, sig, e, xy));
		sig[5] ^= 1;
		fails("", () -> engine.verifyEccSignature(7, 0, sig, e, xy));
		// e must be 32 bytes, so 31 is rejected.
		fails("", () -> engine.genEccSignature(7, Arrays.copyOf(e, 31), 3, 0));
	}

	@Test
	public void symmetricEncryptMacCmac() throws Exception {
		byte[] sm4 = storeSymm(4, 7, "0123456789ABCDEFFEDCBA9876543210");
		byte[] iv = Hex.decode("000102030405060708090A0B0C0D0E0F");
		byte[] want = jce("SM4/CBC/NoPadding", Cipher.ENCRYPT_MODE, sm4, iv, DATA);
		// The mode text is matched case-insensitively. The middle field marks how the key is
		// passed: "密文" goes with an index or LMK ciphertext, "明文" with raw key bytes.
		assertArrayEquals(want, engine.symmEncrypt(4, "CBC/密文/SM4", iv, DATA));
		assertArrayEquals(DATA, engine.symmDecrypt(4, "cbc/密文/sm4", iv, want));
		assertArrayEquals(want, engine.symmEncrypt(hsm.underLmk(sm4), "CBC/密文/SM4", iv, DATA));
		assertArrayEquals(DATA, engine.symmDecrypt(sm4, "CBC/明文/SM4", iv, want));
		byte[] aes = Hex.decode("2B7E151628AED2A6ABF7158809CF4F3C");
		// With these arguments the raw AES key gives plain ECB output, equal to AES/ECB/NoPadding.
		byte[] c = engine.symmEncrypt(aes, 2, 0, 3, null, DATA);
		assertArrayEquals(jce("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, aes, null, DATA), c);
		assertArrayEquals(DATA, engine.symmDecrypt(aes, 2, 0, 3, null, c));

		byte[] des = storeSymm(5, 1, "0123456789ABCDEF1032547698BADCFE");
		byte[] iv8 = Hex.decode("0102030405060708");
		// The 16-byte DESede key K1||K2 is expanded to 24 bytes as K1||K2||K1 for JCE.
		byte[] k24 = Arrays.copyOf(des, 24);
		System.arraycopy(des, 0, k24, 16, 8);
		// MacFlag 1 (key by index), algFlag 1 (ANSI X9.9): the CBC-MAC of the stored DESede key
		byte[] cbc = jce("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, k24, iv8, DATA);
		// The MAC is the last 8-byte CBC block, bytes 24 to 31 of the 32-byte ciphertext.
		assertArrayEquals(Arrays.copyOfRange(cbc, 24, 32), engine.mac(1, 5, 0, 1, DATA, iv8));

		CMac cmac = new CMac(new SM4Engine());
		cmac.init(new KeyParameter(sm4));
		cmac.update(DATA, 0, DATA.length);
		byte[] mac = new byte[16];
		cmac.doFinal(mac, 0);
		// SM4 CMAC gives 16 bytes. Key index 4 and the same key under the LMK must agree.
		assertArrayEquals(mac, engine.generateCmac(1, 4, 0, DATA));
		assertArrayEquals(mac, engine.generateCmac(2, hsm.underLmk(sm4), 2, DATA));
		// An XTS mode text and the empty index 11 are both rejected.
		fails("", () -> engine.symmEncrypt(4, "XTS/密文/SM4", iv, DATA));
		fails("", () -> engine.generateCmac(1, 11, 0, DATA));
	}

	@Test
	public void keyDerivationZmkExportOpcRandom() throws Exception {
		storeSymm(6, 7, "00112233445566778899AABBCCDDEEFF");
		// Derivation is deterministic: the same factor gives identical items, and changing the
		// last factor byte changes item 1. Item 0 is the derived key under the LMK.
		List<byte[]> a = engine.dispersalKey(6, 0, 7, 1, "0102030405060708");
		List<byte[]> b = engine.dispersalKey(6, 0, 7, 1, "0102030405060708");
		List<byte[]> other = engine.dispersalKey(6, 0, 7, 1, "0102030405060709");
		assertArrayEquals(a.get(0), b.get(0));
		assertArrayEquals(a.get(1), b.get(1));
		assertFalse(Arrays.equals(a.get(1), other.get(1)));

		byte[] zmk = storeSymm(8, 7, "F0E1D2C3B4A5968778695A4B3C2D1E0F");
		byte[] key = hsm.fromLmk(a.get(0));
		// The derived key is exported encrypted under the ZMK at 8 with SM4-ECB.
		byte[] exported = engine.zmkExportSymmKey(a.get(0), 8, 0, 7);
		assertArrayEquals(key, jce("SM4/ECB/NoPadding", Cipher.DECRYPT_MODE, zmk, null, exported));

		byte[] tk = storeSymm(9, 7, "000102030405060708090A0B0C0D0E0F");
		byte[] op = storeSymm(10, 7, "CDC202D5123E20F62B6D676AC72CB318");
		// The Milenage OPc: K encrypts OP with AES, and the result is XORed with OP. The device
		// receives K only as SM4-ECB ciphertext under the key at 9.
		byte[] k = Hex.decode("465B5CE8B199B49FAA5F0A2EE238A6BC");
		byte[] cacipher = jce("SM4/ECB/NoPadding", Cipher.ENCRYPT_MODE, tk, null, k);
		byte[] opc = jce("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, k, null, op);
		for (int i = 0; i < 16; i++)
			opc[i] ^= op[i];
		assertArrayEquals(Hex.decode("CD63CB71954A9F4E48A5994E37A02BAF"), opc);
		assertArrayEquals(opc, engine.generateOPC(9, cacipher, 10));
		assertEquals(24, engine.generateRandom(24).length);
		// A 15-byte ciphertext is not a whole block and is rejected.
		fails("", () -> engine.generateOPC(9, new byte[15], 10));
		// A key index given as text is rejected.
		fails("", () -> engine.dispersalKey("6", 0, 7, 1, "0102030405060708"));
	}

	@Test
	public void pureKeyToDerAndBack() throws Exception {
		for (int bits : new int[] { 1024, 2048 }) {
			RSAPublicKey pub = (RSAPublicKey) Crypto.rsaKeyPair(bits, 65537).getPublic();
			// toByteArray adds a 00 sign byte when the top bit is set, as it is for a full-length
			// modulus (129 bytes for 1024 bits). That byte is stripped before the modulus is
			// passed as hex.
			String n = Hex.toHexString(pub.getModulus().toByteArray()).toUpperCase().replaceFirst("^00", "");
			String der = HardDefine.pureKeyToDERKey(n, "010001");
			org.bouncycastle.asn1.pkcs.RSAPublicKey parsed = org.bouncycastle.asn1.pkcs.RSAPublicKey
					.getInstance(Hex.decode(der));
			assertEquals(pub.getModulus(), parsed.getModulus());
			assertEquals(pub.getPublicExponent(), parsed.getPublicExponent());
			// The modulus hex must come back unchanged from the PKCS#1 DER hex, so the conversion
			// round-trips.
			assertEquals(n, HardDefine.rsaDER2pureKey(der));
		}
	}
}
