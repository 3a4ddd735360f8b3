package cn.torbenia.SJJ1507.devices;

import cn.com.tass.bc.asn1.pkcs.RSAPublicKey;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Each public method builds one request with a Driver command, exchanges it through comm.buffSwap,
 * and throws TAException on any code other than Ok. Otherwise it reads the payload after the first
 * 4 bytes of the response.
 */
public class HardLib extends BaseHardLib {

    public byte[] importRSA(int AlgorithmModel, int keyType,
			String key, int level, String levelData, char indexFlag, int index, String label,
			byte[] rsaPubKey, byte[] d, byte[] P, byte[] Q, byte[] dP,
			byte[] dQ, byte[] qInv) throws TAException {
		Bytes bytes = null;
		// Writes the algorithm model as two hex digits and the key type as three, e.g. model 1 and
		// type 0x10 give "01010". Larger values widen the field.
		bytes = Driver.Commands.importRSA.packageBuffer("%02x%03x", AlgorithmModel, keyType);
		bytes.writeString(key);
		// Both branches write the level as two hex digits. Only a nonzero level is followed by
		// levelData.
		if (level == 0) {
			bytes.writeString("%02x", level);
		} else {
			bytes.writeString("%02x", level);
			bytes.writeString(levelData);
		}
		// With 'K' the index is four decimal digits after K, e.g. 12 gives "K0012". Otherwise it
		// is two digits, e.g. "12".
		if (indexFlag == 'K') {
			bytes.writeString("K%04d", index);
		} else {
			bytes.writeString("%02d", index);
		}
		if (index != 9999 || index != 99 && index > 0 && index < 1025) {
			// A label of 17 to 128 characters gets a binary 16-bit length. A shorter one gets a
			// two-digit decimal length, e.g. "abc" becomes "03abc". A label longer than 128
			// characters is not written at all.
			if (label.length() > 16 && label.length() <= 128) {
				bytes.write16Bit((short) label.length());
				bytes.writeString(label);

			} else if (label.length() >= 0) {
				bytes.writeString("%02d%s", label.length(), label);
			}
		}
		// rsaPubKey goes in without a length prefix, so it must carry its own framing.
		bytes.writeBytes(rsaPubKey);
		// Each private component is prefixed by a four-digit decimal length, e.g. a 128-byte P
		// gives "0128". The order d, P, Q, dP, dQ, qInv is fixed.
		bytes.writeString("%04d", d.length);
		bytes.writeBytes(d);
		bytes.writeString("%04d", P.length);
		bytes.writeBytes(P);
		bytes.writeString("%04d", Q.length);
		bytes.writeBytes(Q);
		bytes.writeString("%04d", dP.length);
		bytes.writeBytes(dP);
		bytes.writeString("%04d", dQ.length);
		bytes.writeBytes(dQ);
		bytes.writeString("%04d", qInv.length);
		bytes.writeBytes(qInv);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.importRSA.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		// The payload is a 32-bit length followed by that many bytes.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int len = bytes.Read32Bits();
		return bytes.ReadByteArray(len);
	}

	public byte[] importECC(int AlgorithmModel, int keyType, String key,
			int level, String levelData, int curveFlag, int index, String label,
			byte[] pubkey, byte[] prikey) throws TAException {

		Bytes bytes = null;
		bytes = Driver.Commands.importECC.packageBuffer("%02x%03x", AlgorithmModel, keyType);
		bytes.writeString(key);
		if (level == 0) {
			bytes.writeString("%02x", level);// 不保护密钥
		} else {
			bytes.writeString("%02x", level);
			bytes.writeString(levelData);
		}
		// The curve flag is two decimal digits and the index is four, e.g. curve 7 and index 12
		// give "070012".
		bytes.writeString("%02d%04d", curveFlag, index);
		// The label is only written for an index from 1 to 1024.
		if (index != 9999 && index > 0 && index < 1025) {
			if (label.length() > 16 && label.length() <= 128) {
				bytes.write16Bit((short) label.length());
				bytes.writeString(label);
			} else if (label.length() >= 0) {
				bytes.writeString("%02d%s", label.length(), label);
			}
		}
		bytes.writeBytes(pubkey);
		bytes.writeString("%04d", prikey.length);
		bytes.writeBytes(prikey);

		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.importECC.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int len = bytes.Read32Bits();
		return bytes.ReadByteArray(len);
	}

