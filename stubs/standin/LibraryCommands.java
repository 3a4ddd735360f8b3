/*
 * STAND-IN HSM command group: HardLib calls that GHSMAPI does not reach (0x215, 0x804, TR, TT, TS, TU, EI, 0x935, 0x103, 0x106, 0x859, 0x857, 0x802; and 0x826, which only HardLib.getKeyPlain sends).
 * - 0x215 ImportCipherSessionKey: ZMK index, key under the ZMK (ECB with the ZMK's algorithm) -> the key under the LMK.
 * - 0x804 GetSymmetricKey: index -> length of what follows, key length, the key under the LMK.
 * - 0x826 GetEccKey (getKeyPlain): key type (0 symmetric, 1 RSA, 2 ECC), index, usage, protecting key, the
 *   LMK check value -> the plain key (symmetric bytes or the private key's PKCS#8). A wrong check value is
 *   status 0x0F; a protecting key other than 0 is not stood in (0x0F).
 * - 0x103 GetKeyprivilege: key type, index, 0 -> Ok when the key is there, else 0x2D.
 * - 0x106 getDeviceFinger: algorithm -> UUID (name-based, from the serial), CPU id (os.arch), and the CBC-MAC
 *   with the algorithm under the LMK (zero IV, zero-padded) of UUID||CPU id.
 * - 0x935 syntheticSM4: two SM4 components ("K" + 6-digit index, or "K", three zero bytes and the key under
 *   the LMK with a 32-bit length), each with an algorithm; algorithm; ["K" + 6-digit index, label]: the key
 *   is the components' XOR -> the key under the LMK and its check value; stored when an index is given.
 * - 0x859 RSAimportKey: 1, RSA index, 1, 0, algorithm, index, the key under the RSA public key (PKCS#1 v1.5),
 *   label, id -> stored. 0x857 RSAexportsym: 1, RSA index, 1, 0, index -> algorithm, the key under the RSA
 *   public key, label.
 * - 0x802 import_sm2Cipher: key type, index, label, X, Y, private key under the LMK -> stored as SM2; answers
 *   the private key under the LMK.
 * - Text commands TR/TS (RSA) and TT/TU (ECC) export and import key pairs under a ZMK: algorithm (2 hex; 1
 *   is CBC with the IV given as hex, else ECB), key type (3 hex, not used), ZMK "K" + 4 digits, level "00"
 *   (level data is not stood in: 0x0F), then the key: RSA index "K" + 4 digits or 2 digits (99 and 9999,
 *   keys by value, are not stood in for export); ECC curve 2 digits, index 4 digits (9999: public key DER,
 *   private key under the LMK with a 32-bit length). Private parts are PKCS#7-padded and encrypted under the
 *   ZMK. TR answers, by mode ("P", pad flag, mode; mode 0 when absent): public key DER (PKCS#1; modes 0 and
 *   2) or N and E with 32-bit lengths (mode 1), D P Q DP DQ QINV each with a 4-digit length (modes 0 and
 *   1), the PKCS#8 private key with a 32-bit length (mode 2). TT answers the public key DER (SPKI) and D
 *   with a 32-bit length. TS and TU read a label (2 digits, or a 16-bit binary length) for an index of 1 to
 *   1024 (TS: but 99), the public key DER and the private parts as TR mode 0 and TT give them, store the
 *   pair unless the key is given by value (99, 9999) and answer the private key under the LMK with a 32-bit
 *   length.
 * - EI generateRsaKeyPair: key type (1 digit), bits (4), public key code (2), exponent with a 4-digit
 *   length, ["K" + 4-digit index, label as TS reads it] -> public key DER (PKCS#1), the private key
 *   under the LMK with a 4-digit length; its status is two ASCII digits, as the library reads it.
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.util.encoders.Hex;

import standin.StandInHsm.Request;
import standin.StandInHsm.Status;
import standin.StandInHsm.StoredKey;

final class LibraryCommands {

	private static final String[] TYPES = { "SYMM", "RSA", "ECC" };

	private LibraryCommands() {
	}

	static void register(StandInHsm hsm) {
		hsm.on(0x0215, (req, rsp) -> {
			StoredKey zmk = hsm.key("SYMM", req.i32());
			rsp.lv(hsm.underLmk(Crypto.symm(false, zmk.alg, 0, zmk.key, null, req.lv())));
		});
		hsm.on(0x0804, (req, rsp) -> {
			byte[] cipher = hsm.underLmk(hsm.key("SYMM", req.i32()).key);
			rsp.i32(4 + cipher.length).i32(cipher.length).bytes(cipher);
		});
		hsm.on(0x0826, (req, rsp) -> {
			int type = req.i32();
			StoredKey key = hsm.key(type(type), req.i32());
			req.i32();
			int protect = req.i32();
			if (protect != 0 || !Arrays.equals(req.lv(), Crypto.checkValue(7, hsm.lmk)))
				throw new Status(StandInHsm.BAD_INPUT);
			rsp.lv(type == 0 ? key.key : key.pair.getPrivate().getEncoded());
		});
		hsm.on(0x0103, (req, rsp) -> hsm.key(type(req.i32()), req.i32()));
		hsm.on(0x0106, (req, rsp) -> {
			int alg = req.i32();
			UUID u = UUID.nameUUIDFromBytes(BasicCommands.SERIAL.getBytes(StandardCharsets.US_ASCII));
			byte[] uuid = java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
					.putLong(u.getLeastSignificantBits()).array();
			byte[] cpu = System.getProperty("os.arch").getBytes(StandardCharsets.US_ASCII);
			byte[] data = Arrays.copyOf(uuid, uuid.length + cpu.length);
			System.arraycopy(cpu, 0, data, uuid.length, cpu.length);
			int bs = Crypto.blockSize(alg);
			byte[] chain = Crypto.symm(true, alg, 1, hsm.lmk, new byte[bs], Arrays.copyOf(data, (data.length + bs - 1) / bs * bs));
			rsp.lv(uuid).lv(cpu).lv(Arrays.copyOfRange(chain, chain.length - bs, chain.length));
		});
		hsm.on(0x0935, (req, rsp) -> {
			byte[] a = component(hsm, req);
			req.i32();
			byte[] b = component(hsm, req);
			req.i32();
			req.i32();
			byte[] key = new byte[a.length];
			for (int i = 0; i < key.length; i++)
				key[i] = (byte) (a[i] ^ b[i]);
			if (req.remaining() > 0) {
				req.text(1);
				int index = req.dec(6);
				StoredKey stored = new StoredKey(7, key, null);
				stored.label = req.text(req.i32());
				hsm.store("SYMM", index, stored);
			}
			rsp.lv(hsm.underLmk(key)).lv(Crypto.checkValue(7, key));
		});
		hsm.on(0x0859, (req, rsp) -> {
			req.i32();
			KeyPair rsa = hsm.key("RSA", req.i32()).pair;
			req.i32();
			req.i32();
			StoredKey key = new StoredKey(req.i32(), null, null);
			int index = req.i32();
			key.key = rsaPkcs1(Cipher.DECRYPT_MODE, rsa.getPrivate(), req.lv());
			key.label = new String(req.lv(), StandardCharsets.ISO_8859_1);
			req.lv();
			hsm.store("SYMM", index, key);
		});
		hsm.on(0x0857, (req, rsp) -> {
			req.i32();
			KeyPair rsa = hsm.key("RSA", req.i32()).pair;
			req.i32();
			req.i32();
			StoredKey key = hsm.key("SYMM", req.i32());
			rsp.i32(key.alg).lv(rsaPkcs1(Cipher.ENCRYPT_MODE, rsa.getPublic(), key.key));
			rsp.lv(key.label.getBytes(StandardCharsets.ISO_8859_1));
		});
		hsm.on(0x0802, (req, rsp) -> {
			req.i32();
			int index = req.i32();
			String label = new String(req.lv(), StandardCharsets.ISO_8859_1);
			PublicKey pub = EccCommands.publicKey(7, req.lv(), req.lv());
			StoredKey key = new StoredKey(7, null, new KeyPair(pub, EccCommands.privateKey(hsm, req.lv())));
			key.label = label;
			hsm.store("ECC", index, key);
			rsp.lv(hsm.underLmk(key.pair.getPrivate().getEncoded()));
		});
		hsm.on(StandInHsm.code("TR"), (req, rsp) -> {
			int model = Integer.parseInt(req.text(2), 16);
			req.text(3);
			StoredKey zmk = zmk(hsm, req);
			int index = rsaIndex(req);
			if (index == 99 || index == 9999)
				throw new Status(StandInHsm.BAD_INPUT);
			int mode = 0;
			byte[] iv = null;
			if (req.remaining() > 0) {
				req.text(3);
				mode = req.dec(1);
				if (model == 1)
					iv = Hex.decode(req.text(req.remaining()));
			}
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) hsm.key("RSA", index).pair.getPrivate();
			if (mode == 0 || mode == 2)
				rsp.bytes(new org.bouncycastle.asn1.pkcs.RSAPublicKey(k.getModulus(), k.getPublicExponent()).getEncoded());
			if (mode == 1)
				rsp.lv(RsaCommands.unsigned(k.getModulus(), 0)).lv(RsaCommands.unsigned(k.getPublicExponent(), 0));
			if (mode == 0 || mode == 1)
				for (BigInteger v : new BigInteger[] { k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
						k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() }) {
					byte[] c = wrap(zmk, model, iv, RsaCommands.unsigned(v, 0));
					rsp.text(String.format("%04d", c.length)).bytes(c);
				}
			if (mode == 2)
				rsp.lv(wrap(zmk, model, iv, k.getEncoded()));
		});
		hsm.on(StandInHsm.code("TS"), (req, rsp) -> {
			req.text(5);
			StoredKey zmk = zmk(hsm, req);
			int index = rsaIndex(req);
			String label = index != 9999 && index != 99 && index > 0 && index < 1025 ? label(req) : "";
			org.bouncycastle.asn1.pkcs.RSAPublicKey pub = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(der(req));
			BigInteger[] c = new BigInteger[6];
			for (int i = 0; i < c.length; i++)
				c[i] = new BigInteger(1, unwrap(zmk, req.bytes(req.dec(4))));
			PrivateKey key = KeyFactory.getInstance("RSA", "BC").generatePrivate(new RSAPrivateCrtKeySpec(
					pub.getModulus(), pub.getPublicExponent(), c[0], c[1], c[2], c[3], c[4], c[5]));
			if (index != 9999 && index != 99)
				store(hsm, "RSA", index, 1, RsaCommands.pairOf(key), label);
			rsp.lv(hsm.underLmk(key.getEncoded()));
		});
		hsm.on(StandInHsm.code("TT"), (req, rsp) -> {
			int model = Integer.parseInt(req.text(2), 16);
			req.text(3);
			StoredKey zmk = zmk(hsm, req);
			int curve = req.dec(2);
			int index = req.dec(4);
			KeyPair pair = index != 9999 ? hsm.key("ECC", index).pair
					: new KeyPair(EccCommands.publicKey(curve, der(req)), EccCommands.privateKey(hsm, req.lv()));
			int n = (ECNamedCurveTable.getParameterSpec(Crypto.curveName(curve)).getCurve().getFieldSize() + 7) / 8;
			rsp.bytes(pair.getPublic().getEncoded());
			rsp.lv(wrap(zmk, model, null, RsaCommands.unsigned(((ECPrivateKey) pair.getPrivate()).getD(), n)));
		});
		hsm.on(StandInHsm.code("TU"), (req, rsp) -> {
			req.text(5);
			StoredKey zmk = zmk(hsm, req);
			int curve = req.dec(2);
			int index = req.dec(4);
			String label = index != 9999 && index > 0 && index < 1025 ? label(req) : "";
			PublicKey pub = EccCommands.publicKey(curve, der(req));
			BigInteger d = new BigInteger(1, unwrap(zmk, req.bytes(req.dec(4))));
			PrivateKey key = KeyFactory.getInstance("EC", "BC").generatePrivate(
					new ECPrivateKeySpec(d, ECNamedCurveTable.getParameterSpec(Crypto.curveName(curve))));
			if (index != 9999)
				store(hsm, "ECC", index, curve, new KeyPair(pub, key), label);
			rsp.lv(hsm.underLmk(key.getEncoded()));
		});
		hsm.textStatus.add(StandInHsm.code("EI"));
		hsm.on(StandInHsm.code("EI"), (req, rsp) -> {
			req.dec(1);
			int bits = req.dec(4);
			req.dec(2);
			int e = new BigInteger(1, req.bytes(req.dec(4))).intValue();
			KeyPair pair = Crypto.rsaKeyPair(bits, e);
			if (req.remaining() > 0) {
				req.text(1);
				int index = req.dec(4);
				store(hsm, "RSA", index, 1, pair, req.remaining() > 0 ? label(req) : "");
			}
			java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) pair.getPublic();
			byte[] pri = hsm.underLmk(pair.getPrivate().getEncoded());
			rsp.bytes(new org.bouncycastle.asn1.pkcs.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()).getEncoded());
			rsp.text(String.format("%04d", pri.length)).bytes(pri);
		});
	}

	private static String type(int type) {
		if (type < 0 || type >= TYPES.length)
			throw new Status(StandInHsm.BAD_INPUT);
		return TYPES[type];
	}

	private static byte[] rsaPkcs1(int op, java.security.Key key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		c.init(op, key);
		return c.doFinal(data);
	}

	/** An SM4 component of 0x935: "K" + 6-digit index, or "K", three zero bytes, the key under the LMK. */
	private static byte[] component(StandInHsm hsm, Request req) throws Exception {
		req.text(1);
		int first = req.u8();
		if (first == 0) {
			req.bytes(2);
			return hsm.fromLmk(req.lv());
		}
		return hsm.key("SYMM", Integer.parseInt((char) first + req.text(5))).key;
	}

	/** The ZMK of a text command ("K" + 4 digits), then the level ("00"; level data is not stood in). */
	private static StoredKey zmk(StandInHsm hsm, Request req) {
		req.text(1);
		StoredKey zmk = hsm.key("SYMM", req.dec(4));
		if (Integer.parseInt(req.text(2), 16) != 0)
			throw new Status(StandInHsm.BAD_INPUT);
		return zmk;
	}

	/** "K" + 4 digits, or 2 digits. */
	private static int rsaIndex(Request req) {
		String first = req.text(1);
		return "K".equals(first) ? req.dec(4) : Integer.parseInt(first + req.text(1));
	}

	/** A label with a 2-digit length, or (17 to 128 characters) a 16-bit binary length. */
	private static String label(Request req) {
		int first = req.u8();
		int length = first == 0 ? req.u8() : Integer.parseInt((char) first + req.text(1));
		return req.text(length);
	}

	/** A DER structure sent with no length of its own, sized by its header. */
	private static byte[] der(Request req) {
		int tag = req.u8();
		int first = req.u8();
		byte[] longLength = first > 0x80 ? req.bytes(first - 0x80) : new byte[0];
		int length = first > 0x80 ? new BigInteger(1, longLength).intValue() : first;
		byte[] head = new byte[2 + longLength.length];
		head[0] = (byte) tag;
		head[1] = (byte) first;
		System.arraycopy(longLength, 0, head, 2, longLength.length);
		byte[] body = req.bytes(length);
		byte[] out = Arrays.copyOf(head, head.length + length);
		System.arraycopy(body, 0, out, head.length, length);
		return out;
	}

	/** PKCS#7-padded, encrypted under the ZMK: CBC with the IV for algorithm 1, else ECB. */
	private static byte[] wrap(StoredKey zmk, int model, byte[] iv, byte[] plain) throws Exception {
		int mode = model == 1 && iv != null ? 1 : 0;
		return Crypto.symm(true, zmk.alg, mode, zmk.key, iv, RsaCommands.pkcs7(plain, Crypto.blockSize(zmk.alg)));
	}

	private static byte[] unwrap(StoredKey zmk, byte[] cipher) throws Exception {
		byte[] plain = Crypto.symm(false, zmk.alg, 0, zmk.key, null, cipher);
		int pad = plain[plain.length - 1] & 0xFF;
		if (pad == 0 || pad > Crypto.blockSize(zmk.alg))
			throw new Status(StandInHsm.BAD_INPUT);
		return Arrays.copyOf(plain, plain.length - pad);
	}

	private static void store(StandInHsm hsm, String type, int index, int alg, KeyPair pair, String label) {
		StoredKey key = new StoredKey(alg, null, pair);
		key.label = label;
		hsm.store(type, index, key);
	}
}
