/*
 * STAND-IN HSM command group: symmetric keys: generate, store, import, find, list, delete, export (0x816, 0x833, 0x89A, 0x8A1, 0x807, 0x809, 0xC0D, 0x961, 0x808, 0x832).
 * Key types by number: 0 symmetric ("SYMM"), 1 RSA, 2 ECC/SM2. A check value ("MAC") is Crypto.checkValue.
 * 0x89A encrypts the new key under the KEK in mode 0 ECB, 1 CBC or 6 GCM (padding 4 = PKCS#7 for ECB/CBC;
 * other modes, whose IV the request does not carry, answer 0x20);
 * 0x8A1 decrypts the key under its protecting key in ECB (encFlag 0) or CBC (encFlag 1). Key dispersion
 * and the MAC-checked input (inputType 1) of 0x8A1 are not stood in for (status 0x0F).
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SymmetricKeyCommands {

	private static final String[] TYPES = { "SYMM", "RSA", "ECC" };

	private SymmetricKeyCommands() {
	}

	static void register(StandInHsm hsm) {
		// alg; a new random key: its cipher under the LMK and its check value, each with a length
		hsm.on(0x0816, (req, rsp) -> {
			int alg = req.i32();
			byte[] key = hsm.random(Crypto.keyLength(alg));
			rsp.lv(hsm.underLmk(key)).lv(Crypto.checkValue(alg, key));
		});
		// 0, index, alg, cipher under the LMK, 8-byte check value: stored at the index (a check value of
		// zeros, which HardLib's importSessionKey sends for the key 0x215 imported, is not checked)
		hsm.on(0x0833, (req, rsp) -> {
			req.i32();
			int index = req.i32();
			int alg = req.i32();
			byte[] key = hsm.fromLmk(req.lv());
			byte[] cv = req.bytes(8);
			if (!Arrays.equals(cv, new byte[8]))
				checkValue(alg, key, cv);
			hsm.store("SYMM", index, new StandInHsm.StoredKey(alg, key, null));
		});
		// KEK by index (or alg, cipher, check value), new key alg, padding, IV, mode [IV] [AAD]:
		// the new key under the LMK with its check value, under the KEK with its check value [, tag]
		hsm.on(0x089A, (req, rsp) -> {
			StandInHsm.StoredKey kek = protectingKey(hsm, req);
			int alg = req.i32();
			int pad = req.i32();
			req.bytes(Crypto.blockSize(alg));
			int mode = req.i32();
			byte[] iv = mode == 1 || mode == 6 ? req.lv() : null;
			byte[] aad = mode == 6 ? req.lv() : null;
			if (mode != 0 && iv == null)
				throw new StandInHsm.Status(0x20);
			byte[] key = hsm.random(Crypto.keyLength(alg));
			byte[] cv = Crypto.checkValue(alg, key);
			rsp.lv(hsm.underLmk(key)).bytes(cv);
			if (mode == 6) {
				Cipher c = Cipher.getInstance(Crypto.symmName(kek.alg) + "/GCM/NoPadding", "BC");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek.key, Crypto.symmName(kek.alg)),
						new GCMParameterSpec(128, iv));
				c.updateAAD(aad);
				byte[] out = c.doFinal(key);
				rsp.lv(Arrays.copyOf(out, key.length)).lv(cv).lv(Arrays.copyOfRange(out, key.length, out.length));
			} else {
				byte[] plain = pad == 4 ? pkcs7(key, Crypto.blockSize(kek.alg)) : key;
				rsp.lv(Crypto.symm(true, kek.alg, mode, kek.key, iv, plain)).lv(cv);
			}
		});
		// inputType 0 only: the key under its protecting key, decrypted, stored (index not 0) with its label
		hsm.on(0x08A1, (req, rsp) -> {
			int inputType = req.i32();
			int encFlag = req.i32();
			req.i32();
			req.i32();
			int proIndex = req.i32();
			StandInHsm.StoredKey pro = proIndex != 0 ? hsm.key("SYMM", proIndex)
					: new StandInHsm.StoredKey(req.i32(), null, null);
			if (proIndex == 0)
				pro.key = hsm.fromLmk(req.lv());
			int rank = req.i32();
			req.text(rank * 8);
			int alg = req.i32();
			int index = req.i32();
			String label = index != 0 ? req.text(req.i32()) : "";
			if (inputType != 0 || rank != 0)
				throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
			byte[] header = req.lv();
			req.lv();
			byte[] iv = encFlag == 1 ? req.bytes(Crypto.blockSize(pro.alg)) : null;
			byte[] plain = Crypto.symm(false, pro.alg, encFlag == 1 ? 1 : 0, pro.key, iv, req.lv());
			byte[] key = Arrays.copyOfRange(plain, header.length, header.length + Crypto.keyLength(alg));
			if (index != 0) {
				StandInHsm.StoredKey stored = new StandInHsm.StoredKey(alg, key, null);
				stored.label = label;
				hsm.store("SYMM", index, stored);
			}
			rsp.lv(hsm.underLmk(key)).bytes(Crypto.checkValue(alg, key));
		});
		// type, label: the index of the key of that type with that label
		hsm.on(0x0807, (req, rsp) -> {
			String prefix = type(req.i32()) + "/";
			String label = new String(req.lv(), StandardCharsets.ISO_8859_1);
			for (Map.Entry<String, StandInHsm.StoredKey> e : hsm.keys.entrySet())
				if (e.getKey().startsWith(prefix) && label.equals(e.getValue().label)) {
					rsp.i32(Integer.parseInt(e.getKey().substring(prefix.length())));
					return;
				}
			throw new StandInHsm.Status(StandInHsm.KEY_MISSING);
		});
		// symmetric index: alg, label with a length, 8-byte check value
		hsm.on(0x0809, (req, rsp) -> {
			StandInHsm.StoredKey key = hsm.key("SYMM", req.i32());
			rsp.i32(key.alg).lv(key.label.getBytes(StandardCharsets.ISO_8859_1)).bytes(Crypto.checkValue(key.alg, key.key));
		});
		// type, index: one digit, 1 when a key is stored there, else 0
		hsm.on(0x0C0D, (req, rsp) -> {
			String type = type(req.i32());
			rsp.text(hsm.keys.containsKey(type + "/" + req.i32()) ? "1" : "0");
		});
		// type, first index: count, count of all keys of the type, the indexes from the first one up
		hsm.on(0x0961, (req, rsp) -> {
			String prefix = type(req.i32()) + "/";
			int from = req.i32();
			TreeSet<Integer> all = new TreeSet<Integer>();
			for (String k : hsm.keys.keySet())
				if (k.startsWith(prefix))
					all.add(Integer.parseInt(k.substring(prefix.length())));
			rsp.i32(all.tailSet(from).size()).i32(all.size());
			for (int i : all.tailSet(from))
				rsp.i32(i);
		});
		// type, index: removed
		hsm.on(0x0808, (req, rsp) -> {
			String type = type(req.i32());
			int index = req.i32();
			hsm.key(type, index);
			hsm.keys.remove(type + "/" + index);
		});
		// type, index [, usage]: [public parts,] the key under the LMK [, check value] [, alg or curve]
		hsm.on(0x0832, (req, rsp) -> {
			int type = req.i32();
			StandInHsm.StoredKey key = hsm.key(type(type), req.i32());
			if (type == 0) {
				rsp.lv(hsm.underLmk(key.key)).bytes(Crypto.checkValue(key.alg, key.key)).i32(key.alg);
				return;
			}
			req.i32();
			if (type == 1) {
				RSAPublicKey pub = (RSAPublicKey) key.pair.getPublic();
				rsp.lv(unsigned(pub.getModulus(), 0)).lv(unsigned(pub.getPublicExponent(), 0));
			} else {
				ECPublicKey pub = (ECPublicKey) key.pair.getPublic();
				int n = (pub.getParams().getCurve().getField().getFieldSize() + 7) / 8;
				rsp.lv(unsigned(pub.getW().getAffineX(), n)).lv(unsigned(pub.getW().getAffineY(), n));
			}
			rsp.lv(hsm.underLmk(key.pair.getPrivate().getEncoded()));
			if (type == 2)
				rsp.i32(key.alg);
		});
	}

	/** The protecting key of a request: an index, or (index 0) alg, cipher under the LMK and check value. */
	static StandInHsm.StoredKey protectingKey(StandInHsm hsm, StandInHsm.Request req) throws Exception {
		int index = req.i32();
		if (index != 0)
			return hsm.key("SYMM", index);
		int alg = req.i32();
		byte[] key = hsm.fromLmk(req.lv());
		checkValue(alg, key, req.bytes(8));
		return new StandInHsm.StoredKey(alg, key, null);
	}

	/** Status 0x0F unless the key's check value is the given one. */
	static void checkValue(int alg, byte[] key, byte[] cv) throws Exception {
		if (!Arrays.equals(Crypto.checkValue(alg, key), cv))
			throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
	}

	private static String type(int type) {
		if (type < 0 || type >= TYPES.length)
			throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
		return TYPES[type];
	}

	private static byte[] pkcs7(byte[] data, int block) {
		int n = block - data.length % block;
		byte[] out = Arrays.copyOf(data, data.length + n);
		Arrays.fill(out, data.length, out.length, (byte) n);
		return out;
	}

	/** The magnitude of v, left-padded with zeros to n bytes (n 0: as short as it is). */
	private static byte[] unsigned(BigInteger v, int n) {
		byte[] b = v.toByteArray();
		if (b.length > 1 && b[0] == 0)
			b = Arrays.copyOfRange(b, 1, b.length);
		if (b.length >= n)
			return b;
		byte[] out = new byte[n];
		System.arraycopy(b, 0, out, n - b.length, b.length);
		return out;
	}
}