	/**
	 * SM4A and SM4B must each be an Integer index or a byte[] key. An index is sent as "K" plus
	 * six digits. A key is sent as byte 'K', three zero bytes, a 32-bit length and the key bytes.
	 */
	public ArrayList<byte[]> SyntheticSymmetricSM4(Object SM4A, Object SM4B,
			char extensionFlag, int index, String label) throws TAException {
		Bytes bytes = null;
		if (SM4A instanceof Integer) {
			bytes = Driver.Commands.syntheticSM4.packageBuffer("K%06d", (Integer) SM4A);
		} else if (SM4A instanceof byte[]) {
			bytes = Driver.Commands.syntheticSM4.packageBuffer();
			bytes.writeBytes(Forms.hexStringToByte("4B"));
			bytes.writeBytes(Forms.hexStringToByte("000000"));
			bytes.write32Bit(((byte[]) SM4A).length);
			bytes.writeBytes((byte[]) SM4A);

		}
		bytes.write32Bit(7);
		if (SM4B instanceof Integer) {
			bytes.writeString("K%06d", (Integer) SM4B);
		} else if (SM4B instanceof byte[]) {
			bytes.writeBytes(Forms.hexStringToByte("4B"));
			bytes.writeBytes(Forms.hexStringToByte("000000"));
			bytes.write32Bit(((byte[]) SM4B).length);
			bytes.writeBytes((byte[]) SM4B);
		}

		bytes.write32Bit(7);
		bytes.write32Bit(7);

		// The index and label block is appended only when extensionFlag is ';'.
		if (extensionFlag == ';') {
			bytes.writeString("K%06d", index);
			bytes.write32Bit(label.length());
			bytes.writeString(label);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.syntheticSM4.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		// The response holds the key and then the check value, each with a 32-bit length. The list
		// keeps that order.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int keylen = bytes.Read32Bits();
		byte[] key = bytes.ReadByteArray(keylen);
		int cvlen = bytes.Read32Bits();
		byte[] cv = bytes.ReadByteArray(cvlen);
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		ret.add(key);
		ret.add(cv);
		return ret;
	}

	@Deprecated
	public byte[] findIndex(int type) throws Exception {
		// Only types 0 to 4 reach the device. Any other type throws before a request is built.
		if (type >= 0 && type <= 4) {
			Bytes bytes = null;
			bytes = Driver.Commands.findkeyIndex.packageBuffer();
			bytes.write32Bit(type);// 数据区域
			byte[] msg = bytes.getBytes();
			byte[] rsp = this.comm.buffSwap(msg);
			int rv = Driver.Commands.findkeyIndex.checkResponse(rsp);
			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
				Logger.appendDebug("Message %s", msg);
				Logger.appendDebug("Response %s", rsp);
				throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
			}
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			int keylen = bytes.Read32Bits();
			byte[] ret = bytes.ReadByteArray(keylen);
			return ret;
		} else {
			throw new Exception("type is error!");
		}
	}

