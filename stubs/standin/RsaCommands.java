/*
 * STAND-IN HSM command group: RSA keys, signatures and encryption (0x818, 0x89B, 0x202, 0x801, 0x933, 0x819, 0x820, 0x894, 0x878, 0x879, 0x895, 0x201).
 * 0x818, 0x89B, 0x894 and 0x895 serve every key kind: RSA (type 1) and SM2/ECC (type 2, by curve id).
 * RSA moduli, exponents and components go out as unsigned big-endian bytes. A private key "under the
 * KEK" is its PKCS#8 encoding, PKCS#7-padded, encrypted with the KEK in ECB (mode 0), CBC (1) or GCM (6,
 * 16-byte tag apart); its MAC is the first 8 bytes of the KEK's CBC-MAC over that cipher, started from
 * the raw IV the request carries (one KEK block long). A KEK is a stored symmetric key by index, or
 * (index 0) algorithm, LMK cipher and an 8-byte check value (status 0x07 when wrong). Signatures: RSA
 * padding 0 raw, 1 PKCS#1 v1.5, 4 PSS; SM2 keys SM3withSM2 (the request's user ID or the default), other
 * curves ECDSA, both DER. Encryption: RSA padding 0 raw, 1 PKCS#1 v1.5, 2 OAEP; SM2/ECC with
 * BouncyCastle's SM2Engine.
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

import standin.StandInHsm.Reply;
import standin.StandInHsm.Request;
import standin.StandInHsm.StoredKey;

final class RsaCommands {

	static final byte[] DEFAULT_SM2_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
	private static final int VERIFY_FAILED = 0x01;
	private static final int BAD_PADDING = 0x27;

	private RsaCommands() {
	}

	static void register(StandInHsm hsm) {
		// key type, length, exponent or curve id -> two public parts, private key under the LMK
		hsm.on(0x0818, (req, rsp) -> {
			int type = req.i32();
			int length = req.i32();
			KeyPair pair = generate(type, length, req.i32());
			publicParts(rsp, pair.getPublic());
			rsp.lv(hsm.underLmk(pair.getPrivate().getEncoded()));
		});
		// KEK, key type, length, exponent or curve, pad, MAC IV, mode [IV] [AAD] -> public parts, private
		// key under the LMK, under the KEK, its MAC [GCM tag]
		hsm.on(0x089B, (req, rsp) -> {
			Kek kek = kek(hsm, req);
			int type = req.i32();
			int length = req.i32();
			int exponentOrCurve = req.i32();
			req.i32(); // padding of the private key: PKCS#7 here
			byte[] macIv = req.bytes(Crypto.blockSize(kek.alg));
			Wrap wrap = wrapping(req);
			KeyPair pair = generate(type, length, exponentOrCurve);
			byte[] plain = pair.getPrivate().getEncoded();
			byte[] out = wrap.mode == 6 ? gcm(true, kek, wrap.iv, wrap.aad, pkcs7(plain, 16))
					: Crypto.symm(true, kek.alg, wrap.symmMode(), kek.key, wrap.iv, pkcs7(plain, Crypto.blockSize(kek.alg)));
			byte[] cipher = wrap.mode == 6 ? Arrays.copyOf(out, out.length - 16) : out;
			publicParts(rsp, pair.getPublic());
			rsp.lv(hsm.underLmk(plain)).lv(cipher).lv(mac(kek, macIv, cipher));
			if (wrap.mode == 6)
				rsp.lv(Arrays.copyOfRange(out, out.length - 16, out.length));
		});
		// bits, exponent -> N, E, D, P, Q, DP, DQ, QINV
		hsm.on(0x0202, (req, rsp) -> {
			int bits = req.i32();
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) Crypto.rsaKeyPair(bits, req.i32()).getPrivate();
			int n = (bits + 7) / 8, h = (bits + 15) / 16;
			rsp.lv(unsigned(k.getModulus(), n)).lv(unsigned(k.getPublicExponent(), 0)).lv(unsigned(k.getPrivateExponent(), n));
			rsp.lv(unsigned(k.getPrimeP(), h)).lv(unsigned(k.getPrimeQ(), h)).lv(unsigned(k.getPrimeExponentP(), h));
			rsp.lv(unsigned(k.getPrimeExponentQ(), h)).lv(unsigned(k.getCrtCoefficient(), h));
		});
		// type, index, label, N, E, D, P, Q, DP, DQ, QINV -> stored
		hsm.on(0x0801, (req, rsp) -> {
			int type = req.i32();
			int index = req.i32();
			byte[] label = req.lv();
			BigInteger[] c = new BigInteger[8];
			for (int i = 0; i < c.length; i++)
				c[i] = new BigInteger(1, req.lv());
			KeyFactory f = KeyFactory.getInstance("RSA", "BC");
			KeyPair pair = new KeyPair(f.generatePublic(new RSAPublicKeySpec(c[0], c[1])),
					f.generatePrivate(new RSAPrivateCrtKeySpec(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7])));
			store(hsm, "RSA", index, new StoredKey(type, null, pair), label);
		});
		// key type 0: alg, LMK cipher, check value, index; 1 (RSA): LMK cipher, index, usage; other (SM2/ECC):
		// curve, LMK cipher, index, usage; then label and id
		hsm.on(0x0933, (req, rsp) -> {
			int type = req.i32();
			int alg = type != 1 ? req.i32() : 0;
			byte[] plain = hsm.fromLmk(req.lv());
			if (type == 0 && !Arrays.equals(req.bytes(8), Crypto.checkValue(alg, plain)))
				throw new StandInHsm.Status(AeadMacCommands.CHECK_VALUE);
			int index = req.i32();
			int usage = type != 0 ? req.i32() : 0;
			byte[] label = req.lv();
			req.lv();
			if (type == 0)
				store(hsm, "SYMM", index, new StoredKey(alg, plain, null), label);
			else if (type == 1)
				store(hsm, "RSA", index, new StoredKey(usage, null, pairOf(privateKey("RSA", plain))), label);
			else
				store(hsm, "ECC", index, new StoredKey(alg, null, pairOf(privateKey("EC", plain))), label);
		});
		// padding, hash [MGF, MGF hash, salt], data, index [private key under the LMK] -> signature
		hsm.on(0x0819, (req, rsp) -> {
			Sig sig = sig(req);
			byte[] data = req.lv();
			int index = req.i32();
			PrivateKey key = index != 0 ? hsm.key("RSA", index).pair.getPrivate() : privateKey("RSA", hsm.fromLmk(req.lv()));
			rsp.lv(sig.sign(key, data));
		});
		// padding, hash [MGF, MGF hash, salt], signature, data, index [n, e] -> Ok or status 0x01
		hsm.on(0x0820, (req, rsp) -> {
			Sig sig = sig(req);
			byte[] signature = req.lv();
			byte[] data = req.lv();
			int index = req.i32();
			PublicKey key = index != 0 ? hsm.key("RSA", index).pair.getPublic() : rsaPublic(req.lv(), req.lv());
			if (!sig.verify(key, signature, data))
				throw new StandInHsm.Status(VERIFY_FAILED);
		});
		// KEK, private key under the KEK, key type, digest [user ID], data [padding [MGF, MGF hash, salt]]
		// -> signature
		hsm.on(0x0894, (req, rsp) -> {
			byte[] pkcs8 = unwrap(kek(hsm, req), req);
			int keyType = req.i32();
			PrivateKey key = privateKey(keyType == 1 ? "RSA" : "EC", pkcs8);
			int digest = req.i32();
			byte[] id = DEFAULT_SM2_ID;
			byte[] data = req.lv();
			if (keyType == 2 && digest == 30 && req.remaining() > 0) {
				// the user ID field, then the data (the form without it ends at the data)
				if (data.length > 0)
					id = data;
				data = req.lv();
			}
			if (keyType == 1) {
				int padding = req.i32();
				Sig sig = padding == 4 ? new Sig(padding, digest, req.i32(), req.i32(), req.i32()) : new Sig(padding, digest, 0, 0, 0);
				rsp.lv(sig.sign(key, data));
			} else {
				rsp.lv(ecSign(key, digest, id, data));
			}
		});
		// KEK, private key under the KEK, key type [padding [MGF, MGF hash, OAEP label]], data -> plain
		hsm.on(0x0895, (req, rsp) -> {
			byte[] pkcs8 = unwrap(kek(hsm, req), req);
			int keyType = req.i32();
			PrivateKey key = privateKey(keyType == 1 ? "RSA" : "EC", pkcs8);
			if (keyType == 1) {
				int padding = req.i32();
				int mgfHash = 0;
				byte[] label = new byte[0];
				if (padding == 2) {
					req.i32();
					mgfHash = req.i32();
					label = req.lv();
				}
				rsp.lv(rsa(false, key, padding, 1, mgfHash, label, req.lv()));
			} else {
				rsp.lv(sm2Decrypt(key, req.lv()));
			}
		});
		// index [n, e], padding [OAEP block], data -> cipher
		hsm.on(0x0878, (req, rsp) -> {
			int index = req.i32();
			PublicKey key = index != 0 ? hsm.key("RSA", index).pair.getPublic() : rsaPublic(req.lv(), req.lv());
			rsaData(true, key, req, rsp);
		});
		// index [private key under the LMK], padding [OAEP block], data -> plain
		hsm.on(0x0879, (req, rsp) -> {
			int index = req.i32();
			PrivateKey key = index != 0 ? hsm.key("RSA", index).pair.getPrivate() : privateKey("RSA", hsm.fromLmk(req.lv()));
			rsaData(false, key, req, rsp);
		});
		// index, key type -> n, e, label
		hsm.on(0x0201, (req, rsp) -> {
			StoredKey stored = hsm.key("RSA", req.i32());
			req.i32();
			publicParts(rsp, stored.pair.getPublic());
			rsp.lv(stored.label.getBytes(StandardCharsets.ISO_8859_1));
		});
	}

	/** Type 1: an RSA pair of length bits and the given exponent; type 2: an SM2/ECC pair on the curve id. */
	static KeyPair generate(int type, int length, int exponentOrCurve) throws Exception {
		if (type == 1)
			return Crypto.rsaKeyPair(length, exponentOrCurve);
		if (type == 2)
			return Crypto.ecKeyPair(exponentOrCurve);
		throw new StandInHsm.Status(0x04);
	}

	/** RSA: n and e; SM2/ECC: x and y at the field length; each with a 32-bit length. */
	static void publicParts(Reply rsp, PublicKey key) {
		if (key instanceof RSAPublicKey) {
			RSAPublicKey k = (RSAPublicKey) key;
			rsp.lv(unsigned(k.getModulus(), (k.getModulus().bitLength() + 7) / 8)).lv(unsigned(k.getPublicExponent(), 0));
		} else {
			ECPoint q = ((ECPublicKey) key).getQ().normalize();
			rsp.lv(q.getAffineXCoord().getEncoded()).lv(q.getAffineYCoord().getEncoded());
		}
	}

	/** Unsigned big-endian bytes, left-padded to length (0: minimal). */
	static byte[] unsigned(BigInteger v, int length) {
		byte[] b = v.toByteArray();
		int from = b.length > 1 && b[0] == 0 ? 1 : 0;
		byte[] out = new byte[Math.max(length, b.length - from)];
		System.arraycopy(b, from, out, out.length - (b.length - from), b.length - from);
		return out;
	}

	static PublicKey rsaPublic(byte[] n, byte[] e) throws Exception {
		return KeyFactory.getInstance("RSA", "BC").generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e)));
	}

	/** A private key from its PKCS#8 encoding; alg "RSA" or "EC". */
	static PrivateKey privateKey(String alg, byte[] pkcs8) throws Exception {
		return KeyFactory.getInstance(alg, "BC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	/** The pair of a private key, its public key computed from it. */
	static KeyPair pairOf(PrivateKey key) throws Exception {
		if (key instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
			return new KeyPair(KeyFactory.getInstance("RSA", "BC").generatePublic(new RSAPublicKeySpec(k.getModulus(),
					k.getPublicExponent())), key);
		}
		ECParameterSpec params = ((ECPrivateKey) key).getParameters();
		ECPoint q = params.getG().multiply(((ECPrivateKey) key).getD()).normalize();
		return new KeyPair(KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(q, params)), key);
	}

	private static void store(StandInHsm hsm, String type, int index, StoredKey key, byte[] label) {
		key.label = new String(label, StandardCharsets.ISO_8859_1);
		hsm.store(type, index, key);
	}

	/** A symmetric key-encryption key. */
	static final class Kek {
		final int alg;
		final byte[] key;

		Kek(int alg, byte[] key) {
			this.alg = alg;
			this.key = key;
		}
	}

	/** Index, or 0 then algorithm, LMK cipher and the 8-byte check value (not length-prefixed; 0x07 when wrong). */
	static Kek kek(StandInHsm hsm, Request req) throws Exception {
		int index = req.i32();
		if (index != 0) {
			StoredKey k = hsm.key("SYMM", index);
			return new Kek(k.alg, k.key);
		}
		int alg = req.i32();
		byte[] key = hsm.fromLmk(req.lv());
		if (!Arrays.equals(req.bytes(8), Crypto.checkValue(alg, key)))
			throw new StandInHsm.Status(AeadMacCommands.CHECK_VALUE);
		return new Kek(alg, key);
	}

	/** Mode 0 ECB, 1 CBC (IV), 6 GCM (IV, AAD). */
	static final class Wrap {
		int mode;
		byte[] iv;
		byte[] aad = new byte[0];
		byte[] tag;

		int symmMode() {
			if (mode != 0 && mode != 1)
				throw new StandInHsm.Status(0x20);
			return mode;
		}
	}

	private static Wrap wrapping(Request req) {
		Wrap w = new Wrap();
		w.mode = req.i32();
		if (w.mode == 1 || w.mode == 6)
			w.iv = req.lv();
		if (w.mode == 6)
			w.aad = req.lv();
		return w;
	}

	/**
	 * Reads the private key under the KEK: cipher, raw MAC IV, MAC, padding, mode [IV] [AAD, tag]; checks
	 * the MAC (status 0x01) and returns the PKCS#8 encoding.
	 */
	static byte[] unwrap(Kek kek, Request req) throws Exception {
		byte[] cipher = req.lv();
		byte[] macIv = req.bytes(Crypto.blockSize(kek.alg));
		byte[] mac = req.lv();
		req.i32();
		Wrap wrap = wrapping(req);
		if (wrap.mode == 6)
			wrap.tag = req.lv();
		if (!Arrays.equals(mac, mac(kek, macIv, cipher)))
			throw new StandInHsm.Status(VERIFY_FAILED);
		byte[] padded;
		if (wrap.mode == 6) {
			byte[] all = Arrays.copyOf(cipher, cipher.length + wrap.tag.length);
			System.arraycopy(wrap.tag, 0, all, cipher.length, wrap.tag.length);
			padded = gcm(false, kek, wrap.iv, wrap.aad, all);
		} else {
			padded = Crypto.symm(false, kek.alg, wrap.symmMode(), kek.key, wrap.iv, cipher);
		}
		return Arrays.copyOf(padded, padded.length - (padded[padded.length - 1] & 0xFF));
	}

	/** First 8 bytes of the CBC-MAC over the cipher (zero-padded to a block) under the KEK from iv. */
	static byte[] mac(Kek kek, byte[] iv, byte[] cipher) throws Exception {
		int bs = Crypto.blockSize(kek.alg);
		byte[] data = Arrays.copyOf(cipher, (cipher.length + bs - 1) / bs * bs);
		byte[] out = Crypto.symm(true, kek.alg, 1, kek.key, iv, data);
		return Arrays.copyOfRange(out, out.length - bs, out.length - bs + 8);
	}

	static byte[] gcm(boolean encrypt, Kek kek, byte[] iv, byte[] aad, byte[] data) throws Exception {
		String name = Crypto.symmName(kek.alg);
		Cipher c = Cipher.getInstance(name + "/GCM/NoPadding", "BC");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(kek.key, name), new GCMParameterSpec(128, iv));
		c.updateAAD(aad);
		return c.doFinal(data);
	}

	static byte[] pkcs7(byte[] data, int bs) {
		int n = bs - data.length % bs;
		byte[] out = Arrays.copyOf(data, data.length + n);
		Arrays.fill(out, data.length, out.length, (byte) n);
		return out;
	}

	/** An RSA signature scheme: padding 0 raw, 1 PKCS#1 v1.5, 4 PSS; digest ids as Crypto.digest, 0 none. */
	static final class Sig {
		final int padding, hash, mgfHash, salt;

		Sig(int padding, int hash, int mgf, int mgfHash, int salt) {
			this.padding = padding;
			this.hash = hash;
			this.mgfHash = mgfHash == 0 ? hash : mgfHash;
			this.salt = salt;
		}

		private Signature signature() throws Exception {
			if (padding == 1)
				return Signature.getInstance(hash == 0 ? "NONEwithRSA" : jceName(hash) + "withRSA", "BC");
			if (padding != 4)
				throw new StandInHsm.Status(BAD_PADDING);
			Signature s = Signature.getInstance("RSASSA-PSS", "BC");
			s.setParameter(new PSSParameterSpec(digestName(hash), "MGF1", new MGF1ParameterSpec(digestName(mgfHash)), salt, 1));
			return s;
		}

		byte[] sign(PrivateKey key, byte[] data) throws Exception {
			if (padding == 0)
				return rsa(false, key, 0, 0, 0, null, data);
			Signature s = signature();
			s.initSign(key);
			s.update(data);
			return s.sign();
		}

		boolean verify(PublicKey key, byte[] signature, byte[] data) throws Exception {
			if (padding == 0)
				return new BigInteger(1, rsa(true, key, 0, 0, 0, null, signature)).equals(new BigInteger(1, data));
			Signature s = signature();
			s.initVerify(key);
			s.update(data);
			try {
				return s.verify(signature);
			} catch (java.security.SignatureException e) {
				return false;
			}
		}
	}

	private static Sig sig(Request req) {
		int padding = req.i32();
		int hash = req.i32();
		return padding == 4 ? new Sig(padding, hash, req.i32(), req.i32(), req.i32()) : new Sig(padding, hash, 0, 0, 0);
	}

	static String digestName(int id) throws Exception {
		return Crypto.digest(id).getAlgorithm();
	}

	/** "SHA256", "SM3", ... for JCE signature names. */
	static String jceName(int id) throws Exception {
		return digestName(id).replace("-", "");
	}

	/** RSA with padding 0 (none), 1 (PKCS#1 v1.5) or 2 (OAEP: digest id hash, MGF1 with mgfHash, label). */
	static byte[] rsa(boolean encrypt, Key key, int padding, int hash, int mgfHash, byte[] label, byte[] data) throws Exception {
		int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		Cipher c;
		switch (padding) {
		case 0:
			c = Cipher.getInstance("RSA/NONE/NoPadding", "BC");
			c.init(op, key);
			break;
		case 1:
			c = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			c.init(op, key);
			break;
		case 2:
			c = Cipher.getInstance("RSA/NONE/OAEPPadding", "BC");
			c.init(op, key, new OAEPParameterSpec(digestName(hash), "MGF1",
					new MGF1ParameterSpec(digestName(mgfHash == 0 ? hash : mgfHash)), new PSource.PSpecified(label)));
			break;
		default:
			throw new StandInHsm.Status(BAD_PADDING);
		}
		return c.doFinal(data);
	}

	/**
	 * Padding, then for OAEP (2) digest id, MGF1 digest id, label and a ';'; then the data. A request
	 * that carries OAEP without that block (the data length follows the padding) uses SHA-1 and an
	 * empty label.
	 */
	private static void rsaData(boolean encrypt, Key key, Request req, Reply rsp) throws Exception {
		int padding = req.i32();
		int hash = 1, mgfHash = 0;
		byte[] label = new byte[0];
		byte[] data;
		int next = req.i32();
		if (padding == 2 && next != req.remaining()) {
			hash = next;
			mgfHash = req.i32();
			label = req.lv();
			req.bytes(1);
			data = req.lv();
		} else {
			data = req.bytes(next);
		}
		rsp.lv(rsa(encrypt, key, padding, hash, mgfHash, label, data));
	}

	static boolean isSm2(PrivateKey key) {
		return ((ECPrivateKey) key).getParameters().getN().equals(ECNamedCurveTable.getParameterSpec("sm2p256v1").getN());
	}

	/** SM3withSM2 with the user ID for an SM2 key, else ECDSA with the digest id (SHA-256 for 0). DER. */
	static byte[] ecSign(PrivateKey key, int digest, byte[] id, byte[] data) throws Exception {
		Signature s;
		if (isSm2(key)) {
			s = Signature.getInstance("SM3withSM2", "BC");
			s.setParameter(new SM2ParameterSpec(id));
		} else {
			s = Signature.getInstance((digest >= 1 && digest <= 8 ? jceName(digest) : "SHA256") + "withECDSA", "BC");
		}
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	/** SM2 decryption, C1C2C3 or else C1C3C2; C1 with or without its 04 (a bare C1 may itself start with 04). */
	static byte[] sm2Decrypt(PrivateKey key, byte[] data) throws Exception {
		if (data.length > 0 && data[0] == 0x04) {
			try {
				return sm2Modes(key, data);
			} catch (Exception e) {
				// a bare C1 whose X starts with 04
			}
		}
		byte[] d = new byte[data.length + 1];
		d[0] = 0x04;
		System.arraycopy(data, 0, d, 1, data.length);
		return sm2Modes(key, d);
	}

	private static byte[] sm2Modes(PrivateKey key, byte[] data) throws Exception {
		CipherParameters params = ECUtil.generatePrivateKeyParameter(key);
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
			engine.init(false, params);
			return engine.processBlock(data, 0, data.length);
		} catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, params);
			return engine.processBlock(data, 0, data.length);
		}
	}
}
