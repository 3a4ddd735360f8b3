/*
 * Tests each symmetric operation of the api, and of HardLib where rounds are needed, against
 * BouncyCastle JCE output computed here for the same key, IV and data, then decrypt that output
 * back to the input. Keys used by index are first placed in hsm by storeSm4. Keys passed by value
 * travel under the LMK via hsm.underLmk. File tests read and write inside a TemporaryFolder, and
 * rejected calls are checked with fails and an expected message text.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.torbenia.SJJ1507.devices.HardLib;
import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/**
 * Single-call encrypt/decrypt, bigData, file encryption in threads, record encryption.
 */
public class SymmetricCipherTest extends StandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One shared generator; random(n) returns n fresh bytes, so every run uses new keys, IVs and
	 * data.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** JCE (BouncyCastle) on the test side; iv null for ECB. */
	private static byte[] jce(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
		// A new provider instance is passed to each call, so nothing has to be registered
		// globally; the key algorithm is the text before the first slash, e.g. "SM4" from
		// "SM4/CBC/NoPadding"; encryption only.
		Cipher c = Cipher.getInstance(transformation, new BouncyCastleProvider());
		SecretKeySpec spec = new SecretKeySpec(key, transformation.split("/")[0]);
		if (iv == null)
			c.init(Cipher.ENCRYPT_MODE, spec);
		else
			c.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/** A known SM4 key stored on the stand-in under index. */
	private static byte[] storeSm4(int index) {
		byte[] key = random(16);
		// Stored under "SYMM" with algorithm 7, the flag these tests pair with SM4 throughout.
		hsm.store("SYMM", index, new StandInHsm.StoredKey(7, key, null));
		return key;
	}

	@Test
	public void singleCallEncryptDecrypt() throws Exception {
		byte[] sm4 = storeSm4(21);
		byte[] data = random(48);
		byte[] iv = random(16);
		// Mode 1 is checked against CBC; 48 bytes are three whole blocks, so NoPadding on the JCE
		// side fits.
		byte[] cipher = api.symmKeyDataEnc(21, 1, 0, 7, data, iv);
		assertArrayEquals(jce("SM4/CBC/NoPadding", sm4, iv, data), cipher);
		// Decryption by value needs the key wrapped under the LMK rather than in plain.
		assertArrayEquals(data, api.generalDataDec(hsm.underLmk(sm4), 1, 1, 7, cipher, iv));

		byte[] aes = random(16);
		// Mode 2 with algorithm 3 is checked against AES in CFB, with the key given in plain.
		byte[] aesCipher = api.generalDataEnc(aes, 2, 2, 3, null, 0, 0, data, iv);
		assertArrayEquals(jce("AES/CFB/NoPadding", aes, iv, data), aesCipher);
		assertArrayEquals(data, api.generalDataDec(aes, 2, 2, 3, null, 0, 0, aesCipher, iv));

		// Index 99 holds no key, so the call must fail with 0X2D.
		fails("0X2D", () -> api.symmKeyDataEnc(99, 1, 0, 7, data, iv));
	}

	@Test
	public void xtsStreamAndRcCiphers() throws Exception {
		// XTS-AES-128, IEEE P1619 vector 2: the IV is the tweak, the second key encrypts it
		byte[] p = hex("4444444444444444444444444444444444444444444444444444444444444444");
		byte[] c = hex("C454185E6A16936E39334038ACEF838BFB186FFF7480ADC4289382ECD6D394F0");
		byte[] k1 = hex("11111111111111111111111111111111"), k2 = hex("22222222222222222222222222222222");
		byte[] tweak = hex("33333333330000000000000000000000");
		// k2 encrypts the tweak and k1 the data; 32 bytes are two XTS blocks.
		assertArrayEquals(c, api.generalDataEnc(k1, 9, 2, 3, k2, 2, 3, p, tweak));
		assertArrayEquals(p, api.generalDataDec(k1, 9, 2, 3, k2, 2, 3, c, tweak));

		// RC4, ZUC through GHSMAPI; RC5 (12 rounds) and RC6 through HardLib, which GHSMAPI gives 0 rounds
		byte[] key = random(16), iv = random(16), data = random(48);
		HardLib lib = HardLib.getInstance(config(hsm));
		// Each row holds mode, algorithm, rounds, JCE transformation and IV; RC5 gets an 8-byte IV
		// for its 64-bit block, and RC4 needs none.
		Object[][] cases = { { 4, 9, 0, "RC4", null }, { 5, 10, 0, "ZUC-128", iv },
				{ 1, 12, 12, "RC5/CBC/NoPadding", Arrays.copyOf(iv, 8) }, { 2, 13, 20, "RC6/CFB/NoPadding", iv } };
		try {
			for (Object[] t : cases) {
				int mode = (Integer) t[0], alg = (Integer) t[1], rounds = (Integer) t[2];
				byte[] caseIv = (byte[]) t[4], expected = jce((String) t[3], key, caseIv, data);
				// Rounds 0 selects the GHSMAPI path; any other count goes through HardLib so the
				// round number reaches the cipher.
				assertArrayEquals(expected, rounds == 0 ? api.generalDataEnc(key, mode, 2, alg, null, 0, 0, data, caseIv)
						: lib.encryptEx(mode, key, 2, alg, null, 0, 0, rounds, data, caseIv));
				assertArrayEquals(data, rounds == 0 ? api.generalDataDec(key, mode, 2, alg, null, 0, 0, expected, caseIv)
						: lib.decryptEx(mode, key, 2, alg, null, 0, 0, rounds, expected, caseIv));
			}
		} finally {
			lib.finalize();
		}
	}

	@Test
	public void bigData() throws Exception {
		byte[] sm4 = random(16);
		// Two full maxBlockSize chunks plus 1808 bytes, so the data spans several chunks and ends
		// in a partial one.
		byte[] data = random(2 * GHSMAPI.maxBlockSize + 1808);
		byte[] iv = random(16);
		// Each call gets its own iv copy, so nothing a call does to the array can alter the iv
		// used for the expected value.
		byte[] cipher = api.bigDataEnc(sm4, "SM4/CBC/PKCS5Padding", data, iv.clone());
		assertArrayEquals(jce("SM4/CBC/PKCS5Padding", sm4, iv, data), cipher);
		assertArrayEquals(data, api.bigDataDec(sm4, "SM4/CBC/PKCS5Padding", cipher, iv.clone()));

		byte[] aes = random(32);
		cipher = api.bigDataEnc(aes, "AES/OFB/NoPadding", data, iv.clone());
		assertArrayEquals(jce("AES/OFB/NoPadding", aes, iv, data), cipher);
		assertArrayEquals(data, api.bigDataDec(aes, "AES/OFB/NoPadding", cipher, iv.clone()));

		fails("not supported", () -> api.bigDataEnc(sm4, "SM4/XTS/PKCS5Padding", data, iv.clone()));
	}

	@Test
	public void fileEncryptionInThreads() throws Exception {
		byte[] sm4 = random(16);
		String key = Forms.byteToHexString(sm4);
		String pattern = "SM4/CBC/PKCS5Padding";
		byte[] iv = random(16);
		// Three whole 4096-byte slices plus a 1000-byte tail.
		byte[] data = random(3 * 4096 + 1000);
		File in = tmp.newFile("in.bin");
		Files.write(in.toPath(), data);
		String enc = new File(tmp.getRoot(), "enc.bin").getPath();
		String dec = new File(tmp.getRoot(), "dec.bin").getPath();

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Expected layout: whole slices as SM4/ECB without padding, then the tail under the
		// pattern with the IV; 1000 bytes pad to 1008.
		expected.write(jce("SM4/ECB/NoPadding", sm4, null, Arrays.copyOf(data, 3 * 4096)));
		expected.write(jce(pattern, sm4, iv, Arrays.copyOfRange(data, 3 * 4096, data.length)));
		api.bufferEncThread("SM4", key, pattern, iv, in.getPath(), enc, 2, 4096);
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(enc).toPath()));
		api.bufferDecThread("SM4", key, pattern, iv, enc, dec, 2, 4096);
		assertArrayEquals(data, Files.readAllBytes(new File(dec).toPath()));

		String enc2 = new File(tmp.getRoot(), "enc2.bin").getPath();
		String dec2 = new File(tmp.getRoot(), "dec2.bin").getPath();
		// The _check forms take the same inputs, here with three threads, and must give identical
		// output.
		api.bufferEncThread_check("SM4", key, pattern, iv, in, enc2, 3, 4096);
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(enc2).toPath()));
		api.bufferDecThread_check("SM4", key, pattern, iv, enc2, dec2, 3, 4096);
		assertArrayEquals(data, Files.readAllBytes(new File(dec2).toPath()));

		// Reusing the output path enc must be refused with "same name".
		fails("same name", () -> api.bufferEncThread("SM4", key, pattern, iv, in, enc, 2, 4096));

		// files of whole slices: the padding goes out as an empty last slice
		for (int[] c : new int[][] { { 4096, 1024, 2 }, { 1 << 20, 65536, 4 } }) {
			byte[] whole = random(c[0]);
			File f = tmp.newFile();
			Files.write(f.toPath(), whole);
			api.bufferEncThread_check("SM4", key, pattern, iv, f, f + ".enc", c[2], c[1]);
			// Padding empty input gives one encrypted block of sixteen 0x10 bytes, found at offset
			// c[0].
			byte[] padding = jce(pattern, sm4, iv, new byte[0]);
			assertArrayEquals(padding, Arrays.copyOfRange(Files.readAllBytes(new File(f + ".enc").toPath()), c[0], c[0] + 16));
			api.bufferDecThread_check("SM4", key, pattern, iv, f + ".enc", f + ".dec", c[2], c[1]);
			assertArrayEquals(whole, Files.readAllBytes(new File(f + ".dec").toPath()));
		}
	}

	@Test
	public void recordEncryption() throws Exception {
		byte[] sm4 = storeSm4(22);
		byte[] iv = random(16);
		List<UserInfo> users = new ArrayList<UserInfo>();
		for (int i = 0; i < 600; i++) {
			UserInfo u = new UserInfo();
			u.setName("name" + i);
			u.setPhone("1380000" + i);
			u.setId("ID-" + i + "-X");
			users.add(u);
		}
		// 600 records go through index 22 and must come back field by field.
		List<UserInfo> back = api.blockDecrypt(api.blockEncrypt(users, 22, 1, 0, 7, iv), 22, 1, 0, 7, iv);
		for (int i = 0; i < users.size(); i++) {
			assertEquals(users.get(i).getName(), back.get(i).getName());
			assertEquals(users.get(i).getPhone(), back.get(i).getPhone());
			assertEquals(users.get(i).getId(), back.get(i).getId());
		}

		List<String> texts = Arrays.asList("alpha", "a longer record of text", "");
		byte[] lmkKey = hsm.underLmk(sm4);
		// The empty string is included to show that it survives the hex round trip.
		List<String> hex = api.blockEncryptStr(texts, lmkKey, 1, 1, 7, iv);
		assertEquals(texts, api.blockDecryptStr(hex, lmkKey, 1, 1, 7, iv));

		List<byte[]> records = Arrays.asList(random(5), random(16), random(33));
		List<byte[]> cipher = api.blockEncryptEx(records, sm4, 1, 2, 7, iv);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		ByteArrayOutputStream padded = new ByteArrayOutputStream();
		for (int i = 0; i < records.size(); i++) {
			joined.write(cipher.get(i));
			padded.write(pkcs5(records.get(i)));
		}
		// Records of 5, 16 and 33 bytes pad to 16, 32 and 48; one CBC pass over them joined must
		// match, so chaining runs across records.
		assertArrayEquals(jce("SM4/CBC/NoPadding", sm4, iv, padded.toByteArray()), joined.toByteArray());
		List<byte[]> plain = api.blockDecryptEx(cipher, sm4, 1, 2, 7, iv);
		for (int i = 0; i < records.size(); i++)
			assertArrayEquals(records.get(i), plain.get(i));

		// "22" is not a valid key under the LMK, so the call must fail with "key Faild".
		fails("key Faild", () -> api.blockDecryptStr(hex, "22", 1, 0, 7, iv));
	}

	private static byte[] pkcs5(byte[] data) {
		// Always adds 1 to 16 bytes: 5 bytes gain eleven 0x0B, and 16 bytes gain a full block of
		// 0x10.
		int pad = 16 - data.length % 16;
		byte[] out = Arrays.copyOf(data, data.length + pad);
		Arrays.fill(out, data.length, out.length, (byte) pad);
		return out;
	}
}
