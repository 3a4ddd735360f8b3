/*
 * Tests generating, importing, finding, listing, exporting and deleting symmetric keys. Wrapped
 * keys are unwrapped with hsm.fromLmk and compared against check values from cv. Stored keys are
 * tested by index through works, which compares api encryption with JCE. The SyncAll forms go
 * through both, built over hsm and hsm2, and stored confirms that the key reached each device's
 * key map.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/**
 * Session keys, generate and store, keys under a KEK, import under the LMK, protected
 * import, find, info, status, list, delete and export. The SyncAll forms run on two stand-ins that share
 * one LMK, as the devices of one deployment do.
 */
public class SymmetricKeyTest extends StandInTest {

	/**
	 * Fixed 16-byte values: KEY serves as SM4 or AES-128 key material, KEK as wrapping key, IV for
	 * CBC, and DATA as one block.
	 */
	private static final byte[] KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] KEK = hex("00112233445566778899AABBCCDDEEFF");
	private static final byte[] IV = hex("1F1E1D1C1B1A19181716151413121110");
	private static final byte[] DATA = hex("000102030405060708090A0B0C0D0E0F");

	private static StandInHsm hsm2;
	private static GHSMAPI both;

	@BeforeClass
	public static void startSecond() throws Exception {
		hsm2 = new StandInHsm(0);
		// Copying the LMK lets key blobs wrapped by either device be read by both.
		System.arraycopy(hsm.lmk, 0, hsm2.lmk, 0, hsm.lmk.length);
		both = GHSMAPI.getInstance(hosts(hsm, hsm2), new LogConfig("OFF", null));
	}

	@AfterClass
	public static void stopSecond() throws Exception {
		// The client over both devices is closed before hsm2 shuts down.
		both.finalize();
		hsm2.close();
	}

	private static byte[] jce(String transformation, boolean enc, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation, "BC");
		String alg = transformation.split("/")[0];
		int op = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null)
			c.init(op, new SecretKeySpec(key, alg));
		else
			c.init(op, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static byte[] underLmk(byte[] key) throws Exception {
		return hsm.underLmk(key);
	}

	private static byte[] fromLmk(byte[] cipher) throws Exception {
		return hsm.fromLmk(cipher);
	}

	private static byte[] cv(String alg, byte[] key) throws Exception {
		// A check value is the first 8 bytes of ECB-encrypting 16 zero bytes under the key.
		return Arrays.copyOf(jce(alg + "/ECB/NoPadding", true, key, null, new byte[16]), 8);
	}

	/** The key stored at the index works by index: it encrypts as the key in plain does. */
	private static void works(GHSMAPI api, int index, String alg, int algFlag, byte[] key) throws Exception {
		// Mode 0 with a null IV is compared with ECB.
		assertArrayEquals(jce(alg + "/ECB/NoPadding", true, key, null, DATA), api.symmKeyDataEnc(index, 0, 0, algFlag, DATA, null));
	}

	private static void stored(int index, byte[] key) {
		assertArrayEquals(key, hsm.keys.get("SYMM/" + index).key);
		assertArrayEquals(key, hsm2.keys.get("SYMM/" + index).key);
	}

	@Test
	public void genSymmKey() throws Exception {
		// The result holds the key under the LMK, then its check value; flag 7 gives a 16-byte SM4
		// key, and unknown flag 99 fails with 0X3.
		ArrayList<byte[]> r = api.genSymmKey(7);
		byte[] key = fromLmk(r.get(0));
		assertEquals(16, key.length);
		assertArrayEquals(cv("SM4", key), r.get(1));
		fails("0X3", () -> api.genSymmKey(99));
	}

	@Test
	public void generateSymmKey() throws Exception {
		// Flag 5 yields a 32-byte AES key stored at index 3.
		ArrayList<byte[]> r = api.generateSymmKey(5, 3);
		byte[] key = fromLmk(r.get(0));
		assertEquals(32, key.length);
		works(api, 3, "AES", 5, key);
		r = both.generateSymmKeySyncAll(7, 4);
		stored(4, fromLmk(r.get(0)));
		works(both, 4, "SM4", 7, fromLmk(r.get(0)));
		fails("storeIndex=<0> invalid", () -> api.generateSymmKey(7, 0));
	}

	@Test
	public void proGenSymmKey() throws Exception {
		// The KEK goes in under the LMK with its check value; r.get(2) is the new key under the
		// KEK, decrypted here with CBC and PKCS7.
		ArrayList<byte[]> r = api.proGenSymmKey(underLmk(KEK), 7, cv("SM4", KEK), 7, IV, 1, IV, null);
		byte[] key = fromLmk(r.get(0));
		assertArrayEquals(cv("SM4", key), r.get(1));
		assertArrayEquals(key, jce("SM4/CBC/PKCS7Padding", false, KEK, IV, r.get(2)));
		// A String KEK is rejected; only Integer or byte[] is accepted.
		fails("only supports Integer or byte[]", () -> api.proGenSymmKey("KEK", 7, null, 7, IV, 0, null, null));
	}

	@Test
	public void importSymmKey() throws Exception {
		assertTrue(api.importSymmKey(11, "SM4", underLmk(KEY), cv("SM4", KEY)));
		works(api, 11, "SM4", 7, KEY);
		assertTrue(both.importSymmKeySyncAll(12, "AES128", underLmk(KEK), cv("AES", KEK)));
		stored(12, KEK);
		fails("not supported", () -> api.importSymmKey(13, "RC4", underLmk(KEY), cv("SM4", KEY)));
	}

	@Test
	public void proImportSymmetricKey() throws Exception {
		// KEY is exactly one block, so CBC without padding wraps it whole.
		byte[] cipher = jce("SM4/CBC/NoPadding", true, KEK, IV, KEY);
		ArrayList<byte[]> r = api.proImportSymmetricKey(1, 0, 7, underLmk(KEK), null, 7, 21, "密钥B", IV, cipher);
		assertArrayEquals(KEY, fromLmk(r.get(0)));
		assertArrayEquals(cv("SM4", KEY), r.get(1));
		works(api, 21, "SM4", 7, KEY);
		both.proImportSymmetricKeySyncAll(1, 0, 7, underLmk(KEK), null, 7, 22, "密钥B", IV, cipher);
		stored(22, KEY);
		fails("importKeyLabel cannot be null", () -> api.proImportSymmetricKey(1, 0, 7, underLmk(KEK), null, 7, 23, null, IV, cipher));
	}

	@Test
	public void keyManagement() throws Exception {
		// Mode 0 wraps with ECB, so no IV is given; the key is stored at index 90 with label
		// "mgmt".
		api.proImportSymmetricKey(0, 0, 7, underLmk(KEK), null, 7, 90, "mgmt", null,
				jce("SM4/ECB/NoPadding", true, KEK, null, KEY));
		assertEquals(90, api.findIndex(0, "mgmt".getBytes()));
		// Info lists the algorithm flag, the label and the hex check value.
		assertEquals(Arrays.asList("7", "mgmt", Forms.byteToHexString(cv("SM4", KEY))),
				Arrays.asList(api.getKeyInfo(90)));
		// Status 1 marks an occupied index and 0 an empty one.
		assertEquals(Integer.valueOf(1), api.getKeyStatus(0, 90));
		assertEquals(Integer.valueOf(0), api.getKeyStatus(0, 91));
		assertEquals(list(90), api.listKeys(0, 90));
		// The export gives the hex key under the LMK, its hex check value, and the algorithm flag.
		ArrayList<String> exported = api.exportLMKKey(0, 90, 0);
		assertArrayEquals(KEY, fromLmk(hex(exported.get(0))));
		assertEquals(Arrays.asList(Forms.byteToHexString(cv("SM4", KEY)), "7"), exported.subList(1, 3));
		assertTrue(api.deleteKey(0, 90));
		// Once deleted, both use by index and lookup by label fail with 0X2D.
		fails("0X2D", () -> works(api, 90, "SM4", 7, KEY));
		fails("0X2D", () -> api.findIndex(0, "mgmt".getBytes()));
	}
}
