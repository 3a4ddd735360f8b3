package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import standin.StandInHsm;

/**
 * GCM, CCM, KEK-protected session-key data, MAC / HMAC, against BouncyCastle/JCE.
 */
public class AeadMacTest extends StandInTest {

	/**
	 * Both keys are 16 bytes and IV is one 16-byte block. NONCE is 12 bytes, the usual GCM nonce
	 * length, and the CCM tests use it too. AAD is bound into every AEAD tag, so encryption and
	 * decryption must pass the same bytes.
	 */
	private static final byte[] SM4_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] AES_KEY = hex("00CF3BA3E3CC6CC2887CA4115725F521");
	private static final byte[] IV = hex("00112233445566778899AABBCCDDEEFF");
	private static final byte[] NONCE = hex("101112131415161718191A1B");
	private static final byte[] AAD = "header".getBytes();

	/**
	 * The same length always gives the same bytes: byte i is (i*7+3) cut to 8 bits. For example,
	 * i=0 gives 3, i=1 gives 10, and i=37 gives 262, stored as 6.
	 */
	private static byte[] data(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + 3);
		return b;
	}

	/** BouncyCastle GCM or CCM encryption: ciphertext || tag. */
	private static byte[] aead(boolean gcm, boolean sm4, byte[] key, byte[] iv, int tagLen, byte[] in) throws Exception {
		AEADBlockCipher c = gcm ? new GCMBlockCipher(sm4 ? new SM4Engine() : new AESEngine())
				: new CCMBlockCipher(sm4 ? new SM4Engine() : new AESEngine());
		// tagLen is in bytes but AEADParameters takes bits, so a 16-byte tag becomes 128.
		c.init(true, new AEADParameters(new KeyParameter(key), tagLen * 8, iv, AAD));
		// getOutputSize covers the ciphertext plus the tag. processBytes returns how many bytes it
		// wrote, and doFinal continues at that offset, appending the rest and then the tag.
		byte[] out = new byte[c.getOutputSize(in.length)];
		c.doFinal(out, c.processBytes(in, 0, in.length, out, 0));
		return out;
	}

	private static byte[] jce(String transformation, byte[] key, byte[] iv, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance(transformation, "BC");
		// The key algorithm is the text before the first slash, so "SM4/CBC/NoPadding" gives
		// "SM4".
		String alg = transformation.split("/")[0];
		// ECB modes take no IV, so callers pass null to choose the init without parameters.
		if (iv == null)
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
		else
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
		return c.doFinal(in);
	}

	/** SM4 CBC-MAC: the last block of the CBC encryption of the (already padded) data. */
	private static byte[] cbcMac(byte[] key, byte[] iv, byte[] padded) throws Exception {
		byte[] c = jce("SM4/CBC/NoPadding", key, iv, padded);
		// The MAC is the final 16-byte ciphertext block. For 48 bytes of padded input that is
		// bytes 32 to 47.
		return Arrays.copyOfRange(c, c.length - 16, c.length);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@Test
	public void gcm() throws Exception {
		hsm.store("SYMM", 61, new StandInHsm.StoredKey(7, SM4_KEY, null));
		byte[] plain = data(20000);
		// Encryption passes index 0 with the key under the LMK. Decryption names stored index 61
		// with no key bytes, and round-trips only because both hold the same SM4 key. The API
		// answers ciphertext and tag as separate list items, which joined must equal
		// BouncyCastle's output.
		ArrayList<byte[]> enc = api.GCMEnc(0, 2, hsm.underLmk(SM4_KEY), 7, NONCE, AAD, plain);
		assertArrayEquals(aead(true, true, SM4_KEY, NONCE, 16, plain), concat(enc.get(0), enc.get(1)));
		assertArrayEquals(plain, api.GCMDec(61, 0, null, 7, NONCE, AAD, enc.get(0), enc.get(1)));
		byte[] badTag = enc.get(1).clone();
		// Flipping a single tag bit must make decryption fail, with "[0X1]" as the text the
		// failure is checked for.
		badTag[0] ^= 1;
		fails("[0X1]", () -> api.GCMDec(61, 0, null, 7, NONCE, AAD, enc.get(0), badTag));
		fails("inData", () -> api.GCMEnc(61, 0, null, 7, NONCE, AAD, null));
	}

	@Test
	public void ccm() throws Exception {
		byte[] keyCipher = hsm.underLmk(AES_KEY);
		byte[] plain = data(100);
		// One reference result serves the one-shot call and the init/update/final sequence below,
		// so both must produce identical bytes.
		byte[] expected = aead(false, false, AES_KEY, NONCE, 16, plain);
		ArrayList<byte[]> enc = api.CCMEnc(keyCipher, 2, 3, plain, NONCE, AAD, 16);
		assertArrayEquals(expected, concat(enc.get(0), enc.get(1)));
		assertArrayEquals(plain, api.CCMDec(keyCipher, 2, 3, enc.get(0), NONCE, AAD, enc.get(1)));

		// the same in init / update / final steps, encrypting and decrypting
		byte[] ctx = api.CCMInit(1, keyCipher, 2, 3, NONCE, AAD, 16, plain.length).get(0);
		ArrayList<byte[]> part1 = api.CCMUpdate(ctx, 1, Arrays.copyOf(plain, 40));
		ArrayList<byte[]> part2 = api.CCMUpdate(part1.get(1), 1, Arrays.copyOfRange(plain, 40, 100));
		// In encryption mode final takes no tag and returns the computed one.
		byte[] tag = api.CCMFinal(part2.get(1), 1, null);
		assertArrayEquals(expected, concat(concat(part1.get(0), part2.get(0)), tag));
		// Mode 2 decrypts the whole ciphertext in one update. Final, given the expected tag,
		// answers an empty array when it matches.
		ctx = api.CCMInit(2, keyCipher, 2, 3, NONCE, AAD, 16, plain.length).get(0);
		ArrayList<byte[]> dec = api.CCMUpdate(ctx, 2, enc.get(0));
		assertArrayEquals(plain, dec.get(0));
		assertEquals(0, api.CCMFinal(dec.get(1), 2, tag).length);

		// A key given as a plain string is rejected, and the failure names symmKey.
		fails("symmKey", () -> api.CCMEnc("key", 2, 3, plain, NONCE, AAD, 16));
	}

	@Test
	public void kekProtectedData() throws Exception {
		byte[] kek = hex("FFEEDDCCBBAA99887766554433221100");
		hsm.store("SYMM", 62, new StandInHsm.StoredKey(7, kek, null));
		byte[] sessionKey = hex("00112233445566770011223344556677");
		// The session key is wrapped under the KEK stored at 62. PKCS#7 padding adds a full block
		// to the 16-byte key, so the wrapped form is 32 bytes.
		byte[] wrapped = jce("SM4/ECB/PKCS7Padding", kek, null, sessionKey);
		byte[] plain = data(50);

		// Mode 1 with IV must match SM4/CBC/PKCS7Padding under the unwrapped session key, so the
		// device unwraps with the stored KEK before encrypting.
		byte[] cipher = api.proKeyEncData(62, null, null, wrapped, IV, new byte[0], 0, new byte[0], null, null, 7, 0,
				null, null, 0, 1, plain, IV, null).get(0);
		assertArrayEquals(jce("SM4/CBC/PKCS7Padding", sessionKey, IV, plain), cipher);
		assertArrayEquals(plain, api.proKeyDecData(62, null, null, wrapped, IV, new byte[0], 0, new byte[0], null,
				null, 7, 0, null, null, 0, 1, cipher, IV, null, null));

		// KEK under the LMK with its check value, data in GCM
		byte[] kekCipher = hsm.underLmk(kek);
		// A check value is the first 8 bytes of the SM4-ECB encryption of 16 zero bytes under the
		// key. One is taken for the KEK and one for the session key.
		byte[] cv = Arrays.copyOf(jce("SM4/ECB/NoPadding", kek, null, new byte[16]), 8);
		byte[] sessionCv = Arrays.copyOf(jce("SM4/ECB/NoPadding", sessionKey, null, new byte[16]), 8);
		// Here the KEK comes as LMK ciphertext with its check value instead of an index, and mode
		// 6 with NONCE and AAD gives GCM output as ciphertext and tag.
		ArrayList<byte[]> gcm = api.proKeyEncData(kekCipher, 7, cv, wrapped, IV, sessionCv, 0, new byte[0], null,
				null, 7, 0, null, null, 0, 6, plain, NONCE, AAD);
		assertArrayEquals(aead(true, true, sessionKey, NONCE, 16, plain), concat(gcm.get(0), gcm.get(1)));
		assertArrayEquals(plain, api.proKeyDecData(kekCipher, 7, cv, wrapped, IV, new byte[0], 0, new byte[0], null,
				null, 7, 0, null, null, 0, 6, gcm.get(0), NONCE, AAD, gcm.get(1)));

		// Index 63 was never stored, so the call must fail with "[0X2D]".
		fails("[0X2D]", () -> api.proKeyEncData(63, null, null, wrapped, IV, new byte[0], 0, new byte[0], null, null, 7,
				0, null, null, 0, 1, plain, IV, null));
	}

	@Test
	public void macAndHmac() throws Exception {
		hsm.store("SYMM", 64, new StandInHsm.StoredKey(7, SM4_KEY, null));
		byte[] msg = data(37);
		// 37 bytes zero-padded to the next multiple of 16 gives 48.
		byte[] zeroPadded = Arrays.copyOf(msg, 48);
		byte[] mac = api.calMac(0, 64, 0, null, 7, msg, IV);
		assertArrayEquals(cbcMac(SM4_KEY, IV, zeroPadded), mac);
		// verifyMAC answers false for a changed message rather than throwing.
		assertTrue(api.verifyMAC(0, 64, 0, null, 7, msg, IV, mac));
		byte[] changed = msg.clone();
		changed[5] ^= 1;
		assertFalse(api.verifyMAC(0, 64, 0, null, 7, changed, IV, mac));

		byte[] isoPadded = zeroPadded.clone();
		// ISO-style padding puts 0x80 right after the data, at offset 37, and leaves zeros up to
		// 48. With these arguments countDataMAC must match that padding, not the zero padding of
		// calMac.
		isoPadded[msg.length] = (byte) 0x80;
		assertArrayEquals(cbcMac(SM4_KEY, IV, isoPadded),
				api.countDataMAC(0, 0, 0, 7, hsm.underLmk(SM4_KEY), 0, null, 0, null, 1, msg, IV));

		byte[] hmacKey = hsm.underLmk(data(32));
		for (String name : new String[] { "HmacSHA256", "HmacSM3" }) {
			// The API's hash identifiers: 0x14 for SM3 and 6 for SHA-256.
			int hash = name.equals("HmacSM3") ? 0x14 : 6;
			Mac hmac = Mac.getInstance(name, "BC");
			hmac.init(new SecretKeySpec(data(32), name));
			byte[] expected = hmac.doFinal(msg);
			// Index 1 of the hmac result holds the finished MAC over the whole message.
			assertArrayEquals(expected, api.hmac(hash, 0, 0, hmacKey, new byte[0], msg).get(1));
			// in two parts, the second given the chaining vector the first answered
			byte[] vector = api.hmac(hash, 0, 0, hmacKey, new byte[0], Arrays.copyOf(msg, 20)).get(0);
			assertArrayEquals(expected, api.hmac(hash, 0, 0, hmacKey, vector, Arrays.copyOfRange(msg, 20, 37)).get(1));
		}

		// Index 65 holds no key, so the device reports "[0X2D]".
		fails("[0X2D]", () -> api.calMac(0, 65, 0, null, 7, msg, IV));
	}
}
