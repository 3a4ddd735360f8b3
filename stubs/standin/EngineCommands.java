/*
 * STAND-IN HSM command group: the commands only the HardDefine engine sends (0x504, 0x830, 0x811, 0x301, 0x851, 0x817, 0x814, 0x877).
 * - 0x504 hash: flag, data with a 32-bit length; flag 20 (SM3) may carry X, Y and user ID before the data (Z is
 *   added when X is given). Answers the digest with a 32-bit length.
 * - 0x830 GenAsymmKeyPair: type 1 RSA (HardDefine: exponent, bits; HardLib: bits, key usage, exponent 65537;
 *   told apart by the third field, a bit length from 512 up), type 2 SM2 (bits). Answers N and E (or X and
 *   Y) and the private key under the LMK, each with a 32-bit length.
 * - 0x811 SignRsaPrivateKey: HardDefine's form (0, index, data; index 0: N, E, D, P, Q, DP, DQ, QINV before
 *   the data) signs the data with PKCS#1 v1.5 padding and no digest added (NONEwithRSA); HardLib's form
 *   (index, data) is the raw private-key operation.
 * - 0x301 VerifyRsaPublic: index (0: N and E follow), data -> the raw public-key operation. HardDefine sends
 *   a signature and no data, so its "verify" is Ok when the key exists and the signature is below N.
 * - 0x851 CMAC, 0x817 GenWorkKey, 0x814 ZmkExportSymmKey and 0x877 OPC take symmetric keys by index or (0)
 *   by value: the key it wraps when it unwraps under the LMK to a key length, else the key itself (the key
 *   form field is not read for this: HardDefine marks a key under the LMK 2, HardLib 1); a key by value is
 *   SM4 when 16 bytes long, DESede at 24, AES at 32. CMAC is the full block of the key's cipher. GenWorkKey
 *   derives once per factor part (the factor is hex text split into the count of parts, 2 hex digits):
 *   key = ECB_key(part || ~part, cut to the key length); answers the key under the LMK and its check value.
 *   ZmkExportSymmKey: the source key (under the LMK or plain) encrypted by the ZMK in ECB. OPC (Milenage):
 *   K = the 16-byte cipher decrypted under TK (ECB), OP = the key OPK names, OPc = AES_K(OP) xor OP, answered
 *   with no length.
 */
package standin;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import standin.StandInHsm.Request;
import standin.StandInHsm.StoredKey;

final class EngineCommands {

	private EngineCommands() {
	}