	public void RSAimporkSymKey(int keyindex, int keyalgorithm, int index,
			byte[] key, byte[] label, byte[] id) throws TAException {
		Bytes bytes = null;
		bytes = Driver.Commands.RSAimportKey.packageBuffer();
		// The fixed fields 1, keyindex, 1 and 0 come before the algorithm and index. Key, label
		// and id then follow, each with a 32-bit length.
		bytes.write32Bit(1);// 数据区域
		bytes.write32Bit(keyindex);
		bytes.write32Bit(1);
		bytes.write32Bit(0);
		bytes.write32Bit(keyalgorithm);
		bytes.write32Bit(index);
		bytes.write32Bit(key.length);
		bytes.writeBytes(key);
		bytes.write32Bit(label.length);
		bytes.writeBytes(label);
		bytes.write32Bit(id.length);
		bytes.writeBytes(id);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.RSAimportKey.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

	}

	public byte[] RSAencdata(byte[] publicKeyDer, byte[] inData)
			throws TAException {

		ArrayList<byte[]> pubkey = null;
		try {
			pubkey = RasKeyUtils.loadDerRsaPublicKey(publicKeyDer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] n = pubkey.get(0);// 模
		// drop a leading zero byte from an odd-length modulus
		if (n[0] == 0 && (n.length % 2) != 0) {
			// A DER INTEGER with its top bit set carries a 0x00 sign byte. A 2048-bit modulus can
			// therefore arrive as 257 bytes and is sent as 256. Even-length moduli are sent
			// unchanged.
			byte[] tmp = n.clone();
			n = new byte[n.length - 1];
			System.arraycopy(tmp, 1, n, 0, n.length);
		}
		byte[] e = pubkey.get(1);// 指数
		// Index 0 tells the device the key follows inline as length-prefixed n and e. The constant
		// 1 comes before the data length and data.
		Bytes bytes = Driver.Commands.RSAEncrypt.packageBuffer(Forms.bytes_Bits32(0),
				Forms.bytes_Bits32(n.length), n, Forms.bytes_Bits32(e.length),
				e, Forms.bytes_Bits32(1), Forms.bytes_Bits32(inData.length),
				inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.RSAEncrypt.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);
		return out;
	}

	public byte[] RSAencdata(int publicKeyIndex, byte[] inData)
			throws TAException {
		// Here the stored key index takes the place of the inline n and e.
		Bytes bytes = Driver.Commands.RSAEncrypt.packageBuffer(
				Forms.bytes_Bits32(publicKeyIndex), Forms.bytes_Bits32(1),
				Forms.bytes_Bits32(inData.length), inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.RSAEncrypt.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);
		return out;
	}

	public byte[] RSAencdataEx(Object publicKeyDer, int padFlag, int mgfFlag,
			byte[] oaep, byte[] inData) throws TAException {
		Bytes bytes = null;
		if (publicKeyDer instanceof Integer) {
			// Any positive Integer is accepted as a key index.
			if ((int) publicKeyDer > 0) {
				bytes = Driver.Commands.RSAEncrypt.packageBuffer(new byte[][] { Forms
						.bytes_Bits32((int) publicKeyDer) });
			} else {
				Logger.appendError(
						"Value of parameter publicKeyDer Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter publicKeyDer Invalid, between '1' and '2048'");
			}

		} else if (publicKeyDer instanceof byte[]) {
			ArrayList<byte[]> pubkey = null;
			try {
				pubkey = RasKeyUtils.loadDerRsaPublicKey((byte[]) publicKeyDer);
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] n = pubkey.get(0);// 模
			// drop a leading zero byte from an odd-length modulus
			if (n[0] == 0 && (n.length % 2) != 0) {
				byte[] tmp = n.clone();
				n = new byte[n.length - 1];
				System.arraycopy(tmp, 1, n, 0, n.length);
			}
			byte[] e = pubkey.get(1);// 指数
			bytes = Driver.Commands.RSAEncrypt.packageBuffer(Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(n.length), n,
					Forms.bytes_Bits32(e.length), e);
		}
		// With padFlag 2, the hash field 1, the mgf flag, the length-prefixed oaep bytes and a ';'
		// terminator follow. Other flags go straight to the data.
		bytes.writeBytes(Forms.bytes_Bits32(padFlag));
		if (padFlag == 2) {
			bytes.writeBytes(Forms.bytes_Bits32(1));// hashalg
			bytes.writeBytes(Forms.bytes_Bits32(mgfFlag));// mgf
			bytes.writeBytes(Forms.bytes_Bits32(oaep.length));
			bytes.writeBytes(oaep);
			bytes.writeString(";");
		}
		bytes.writeBytes(Forms.bytes_Bits32(inData.length));
		bytes.writeBytes(inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.RSAEncrypt.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);
		return out;
	}

	public byte[] RSApridecdataEx(Object PrivateKey, int padFlag, int mgfFlag,
			byte[] oaep, byte[] inData) throws TAException {
		RSAPublicKey pubkey = null;
		Bytes bytes = null;
		if (PrivateKey instanceof Integer) {
			if ((int) PrivateKey > 0) {
				bytes = Driver.Commands.RSApridecdata.packageBuffer(new byte[][] { Forms
						.bytes_Bits32((int) PrivateKey) });
			} else {
				Logger.appendError(
						"Value of parameter publicKeyDer Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter publicKeyDer Invalid, between '1' and '2048'");
			}

		} else if (PrivateKey instanceof byte[]) {
			// Index 0 followed by the length-prefixed bytes sends the private key inline.
			bytes = Driver.Commands.RSApridecdata.packageBuffer(Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(((byte[]) PrivateKey).length),
					(byte[]) PrivateKey);
		}
		bytes.writeBytes(Forms.bytes_Bits32(padFlag));
		if (padFlag == 2) {
			bytes.writeBytes(Forms.bytes_Bits32(1));// hashalg
			bytes.writeBytes(Forms.bytes_Bits32(mgfFlag));// mgf
			bytes.writeBytes(Forms.bytes_Bits32(oaep.length));
			bytes.writeBytes(oaep);
			bytes.writeString(";");
		}
		bytes.writeBytes(Forms.bytes_Bits32(inData.length));
		bytes.writeBytes(inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.RSApridecdata.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);
		return out;
	}

	/**
	 * Returns the first 32-bit field after the header itself. No bytes are read after it.
	 */
	public int findIndex(int keyType, byte[] label) throws TAException {
		Bytes bytes = Driver.Commands.FindKeyIndex.packageBuffer(Forms.bytes_Bits32(keyType),
				Forms.bytes_Bits32(label.length), label);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.FindKeyIndex.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		return outlen;
	}

	/**
	 * The response is a 32-bit value, a length-prefixed label and a fixed 8-byte check value. The
	 * result holds the value in decimal, the label, and the check value as 16 hex characters.
	 */
	public String[] getKeyInfo(int keyIndex) throws TAException {
		Bytes bytes = Driver.Commands.GetKeyInfo.packageBuffer(new byte[][] { Forms.bytes_Bits32(keyIndex) });
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.GetKeyInfo.checkResponse(rsp);
		String[] result = new String[3];
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int i = bytes.Read32Bits();
		int lableLength = bytes.Read32Bits();
		String lable = bytes.ReadString(lableLength);
		byte[] cv = bytes.ReadByteArray(8);
		result[0] = i + "";
		result[1] = lable;
		result[2] = Forms.byteToHexString(cv);
		return result;
	}

	/**
	 * The response layout matches SyntheticSymmetricSM4: key then check value, each with a 32-bit
	 * length.
	 */
	public ArrayList<byte[]> generateSesionKey(int keytype) throws TAException {
		Bytes bytes = Driver.Commands.GenSessionKey.packageBuffer(new byte[][] { Forms.bytes_Bits32(keytype) });
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rv = Driver.Commands.GenSessionKey.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int keylen = bytes.Read32Bits();
		byte[] key = bytes.ReadByteArray(keylen);
		int cvlen = bytes.Read32Bits();
		byte[] cv = bytes.ReadByteArray(cvlen);
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		ret.add(key);
		ret.add(cv);
		return ret;
	}
}
