/*
 * STAND-IN HSM command group: hash and device files (0x501-0x503, 0x507, 0x601-0x604).
 * 0x501 hashInit, 0x502 hashUpdate, 0x503 hashFinal: the hash context handed to the library is a handle
 * (algorithm flag and 16 random bytes) to a digest kept in this stand-in's memory; each update answers a
 * new handle. SM3 with an SM2 public key starts with the SM2 Z value (default user ID 1234567812345678).
 * 0x507 multiHash: one digest per item. 0x601 CreateFile, 0x602 ReadFile, 0x603 WriteFile, 0x604
 * DeleteFile: files of fixed length kept in memory (hsm.files).
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.util.encoders.Hex;

final class HashFileCommands {

	static final int SM3 = 0x14;
	static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
	static final int FILE_LENGTH_INVALID = 0x46;
	static final int FILE_EXISTS = 0x47;
	static final int FILE_MISSING = 0x49;

	private HashFileCommands() {
	}

	static void register(StandInHsm hsm) {
		Map<String, MessageDigest> contexts = new ConcurrentHashMap<String, MessageDigest>();

		// algorithm flag; for SM3: X, Y and user ID each with a 32-bit length (absent when the request
		// ends after the flag). Answers the context with a 32-bit length.
		hsm.on(0x0501, (req, rsp) -> {
			int alg = req.i32();
			MessageDigest md = Crypto.digest(alg);
			if (alg == SM3 && req.remaining() > 0) {
				byte[] x = req.lv();
				byte[] y = req.lv();
				byte[] id = req.lv();
				if (x.length > 0)
					md.update(sm2Z(id, x, y));
			}
			rsp.lv(newContext(hsm, contexts, alg, md));
		});
		// context and data, each with a 32-bit length; answers the next context
		hsm.on(0x0502, (req, rsp) -> {
			byte[] context = req.lv();
			byte[] data = req.lv();
			MessageDigest md = takeContext(contexts, context);
			md.update(data);
			rsp.lv(newContext(hsm, contexts, alg(context), md));
		});
		// context with a 32-bit length; answers the digest with a 32-bit length
		hsm.on(0x0503, (req, rsp) -> rsp.lv(takeContext(contexts, req.lv()).digest()));
		// algorithm; for SM3 X, Y and user ID with 32-bit lengths; item count, then each item with a 32-bit
		// length. Answers the count, the digest length, then the digests.
		hsm.on(0x0507, (req, rsp) -> {
			int alg = req.i32();
			byte[] z = null;
			if (alg == SM3) {
				byte[] x = req.lv();
				byte[] y = req.lv();
				byte[] id = req.lv();
				if (x.length > 0)
					z = sm2Z(id, x, y);
			}
			int count = req.i32();
			MessageDigest md = Crypto.digest(alg);
			rsp.i32(count).i32(md.getDigestLength());
			for (int i = 0; i < count; i++) {
				if (z != null)
					md.update(z);
				rsp.bytes(md.digest(req.lv()));
			}
		});

		// name with a 32-bit length, file length
		hsm.on(0x0601, (req, rsp) -> {
			String name = fileName(req.lv());
			int length = req.i32();
			if (length < 0)
				throw new StandInHsm.Status(FILE_LENGTH_INVALID);
			if (hsm.files.putIfAbsent(name, new byte[length]) != null)
				throw new StandInHsm.Status(FILE_EXISTS);
		});
		// name with a 32-bit length, offset, length; answers the bytes with a 32-bit length
		hsm.on(0x0602, (req, rsp) -> {
			byte[] file = file(hsm, req.lv());
			int offset = req.i32();
			int length = req.i32();
			checkRange(file, offset, length);
			byte[] out = new byte[length];
			System.arraycopy(file, offset, out, 0, length);
			rsp.lv(out);
		});
		// name with a 32-bit length, offset, data with a 32-bit length
		hsm.on(0x0603, (req, rsp) -> {
			byte[] file = file(hsm, req.lv());
			int offset = req.i32();
			byte[] data = req.lv();
			checkRange(file, offset, data.length);
			synchronized (file) {
				System.arraycopy(data, 0, file, offset, data.length);
			}
		});
		// name with a 32-bit length
		hsm.on(0x0604, (req, rsp) -> {
			if (hsm.files.remove(fileName(req.lv())) == null)
				throw new StandInHsm.Status(FILE_MISSING);
		});
	}

	private static int alg(byte[] context) {
		return ((context[0] & 0xFF) << 24) | ((context[1] & 0xFF) << 16) | ((context[2] & 0xFF) << 8)
				| (context[3] & 0xFF);
	}

	/** A new handle (algorithm flag, 16 random bytes) to the digest state. */
	private static byte[] newContext(StandInHsm hsm, Map<String, MessageDigest> contexts, int alg, MessageDigest md) {
		byte[] context = java.nio.ByteBuffer.allocate(20).putInt(alg).put(hsm.random(16)).array();
		contexts.put(Hex.toHexString(context), md);
		return context;
	}

	/** The digest state of a handle, which is used up. */
	private static MessageDigest takeContext(Map<String, MessageDigest> contexts, byte[] context) {
		MessageDigest md = contexts.remove(Hex.toHexString(context));
		if (md == null)
			throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
		return md;
	}

	/**
	 * The SM2 Z value: SM3(ENTL || ID || a || b || xG || yG || xA || yA), ENTL the ID length in bits in two
	 * bytes, the default ID when none is given.
	 */
	static byte[] sm2Z(byte[] userId, byte[] x, byte[] y) throws Exception {
		byte[] id = userId == null || userId.length == 0 ? DEFAULT_USER_ID : userId;
		X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
		MessageDigest sm3 = Crypto.digest(SM3);
		int bits = id.length * 8;
		sm3.update((byte) (bits >> 8));
		sm3.update((byte) bits);
		sm3.update(id);
		sm3.update(field32(p.getCurve().getA().toBigInteger()));
		sm3.update(field32(p.getCurve().getB().toBigInteger()));
		sm3.update(field32(p.getG().getAffineXCoord().toBigInteger()));
		sm3.update(field32(p.getG().getAffineYCoord().toBigInteger()));
		sm3.update(field32(new BigInteger(1, x)));
		sm3.update(field32(new BigInteger(1, y)));
		return sm3.digest();
	}

	private static byte[] field32(BigInteger v) {
		byte[] b = v.toByteArray();
		byte[] out = new byte[32];
		int n = Math.min(b.length, 32);
		System.arraycopy(b, b.length - n, out, 32 - n, n);
		return out;
	}

	private static String fileName(byte[] name) {
		return new String(name, StandardCharsets.ISO_8859_1);
	}

	private static byte[] file(StandInHsm hsm, byte[] name) {
		byte[] file = hsm.files.get(fileName(name));
		if (file == null)
			throw new StandInHsm.Status(FILE_MISSING);
		return file;
	}

	private static void checkRange(byte[] file, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > file.length)
			throw new StandInHsm.Status(FILE_LENGTH_INVALID);
	}
}
