/*
 * STAND-IN HSM command group: GCM, CCM, KEK-protected data, MAC and HMAC (0x923-0x925, 0x871-0x875, 0x892, 0x403, 0x881, 0x8A2).
 *
 * - GCM (0x923 init, 0x924 update, 0x925 final) and CCM (0x871 encrypt, 0x872 decrypt, 0x873 init, 0x874 update,
 *   0x875 final) with BouncyCastle's GCMBlockCipher / CCMBlockCipher over AES or SM4 (the algorithm id of the
 *   request; SM1, SSF33 and SM7 as SM4). A multi-part context is kept in the stand-in's memory under a random
 *   16-byte context id, which is what init returns and update/final take back; it holds the key, IV/nonce, AAD
 *   and the data fed so far, so each update answers its whole output (also when decrypting) and final gives or
 *   checks the tag. A wrong tag answers status 0x01.
 * - 0x892: a session key under a KEK (stored index, or the KEK under the LMK with its 8-byte check value) is
 *   unwrapped (mode 0 ECB, 1 CBC, 6 GCM; padding indicator 4 = PKCS#7, as 0x89A makes it) and encrypts or
 *   decrypts the data (the same modes). The session key's "MAC" is its check value (as 0x89A answers it),
 *   checked when not empty (0x07); its raw IV field is read and not used; key diversification (level not 0)
 *   answers 0x03.
 * - 0x403 MAC: method 0, 1, 3 = CBC-MAC with zero padding, 2 = ANSI X9.19 (DES keys), over the cipher of the
 *   algorithm id after the key, IV = the rest of the request. 0x8A2 CountDataMAC: the same methods, padding
 *   model 0 zeros, 1 ISO 9797-1 method 2, 4 PKCS#7; key diversification and session-key modes answer 0x03.
 * - 0x881 HMAC with the hash id of the request (1 SHA-1, 2 MD5, 5-8 SHA-2, 0x14 SM3) over all parts so far: an
 *   empty chaining vector starts a new HMAC, and the vector answered holds the inner digest's state after this
 *   part (BouncyCastle's encoded state; SM3, which has none, is kept in the stand-in's memory under a random
 *   16-byte vector), to be given back with the next part.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.util.Memoable;

final class AeadMacCommands {

	static final int VERIFY_FAILED = 0x01;
	static final int UNSUPPORTED = 0x03;
	static final int CHECK_VALUE = 0x07;
	static final int MAC_TYPE = 0x66;

	/** A multi-part GCM or CCM operation. */
	private static final class Context {
		final boolean gcm;
		final int alg;
		final byte[] key;
		final byte[] iv;
		final byte[] aad;
		final int tagLength;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		Context(boolean gcm, int alg, byte[] key, byte[] iv, byte[] aad, int tagLength) {
			this.gcm = gcm;
			this.alg = alg;
			this.key = key;
			this.iv = iv;
			this.aad = aad;
			this.tagLength = tagLength;
		}
	}

	private AeadMacCommands() {
	}

	static void register(StandInHsm hsm) {
		Map<String, Context> contexts = new ConcurrentHashMap<String, Context>();
		Map<String, Memoable> hmacStates = new ConcurrentHashMap<String, Memoable>();

		// GCMInit: mode 6, direction, index [key type, key under the LMK], alg, IV, AAD -> context
		hsm.on(0x923, (req, rsp) -> {
			req.i32();
			req.i32();
			byte[] key = symmKey(hsm, req);
			int alg = req.i32();
			byte[] iv = req.lv();
			byte[] aad = req.lv();
			rsp.lv(open(hsm, contexts, new Context(true, alg, key, iv, aad, 16)));
		});
		// GCMUpdate: direction, alg, context, data -> output, context
		hsm.on(0x924, (req, rsp) -> {
			req.i32();
			req.i32();
			byte[] id = req.lv();
			rsp.lv(update(context(contexts, id), req.lv())).lv(id);
		});
		// GCMFinal: direction, alg, [tag when decrypting], context -> [tag when encrypting]
		hsm.on(0x925, (req, rsp) -> {
			int mode = req.i32();
			req.i32();
			byte[] tag = mode == 2 ? req.lv() : null;
			byte[] id = req.lv();
			finish(contexts, id, mode, tag, rsp);
		});

		// CCM encrypt: mode 7, index [key type, key], alg, data, nonce, AAD, tag length -> ciphertext, tag (raw)
		hsm.on(0x871, (req, rsp) -> {
			req.i32();
			byte[] key = symmKey(hsm, req);
			int alg = req.i32();
			byte[] data = req.lv();
			byte[] nonce = req.lv();
			byte[] aad = req.lv();
			int tagLength = req.i32();
			byte[] out = aead(true, false, alg, key, nonce, aad, tagLength, data);
			rsp.lv(Arrays.copyOf(out, data.length)).bytes(Arrays.copyOfRange(out, data.length, out.length));
		});
		// CCM decrypt: mode 7, index [key type, key], alg, ciphertext, nonce, AAD, tag length, tag (raw) -> data
		hsm.on(0x872, (req, rsp) -> {
			req.i32();
			byte[] key = symmKey(hsm, req);
			int alg = req.i32();
			byte[] data = req.lv();
			byte[] nonce = req.lv();
			byte[] aad = req.lv();
			int tagLength = req.i32();
			byte[] tag = req.bytes(tagLength);
			rsp.lv(aead(false, false, alg, key, nonce, aad, tagLength, concat(data, tag)));
		});
		// CCMInit: mode 7, direction, index [key type, key], alg, nonce, AAD, tag length, total length -> context
		hsm.on(0x873, (req, rsp) -> {
			req.i32();
			req.i32();
			byte[] key = symmKey(hsm, req);
			int alg = req.i32();
			byte[] nonce = req.lv();
			byte[] aad = req.lv();
			int tagLength = req.i32();
			req.i32();
			rsp.lv(open(hsm, contexts, new Context(false, alg, key, nonce, aad, tagLength)));
		});
		// CCMUpdate: context, direction, data -> output, context
		hsm.on(0x874, (req, rsp) -> {
			byte[] id = req.lv();
			req.i32();
			rsp.lv(update(context(contexts, id), req.lv())).lv(id);
		});
		// CCMFinal: context, direction, [tag when decrypting] -> [tag when encrypting]
		hsm.on(0x875, (req, rsp) -> {
			byte[] id = req.lv();
			int mode = req.i32();
			finish(contexts, id, mode, mode == 2 ? req.lv() : null, rsp);
		});

		hsm.on(0x892, (req, rsp) -> kekData(hsm, req, rsp));

		// MAC: method, index [key type, key under the LMK], alg, data, IV (the rest) -> MAC
		hsm.on(0x403, (req, rsp) -> {
			int method = req.i32();
			int index = req.i32();
			byte[] key = index == 0 ? keyFromLmk(hsm, req) : hsm.key("SYMM", index).key;
			int alg = req.i32();
			byte[] data = req.lv();
			rsp.lv(mac(method, alg, key, req.rest(), data));
		});

		// HMAC: 16-bit hash id, index [key type, key under the LMK], chaining vector, data -> vector, HMAC
		hsm.on(0x881, (req, rsp) -> {
			int hash = req.i16();
			int index = req.i32();
			byte[] key = index == 0 ? keyFromLmk(hsm, req) : hsm.key("SYMM", index).key;
			byte[] vector = req.lv();
			byte[] data = req.lv();
			String name = Crypto.digest(hash).getAlgorithm();
			HMac mac = new HMac("SM3".equals(name) ? new SM3Digest() : DigestFactory.getDigest(name));
			mac.init(new KeyParameter(key));
			Memoable inner = (Memoable) mac.getUnderlyingDigest();
			if (vector.length > 0)
				inner.reset(inner instanceof EncodableDigest
						? inner.getClass().getConstructor(byte[].class).newInstance(vector)
						: hmacStates.remove(Arrays.toString(vector)));
			mac.update(data, 0, data.length);
			if (inner instanceof EncodableDigest) {
				vector = ((EncodableDigest) inner).getEncodedState();
			} else {
				vector = hsm.random(16);
				hmacStates.put(Arrays.toString(vector), inner.copy());
			}
			byte[] out = new byte[mac.getMacSize()];
			mac.doFinal(out, 0);
			rsp.lv(vector).lv(out);
		});

		// CountDataMAC: MAC flag, method, index [alg, key under the LMK], diversification level, session-key
		// mode, padding, data, IV (the rest) -> MAC (the rest of the reply)
		hsm.on(0x8A2, (req, rsp) -> {
			req.i32();
			int method = req.i32();
			int index = req.i32();
			int alg;
			byte[] key;
			if (index == 0) {
				alg = req.i32();
				key = hsm.fromLmk(req.lv());
			} else {
				StandInHsm.StoredKey stored = hsm.key("SYMM", index);
				alg = stored.alg;
				key = stored.key;
			}
			if (req.i32() != 0 || req.i32() != 0)
				throw new StandInHsm.Status(UNSUPPORTED);
			int padding = req.i32();
			byte[] data = pad(padding, Crypto.blockSize(alg), req.lv());
			rsp.bytes(mac(method, alg, key, req.rest(), data));
		});
	}

	/** index, then when it is 0 the key type and the key under the LMK; else the stored key. */
	static byte[] symmKey(StandInHsm hsm, StandInHsm.Request req) throws Exception {
		int index = req.i32();
		return index == 0 ? keyFromLmk(hsm, req) : hsm.key("SYMM", index).key;
	}

	/** key type, then the key under the LMK. */
	static byte[] keyFromLmk(StandInHsm hsm, StandInHsm.Request req) throws Exception {
		req.i32();
		return hsm.fromLmk(req.lv());
	}

	static BlockCipher engine(int alg) {
		switch (Crypto.symmName(alg)) {
		case "AES":
			return new AESEngine();
		case "SM4":
			return new SM4Engine();
		default:
			return new DESedeEngine();
		}
	}

	/** GCM or CCM in one call; encrypting gives ciphertext || tag, decrypting takes it (status 0x01 on a wrong tag). */
	static byte[] aead(boolean encrypt, boolean gcm, int alg, byte[] key, byte[] iv, byte[] aad, int tagLength,
			byte[] in) throws Exception {
		if (Crypto.blockSize(alg) != 16)
			throw new StandInHsm.Status(UNSUPPORTED);
		BlockCipher engine = engine(alg);
		AEADBlockCipher c = gcm ? new GCMBlockCipher(engine) : new CCMBlockCipher(engine);
		c.init(encrypt, new AEADParameters(new KeyParameter(key), tagLength * 8, iv, aad));
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		try {
			n += c.doFinal(out, n);
		} catch (InvalidCipherTextException e) {
			throw new StandInHsm.Status(VERIFY_FAILED);
		}
		return Arrays.copyOf(out, n);
	}

	private static byte[] open(StandInHsm hsm, Map<String, Context> contexts, Context ctx) {
		if (Crypto.blockSize(ctx.alg) != 16)
			throw new StandInHsm.Status(UNSUPPORTED);
		byte[] id = hsm.random(16);
		contexts.put(Arrays.toString(id), ctx);
		return id;
	}

	private static Context context(Map<String, Context> contexts, byte[] id) {
		Context ctx = contexts.get(Arrays.toString(id));
		if (ctx == null)
			throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
		return ctx;
	}

	/**
	 * The output of one update: the counter-mode part of encrypting all data fed so far, from where the last
	 * update ended. Encrypting ciphertext this way gives back the plaintext.
	 */
	private static byte[] update(Context ctx, byte[] in) throws Exception {
		synchronized (ctx) {
			int from = ctx.data.size();
			ctx.data.write(in);
			byte[] all = aead(true, ctx.gcm, ctx.alg, ctx.key, ctx.iv, ctx.aad, ctx.tagLength, ctx.data.toByteArray());
			return Arrays.copyOfRange(all, from, from + in.length);
		}
	}

	/** Direction 1 answers the tag of the data fed; direction 2 checks the given tag of the ciphertext fed. */
	private static void finish(Map<String, Context> contexts, byte[] id, int mode, byte[] tag, StandInHsm.Reply rsp)
			throws Exception {
		Context ctx = context(contexts, id);
		contexts.remove(Arrays.toString(id));
		byte[] data = ctx.data.toByteArray();
		if (mode == 1) {
			byte[] all = aead(true, ctx.gcm, ctx.alg, ctx.key, ctx.iv, ctx.aad, ctx.tagLength, data);
			rsp.lv(Arrays.copyOfRange(all, data.length, all.length));
		} else {
			if (tag.length != ctx.tagLength)
				throw new StandInHsm.Status(VERIFY_FAILED);
			aead(false, ctx.gcm, ctx.alg, ctx.key, ctx.iv, ctx.aad, ctx.tagLength, concat(data, tag));
		}
	}

	/** KEK_session_key_encryption_and_decryption 0x892, fields in HardLib's order. */
	private static void kekData(StandInHsm hsm, StandInHsm.Request req, StandInHsm.Reply rsp) throws Exception {
		int index = req.i32();
		int kekAlg;
		byte[] kek;
		if (index == 0) {
			kekAlg = req.i32();
			kek = hsm.fromLmk(req.lv());
			if (!Arrays.equals(req.bytes(8), Crypto.checkValue(kekAlg, kek)))
				throw new StandInHsm.Status(CHECK_VALUE);
		} else {
			StandInHsm.StoredKey stored = hsm.key("SYMM", index);
			kekAlg = stored.alg;
			kek = stored.key;
		}
		int pad = req.i32();
		byte[] wrapped = req.lv();
		req.bytes(Crypto.blockSize(kekAlg)); // session key IV
		byte[] keyCv = req.lv();
		int wrapMode = req.i32();
		byte[] wrapIv = null;
		byte[] wrapAad = new byte[0];
		byte[] wrapTag = null;
		if (wrapMode == 1 || wrapMode == 6) {
			wrapIv = req.bytes(req.i32());
			if (wrapMode == 6) {
				if (kekAlg != 0 && kekAlg != 1 && kekAlg != 2)
					wrapAad = req.lv();
				wrapTag = req.lv();
			}
		}
		int alg = req.i32();
		if (req.i32() != 0)
			throw new StandInHsm.Status(UNSUPPORTED);
		byte[] key = cipher(false, kekAlg, wrapMode, pad, kek, wrapIv, wrapAad, wrapTag, wrapped);
		if (keyCv.length != 0 && !Arrays.equals(keyCv, Crypto.checkValue(alg, key)))
			throw new StandInHsm.Status(CHECK_VALUE);
		int type = req.i32();
		int mode = req.i32();
		byte[] data = req.lv();
		int dataPad = req.i32();
		byte[] iv = null;
		byte[] aad = new byte[0];
		byte[] tag = null;
		if (mode == 1 || mode == 6) {
			iv = req.bytes(req.i32());
			if (mode == 6) {
				aad = req.lv();
				if (type == 0)
					tag = req.lv();
			}
		}
		byte[] out = cipher(type == 1, alg, mode, dataPad, key, iv, aad, tag, data);
		if (mode == 6 && type == 1)
			rsp.lv(Arrays.copyOf(out, out.length - 16)).lv(Arrays.copyOfRange(out, out.length - 16, out.length));
		else
			rsp.lv(out);
	}

	/** ECB (0) or CBC (1) with padding indicator 4 = PKCS#7 (else none), or GCM (6) giving / taking a 16-byte tag. */
	private static byte[] cipher(boolean encrypt, int alg, int mode, int pad, byte[] key, byte[] iv, byte[] aad,
			byte[] tag, byte[] data) throws Exception {
		if (mode == 6)
			return aead(encrypt, true, alg, key, iv, aad, 16, encrypt ? data : concat(data, tag));
		if (mode != 0 && mode != 1)
			throw new StandInHsm.Status(UNSUPPORTED);
		String padding = pad == 4 ? "PKCS7Padding" : "NoPadding";
		try {
			return Crypto.cipher(Crypto.symmName(alg) + "/" + Crypto.modeName(mode) + "/" + padding, encrypt, key,
					mode == 0 ? null : iv, data);
		} catch (javax.crypto.BadPaddingException e) {
			throw new StandInHsm.Status(0x54);
		}
	}

	/** MAC methods 0, 1, 3: CBC-MAC, data zero-padded to the block; 2: ANSI X9.19 (DES keys only). */
	static byte[] mac(int method, int alg, byte[] key, byte[] iv, byte[] data) {
		org.bouncycastle.crypto.Mac mac;
		if (method == 0 || method == 1 || method == 3) {
			BlockCipher engine = engine(alg);
			mac = new CBCBlockCipherMac(engine, engine.getBlockSize() * 8);
		} else if (method == 2 && "DESede".equals(Crypto.symmName(alg))) {
			mac = new ISO9797Alg3Mac(new DESEngine());
		} else {
			throw new StandInHsm.Status(MAC_TYPE);
		}
		mac.init(iv.length == 0 ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	/** Padding model 0: zeros to the block (none when whole), 1: 0x80 then zeros, 4: PKCS#7. */
	static byte[] pad(int model, int block, byte[] data) {
		if (model == 0)
			return data.length % block == 0 ? data : Arrays.copyOf(data, (data.length / block + 1) * block);
		if (model != 1 && model != 4)
			throw new StandInHsm.Status(0x54);
		int n = block - data.length % block;
		byte[] out = Arrays.copyOf(data, data.length + n);
		if (model == 1)
			out[data.length] = (byte) 0x80;
		else
			Arrays.fill(out, data.length, out.length, (byte) n);
		return out;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
