/*
 * STAND-IN HSM command group: SM9 (the M* text commands), computed with a plain SM3/SM4 substitute.
 * M0 master keys, M1 user keys under a protecting public key, M2 their import, M3 master public keys,
 * M4/M5 key package and unpacking, M6 sign, M7 verify, M8 encrypt, M9 decrypt, MB user keys, ME/MF user
 * keys exported under / imported from a symmetric key, MG user keys and MH master keys under the LMK.
 *
 * NOT SM9: no package here computes SM9 pairings, so every value has the SM9 field lengths but is an
 * SM3/SM4 construction. A master private key is 32 random bytes (stored as "SM9", alg = key type 1 sign,
 * 2 encrypt, 3 both, key = sign || encrypt part). Its "public key" is KDF(SM3) of the private key: 128
 * bytes for signing, 64 for encryption. A user key is KDF(public key || ID): 64 bytes for signing, 128
 * for encryption (stored as "SM9U"). A "signature" is HMAC-SM3 under the user signing key over public
 * key || data (32 bytes), then 0x04 and 64 derived bytes, so anyone who holds the public key and ID can
 * verify it. "Encryption" for a key K is C1 (64 random bytes) || C3 (HMAC-SM3) || C2 (data XOR
 * KDF(K || C1)); M8/M9 use the user encryption key of the ID followed by the ID, a protection structure
 * (M1/M2) the protecting encryption public key. A key package (M4/M5) is 64 random bytes C with the
 * 16-byte key KDF(user key || ID || C || key letter), so a wrong ID gives another key. Private keys that the commands return or take inline are under the
 * LMK, except ME's inline keys (plain, as its request says). ME/MF key derivation and session keys are
 * ECB encryptions of the factors under the protect key.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

final class Sm9Commands {

	static final int VERIFY_FAILED = 0x01;

	private Sm9Commands() {
	}

	static void register(StandInHsm hsm) {
		// M0: index, type, modulus length, tag; reply the sign and encrypt master private keys under the LMK
		hsm.on(StandInHsm.code("M0"), (req, rsp) -> {
			int index = req.dec(4);
			int type = req.dec(1);
			req.dec(4);
			String tag = req.text(req.dec(4));
			byte[] sign = type == 2 ? new byte[0] : hsm.random(32);
			byte[] enc = type == 1 ? new byte[0] : hsm.random(32);
			StandInHsm.StoredKey key = new StandInHsm.StoredKey(type, concat(sign, enc), null);
			key.label = tag;
			hsm.store("SM9", index, key);
			text(rsp, type == 2 ? new byte[0] : hsm.underLmk(sign));
			text(rsp, type == 1 ? new byte[0] : hsm.underLmk(enc));
		});
		// M1: user keys from the system master key, protected under a master encryption public key
		hsm.on(StandInHsm.code("M1"), (req, rsp) -> {
			int type = req.dec(1);
			byte[] protect = publicKey(hsm, req, 2, true);
			req.dec(1);
			StandInHsm.StoredKey master = hsm.key("SM9", req.dec(4));
			byte[] id = req.bytes(req.dec(4));
			byte[][] user = userKeys(master, type, id);
			saveUser(hsm, req, type, user);
			for (byte[] part : user)
				if (part != null)
					text(rsp, seal(hsm, concat("protect".getBytes(), protect), part));
		});
		// M2: imports protection structures with the private key of the given master encryption key
		hsm.on(StandInHsm.code("M2"), (req, rsp) -> {
			int type = req.dec(1);
			byte[] seed = concat("protect".getBytes(), encPublic(hsm.key("SM9", req.dec(4))));
			byte[] sign = type == 2 ? null : open(seed, req.bytes(req.dec(4)));
			byte[] enc = type == 1 ? null : open(seed, req.bytes(req.dec(4)));
			int index = req.dec(4);
			String label = req.text(req.dec(4));
			if (req.dec(4) != 9999)
				req.text(req.dec(4));
			storeUser(hsm, index, type, new byte[][] { sign, enc }, label);
		});
		// M3: the master public keys of the type
		hsm.on(StandInHsm.code("M3"), (req, rsp) -> {
			StandInHsm.StoredKey master = hsm.key("SM9", req.dec(4));
			int type = req.dec(1);
			if (type != 2)
				text(rsp, signPublic(master));
			if (type != 1)
				text(rsp, encPublic(master));
		});
		// M4: a key package for an ID: the package, the key under the LMK and its check value, in hex
		hsm.on(StandInHsm.code("M4"), (req, rsp) -> {
			byte[] pub = publicKey(hsm, req, 2, false);
			byte[] id = req.bytes(req.dec(4));
			byte[] c = hsm.random(64);
			byte[] key = kdf(concat(userEnc(pub, id), id, c, req.bytes(1)), 16);
			text(rsp, c);
			rsp.text(hex(hsm.underLmk(key)) + hex(Crypto.checkValue(7, key)));
		});
		// M5: opens a key package with a stored user encryption key
		hsm.on(StandInHsm.code("M5"), (req, rsp) -> {
			StandInHsm.StoredKey user = hsm.key("SM9U", req.dec(4));
			byte[] id = req.bytes(req.dec(4));
			byte[] c = req.bytes(req.dec(4));
			byte[] key = kdf(concat(part(user, 2, 64), id, c, req.bytes(1)), 16);
			rsp.text(hex(hsm.underLmk(key)) + hex(Crypto.checkValue(7, key)));
		});
		// M6: signs with a stored user signing key, or one given under the LMK (index 9999)
		hsm.on(StandInHsm.code("M6"), (req, rsp) -> {
			byte[] pub = publicKey(hsm, req, 1, false);
			int index = req.dec(4);
			byte[] user = index == 9999 ? hsm.fromLmk(req.bytes(req.dec(4))) : part(hsm.key("SM9U", index), 1, 64);
			text(rsp, sign(user, pub, req.bytes(req.dec(4))));
		});
		// M7: verifies a signature from the master signing public key and the ID
		hsm.on(StandInHsm.code("M7"), (req, rsp) -> {
			byte[] pub = publicKey(hsm, req, 1, false);
			byte[] id = req.bytes(req.dec(4));
			byte[] signature = req.bytes(req.dec(4));
			byte[] data = req.bytes(req.dec(4));
			if (!MessageDigest.isEqual(signature, sign(userSign(pub, id), pub, data)))
				throw new StandInHsm.Status(VERIFY_FAILED);
		});
		// M8: encrypts for an ID under the master encryption public key
		hsm.on(StandInHsm.code("M8"), (req, rsp) -> {
			byte[] type = req.bytes(1);
			byte[] pub = publicKey(hsm, req, 2, false);
			byte[] id = req.bytes(req.dec(4));
			text(rsp, seal(hsm, concat(userEnc(pub, id), id, type), req.bytes(req.dec(4))));
		});
		// M9: decrypts with a stored user encryption key, or one given under the LMK (index 9999)
		hsm.on(StandInHsm.code("M9"), (req, rsp) -> {
			byte[] type = req.bytes(1);
			int index = req.dec(4);
			byte[] user = index == 9999 ? hsm.fromLmk(req.bytes(req.dec(4))) : part(hsm.key("SM9U", index), 2, 64);
			byte[] id = req.bytes(req.dec(4));
			text(rsp, open(concat(user, id, type), req.bytes(req.dec(4))));
		});
		// MB: user keys of an ID from a master key, under the LMK; stored unless the index is 9999
		hsm.on(StandInHsm.code("MB"), (req, rsp) -> {
			int type = req.dec(1);
			StandInHsm.StoredKey master = hsm.key("SM9", req.dec(4));
			byte[][] user = userKeys(master, type, req.bytes(req.dec(4)));
			saveUser(hsm, req, type, user);
			for (byte[] part : user)
				if (part != null)
					text(rsp, hsm.underLmk(part));
		});
		// ME: user keys (stored, or given in plain with index 9999) encrypted under a protect key
		hsm.on(StandInHsm.code("ME"), (req, rsp) -> {
			Protect p = new Protect(hsm, req);
			int index = req.i32();
			if (index != 9999)
				req.lv();
			int type = req.i32();
			byte[][] user = new byte[2][];
			StandInHsm.StoredKey stored = index == 9999 ? null : hsm.key("SM9U", index);
			for (int which = 1; which <= 2; which++)
				if ((type & which) != 0)
					user[which - 1] = stored == null ? req.lv() : part(stored, which, 64);
			for (byte[] part : user)
				if (part != null)
					rsp.lv(p.crypt(true, part));
		});
		// MF: user keys encrypted under a protect key, imported: stored unless 9999, answered under the LMK
		hsm.on(StandInHsm.code("MF"), (req, rsp) -> {
			Protect p = new Protect(hsm, req);
			int type = req.i32();
			int index = req.i32();
			String label = index == 9999 ? "" : new String(req.lv(), "UTF-8");
			if (index != 9999)
				req.lv();
			byte[][] user = new byte[2][];
			for (int which = 1; which <= 2; which++)
				if ((type & which) != 0)
					user[which - 1] = p.crypt(false, req.lv());
			if (index != 9999)
				storeUser(hsm, index, type, user, label);
			for (byte[] part : user)
				if (part != null)
					rsp.lv(hsm.underLmk(part));
		});
		// MG: stored user keys under the LMK; MH: master private keys under the LMK
		hsm.on(StandInHsm.code("MG"), (req, rsp) -> export(hsm, req, rsp, "SM9U", 64));
		hsm.on(StandInHsm.code("MH"), (req, rsp) -> export(hsm, req, rsp, "SM9", 32));
	}

	/** The protect key of ME/MF with its derivations, session key, algorithm, mode and IV. */
	private static final class Protect {
		byte[] key;
		int alg;
		int mode;
		byte[] iv;

		Protect(StandInHsm hsm, StandInHsm.Request req) throws Exception {
			mode = req.i32();
			alg = req.i32();
			int index = req.i32();
			if (index == 9999) {
				key = req.lv();
			} else {
				StandInHsm.StoredKey stored = hsm.key("SYMM", index);
				key = stored.key;
				alg = stored.alg;
			}
			for (int i = req.dec(2); i > 0; i--)
				key = derive(req.bytes(16));
			int flag = req.dec(2);
			if (flag == 1 || flag == 2 || flag == 5)
				key = derive(req.bytes(flag == 1 ? 8 : 16));
			iv = mode == 1 ? req.bytes(Crypto.blockSize(alg)) : null;
		}

		private byte[] derive(byte[] factor) throws Exception {
			byte[] data = new byte[key.length];
			for (int i = 0; i < data.length; i++)
				data[i] = factor[i % factor.length];
			return Crypto.symm(true, alg, 0, key, null, data);
		}

		byte[] crypt(boolean encrypt, byte[] data) throws Exception {
			return Crypto.symm(encrypt, alg, mode, key, iv, data);
		}
	}

	private static void export(StandInHsm hsm, StandInHsm.Request req, StandInHsm.Reply rsp, String kind, int first)
			throws Exception {
		StandInHsm.StoredKey key = hsm.key(kind, req.dec(4));
		int type = req.dec(1);
		for (int which = 1; which <= 2; which++)
			if ((type & which) != 0)
				text(rsp, hsm.underLmk(part(key, which, first)));
	}

	/** A master public key: index 1-64, or 9999, a 4-digit length and the key (M1 gives both kinds). */
	private static byte[] publicKey(StandInHsm hsm, StandInHsm.Request req, int which, boolean both) throws Exception {
		int index = req.dec(4);
		if (index != 9999) {
			StandInHsm.StoredKey master = hsm.key("SM9", index);
			return which == 1 ? signPublic(master) : encPublic(master);
		}
		byte[] first = req.bytes(req.dec(4));
		return both ? req.bytes(req.dec(4)) : first;
	}

	private static byte[][] userKeys(StandInHsm.StoredKey master, int type, byte[] id) throws Exception {
		return new byte[][] { type == 2 ? null : userSign(signPublic(master), id),
				type == 1 ? null : userEnc(encPublic(master), id) };
	}

	/** After the user keys: index 9999, or index, tag length and tag, where the keys are stored. */
	private static void saveUser(StandInHsm hsm, StandInHsm.Request req, int type, byte[][] user) {
		int index = req.dec(4);
		if (index != 9999)
			storeUser(hsm, index, type, user, req.text(req.dec(4)));
	}

	private static void storeUser(StandInHsm hsm, int index, int type, byte[][] user, String label) {
		StandInHsm.StoredKey key = new StandInHsm.StoredKey(type,
				concat(user[0] == null ? new byte[0] : user[0], user[1] == null ? new byte[0] : user[1]), null);
		key.label = label;
		hsm.store("SM9U", index, key);
	}

	/** Part 1 (sign) or 2 (encrypt) of a stored key of type 1, 2 or 3; the sign part is first bytes long. */
	private static byte[] part(StandInHsm.StoredKey key, int which, int first) {
		if (key.alg == which)
			return key.key;
		if (key.alg != 3)
			throw new StandInHsm.Status(StandInHsm.KEY_MISSING);
		return which == 1 ? Arrays.copyOf(key.key, first) : Arrays.copyOfRange(key.key, first, key.key.length);
	}

	static byte[] signPublic(StandInHsm.StoredKey master) throws Exception {
		return kdf(concat("Ppub-s".getBytes(), part(master, 1, 32)), 128);
	}

	static byte[] encPublic(StandInHsm.StoredKey master) throws Exception {
		return kdf(concat("Ppub-e".getBytes(), part(master, 2, 32)), 64);
	}

	static byte[] userSign(byte[] pub, byte[] id) throws Exception {
		return kdf(concat("dsA".getBytes(), pub, id), 64);
	}

	static byte[] userEnc(byte[] pub, byte[] id) throws Exception {
		return kdf(concat("deA".getBytes(), pub, id), 128);
	}

	static byte[] sign(byte[] userKey, byte[] pub, byte[] data) throws Exception {
		byte[] h = hmac(userKey, concat(pub, data));
		return concat(h, new byte[] { 4 }, kdf(concat(userKey, h), 64));
	}

	static byte[] seal(StandInHsm hsm, byte[] key, byte[] data) throws Exception {
		byte[] c1 = hsm.random(64);
		byte[] stream = kdf(concat(key, c1), data.length + 32);
		byte[] c2 = xor(data, stream);
		return concat(c1, hmac(Arrays.copyOfRange(stream, data.length, stream.length), c2), c2);
	}

	static byte[] open(byte[] key, byte[] cipher) throws Exception {
		if (cipher.length < 96)
			throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
		byte[] c2 = Arrays.copyOfRange(cipher, 96, cipher.length);
		byte[] stream = kdf(concat(key, Arrays.copyOf(cipher, 64)), c2.length + 32);
		byte[] mac = hmac(Arrays.copyOfRange(stream, c2.length, stream.length), c2);
		if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(cipher, 64, 96)))
			throw new StandInHsm.Status(VERIFY_FAILED);
		return xor(c2, stream);
	}

	/** SM3 counter KDF (as in SM2): SM3(z || 1) || SM3(z || 2) || ..., cut to n bytes. */
	static byte[] kdf(byte[] z, int n) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageDigest sm3 = Crypto.digest(HashFileCommands.SM3);
		for (int ct = 1; out.size() < n; ct++) {
			sm3.update(z);
			out.write(sm3.digest(new byte[] { (byte) (ct >> 24), (byte) (ct >> 16), (byte) (ct >> 8), (byte) ct }));
		}
		return Arrays.copyOf(out.toByteArray(), n);
	}

	static byte[] hmac(byte[] key, byte[] data) {
		HMac mac = new HMac(new SM3Digest());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] out = new byte[32];
		mac.doFinal(out, 0);
		return out;
	}

	private static byte[] xor(byte[] data, byte[] stream) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) (data[i] ^ stream[i]);
		return out;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	/** A field with a 4-digit decimal length. */
	private static void text(StandInHsm.Reply rsp, byte[] b) {
		rsp.text(String.format("%04d", b.length)).bytes(b);
	}
}
