/*
 * STAND-IN HSM command group: symmetric encryption of data (0x401, 0x402).
 * One handler serves every layout the library sends: mode, then a stored key index (HardLib's key by
 * index, encryptByZMK's ZMK index) or 0 with a key type and a key given by value, then algorithm, data
 * length, data and the IV (the remaining bytes, none in ECB). A key given by value is under the LMK for key
 * type 1 and plain otherwise, as HardLib marks them (HardDefine marks them the other way round, which the
 * request cannot tell apart; HardLib's marking is served). The reply is the output with
 * its length and, outside ECB, the next IV with its length (readers that want no IV stop before it).
 * Padding is the host's; the stand-in applies algorithm and mode with no padding. Algorithm 0 is DES.
 */
package standin;

import java.util.Arrays;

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
		byte[] key = null;
		int keyType = 0;
		if (index == 0) {
			keyType = req.i32();
			key = req.lv();
		}
		int alg = req.i32();
		key = index == 0 ? (keyType == 1 ? hsm.fromLmk(key) : key) : hsm.key("SYMM", index).key;
		byte[] data = req.lv();
		byte[] iv = mode == 0 ? null : req.rest();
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

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
