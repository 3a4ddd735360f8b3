/*
 * Exercises HardLib calls directly on one shared instance and checks each result against the same
 * computation done in software with BouncyCastle. keys() runs once before all tests. It registers
 * the BC provider and binds lib to config(hsm). It generates an RSA pair and an SM2 pair and
 * stores ZMK at SYMM 1, the RSA pair at RSA 3 and the SM2 pair at ECC 5, slots most tests read.
 * Keys that lib returns in wrapped form are checked by SM4-decrypting them under hsm.lmk.
 * release() frees lib once after the class.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.torbenia.SJJ1507.devices.Driver;
import cn.torbenia.SJJ1507.devices.HardLib;
import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;
import standin.StandInHsm;

/**
 * HardLib's own public calls that GHSMAPI does not reach, through HardLib.getInstance.
 */
public class HardLibTest extends StandInTest {

	/**
	 * SM4 key stored in SYMM slot 1; tests use it both as the key for encryptByZMK and to wrap KEY
	 * before importzmkDecryptCipher.
	 */
	private static final byte[] ZMK = hex("00112233445566778899AABBCCDDEEFF");
	/**
	 * Plaintext 16-byte key that tests wrap, import and expect back in clear after unwrapping, or
	 * as the source of an 8-byte check value.
	 */
	private static final byte[] KEY = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
	private static HardLib lib;
	/**
	 * Generated once and also stored in hsm, so a result from a slot can be compared with the same
	 * pair held in memory.
	 */
	private static KeyPair rsa, sm2;

