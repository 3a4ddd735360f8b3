/*
 * STAND-IN HSM command group: symmetric encryption of data (0x401, 0x402).
 * One handler serves every layout the library sends: mode, then a stored key index (HardLib's key by
 * index, encryptByZMK's ZMK index) or 0 with a key type and a key given by value, then algorithm, [in XTS
 * mode 9 the second key: an index, or 0, key type, key and its algorithm,] [for RC5 (12) to 15 the rounds,]
 * data length, data and the IV (the remaining bytes, none in ECB and STREAM). A key given by value is
 * under the LMK for key type 1 and plain otherwise, as HardLib marks them (HardDefine marks them the other
 * way round, which the request cannot tell apart; HardLib's marking is served). The reply is the output
 * with its length and, in modes 1 to 3 of the JCE algorithms, the next IV with its length (readers that
 * want no IV stop before it). Padding is the host's; the stand-in applies algorithm and mode with no
 * padding. Algorithm 0 is DES. With BouncyCastle's engines: mode 4 STREAM is RC4 (9), mode 5 EEA3 is ZUC
 * (10) with the 16-byte IV, RC5 (12, RC5-32 with the rounds given) and RC6 (13) run in modes 0 to 3
 * (CFB and OFB over the whole block), and mode 9 is XTS (IEEE P1619, AES-ECB with the IV as the tweak).
 */
package standin;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.RC532Engine;
import org.bouncycastle.crypto.engines.RC6Engine;
import org.bouncycastle.crypto.engines.Zuc128Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC5Parameters;

final class CipherCommands {

	private CipherCommands() {
	}

	static void register(StandInHsm hsm) {
		hsm.on(0x0401, (req, rsp) -> symm(hsm, true, req, rsp));
		hsm.on(0x0402, (req, rsp) -> symm(hsm, false, req, rsp));
	}

	private static void symm(StandInHsm hsm, boolean encrypt, StandInHsm.Request req, StandInHsm.Reply rsp)
			throws Exception {
		int mode = req.i32();
		int index = req.i32();
		byte[] key = index == 0 ? byValue(hsm, req.i32(), req.lv()) : hsm.key("SYMM", index).key;
		int alg = req.i32();
		byte[] key2 = null;
		if (mode == 9) {
			int index2 = req.i32();
			key2 = index2 == 0 ? byValue(hsm, req.i32(), req.lv()) : hsm.key("SYMM", index2).key;
			if (index2 == 0)
				req.i32(); // the second key's algorithm
		}
		int rounds = alg >= 12 && alg <= 15 ? req.i32() : 0;
		byte[] data = req.lv();
		byte[] iv = mode == 0 ? null : req.rest();
		if (mode == 9) {
			rsp.lv(xts(encrypt, key, key2, iv, data));
			return;
		}
		if (mode == 4 || mode == 5 || alg == 12 || alg == 13) {
			rsp.lv(engine(encrypt, alg, mode, key, rounds, iv, data));
			return;
		}
		String name = alg == 0 ? "DES" : Crypto.symmName(alg);
		String transformation = name + "/" + Crypto.modeName(mode) + "/NoPadding";
		byte[] out = Crypto.cipher(transformation, encrypt, key, iv, data);
		rsp.lv(out);
		if (mode == 0)
			return;
		int bs = iv.length;
		byte[] next;
		if (mode == 3) {
			// OFB: the last keystream block
			byte[] stream = Crypto.cipher(transformation, true, key, iv, new byte[(data.length + bs - 1) / bs * bs]);
			next = Arrays.copyOfRange(stream, stream.length - bs, stream.length);
		} else {
			// CBC and CFB: the last ciphertext block (after the IV when the data is shorter)
			byte[] chain = concat(iv, encrypt ? out : data);
			next = Arrays.copyOfRange(chain, chain.length - bs, chain.length);
		}
		rsp.lv(next);
	}

	/** A key given by value: under the LMK for key type 1, else plain. */
	private static byte[] byValue(StandInHsm hsm, int keyType, byte[] key) throws Exception {
		return keyType == 1 ? hsm.fromLmk(key) : key;
	}

	/** RC4 in mode 4, ZUC in mode 5, RC5 and RC6 in modes 0 to 3, with BouncyCastle's engines. */
	private static byte[] engine(boolean encrypt, int alg, int mode, byte[] key, int rounds, byte[] iv, byte[] data)
			throws Exception {
		StreamCipher stream;
		if (mode == 4 && alg == 9) {
			stream = new RC4Engine();
			stream.init(encrypt, new KeyParameter(key));
		} else if (mode == 5 && alg == 10) {
			stream = new Zuc128Engine();
			stream.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		} else if ((alg == 12 || alg == 13) && mode <= 3) {
			BlockCipher engine = alg == 12 ? new RC532Engine() : new RC6Engine();
			CipherParameters params = alg == 12 ? new RC5Parameters(key, rounds) : new KeyParameter(key);
			int bits = engine.getBlockSize() * 8;
			BlockCipher block = mode == 0 ? engine : mode == 1 ? CBCBlockCipher.newInstance(engine)
					: mode == 2 ? CFBBlockCipher.newInstance(engine, bits) : new OFBBlockCipher(engine, bits);
			block.init(encrypt, mode == 0 ? params : new ParametersWithIV(params, iv));
			byte[] out = new byte[data.length];
			for (int i = 0; i < data.length; i += block.getBlockSize())
				block.processBlock(data, i, out, i);
			return out;
		} else {
			throw new StandInHsm.Status(mode == 4 || mode == 5 ? 0x03 : 0x20);
		}
		byte[] out = new byte[data.length];
		stream.processBytes(data, 0, data.length, out, 0);
		return out;
	}

	/**
	 * XTS (IEEE P1619) over whole blocks: T = E(key2, IV), then each block is E(key, P xor T) xor T, T
	 * multiplied by x in GF(2^128) from one block to the next.
	 */
	private static byte[] xts(boolean encrypt, byte[] key, byte[] key2, byte[] iv, byte[] data) throws Exception {
		byte[] t = Crypto.cipher("AES/ECB/NoPadding", true, key2, null, iv);
		byte[] mask = new byte[data.length];
		for (int off = 0; off < mask.length; off += 16) {
			System.arraycopy(t, 0, mask, off, Math.min(16, mask.length - off));
			int carry = 0;
			for (int i = 0; i < 16; i++) {
				int b = t[i] & 0xFF;
				t[i] = (byte) (b << 1 | carry);
				carry = b >>> 7;
			}
			t[0] ^= carry * 0x87;
		}
		return xor(Crypto.cipher("AES/ECB/NoPadding", encrypt, key, null, xor(data, mask)), mask);
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) (a[i] ^ b[i]);
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