	static void register(StandInHsm hsm) {
		hsm.on(0x0504, (req, rsp) -> {
			int alg = req.i32();
			java.security.MessageDigest md = Crypto.digest(alg);
			byte[] data = req.lv();
			if (alg == HashFileCommands.SM3 && req.remaining() > 0) {
				byte[] x = data;
				byte[] y = req.lv();
				byte[] id = req.lv();
				data = req.lv();
				if (x.length > 0)
					md.update(HashFileCommands.sm2Z(id, x, y));
			}
			rsp.lv(md.digest(data));
		});
		hsm.on(0x0830, (req, rsp) -> {
			int type = req.i32();
			KeyPair pair;
			if (type == 1) {
				int a = req.i32();
				int b = req.i32();
				pair = b >= 512 ? Crypto.rsaKeyPair(b, a) : Crypto.rsaKeyPair(a, 65537);
				RSAPublicKey k = (RSAPublicKey) pair.getPublic();
				rsp.lv(unsigned(k.getModulus())).lv(unsigned(k.getPublicExponent()));
			} else if (type == 2) {
				req.i32();
				pair = Crypto.ecKeyPair(7);
				ECPoint q = ((ECPublicKey) pair.getPublic()).getQ().normalize();
				rsp.lv(q.getAffineXCoord().getEncoded()).lv(q.getAffineYCoord().getEncoded());
			} else {
				throw new StandInHsm.Status(0x04);
			}
			rsp.lv(hsm.underLmk(pair.getPrivate().getEncoded()));
		});
		hsm.on(0x0811, (req, rsp) -> {
			int first = req.i32();
			int index = req.i32();
			if (first != 0) {
				// HardLib: index, data -> raw private-key operation
				byte[] data = req.bytes(index);
				rsp.lv(raw(Cipher.DECRYPT_MODE, hsm.key("RSA", first).pair.getPrivate(), data));
				return;
			}
			PrivateKey key;
			if (index != 0) {
				key = hsm.key("RSA", index).pair.getPrivate();
			} else {
				BigInteger[] c = new BigInteger[8];
				for (int i = 0; i < c.length; i++)
					c[i] = new BigInteger(1, req.lv());
				key = KeyFactory.getInstance("RSA", "BC")
						.generatePrivate(new RSAPrivateCrtKeySpec(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]));
			}
			Signature s = Signature.getInstance("NONEwithRSA", "BC");
			s.initSign(key);
			s.update(req.lv());
			rsp.lv(s.sign());
		});
		hsm.on(0x0301, (req, rsp) -> {
			int index = req.i32();
			PublicKey key = null;
			byte[] data = index == 0 ? req.lv() : null;
			if (index == 0 && req.remaining() > 0) {
				key = KeyFactory.getInstance("RSA", "BC")
						.generatePublic(new RSAPublicKeySpec(new BigInteger(1, data), new BigInteger(1, req.lv())));
				data = req.lv();
			} else if (index != 0) {
				data = req.lv();
			}
			if (key == null)
				key = hsm.key("RSA", index).pair.getPublic();
			rsp.lv(raw(Cipher.ENCRYPT_MODE, key, data));
		});
		hsm.on(0x0851, (req, rsp) -> {
			req.i32();
			StoredKey key = symmKey(hsm, req, true);
			byte[] data = req.lv();
			CMac cmac = new CMac(engine(key.alg));
			cmac.init(new KeyParameter(key.key));
			cmac.update(data, 0, data.length);
			byte[] mac = new byte[cmac.getMacSize()];
			cmac.doFinal(mac, 0);
			rsp.lv(mac);
		});
		hsm.on(0x0817, (req, rsp) -> {
			StoredKey key = symmKey(hsm, req, false);
			req.i32(); // key type of the derived key
			req.i32(); // algorithm field: the derived key keeps the algorithm of the key it comes from
			int times = Integer.parseInt(req.text(2), 16);
			String text = req.text(req.remaining());
			byte[] factor = text.matches("([0-9A-Fa-f]{2})*") ? Hex.decode(text) : text.getBytes("ISO-8859-1");
			int parts = Math.max(times, 1);
			int partLength = factor.length / parts;
			byte[] k = key.key;
			for (int i = 0; i < parts; i++) {
				byte[] part = Arrays.copyOfRange(factor, i * partLength, (i + 1) * partLength);
				byte[] block = Arrays.copyOf(part, 2 * part.length);
				for (int j = 0; j < part.length; j++)
					block[part.length + j] = (byte) ~part[j];
				k = Crypto.symm(true, key.alg, 0, k, null, Arrays.copyOf(block, k.length));
			}
			rsp.lv(hsm.underLmk(k)).lv(Crypto.checkValue(key.alg, k));
		});
		hsm.on(0x0814, (req, rsp) -> {
			byte[] source = plainKey(hsm, req.lv());
			StoredKey zmk = symmKey(hsm, req, false);
			req.i32(); // key type
			req.i32(); // algorithm field: the ZMK's algorithm is used
			rsp.lv(Crypto.symm(true, zmk.alg, 0, zmk.key, null, source));
		});
		hsm.on(0x0877, (req, rsp) -> {
			StoredKey tk = symmKey(hsm, req, true);
			byte[] k = Crypto.symm(false, tk.alg, 0, tk.key, null, req.bytes(16));
			byte[] op = symmKey(hsm, req, true).key;
			byte[] opc = Crypto.cipher("AES/ECB/NoPadding", true, k, null, op);
			for (int i = 0; i < opc.length; i++)
				opc[i] ^= op[i];
			rsp.bytes(opc);
		});
	}

	/**
	 * A symmetric key: a stored index, or 0, [key form,] the key with a 32-bit length (under the LMK or
	 * plain); a key by value is SM4 at 16 bytes, DESede at 24, AES at 32.
	 */
	static StoredKey symmKey(StandInHsm hsm, Request req, boolean form) {
		int index = req.i32();
		if (index != 0)
			return hsm.key("SYMM", index);
		if (form)
			req.i32();
		byte[] key = plainKey(hsm, req.lv());
		return new StoredKey(key.length == 24 ? 2 : key.length == 32 ? 5 : 7, key, null);
	}

	/** The key a key under the LMK wraps when it unwraps to a key length, else the key as given. */
	static byte[] plainKey(StandInHsm hsm, byte[] key) {
		if (key.length % 16 == 0) {
			try {
				byte[] plain = hsm.fromLmk(key);
				if (plain.length == 8 || plain.length == 16 || plain.length == 24 || plain.length == 32)
					return plain;
			} catch (Exception e) {
				// not under the LMK
			}
		}
		return key;
	}

	private static BlockCipher engine(int alg) {
		String name = Crypto.symmName(alg);
		if ("DESede".equals(name))
			return new DESedeEngine();
		return "AES".equals(name) ? new AESEngine() : new SM4Engine();
	}

	private static byte[] raw(int mode, java.security.Key key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/NONE/NoPadding", "BC");
		c.init(mode, key);
		return c.doFinal(data);
	}

	private static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}
}