	/**
	 * Gives each test a fresh directory that is deleted afterwards; only the log test uses it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void keys() throws Exception {
		// Must run before any "BC" lookup by name, since jce() and the generators below would
		// otherwise throw NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
		lib = HardLib.getInstance(config(hsm));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(1024);
		rsa = g.generateKeyPair();
		g = KeyPairGenerator.getInstance("EC", "BC");
		// SM2 keys are EC keys on the sm2p256v1 curve, so the plain EC generator is used with that
		// curve name.
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		sm2 = g.generateKeyPair();
		// Tests address these slots by index: SYMM 1, RSA 3, ECC 5.
		hsm.store("SYMM", 1, new StandInHsm.StoredKey(7, ZMK, null));
		hsm.store("RSA", 3, new StandInHsm.StoredKey(1, null, rsa));
		hsm.store("ECC", 5, new StandInHsm.StoredKey(7, null, sm2));
	}

	@AfterClass
	public static void release() {
		// Called once after every test, because lib is static and shared.
		lib.finalize();
	}

	/**
	 * Runs one BC cipher operation. A null iv takes init without parameters, which ECB and RSA
	 * modes need; otherwise the iv is passed as IvParameterSpec.
	 */
	private static byte[] jce(String transformation, boolean encrypt, Key key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation, "BC");
		int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null)
			c.init(op, key);
		else
			c.init(op, key, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/**
	 * Prefixes "SM4/" so callers give only mode and padding; for example "ECB/NoPadding" becomes
	 * "SM4/ECB/NoPadding". No IV is passed.
	 */
	private static byte[] sm4(String transformation, boolean encrypt, byte[] key, byte[] data) throws Exception {
		return jce("SM4/" + transformation, encrypt, new SecretKeySpec(key, "SM4"), null, data);
	}

	/** The raw RSA operation. */
	private static byte[] raw(Key key, byte[] data) throws Exception {
		// Encrypt mode without padding gives m^e mod n for a public key. The 100-byte messages
		// stay below a 1024-bit modulus.
		return jce("RSA/ECB/NoPadding", true, key, null, data);
	}

	/**
	 * Builds a fixed, repeatable pattern: message(3) is {1, 8, 15}, and at i = 37 the value 260
	 * wraps to 4.
	 */
	private static byte[] message(int n) {
		byte[] m = new byte[n];
		for (int i = 0; i < n; i++)
			m[i] = (byte) (i * 7 + 1);
		return m;
	}

	@Test
	public void zmkImportAndExport() throws Exception {
		byte[] data = message(20), iv = message(16);
		// The test expects encryptByZMK's "PKCS5Padding" to match BC's PKCS7 padding on 16-byte
		// SM4 blocks, so the 20 bytes of data come out as 32.
		assertArrayEquals(jce("SM4/CBC/PKCS7Padding", true, new SecretKeySpec(ZMK, "SM4"), iv, data),
				lib.encryptByZMK(1, "SM4/CBC/PKCS5Padding", data, iv));
		// KEY goes in wrapped under ZMK. The first element returned must unwrap under hsm.lmk to
		// KEY, so the call re-wraps the key from ZMK to hsm.lmk.
		List<byte[]> imported = lib.importzmkDecryptCipher(1, sm4("ECB/NoPadding", true, ZMK, KEY));
		assertArrayEquals(KEY, sm4("ECB/NoPadding", false, hsm.lmk, imported.get(0)));
		lib.importSessionKey(KEY);
		// The overload with an algorithm and an index places KEY in SYMM slot 21, which the next
		// four checks read.
		lib.importSessionKey(KEY, "SM4", 21);
		assertArrayEquals(sm4("ECB/NoPadding", true, KEY, iv), lib.encryptByInternalKey(21, "SM4/ECB/NoPadding", iv, null));
		assertArrayEquals(KEY, sm4("ECB/NoPadding", false, hsm.lmk, lib.getSymmetricKey(21)));
		// The check value is the first 8 bytes of SM4 applied to 16 zero bytes under hsm.lmk.
		byte[] lmkCv = Arrays.copyOf(sm4("ECB/NoPadding", true, hsm.lmk, new byte[16]), 8);
		// Plaintext is returned only with that check value; a different 8-byte value fails below.
		assertArrayEquals(KEY, lib.getKeyPlain(0, 21, 0, 0, lmkCv));
		List<byte[]> exported = lib.exportKEY(2, 5, 0);
		// The third element of exportKEY for ECC slot 5 is the SM2 PKCS#8 private key, wrapped
		// under hsm.lmk with PKCS7 padding.
		assertArrayEquals(sm2.getPrivate().getEncoded(), sm4("ECB/PKCS7Padding", false, hsm.lmk, exported.get(2)));
		// A transformation without a padding part is refused.
		fails("", () -> lib.encryptByZMK(1, "SM4/ECB", data, null));
		fails("", () -> lib.getKeyPlain(0, 21, 0, 0, new byte[8]));
	}

	@Test
	public void textExportImport() throws Exception {
		// Exports RSA slot 3 as a map of components under the keys pubKey, d, p, Q, dP, dQ and
		// qInv, which importRSA takes back in that order.
		Map<String, byte[]> r = lib.exportRSA(0, 0, "K0001", 0, null, 'K', 3, null, 'P', 1, 0, null);
		lib.importRSA(0, 0, "K0001", 0, null, 'K', 4, "密钥R", r.get("pubKey"), r.get("d"), r.get("p"), r.get("Q"),
				r.get("dP"), r.get("dQ"), r.get("qInv"));
		byte[] m = message(100);
		// A private operation with slot 4 must equal a raw BC decrypt with rsa's private key,
		// which proves the import kept the key.
		assertArrayEquals(jce("RSA/ECB/NoPadding", false, rsa.getPrivate(), null, m), lib.RSAPrivateKeyOperation(4, m));
		Map<String, byte[]> e = lib.exportECC(0, 0, "K0001", 0, null, 7, 5, null, null);
		assertArrayEquals(sm2.getPublic().getEncoded(), e.get("publickey"));
		// Key names "K0001" and "0001" must yield the same wrapped private key.
		assertArrayEquals(e.get("priKeyD"), lib.exportECC(0, 0, "0001", 0, null, 7, 5, null, null).get("priKeyD"));
		lib.importECC(0, 0, "K0001", 0, null, 7, 6, "密钥E", e.get("publickey"), e.get("priKeyD"));
		byte[] digest = message(32);
		// Signs with the imported slot 6 and verifies with slot 5's public key, so both slots must
		// hold the same SM2 pair.
		assertTrue(lib.ECCPublicKeySign(7, 5, digest, lib.SM2PrivateKeySign(6, digest)));
		// Returns a DER public key and a PKCS#8 private key wrapped under hsm.lmk; the two moduli
		// must match each other and the pair stored at RSA 7.
		List<byte[]> pair = lib.generateRsaKeyPairWithSetIndex(0, 1024, 1, 65537, 'K', 7, "ei");
		org.bouncycastle.asn1.pkcs.RSAPublicKey pub = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(pair.get(0));
		RSAPrivateCrtKey pri = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA", "BC")
				.generatePrivate(new PKCS8EncodedKeySpec(sm4("ECB/PKCS7Padding", false, hsm.lmk, pair.get(1))));
		assertEquals(pub.getModulus(), pri.getModulus());
		assertEquals(pub.getModulus(), ((java.security.interfaces.RSAPublicKey) hsm.key("RSA", 7).pair.getPublic()).getModulus());
		// This String label is 23 characters long and is refused, while the 120-byte array label
		// below is accepted and stored whole.
		fails("", () -> lib.generateRsaKeyPairWithSetIndex(0, 1024, 1, 65537, 'K', 7, "a label of twenty chars"));
		byte[] longLabel = new byte[120];
		Arrays.fill(longLabel, (byte) 'L');
		lib.generateRsaKeyPairWithSetIndex(0, 1024, 1, 65537, 'K', 8, longLabel);
		assertEquals(new String(longLabel), hsm.key("RSA", 8).label);
		// With 'N' the key is not stored in slot 99; importRSA returns the private key wrapped
		// under hsm.lmk instead.
		byte[] external = lib.importRSA(0, 0, "K0001", 0, null, 'N', 99, "", r.get("pubKey"), r.get("d"), r.get("p"),
				r.get("Q"), r.get("dP"), r.get("dQ"), r.get("qInv"));
		assertArrayEquals(rsa.getPrivate().getEncoded(), sm4("ECB/PKCS7Padding", false, hsm.lmk, external));
		// ECC slot 99 holds no key, so the export fails.
		fails("", () -> lib.exportECC(0, 0, "K0001", 0, null, 7, 99, null, null));
	}

	@Test
	public void syntheticKeyPrivilegeAndFinger() throws Exception {
		byte[] a = message(16);
		// Slot 11 holds component a; SyntheticSymmetricSM4 combines it with KEY, which is given
		// wrapped under hsm.lmk, and stores the result at index 13.
		hsm.store("SYMM", 11, new StandInHsm.StoredKey(7, a, null));
		List<byte[]> synthetic = lib.SyntheticSymmetricSM4(11, sm4("ECB/NoPadding", true, hsm.lmk, KEY), ';', 13, "密钥S");
		// The expected combined key is the XOR of a and KEY, byte by byte.
		byte[] sum = new byte[16];
		for (int i = 0; i < 16; i++)
			sum[i] = (byte) (a[i] ^ KEY[i]);
		assertArrayEquals(sum, sm4("ECB/NoPadding", false, hsm.lmk, synthetic.get(0)));
		// The second element is the combined key's check value: the first 8 bytes of SM4 applied
		// to 16 zero bytes.
		assertArrayEquals(Arrays.copyOf(sm4("ECB/NoPadding", true, sum, new byte[16]), 8), synthetic.get(1));
		assertTrue(lib.getPrivilege(0, 13));
		// Index 999 holds no key, so the privilege query fails.
		fails("", () -> lib.getPrivilege(1, 999));
		List<byte[]> finger = lib.getDeviceFinger();
		// The expected third finger part is the last block of SM4-CBC under hsm.lmk over 32 bytes.
		// Those bytes are part 0 (16 bytes) followed by up to 16 bytes of part 1, zero-filled if
		// part 1 is shorter.
		byte[] data = Arrays.copyOf(finger.get(0), 32);
		System.arraycopy(finger.get(1), 0, data, 16, Math.min(16, finger.get(1).length));
		byte[] chain = jce("SM4/CBC/NoPadding", true, new SecretKeySpec(hsm.lmk, "SM4"), new byte[16], data);
		assertEquals(16, finger.get(0).length);
		assertArrayEquals(Arrays.copyOfRange(chain, 16, 32), finger.get(2));
	}

	@Test
	public void rawKeyOperationsAndPairs() throws Exception {
		// The private element is a blob that RSAPrivateKeyOperation takes directly, so a round
		// trip must return m.
		List<byte[]> pair = lib.generateRSAKeyPair(1024, 1);
		org.bouncycastle.asn1.pkcs.RSAPublicKey parsed = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(pair.get(0));
		Key pub = KeyFactory.getInstance("RSA", "BC").generatePublic(new RSAPublicKeySpec(parsed.getModulus(), parsed.getPublicExponent()));
		byte[] m = message(100);
		byte[] c = lib.RSAPublicKeyOperation(pair.get(0), m);
		assertArrayEquals(raw(pub, m), c);
		assertArrayEquals(m, lib.RSAPrivateKeyOperation(pair.get(1), c));
		// The same round trip is run through slot 3; the public result must equal raw encryption
		// under rsa.
		byte[] c3 = lib.RSAPublicKeyOperation(3, m);
		assertArrayEquals(raw(rsa.getPublic(), m), c3);
		assertArrayEquals(m, lib.RSAPrivateKeyOperation(3, c3));
		List<byte[]> sm2pair = lib.generateSM2KeyPair();
		ECPublicKey q = (ECPublicKey) KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(sm2pair.get(0)));
		ECPrivateKey d = (ECPrivateKey) KeyFactory.getInstance("EC", "BC")
				.generatePrivate(new PKCS8EncodedKeySpec(sm4("ECB/PKCS7Padding", false, hsm.lmk, sm2pair.get(1))));
		// Checks that the generated pair is consistent: Q must equal d·G once the private key is
		// unwrapped from hsm.lmk.
		assertEquals(q.getQ().normalize(), q.getParameters().getG().multiply(d.getD()).normalize());
		// KEY arrives PKCS#1-encrypted under rsa's public key and is stored at SYMM 31 with the
		// label "k31"; RSAexportSym returns it re-encrypted (element 1) along with the label
		// (element 2).
		lib.RSAimporkSymKey(3, 7, 31, jce("RSA/ECB/PKCS1Padding", true, rsa.getPublic(), null, KEY), "k31".getBytes(), "id".getBytes());
		List<byte[]> out = lib.RSAexportSym(3, 31);
		assertArrayEquals(KEY, jce("RSA/ECB/PKCS1Padding", false, rsa.getPrivate(), null, out.get(1)));
		assertArrayEquals("k31".getBytes(), out.get(2));
		ECPublicKey sq = (ECPublicKey) sm2.getPublic();
		byte[] x = sq.getQ().normalize().getAffineXCoord().getEncoded(), y = sq.getQ().normalize().getAffineYCoord().getEncoded();
		lib.importCipherSM2(2, 32, "sm2".getBytes(), x, y, sm4("ECB/PKCS7Padding", true, hsm.lmk, sm2.getPrivate().getEncoded()));
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		ECDomainParameters dp = new ECDomainParameters(sq.getParameters().getCurve(), sq.getParameters().getG(),
				sq.getParameters().getN());
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sq.getQ(), dp), new java.security.SecureRandom()));
		byte[] sc = engine.processBlock(m, 0, m.length);
		// BC's C1C3C2 output starts with the 0x04 point prefix, which the test strips before
		// passing the ciphertext to DecSm2Private.
		assertArrayEquals(m, lib.DecSm2Private(2, 32, Arrays.copyOfRange(sc, 1, sc.length)));
		byte[] wrapped = lib.export_KEK_SM2pubkey(0, x, y, 31, 0, null, null);
		SM2Engine dec = new SM2Engine(SM2Engine.Mode.C1C3C2);
		dec.init(false, new ECPrivateKeyParameters(((ECPrivateKey) sm2.getPrivate()).getD(), dp));
		// export_KEK_SM2pubkey returns the ciphertext without the 0x04 prefix, so one byte of 4 is
		// prepended before BC can decrypt it.
		byte[] full = new byte[wrapped.length + 1];
		full[0] = 4;
		System.arraycopy(wrapped, 0, full, 1, wrapped.length);
		assertArrayEquals(KEY, dec.processBlock(full, 0, full.length));
		// Unwraps the same ciphertext with ECC slot 5 into SYMM 33 and returns the key under
		// hsm.lmk plus its 8-byte check value.
		List<byte[]> back = lib.import_KEY_SM2prikey(5, 33, 7, wrapped, "k33".getBytes());
		assertArrayEquals(KEY, sm4("ECB/NoPadding", false, hsm.lmk, back.get(0)));
		assertArrayEquals(Arrays.copyOf(sm4("ECB/NoPadding", true, KEY, new byte[16]), 8), back.get(1));
		fails("", () -> lib.RSAPrivateKeyOperation((byte[]) null, m));
	}

	@Test
	public void sessionKeyPaddingAndPatterns() throws Exception {
		byte[] data = message(5);
		// Five bytes pad to one 16-byte SM4 block.
		byte[] cipher = sm4("ECB/PKCS7Padding", true, KEY, data);
		assertArrayEquals(cipher, lib.encryptBySessionKeyEx(KEY, "SM4/ECB/PKCS5Padding", data, null));
		assertArrayEquals(data, lib.decrypt(KEY, 2, "SM4/ECB/PKCS5Padding", cipher, null));
		// decryptBySessionKey accepts only the "PKCS5Padding" name; "PKCS7Padding" fails with a
		// message containing "not supported".
		fails("not supported", () -> lib.decryptBySessionKey(KEY, "SM4/ECB/PKCS7Padding", cipher, null));
	}

	@Test
	public void inlineSm2KeysSignAndVerify() throws Exception {
		byte[] digest = message(32);
		// The private key is passed inline, wrapped under hsm.lmk; the signature must verify both
		// through ECC slot 5 and through the DER public key.
		byte[] signature = lib.ECCPrivateKeySign(7, sm4("ECB/PKCS7Padding", true, hsm.lmk, sm2.getPrivate().getEncoded()), digest);
		assertTrue(lib.ECCPublicKeySign(7, 5, digest, signature));
		assertTrue(lib.SM2PublicKeySign(sm2.getPublic().getEncoded(), digest, signature));
	}

	@Test
	public void keysStayOutOfTheDebugLog() throws Exception {
		File dir = tmp.newFolder();
		byte[] key = message(48);
		// Logging goes to dir for the calls below; the finally block switches it off so later
		// tests write no log.
		Logger.configure("ON", dir.getPath());
		try {
			// Each call fails while holding a 48-byte key. The log must record the failures
			// ("Message length") but never contain the key as hex.
			fails("", () -> lib.genSM2SignatureOutKey(message(32), key));
			fails("", () -> lib.DecSm2PrivateEx(1, key, message(100)));
			fails("", () -> lib.exportECC(0, 0, "K0001", 0, null, 7, 9999, sm2.getPublic().getEncoded(), key));
			fails("", () -> lib.importSymmKeyWithPlaintext(40, "SM4", "t", key.length, key));
		} finally {
			Logger.configure("OFF", null);
		}
		String log = new String(Files.readAllBytes(new File(dir, "hsm.log").toPath()), "UTF-8");
		assertTrue(log.contains("Message length"));
		assertFalse(log.contains(Forms.byteToHexString(key)));
	}

	@Test
	public void unlistedStatusCodesKeepTheirOwnCode() {
		// Unlisted status codes must keep their own value rather than collapsing to OtherError,
		// whose code is 0xFFFFFFFF.
		ErrorCodesInf first = Driver.ErrorCodes.getInstance(0x99);
		ErrorCodesInf second = Driver.ErrorCodes.getInstance(0x98);
		assertEquals(0x99, first.getCode());
		assertEquals(0x98, second.getCode());
		assertEquals(0xFFFFFFFF, Driver.ErrorCodes.OtherError.getCode());
	}
}
