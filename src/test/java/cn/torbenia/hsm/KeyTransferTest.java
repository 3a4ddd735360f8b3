/*
 * Checks the GHSMAPI key-transfer calls by rebuilding each expected result locally with Bouncy
 * Castle and comparing it with what the device returns. Key pairs and two stored symmetric keys
 * are set up once per class; each test hands a key over under the LMK, an RSA or SM2 key, or a
 * KEK, then decrypts or recomputes the output with the cv, mac, sm4 and rsaCipher helpers. The
 * inherited api talks only to hsm, so the results of the SyncAll calls on both are read straight
 * out of hsm2. Most tests end by expecting a TAException with status 0X2D for an index or label
 * that nothing in this class stores.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInHsm;

/**
 * Asymmetric key import, keys wrapped by RSA and SM2 keys, LMK/KEK conversions. The SyncAll
 * forms run on two stand-ins that share one LMK.
 */
public class KeyTransferTest extends StandInTest {

	/**
	 * The 16-byte SM4 key that every wrap, unwrap and conversion test moves around.
	 */
	private static final byte[] KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	/**
	 * The KEK; startSecond stores it at index 51, and tests also pass it directly as an LMK
	 * cipher.
	 */
	private static final byte[] KEK = hex("00112233445566778899AABBCCDDEEFF");
	/**
	 * Stored at index 52 as the DMK; works() also uses it as one block of plain data.
	 */
	private static final byte[] DMK = hex("F0E1D2C3B4A5968778695A4B3C2D1E0F");
	private static final byte[] IV = hex("1F1E1D1C1B1A19181716151413121110");
	/**
	 * An all-zero IV for the CBC-MAC, passed to the device wherever a MAC is made or checked.
	 */
	private static final byte[] MAC_IV = new byte[16];
	private static final byte[] MSG = "message to the device".getBytes();
	private static final byte[] LABEL = "label".getBytes();
	/**
	 * Has to match the OAEP the device applies (SHA-1 digest, MGF1 with SHA-256, LABEL), or the
	 * RSA wraps would not decrypt on either side.
	 */
	private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA256,
			new PSource.PSpecified(LABEL));
	private static final int P256 = TACryptConst.ECC_CURVE_TYPE_SECP256R1;

	/**
	 * Generated once in startSecond and read by every test, so the same keys are imported under
	 * different indexes.
	 */
	private static KeyPair rsa, sm2, p256;
	private static StandInHsm hsm2;
	/**
	 * One GHSMAPI over hsm and hsm2; only the SyncAll calls go through it.
	 */
	private static GHSMAPI both;

	@BeforeClass
	public static void startSecond() throws Exception {
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(2048);
		rsa = g.generateKeyPair();
		sm2 = ec("sm2p256v1");
		p256 = ec("secp256r1");
		hsm2 = new StandInHsm(0);
		// Gives hsm2 the same LMK so that blobs produced by underLmk on hsm also unwrap on hsm2
		// during SyncAll.
		System.arraycopy(hsm.lmk, 0, hsm2.lmk, 0, hsm.lmk.length);
		both = GHSMAPI.getInstance(hosts(hsm, hsm2), new LogConfig("OFF", null));
		// Index 51 is looked up by index in the KEK conversions and by its label "cmk-dmk" in
		// importCMKByCMK; index 52 is used the same way through "dmk".
		store(51, "cmk-dmk", KEK);
		store(52, "dmk", DMK);
	}

	@AfterClass
	public static void stopSecond() throws Exception {
		both.finalize();
		hsm2.close();
	}

	private static KeyPair ec(String curve) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		g.initialize(new ECGenParameterSpec(curve));
		return g.generateKeyPair();
	}

	private static void store(int index, String label, byte[] key) {
		// Type 7 is the same key-type code the tests pass alongside these symmetric keys; the
		// third argument stays null.
		StandInHsm.StoredKey k = new StandInHsm.StoredKey(7, key, null);
		k.label = label;
		hsm.store("SYMM", index, k);
	}

	private static byte[] underLmk(byte[] plain) throws Exception {
		return hsm.underLmk(plain);
	}

	/**
	 * ECB callers pass a null iv, because only the CBC modes take an IvParameterSpec.
	 */
	private static byte[] sm4(String mode, boolean enc, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("SM4/" + mode, "BC");
		int op = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null)
			c.init(op, new SecretKeySpec(key, "SM4"));
		else
			c.init(op, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/**
	 * The check value: SM4-ECB of 16 zero bytes under the key, cut to its first 8 bytes. The
	 * device returns the same value next to each key it hands back.
	 */
	private static byte[] cv(byte[] key) throws Exception {
		return Arrays.copyOf(sm4("ECB/NoPadding", true, key, null, new byte[16]), 8);
	}

	/** The first 8 bytes of the SM4 CBC-MAC of a one-block cipher. */
	private static byte[] mac(byte[] key, byte[] cipher) throws Exception {
		// With a zero IV and a 16-byte input, CBC yields one block, SM4(cipher XOR 0). Its first 8
		// bytes are compared with the device's MAC.
		return Arrays.copyOf(sm4("CBC/NoPadding", true, key, MAC_IV, cipher), 8);
	}

	private static byte[] rsaCipher(int mode, Key key, OAEPParameterSpec oaep, byte[] data) throws Exception {
		// A null oaep selects PKCS#1 v1.5 padding, and init accepts the null parameter spec in
		// that case.
		Cipher c = Cipher.getInstance(oaep == null ? "RSA/NONE/PKCS1Padding" : "RSA/NONE/OAEPPadding", "BC");
		c.init(mode, key, oaep);
		return c.doFinal(data);
	}

	private static byte[] sm2Encrypt(byte[] data) throws Exception {
		// Uses the C1C3C2 layout, which is the layout the device has to parse in the SM2 unwrap
		// tests.
		SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
		e.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(sm2.getPublic()), new SecureRandom()));
		return e.processBlock(data, 0, data.length);
	}

	private static boolean verifies(String alg, PublicKey key, byte[] sig) throws Exception {
		Signature v = Signature.getInstance(alg, "BC");
		v.initVerify(key);
		v.update(MSG);
		return v.verify(sig);
	}

	/** The stored SM4 key at the index encrypts as KEY does. */
	private static void works(int index) throws Exception {
		// The device's SM4-ECB of DMK under the key at index must equal the local encryption under
		// KEY, which proves that the stored key is KEY.
		assertArrayEquals(sm4("ECB/NoPadding", true, KEY, null, DMK), api.symmKeyDataEnc(index, 0, 0, 7, DMK, null));
	}

	@Test
	public void importASymmKey() throws Exception {
		// The private key is sent as PKCS#8 under the LMK. Signing with index 41 and verifying as
		// SHA256withRSA shows that the import took effect.
		api.importASymmKey(1, 0, underLmk(rsa.getPrivate().getEncoded()), 41, 1, LABEL, new byte[0]);
		assertTrue(verifies("SHA256withRSA", rsa.getPublic(), api.RSAPriKeySign(41, 1, 6, null, null, 0, MSG)));
		// Type 2 stores the SM2 key in the ECC store, and the loop confirms that both devices hold
		// the identical PKCS#8 encoding.
		both.importASymmKeySyncAll(2, 7, underLmk(sm2.getPrivate().getEncoded()), 42, 1, LABEL, new byte[0]);
		for (StandInHsm h : new StandInHsm[] { hsm, hsm2 })
			assertArrayEquals(sm2.getPrivate().getEncoded(), h.key("ECC", 42).pair.getPrivate().getEncoded());
		// Type 3 is rejected before anything is stored.
		fails("keyType=<3> invalid", () -> api.importASymmKey(3, 0, underLmk(KEY), 43, 1, LABEL, new byte[0]));
	}

	@Test
	public void importCipherECC() throws Exception {
		org.bouncycastle.math.ec.ECPoint q = ((ECPublicKey) p256.getPublic()).getQ();
		// On P-256 each affine coordinate encodes as 32 bytes; these are passed with the private
		// key.
		byte[] x = q.getAffineXCoord().getEncoded(), y = q.getAffineYCoord().getEncoded();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(MSG);
		assertTrue(api.importCipherECC(2, P256, 44, LABEL, x, y, underLmk(p256.getPrivate().getEncoded())));
		// priKeySign signs the digest as given, and PLAIN-ECDSA expects the raw r||s form while
		// hashing MSG itself.
		assertTrue(verifies("SHA256withPLAIN-ECDSA", p256.getPublic(), api.priKeySign(P256, 44, digest)));
		assertTrue(both.importCipherECCSyncAll(2, P256, 45, LABEL, x, y, underLmk(p256.getPrivate().getEncoded())));
		assertTrue(verifies("SHA256withPLAIN-ECDSA", p256.getPublic(), api.priKeySign(P256, 45, digest)));
		// Signing at index 45 above only reached hsm; this line checks that the SyncAll also wrote
		// the key to hsm2.
		assertArrayEquals(p256.getPrivate().getEncoded(), hsm2.key("ECC", 45).pair.getPrivate().getEncoded());
		fails("0X2D", () -> api.priKeySign(P256, 99, digest));
	}

	@Test
	public void importRSAPlaintext() throws Exception {
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) rsa.getPrivate();
		// toByteArray gives two's-complement bytes, so a component whose top bit is set gains a
		// leading zero byte.
		byte[][] c = { k.getModulus().toByteArray(), k.getPublicExponent().toByteArray(),
				k.getPrivateExponent().toByteArray(), k.getPrimeP().toByteArray(), k.getPrimeQ().toByteArray(),
				k.getPrimeExponentP().toByteArray(), k.getPrimeExponentQ().toByteArray(), k.getCrtCoefficient().toByteArray() };
		assertTrue(api.ImportRSAPlaintext(0, 46, LABEL, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]));
		assertTrue(verifies("SHA256withRSA", rsa.getPublic(), api.RSAPriKeySign(46, 1, 6, null, null, 0, MSG)));
		assertTrue(both.ImportRSAPlaintextSyncAll(0, 47, LABEL, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]));
		// The eight components imported on hsm2 have to re-encode to exactly the generated PKCS#8
		// key.
		assertArrayEquals(k.getEncoded(), hsm2.key("RSA", 47).pair.getPrivate().getEncoded());
		assertTrue(verifies("SHA256withRSA", rsa.getPublic(), api.RSAPriKeySign(47, 1, 6, null, null, 0, MSG)));
		fails("0X2D", () -> api.RSAPriKeySign(99, 1, 6, null, null, 0, MSG));
	}

	@Test
	public void rsaProImplSymm() throws Exception {
		// KEY is wrapped locally under the RSA public key with OAEP, which the device then has to
		// undo.
		byte[] wrapped = rsaCipher(Cipher.ENCRYPT_MODE, rsa.getPublic(), OAEP, KEY);
		// The result holds KEY under the LMK at position 0 and its check value at position 1; the
		// key is also stored at index 61, which works(61) checks.
		ArrayList<byte[]> r = api.RSAProImplSymm(underLmk(rsa.getPrivate().getEncoded()), 2, 6, LABEL, 61, 7, wrapped, LABEL);
		assertArrayEquals(KEY, hsm.fromLmk(r.get(0)));
		assertArrayEquals(cv(KEY), r.get(1));
		works(61);
		fails("0X2D", () -> api.RSAProImplSymm(99, 1, null, null, 0, 7, wrapped, null));
	}

	@Test
	public void sm2ImplKEK() throws Exception {
		ArrayList<byte[]> r = api.SM2ImplKEK(underLmk(sm2.getPrivate().getEncoded()), 62, 7, sm2Encrypt(KEY), LABEL);
		assertArrayEquals(KEY, hsm.fromLmk(r.get(0)));
		assertArrayEquals(cv(KEY), r.get(1));
		works(62);
		fails("0X2D", () -> api.SM2ImplKEK(99, 0, 7, sm2Encrypt(KEY), null));
	}

	@Test
	public void asymmetricExportSymmetryKey() throws Exception {
		// Removes the SubjectPublicKeyInfo wrapper and keeps the bare RSAPublicKey DER, the form
		// this call takes.
		byte[] der = SubjectPublicKeyInfo.getInstance(rsa.getPublic().getEncoded()).parsePublicKey().getEncoded();
		byte[] out = api.AsymmetricExoprtSymmetryKey(der, 1, 0, null, underLmk(KEY), 7, cv(KEY));
		assertArrayEquals(KEY, rsaCipher(Cipher.DECRYPT_MODE, rsa.getPrivate(), null, out));
		store(63, "", KEY);
		out = api.AsymmetricExoprtSymmetryKey(der, 2, 6, LABEL, 63, 0, null);
		assertArrayEquals(KEY, rsaCipher(Cipher.DECRYPT_MODE, rsa.getPrivate(), OAEP, out));
		fails("0X2D", () -> api.AsymmetricExoprtSymmetryKey(der, 1, 0, null, 99, 0, null));
	}

	@Test
	public void lmkToKEK() throws Exception {
		// The KEK is given as an LMK cipher. The output holds KEY in SM4-CBC under KEK with IV at
		// position 0, its MAC at 1 and the KEK check value at 3; position 2 is not checked.
		List<byte[]> r = api.LMKToKEK(7, 1, IV, null, 0, underLmk(KEK), null, null, 0, 1, 1, null, 7, underLmk(KEY), MAC_IV);
		assertArrayEquals(sm4("CBC/NoPadding", true, KEK, IV, KEY), r.get(0));
		assertArrayEquals(mac(KEK, r.get(0)), r.get(1));
		assertArrayEquals(cv(KEK), r.get(3));
		fails("0X2D", () -> api.LMKToKEK(7, 0, null, null, 99, null, null, null, 0, 0, 1, null, 7, underLmk(KEY), null));
	}

	@Test
	public void lmkToOther() throws Exception {
		List<byte[]> r = api.LMKToOther(1, 0, 0, null, null, 0, 0, rsa.getPublic().getEncoded(), null, null, 6, 6, 1,
				LABEL, 0, 1, 0, null, 7, underLmk(KEY), null);
		assertArrayEquals(KEY, rsaCipher(Cipher.DECRYPT_MODE, rsa.getPrivate(), OAEP, r.get(0)));
		fails("0X2D", () -> api.LMKToOther(1, 0, 0, null, null, 99, 1, null, null, null, 1, 0, 0, null, 0, 1, 0, null, 7,
				underLmk(KEY), null));
	}

	@Test
	public void otherEncKeyToLMLEncKey() throws Exception {
		// Type 2 unwraps an SM2 C1C3C2 ciphertext with an SM2 private key given under the LMK. The
		// second call, type 1, does the same with RSA-OAEP.
		List<byte[]> r = api.otherEncKeyToLMLEncKey(2, 0, 0, null, null, null, 0, underLmk(sm2.getPrivate().getEncoded()),
				null, null, 0, 0, 0, null, 0, 7, sm2Encrypt(KEY));
		assertArrayEquals(KEY, hsm.fromLmk(r.get(0)));
		assertArrayEquals(cv(KEY), r.get(1));
		r = api.otherEncKeyToLMLEncKey(1, 0, 0, null, null, null, 0, underLmk(rsa.getPrivate().getEncoded()), null, null, 6,
				6, 1, LABEL, 0, 7, rsaCipher(Cipher.ENCRYPT_MODE, rsa.getPublic(), OAEP, KEY));
		assertArrayEquals(KEY, hsm.fromLmk(r.get(0)));
		// Type 3 is rejected with a message containing "only supports 0".
		fails("only supports 0", () -> api.otherEncKeyToLMLEncKey(3, 7, 0, null, null, null, 0, underLmk(KEK), null, null, 0, 0, 0, null, 0, 7,
				KEY));
	}

	@Test
	public void otherEncKeyToLMLEncKeyEx() throws Exception {
		// a key moved from under the LMK to under the KEK with a MAC, and back
		List<byte[]> out = api.LMKToKEK(7, 1, IV, null, 51, null, null, null, 0, 1, 1, null, 7, underLmk(KEY), MAC_IV);
		// Feeds LMKToKEK's ciphertext and MAC back with the same KEK index 51, IV and MAC IV, so
		// KEY comes out under the LMK again.
		List<byte[]> r = api.otherEncKeyToLMLEncKeyEx(0, 7, 1, IV, null, null, 51, null, null, null, 0, 0, 0, null, 20,
				7, out.get(0), MAC_IV, out.get(1));
		assertArrayEquals(KEY, hsm.fromLmk(r.get(0)));
		assertArrayEquals(cv(KEY), r.get(1));
		// An all-zero 8-byte MAC does not match, so the call fails with status 0X1.
		fails("[0X1]", () -> api.otherEncKeyToLMLEncKeyEx(0, 7, 1, IV, null, null, 51, null, null, null, 0, 0, 0, null, 20, 7,
				out.get(0), MAC_IV, new byte[8]));
	}

	@Test
	public void importCMKByCMK() throws Exception {
		// iv2 serves as the 16-byte GCM nonce; the CMK itself travels in SM4-CBC under KEK.
		byte[] cmk = hex("A5A5A5A55A5A5A5A0F0F0F0FF0F0F0F0"), iv2 = hex("000102030405060708090A0B0C0D0E0F");
		byte[] cmkCipher = sm4("CBC/NoPadding", true, KEK, IV, cmk);
		// the CMK in CBC, the key under it in GCM with its own AAD
		Cipher gcm = Cipher.getInstance("SM4/GCM/NoPadding", "BC");
		gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cmk, "SM4"), new GCMParameterSpec(128, iv2));
		gcm.updateAAD(LABEL);
		byte[] keyCipher = gcm.doFinal(KEY);
		// keyCipher is 16 bytes of ciphertext followed by the 16-byte tag, so bytes 16..32 go in
		// as the tag and the first 16 as the ciphertext. Both keys are found by label.
		List<byte[]> r = api.importCMKByCMK("cmk-dmk".getBytes(), 7, 1, IV, null, new byte[0], cmkCipher, null, 6, iv2,
				LABEL, Arrays.copyOfRange(keyCipher, 16, 32), 0, 0, 7, Arrays.copyOf(keyCipher, 16), "dmk".getBytes(), 1,
				IV, null);
		// The output is KEY re-encrypted in SM4-CBC under the key labelled "dmk", with the MAC at
		// position 1.
		assertArrayEquals(KEY, sm4("CBC/NoPadding", false, DMK, IV, r.get(0)));
		assertArrayEquals(mac(DMK, r.get(0)), r.get(1));
		// No key carries the label "none", so the lookup fails with 0X2D.
		fails("0X2D", () -> api.importCMKByCMK("none".getBytes(), 7, 0, IV, null, new byte[0], cmkCipher, null, 1, iv2, null,
				null, 0, 0, 7, keyCipher, "dmk".getBytes(), 1, IV, null));
	}

	@Test
	public void conversionEncryption() throws Exception {
		// a symmetric key from under a KEK given under the LMK to under the stored DMK (ECB)
		byte[] cipher = sm4("CBC/NoPadding", true, KEK, IV, KEY);
		// The source KEK arrives as an LMK cipher with its check value and a MAC over the input.
		// The result holds KEY under the LMK, its check value, KEY in SM4-ECB under the DMK at
		// index 52, and a MAC over that ciphertext.
		List<byte[]> r = api.symmetryConversionEncryption(0, 7, underLmk(KEK), cv(KEK), 7, cipher, MAC_IV, mac(KEK, cipher),
				1, IV, null, null, 52, 0, null, null, MAC_IV, 0, null, null);
		assertArrayEquals(KEY, hsm.fromLmk(r.get(0)));
		assertArrayEquals(cv(KEY), r.get(1));
		assertArrayEquals(KEY, sm4("ECB/NoPadding", false, DMK, null, r.get(2)));
		assertArrayEquals(mac(DMK, r.get(2)), r.get(3));

		// an RSA private key from under the stored KEK to under the stored DMK (GCM)
		byte[] pkcs8 = rsa.getPrivate().getEncoded();
		// The PKCS#8 key is encrypted in SM4-CBC with PKCS#7 padding under index 51's KEK and
		// rewrapped in SM4-GCM under index 52 with IV as the nonce and LABEL as the AAD.
		r = api.RSAConversionEncryption(51, 0, null, null, 0, sm4("CBC/PKCS7Padding", true, KEK, IV, pkcs8), MAC_IV,
				new byte[0], 1, IV, null, null, 52, 0, null, null, MAC_IV, 6, IV, LABEL);
		assertArrayEquals(pkcs8, hsm.fromLmk(r.get(0)));
		Cipher gcm = Cipher.getInstance("SM4/GCM/NoPadding", "BC");
		gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DMK, "SM4"), new GCMParameterSpec(128, IV));
		gcm.updateAAD(LABEL);
		// The GCM ciphertext (position 1) and the tag (position 3) are joined as ciphertext then
		// tag, the order Bouncy Castle's GCM decrypt expects.
		byte[] padded = gcm.doFinal(org.bouncycastle.util.Arrays.concatenate(r.get(1), r.get(3)));
		// PKCS#7 padding is removed by dropping as many bytes as the last byte's value; a final
		// byte of 0x05 drops 5 bytes.
		assertArrayEquals(pkcs8, Arrays.copyOf(padded, padded.length - padded[padded.length - 1]));

		// the session key type chosen by the caller, the KEKs swapped
		r = api.conversionEncryption(52, null, null, null, 0, 7, sm4("ECB/NoPadding", true, DMK, null, KEY), MAC_IV,
				new byte[0], 0, null, null, null, 0, 7, underLmk(KEK), cv(KEK), MAC_IV, 1, IV, null);
		// The key that entered under the stored DMK in ECB leaves at position 2 in SM4-CBC under
		// the KEK given as an LMK cipher.
		assertArrayEquals(KEY, sm4("CBC/NoPadding", false, KEK, IV, r.get(2)));
		fails("0X2D", () -> api.conversionEncryption(99, null, null, null, 0, 7, cipher, MAC_IV, new byte[0], 0, null, null,
				null, 52, 0, null, null, MAC_IV, 0, null, null));
	}
}
