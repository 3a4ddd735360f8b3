/*
 * STAND-IN HSM command group: asymmetric key import, keys wrapped by asymmetric keys, key conversions (0x845, 0x844, 0x956, 0x958, 0x89C).
 * 0x845 imports a symmetric key wrapped under an RSA (type 1: padding 0 raw, 1 PKCS#1 v1.5, 2 OAEP) or SM2
 * (type 2) public key with the private key, by index or under the LMK; 0x844 wraps a symmetric key under a
 * public key, by index or given (RSA n and e, SM2 X and Y). SM2 ciphertext is C1 (X||Y) || C3 || C2.
 * 0x956 moves a key from under the LMK to under a protection key, 0x958 back: protection type 0 is a
 * symmetric KEK (mode 0 ECB, 1 CBC, 6 GCM; padding 0 none, else PKCS#7; given by value under the LMK),
 * 1 RSA (padding 6 OAEP, else PKCS#1 v1.5), 2 SM2; by index, by value (index 0) or by label (9999).
 * Target types: x1 RSA and x2 SM2/ECC private keys (PKCS#8), others symmetric; 20-22 carry a MAC, the
 * first 8 bytes of the KEK's CBC-MAC over the cipher from the given IV (as RsaCommands.mac). Check values:
 * a symmetric key's as Crypto.checkValue; a private key's (a substitute) the first 8 bytes of SM3 of its
 * encoding. 0x89C re-encrypts a key (type 0 symmetric with its check value, 1 private key PKCS#7-padded)
 * from a source KEK to the LMK and a destination KEK, each with a MAC as above.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;

import standin.RsaCommands.Kek;
import standin.StandInHsm.Request;
import standin.StandInHsm.StoredKey;

final class KeyTransferCommands {

	private static final int SM2 = 7;

	private KeyTransferCommands() {
	}

	static void register(StandInHsm hsm) {
		// type (1 RSA, 2 SM2), private key index [0: under the LMK], padding [1, MGF hash, OAEP label], KEK
		// index, alg, wrapped key [label when stored] -> index, key under the LMK, check value
		hsm.on(0x0845, (req, rsp) -> {
			int type = req.i32();
			int index = req.i32();
			PrivateKey key = index != 0 ? hsm.key(kind(type), index).pair.getPrivate() : EccCommands.privateKey(hsm, req.lv());
			int padding = req.i32();
			Oaep oaep = padding == 2 ? new Oaep(req.i32(), req.i32(), req.lv()) : new Oaep(1, 0, new byte[0]);
			int kekIndex = req.i32();
			int alg = req.i32();
			byte[] wrapped = req.lv();
			byte[] plain = type == 1 ? RsaCommands.rsa(false, key, padding, oaep.hash, oaep.mgfHash, oaep.label, wrapped)
					: RsaCommands.sm2Decrypt(key, wrapped);
			if (kekIndex != 0) {
				StoredKey stored = new StoredKey(alg, plain, null);
				stored.label = new String(req.lv(), StandardCharsets.ISO_8859_1);
				hsm.store("SYMM", kekIndex, stored);
			}
			rsp.i32(kekIndex).lv(hsm.underLmk(plain)).bytes(Crypto.checkValue(alg, plain));
		});
		// type, public key index [0: n, e or X, Y], padding [1, MGF hash, OAEP label], symmetric key index
		// [0: alg, key under the LMK, check value (0x07 when wrong)] -> [index] wrapped key
		hsm.on(0x0844, (req, rsp) -> {
			int type = req.i32();
			int index = req.i32();
			PublicKey pub = index != 0 ? hsm.key(kind(type), index).pair.getPublic()
					: type == 1 ? RsaCommands.rsaPublic(req.lv(), req.lv()) : EccCommands.publicKey(SM2, req.lv(), req.lv());
			int padding = req.i32();
			Oaep oaep = padding == 2 ? new Oaep(req.i32(), req.i32(), req.lv()) : new Oaep(1, 0, new byte[0]);
			int symmIndex = req.i32();
			byte[] key;
			if (symmIndex != 0) {
				key = hsm.key("SYMM", symmIndex).key;
				rsp.i32(symmIndex);
			} else {
				int alg = req.i32();
				key = hsm.fromLmk(req.lv());
				if (!Arrays.equals(req.bytes(8), Crypto.checkValue(alg, key)))
					throw new StandInHsm.Status(AeadMacCommands.CHECK_VALUE);
			}
			rsp.lv(type == 1 ? RsaCommands.rsa(true, pub, padding, oaep.hash, oaep.mgfHash, oaep.label, key)
					: EccCommands.sm2Encrypt((ECPublicKey) pub, key, hsm));
		});
		// protection key, target type and key -> cipher [MAC] [GCM tag] [protection key's check value]
		hsm.on(0x0956, (req, rsp) -> {
			Protection p = protection(hsm, req, false);
			int target = req.i32();
			int byValue = req.i32();
			if ((target == 1 || target == 2 || target == 12) && byValue == 0)
				req.i32();
			int targetIndex = byValue == 0 ? req.i32() : 0;
			if (target != 1)
				req.i32();
			byte[] plain = byValue == 1 ? hsm.fromLmk(req.lv()) : targetKey(hsm, target, targetIndex);
			byte[] out = p.wrap(true, plain, null);
			byte[] cipher = p.gcm() ? Arrays.copyOf(out, out.length - 16) : out;
			rsp.lv(cipher);
			if (target >= 20 && target <= 22)
				rsp.lv(RsaCommands.mac(p.kek(), req.rest(), cipher));
			if (p.gcm())
				rsp.lv(Arrays.copyOfRange(out, out.length - 16, out.length));
			if (p.type == 0)
				rsp.bytes(Crypto.checkValue(p.alg, p.key));
		});
		// protection key, target type [alg], wrapped key [MAC IV, MAC] -> key under the LMK, check value
		hsm.on(0x0958, (req, rsp) -> {
			Protection p = protection(hsm, req, true);
			int target = req.i32();
			int alg = target != 1 && target != 21 && target != 31 ? req.i32() : 0;
			byte[] wrapped = req.lv();
			if (target >= 20 && target <= 22) {
				byte[] macIv = req.bytes(Crypto.blockSize(p.kek().alg));
				if (!Arrays.equals(req.lv(), RsaCommands.mac(p.kek(), macIv, wrapped)))
					throw new StandInHsm.Status(AeadMacCommands.VERIFY_FAILED);
			}
			byte[] plain = p.wrap(false, wrapped, p.tag);
			rsp.lv(hsm.underLmk(plain)).bytes(checkValue(target, alg, plain));
		});
		// source KEK, FFFFFFFF, key type [alg], cipher, 4, MAC IV, MAC, mode [IV [AAD, tag]], destination KEK,
		// 4, MAC IV, mode [IV [AAD]] -> key under the LMK [check value], under the destination KEK, its MAC
		// [GCM tag]
		hsm.on(0x089C, (req, rsp) -> {
			Kek source = RsaCommands.kek(hsm, req);
			req.i32();
			int type = req.i32();
			int alg = type == 0 ? req.i32() : 0;
			byte[] cipher = req.lv();
			req.i32();
			byte[] macIv = req.bytes(Crypto.blockSize(source.alg));
			byte[] mac = req.lv();
			if (mac.length > 0 && !Arrays.equals(mac, RsaCommands.mac(source, macIv, cipher)))
				throw new StandInHsm.Status(AeadMacCommands.VERIFY_FAILED);
			Protection from = symmetric(source, req, true);
			from.padding = type;
			byte[] plain = from.wrap(false, cipher, from.tag);
			Kek dest = RsaCommands.kek(hsm, req);
			req.i32();
			byte[] destMacIv = req.bytes(Crypto.blockSize(dest.alg));
			Protection to = symmetric(dest, req, false);
			to.padding = type;
			byte[] out = to.wrap(true, plain, null);
			byte[] destCipher = to.gcm() ? Arrays.copyOf(out, out.length - 16) : out;
			rsp.lv(hsm.underLmk(plain));
			if (type == 0)
				rsp.bytes(Crypto.checkValue(alg, plain));
			rsp.lv(destCipher).lv(RsaCommands.mac(dest, destMacIv, destCipher));
			if (to.gcm())
				rsp.lv(Arrays.copyOfRange(out, out.length - 16, out.length));
		});
	}

	private static String kind(int type) {
		return type == 1 ? "RSA" : "ECC";
	}

	/** OAEP: digest id, MGF1 digest id, label. */
	private static final class Oaep {
		final int hash, mgfHash;
		final byte[] label;

		Oaep(int hash, int mgfHash, byte[] label) {
			this.hash = hash;
			this.mgfHash = mgfHash;
			this.label = label;
		}
	}

	/** A protection key: type 0 symmetric (alg, mode, IV, AAD, tag, padding), 1 RSA, 2 SM2. */
	private static final class Protection {
		int type, alg, mode, padding;
		byte[] key, iv, aad = new byte[0], tag;
		Key asym;
		Oaep oaep = new Oaep(1, 0, new byte[0]);
		StandInHsm hsm;

		boolean gcm() {
			return type == 0 && mode == 6;
		}

		Kek kek() {
			if (type != 0)
				throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
			return new Kek(alg, key);
		}

		/** Encrypts or decrypts a key (a GCM cipher carries its tag at the end). */
		byte[] wrap(boolean encrypt, byte[] data, byte[] tag) throws Exception {
			if (type == 1)
				return RsaCommands.rsa(encrypt, asym, padding == 6 ? 2 : 1, oaep.hash, oaep.mgfHash, oaep.label, data);
			if (type == 2)
				return encrypt ? EccCommands.sm2Encrypt((ECPublicKey) asym, data, hsm)
						: RsaCommands.sm2Decrypt((PrivateKey) asym, data);
			int bs = Crypto.blockSize(alg);
			if (encrypt && padding != 0)
				data = RsaCommands.pkcs7(data, bs);
			if (!encrypt && mode == 6) {
				data = Arrays.copyOf(data, data.length + tag.length);
				System.arraycopy(tag, 0, data, data.length - tag.length, tag.length);
			}
			byte[] out = mode == 6 ? RsaCommands.gcm(encrypt, kek(), iv, aad, data)
					: Crypto.symm(encrypt, alg, mode, key, iv, data);
			return !encrypt && padding != 0 ? Arrays.copyOf(out, out.length - (out[out.length - 1] & 0xFF)) : out;
		}
	}

	/** Mode [IV [AAD [tag]]] of a KEK already known (0x89C). */
	private static Protection symmetric(Kek kek, Request req, boolean withTag) {
		Protection p = new Protection();
		p.alg = kek.alg;
		p.key = kek.key;
		p.mode = req.i32();
		if (p.mode == 1 || p.mode == 6)
			p.iv = req.lv();
		if (p.mode == 6) {
			p.aad = req.lv();
			if (withTag)
				p.tag = req.lv();
		}
		return p;
	}

	/**
	 * The protection key of 0x956 (public side) and 0x958 (private side, GCM tag): type [alg, mode [IV]], [7],
	 * index [usage], [key] [label, id], [padding [1, MGF hash, hash, OAEP label]].
	 */
	private static Protection protection(StandInHsm hsm, Request req, boolean unwrap) throws Exception {
		Protection p = new Protection();
		p.hsm = hsm;
		p.type = req.i32();
		if (p.type == 0) {
			p.alg = req.i32();
			p.mode = req.i32();
			if (p.mode == 1)
				p.iv = req.bytes(Crypto.blockSize(p.alg));
			if (p.mode == 6) {
				p.iv = req.lv();
				p.aad = req.lv();
				if (unwrap)
					p.tag = req.lv();
			}
		} else if (p.type == 2) {
			req.i32();
		} else if (p.type != 1) {
			throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
		}
		String kind = p.type == 0 ? "SYMM" : kind(p.type);
		int index = req.i32();
		if (p.type != 0 && index != 0)
			req.i32();
		StoredKey stored = null;
		if (index == 0) {
			byte[] value = req.lv();
			if (p.type == 0)
				p.key = hsm.fromLmk(value);
			else if (unwrap)
				p.asym = EccCommands.privateKey(hsm, value);
			else
				p.asym = p.type == 1 ? rsaPublic(value) : EccCommands.publicKey(SM2, value);
		} else if (index == 9999) {
			stored = byLabel(hsm, kind, new String(req.lv(), StandardCharsets.ISO_8859_1));
			req.lv();
		} else {
			stored = hsm.key(kind, index);
		}
		if (stored != null) {
			p.key = stored.key;
			if (stored.pair != null)
				p.asym = unwrap ? stored.pair.getPrivate() : stored.pair.getPublic();
		}
		if (p.type != 2)
			p.padding = req.i32();
		if (p.padding == 6) {
			req.i32();
			int mgfHash = req.i32();
			p.oaep = new Oaep(req.i32(), mgfHash, req.lv());
		}
		return p;
	}

	private static StoredKey byLabel(StandInHsm hsm, String kind, String label) {
		for (Map.Entry<String, StoredKey> e : hsm.keys.entrySet())
			if (e.getKey().startsWith(kind + "/") && label.equals(e.getValue().label))
				return e.getValue();
		throw new StandInHsm.Status(StandInHsm.KEY_MISSING);
	}

	/** An RSA public key as SubjectPublicKeyInfo or PKCS#1 DER. */
	private static PublicKey rsaPublic(byte[] der) throws Exception {
		try {
			return KeyFactory.getInstance("RSA", "BC").generatePublic(new X509EncodedKeySpec(der));
		} catch (java.security.spec.InvalidKeySpecException e) {
			RSAPublicKey k = RSAPublicKey.getInstance(der);
			return RsaCommands.rsaPublic(k.getModulus().toByteArray(), k.getPublicExponent().toByteArray());
		}
	}

	/** A stored key of the target type: symmetric bytes, or a private key's PKCS#8 encoding. */
	private static byte[] targetKey(StandInHsm hsm, int target, int index) {
		if (target % 10 == 1 || target % 10 == 2)
			return hsm.key(kind(target % 10), index).pair.getPrivate().getEncoded();
		return hsm.key("SYMM", index).key;
	}

	private static byte[] checkValue(int target, int alg, byte[] plain) throws Exception {
		if (target % 10 == 1 || target % 10 == 2)
			return Arrays.copyOf(Crypto.digest(HashFileCommands.SM3).digest(plain), 8);
		return Crypto.checkValue(alg, plain);
	}
}
