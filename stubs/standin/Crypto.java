/*
 * STAND-IN helper: the BouncyCastle computations that several of the stand-in HSM's command groups share.
 */
package standin;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class Crypto {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private Crypto() {
	}

	/**
	 * The JCE name of a symmetric algorithm id: 1 and 2 DESede, 3 to 5 AES, 7 SM4; SM1 (6), SSF33 (8)
	 * and SM7 (11) are computed as SM4 here.
	 */
	public static String symmName(int alg) {
		switch (alg) {
		case 1:
		case 2:
			return "DESede";
		case 3:
		case 4:
		case 5:
			return "AES";
		case 6:
		case 7:
		case 8:
		case 11:
			return "SM4";
		default:
			throw new StandInHsm.Status(0x03);
		}
	}

	public static int blockSize(int alg) {
		return "DESede".equals(symmName(alg)) ? 8 : 16;
	}

	/** Mode ids: 0 ECB, 1 CBC, 2 CFB, 3 OFB. */
	public static String modeName(int mode) {
		switch (mode) {
		case 0:
			return "ECB";
		case 1:
			return "CBC";
		case 2:
			return "CFB";
		case 3:
			return "OFB";
		default:
			throw new StandInHsm.Status(0x20);
		}
	}

	/** Encrypts or decrypts with an algorithm id and mode id, no padding. */
	public static byte[] symm(boolean encrypt, int alg, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		return cipher(symmName(alg) + "/" + modeName(mode) + "/NoPadding", encrypt, key, mode == 0 ? null : iv, data);
	}

	/** Runs a JCE transformation ("SM4/CBC/NoPadding") with BouncyCastle. */
	public static byte[] cipher(String transformation, boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
		String alg = transformation.split("/")[0];
		if ("DESede".equals(alg) && key.length == 16)
			key = Arrays.copyOf(key, 24);
		if ("DESede".equals(alg) && key.length == 24 && allZero(key, 16))
			System.arraycopy(key, 0, key, 16, 8);
		Cipher c = Cipher.getInstance(transformation, BouncyCastleProvider.PROVIDER_NAME);
		SecretKeySpec spec = new SecretKeySpec(key, alg);
		int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null)
			c.init(op, spec);
		else
			c.init(op, spec, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static boolean allZero(byte[] b, int from) {
		for (int i = from; i < b.length; i++)
			if (b[i] != 0)
				return false;
		return true;
	}

	/** A key's check value: the first 8 bytes of its ECB encryption of a zero block. */
	public static byte[] checkValue(int alg, byte[] key) throws Exception {
		return Arrays.copyOf(symm(true, alg, 0, key, null, new byte[blockSize(alg)]), 8);
	}

	/** The key length of an algorithm id. */
	public static int keyLength(int alg) {
		switch (alg) {
		case 2:
		case 4:
			return 24;
		case 5:
			return 32;
		default:
			return 16;
		}
	}

	/** Digest ids: 1 SHA-1, 2 MD5, 5 SHA-224, 6 SHA-256, 7 SHA-384, 8 SHA-512, 0x14 SM3. */
	public static MessageDigest digest(int alg) throws Exception {
		String name;
		switch (alg) {
		case 1:
			name = "SHA-1";
			break;
		case 2:
			name = "MD5";
			break;
		case 5:
			name = "SHA-224";
			break;
		case 6:
			name = "SHA-256";
			break;
		case 7:
			name = "SHA-384";
			break;
		case 8:
			name = "SHA-512";
			break;
		case 0x14:
			name = "SM3";
			break;
		default:
			throw new StandInHsm.Status(0x1F);
		}
		return MessageDigest.getInstance(name, BouncyCastleProvider.PROVIDER_NAME);
	}

	/** The named curve of a curve id (TACryptConst). */
	public static String curveName(int id) {
		switch (id) {
		case 7:
			return "sm2p256v1";
		case 0x19f:
			return "secp256r1";
		case 0x2ca:
			return "secp256k1";
		case 0x2c9:
			return "secp224r1";
		case 0x2cb:
			return "secp384r1";
		case 0x2c7:
			return "secp192k1";
		case 0x199:
			return "prime192v1";
		case 0x3a0:
			return "brainpoolP256r1";
		case 0x3a3:
			return "brainpoolP384r1";
		case 0x3a5:
			return "brainpoolP512r1";
		default:
			throw new StandInHsm.Status(0x3A);
		}
	}

	public static KeyPair ecKeyPair(int curveId) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
		g.initialize(new ECGenParameterSpec(curveName(curveId)));
		return g.generateKeyPair();
	}

	public static KeyPair rsaKeyPair(int bits, int exponent) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
		g.initialize(new java.security.spec.RSAKeyGenParameterSpec(bits, java.math.BigInteger.valueOf(exponent)));
		return g.generateKeyPair();
	}
}
