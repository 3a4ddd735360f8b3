package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;
import java.util.List;

/**
 * Each command follows the same order: validate the arguments, build the request, exchange it
 * through comm, and check the reply code. A nonzero reply code is logged and thrown as TAException
 * with the driver's error code, and no partial result is returned.
 */
public class HardLib extends BaseHardLib {

	// M3导出主公钥
	public List<byte[]> M3_exportMainPublicKey(int keyIndex, int keyType) throws TAException {

		// keyType is validated before keyIndex, so a call with both wrong reports keyType. The
		// request carries a 4-digit index and then the type, for example index 3 and type 2 give
		// "00032".
		if (keyType < 1 || keyType > 3) {
			Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
		}

		if (keyIndex < 1 || keyIndex > 64) {
			Logger.appendError("Length of parameter keyIndex <%d> Invalid, between '1' and '64' ", keyIndex);
			throw new TAException("Length of parameter keyIndex <%d> Invalid,between '1' and '64'", keyIndex);
		}

		Bytes bytes = Driver.Commands.CommandM3.packageBuffer("%04d%d", keyIndex, keyType);

		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandM3.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		List<byte[]> ret = new ArrayList<byte[]>();
		bytes = new Bytes(rsp);

		// The first four bytes of the reply are skipped and never returned. The data fields start
		// at offset 4, and every method here parses from that point.
		bytes.setOffset(4);
		// The first field is a 4-byte length followed by that many bytes of key data, and it is
		// always present.
		int len1 = bytes.ReadInteger(4);
		byte[] data1 = bytes.ReadByteArray(len1);
		ret.add(0, data1);
		// The second length-prefixed field is read only if bytes remain, so the list has one or
		// two elements. Callers must check its size before reading index 1.
		if (bytes.remainLength() != 0) {
			int len2 = bytes.ReadInteger(4);
			byte[] data2 = bytes.ReadByteArray(len2);
			ret.add(1, data2);
		}

		return ret;

	}

	/**
	 * M4-打包密钥-发送方
	 * 
	 * @param KGCMainPublicKeyIndex        主公钥索引
	 * @param KGCEcnPublicMainKeyModelLength
	 *            密文主钥长度
	 * @param KGCEcnMainPublicKey
	 *            密文主钥值
	 * @param acceptId
	 *            接收者使用ID
	 * @param conversationKey
	 *            密钥序号
	 */

	public List<Object> M4_packageKey(int KGCMainPublicKeyIndex, int KGCEcnPublicMainKeyModelLength,
			byte[] KGCEcnMainPublicKey, byte[] acceptId, char conversationKey) throws TAException {
		Bytes bytes = Driver.Commands.CommandM4.packageBuffer();
		// Index 1..64 selects a stored key and is written as four digits, for example 7 becomes
		// "0007". The value 9999 means the key is passed inline: "9999", then the 4-digit length,
		// then the key bytes. For example, length 256 gives "99990256" followed by the key.
		if (KGCMainPublicKeyIndex > 0 && KGCMainPublicKeyIndex < 65) {
			bytes.writeString("%04d", KGCMainPublicKeyIndex);
		} else if (KGCMainPublicKeyIndex != 9999) {
			Logger.appendError(
					"Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCMainPublicKeyIndex);
			throw new TAException(
					"Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCMainPublicKeyIndex);
		} else {
			// The length and key arguments are read only on the 9999 branch. For a stored index
			// they are ignored and nothing of them is sent.
			if (KGCEcnPublicMainKeyModelLength == 0) {
				Logger.appendError(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d> Invalid,Can't be 0.",
						KGCEcnPublicMainKeyModelLength);
				throw new TAException("Length of parameter KGCEcnPublicMainKeyModelLength <%d>,Can't be 0.",
						KGCEcnPublicMainKeyModelLength);
			} else {
				bytes.writeString("9999%04d", KGCEcnPublicMainKeyModelLength);
			}
			if (KGCEcnMainPublicKey.length == 0) {
				Logger.appendError("Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be 0.",
						KGCEcnMainPublicKey.length);
				throw new TAException("Length of parameter KGCEcnMainPublicKey <%d>,Can't be 0.",
						KGCEcnMainPublicKey.length);
			} else {
				bytes.writeBytes(KGCEcnMainPublicKey);
			}
		}
		// acceptId is sent as a 4-digit length and then its bytes, for example 5 bytes gives
		// "0005". The length must come before the bytes.
		if (acceptId == null || acceptId.length == 0) {
			Logger.appendError("Value of parameter acceptId <%d> Invalid,Can't be null", acceptId);
			throw new TAException("Value of parameter acceptId <%d> Invalid,Can't be null", acceptId);
		} else {
			bytes.writeString("%04d", acceptId.length);
			bytes.writeBytes(acceptId);
		}
		// conversationKey is written as one character with no check here. M5 accepts only L, N, P,
		// Q, R, U or X.
		bytes.writeString("%c", conversationKey);

		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandM4.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		List<Object> ret = new ArrayList<Object>();
		bytes = new Bytes(rsp);

		bytes.setOffset(4);
		int len1 = bytes.ReadInteger(4);
		byte[] data1 = bytes.ReadByteArray(len1);
		ret.add(0, data1);
		int rLength = bytes.remainLength();
		// All bytes between the first field and the last 16 bytes become the second string. The
		// last 16 bytes become the third string, so the split depends on the reply's total length.
		String data2 = bytes.ReadString(rLength - 16);
		ret.add(1, data2);
		String data3 = bytes.ReadString(16);
		ret.add(2, data3);
		return ret;

	}

	/**
	 * M5-拆解密钥包-接收方
	 * 
	 * @param userPrivateKey
	 *            用户使用私钥索引Index
	 * @param acceptId
	 *            接收者ID
	 * @param keyPackageStruture
	 *            密钥包结构
	 * @param conversationKey
	 *            密钥序号
	 */

	public String[] M5_disassemblyKey(int userPrivateKey, byte[] acceptId, byte[] keyPackageStruture,
			char conversationKey) throws TAException {
		Bytes bytes = Driver.Commands.CommandM5.packageBuffer();
		if (userPrivateKey < 1 || userPrivateKey > 64) {
			Logger.appendError("Value of parameter userPrivateKey <%d> Invalid,between '1' and '64'.",
					userPrivateKey);
			throw new TAException("Value of parameter userPrivateKey <%d> Invalid,between '1' and '64'.",
					userPrivateKey);
		} else {
			bytes.writeString("%04d", userPrivateKey);
		}
		if (acceptId == null || acceptId.length == 0) {
			Logger.appendError("Value of parameter acceptId <%d> Invalid,Can't be null", acceptId);
			throw new TAException("Value of parameter acceptId <%d> Invalid,Can't be null", acceptId);
		} else {
			bytes.writeString("%04d", acceptId.length);
			bytes.writeBytes(acceptId);
		}

		if (keyPackageStruture == null || keyPackageStruture.length == 0) {
			Logger.appendError("Value of parameter keyPackageStruture <%d> Invalid,Can't be null",
					keyPackageStruture);
			throw new TAException("Value of parameter keyPackageStruture <%d> Invalid,Can't be null",
					keyPackageStruture);
		} else {
			bytes.writeString("%04d", keyPackageStruture.length);
			bytes.writeBytes(keyPackageStruture);
		}
		// Only these seven letters are accepted. Any other character throws before anything is
		// sent.
		switch (conversationKey) {
		case 'L':
		case 'N':
		case 'P':
		case 'Q':
		case 'R':
		case 'U':
		case 'X':
			bytes.writeString("%c", conversationKey);
			break;
		default:
			Logger.appendError("Value of parameter conversationKey <%c> Invalid.", conversationKey);
			throw new TAException("Value of parameter conversationKey <%c> Invalid.", conversationKey);
		}

		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandM5.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[2];
		bytes = new Bytes(rsp);

		// This reply has no length prefix. Everything except the last 16 bytes goes to ret[0], and
		// the last 16 bytes go to ret[1].
		bytes.setOffset(4);
		int rLength = bytes.remainLength();
		String data0 = bytes.ReadString(rLength - 16);
		ret[0] = data0;
		String data1 = bytes.ReadString(16);
		ret[1] = data1;

		return ret;
	}

	/**
	 * M6-签名私钥-用户申请数字签名私钥
	 * 
	 * @param KGCSignMainPublicKeyIndex
	 *            签名主公钥索引Index
	 * @param KGCSignMainPublicKeyLength
	 *            签名主公钥模长 当且仅当KGC签名主公钥索引='9999'时存在
	 * @param KGCSignMainPublicKey
	 *            签名主公钥 当且仅当KGC签名主公钥索引='9999'时存在
	 * @param userSignPrivateIndex
	 *            用户数字签名私钥索引 取值1到256
	 * @param signData
	 *            需要签名的信息
	 */
	public byte[] M6_signPrivateKey(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength,
			byte[] KGCSignMainPublicKey, int userSignPrivateIndex, byte[] signData) throws TAException {
		Bytes bytes = Driver.Commands.CommandM6.packageBuffer();
		// This uses the same index layout as M4. Index 1..64 is written as four digits, and 9999
		// is followed by the 4-digit length and the inline key bytes.
		if (KGCSignMainPublicKeyIndex > 0 && KGCSignMainPublicKeyIndex < 65) {
			bytes.writeString("%04d", KGCSignMainPublicKeyIndex);
		} else if (KGCSignMainPublicKeyIndex != 9999) {
			Logger.appendError(
					"Value of parameter KGCSignMainPublicKeyLength <%d> Invalid,between '1' and '64' or '9999'",
					KGCSignMainPublicKeyIndex);
			throw new TAException(
					"Value of parameter KGCSignMainPublicKeyLength <%d> Invalid,between '1' and '64' or '9999'",
					KGCSignMainPublicKeyIndex);
		} else {
			if (KGCSignMainPublicKeyLength == 0) {
				Logger.appendError(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d> Invalid,Can't be 0.",
						KGCSignMainPublicKeyLength);
				throw new TAException("Length of parameter KGCEcnPublicMainKeyModelLength <%d>,Can't be 0.",
						KGCSignMainPublicKeyLength);
			} else {
				bytes.writeString("9999%04d", KGCSignMainPublicKeyLength);
			}
			if (KGCSignMainPublicKey.length == 0 || KGCSignMainPublicKey == null) {
				Logger.appendError("Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be null.",
						KGCSignMainPublicKey.length);
				throw new TAException("Length of parameter KGCEcnMainPublicKey <%d>,Can't be null.",
						KGCSignMainPublicKey.length);
			} else {
				bytes.writeBytes(KGCSignMainPublicKey);
			}
		}

		// The user key index allows 1..256, a wider range than the 1..64 master key index. It is
		// written as four digits, for example 256 becomes "0256".
		if (userSignPrivateIndex < 1 || userSignPrivateIndex > 256) {
			Logger.appendError(
					"Value of parameter userSignPrivateIndex <%d> Invalid,between '1' and '256'.",
					userSignPrivateIndex);
			throw new TAException(
					"Value of parameter userSignPrivateIndex <%d> Invalid,between '1' and '256'.",
					userSignPrivateIndex);
		} else {
			bytes.writeString("%04d", userSignPrivateIndex);
		}
		// Data of 1..4096 bytes is sent with a 4-digit length. The upper limit 4096 still fits in
		// the four digits.
		if (signData.length < 1 || signData.length > 4096) {
			Logger.appendError("Length of parameter signData <%d> Invalid,between '1' and '4096'.",
					signData.length);
			throw new TAException("Length of parameter signData <%d>,between '1' and '4096'.",
					signData.length);
		} else {
			bytes.writeString("%04d", signData.length);
			bytes.writeBytes(signData);
		}

		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandM6.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The signature is returned as it follows its 4-byte length field.
		int signLen = bytes.ReadInteger(4);
		byte[] ret = new byte[signLen];
		ret = bytes.ReadByteArray(signLen);

		return ret;

	}

	/**
	 * M7-验证签名公钥-接收方
	 * 
	 * @param KGCSignMainPublicKeyIndex
	 *            签名主公钥索引
	 * @param KGCSignMainPublicKeyLength
	 *            签名主公钥模长 当且仅当KGC签名主公钥索引='9999'时存在
	 * @param KGCSignMainPublicKey
	 *            签名主公钥 当且仅当KGC签名主公钥索引='9999'时存在
	 * @param id
	 *            用户id值
	 * @param signData
	 *            签名值
	 * @param verifySign
	 *            需验证的信息
	 */
	public int M7_verifySignPublicKey(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength,
			byte[] KGCSignMainPublicKey, byte[] id, byte[] signData, byte[] verifySign) throws TAException {
		Bytes bytes = Driver.Commands.CommandM7.packageBuffer();
		if (KGCSignMainPublicKeyIndex > 0 && KGCSignMainPublicKeyIndex < 65) {
			bytes.writeString("%04d", KGCSignMainPublicKeyIndex);
		} else if (KGCSignMainPublicKeyIndex != 9999) {
			Logger.appendError(
					"Value of parameter KGCSignMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCSignMainPublicKeyIndex);
			throw new TAException(
					"Value of parameter KGCSignMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCSignMainPublicKeyIndex);
		} else {
			if (KGCSignMainPublicKeyLength == 0) {
				Logger.appendError(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d> Invalid,Can't be 0.",
						KGCSignMainPublicKeyLength);
				throw new TAException("Length of parameter KGCEcnPublicMainKeyModelLength <%d>,Can't be 0.",
						KGCSignMainPublicKeyLength);
			} else {
				bytes.writeString("9999%04d", KGCSignMainPublicKeyLength);
			}
			if (KGCSignMainPublicKey.length == 0 || KGCSignMainPublicKey == null) {
				Logger.appendError("Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be null.",
						KGCSignMainPublicKey.length);
				throw new TAException("Length of parameter KGCEcnMainPublicKey <%d>,Can't be null.",
						KGCSignMainPublicKey.length);
			} else {
				bytes.writeBytes(KGCSignMainPublicKey);
			}
		}
		// id must be 1..256 bytes and is sent as a 4-digit length followed by its bytes.
		if (id.length < 1 || id.length > 256) {
			Logger.appendError("Length of parameter id <%d> Invalid,between '1' and '256'.", id.length);
			throw new TAException("Length of parameter id <%d> Invalid,between '1' and '256'.", id.length);
		} else {
			bytes.writeString("%04d", id.length);
			bytes.writeBytes(id);
		}

		if (signData.length < 1 || signData.length > 4096) {
			Logger.appendError("Length of parameter signData <%d> Invalid,between '1' and '4096'.",
					signData.length);
			throw new TAException("Length of parameter signData <%d>,between '1' and '4096'.",
					signData.length);
		} else {
			// verifySign is checked only after signData passes its range. The request then carries
			// signData's length and bytes, followed by verifySign's length and bytes, in that
			// order.
			if (verifySign.length == 0 || verifySign == null) {
				Logger.appendError("Length of parameter verifySign <%d> Invalid.", verifySign.length);
				throw new TAException("Length of parameter verifySign <%d>.", verifySign.length);
			} else {
				bytes.writeString("%04d", signData.length);
				bytes.writeBytes(signData);
				bytes.writeString("%04d", verifySign.length);
				bytes.writeBytes(verifySign);
			}
		}

		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandM7.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		// This line is reached only when rc is 0, so a successful verification always returns 0.
		// Every failure is thrown rather than returned.
		return rc;

	}

	/**
	 * M8-加密公钥-发送方
	 * 
	 * @param KGCEncMainPublicKeyIndex
	 *            加密主公钥索引
	 * @param KGCEncMainPublicKeyLength
	 *            加密主公钥模长 当且仅当KGC加密主公钥索引='9999'时存在
	 * @param KGCEncMainPublicKey
	 *            加密主公钥 当且仅当KGC加密主公钥索引='9999'时存在
	 * @param id
	 *            对方ID
	 * @param encData
	 *            待加密数据
	 */
	public byte[] M8_encPublicKey(int typeKey, int KGCEncMainPublicKeyIndex, int KGCEncMainPublicKeyLength,
			byte[] KGCEncMainPublicKey, byte[] id, byte[] encData) throws TAException {
		// typeKey goes into the command header through packageBuffer and is not range-checked in
		// this method.
		Bytes bytes = Driver.Commands.CommandM8.packageBuffer("%d", typeKey);
		if (KGCEncMainPublicKeyIndex > 0 && KGCEncMainPublicKeyIndex < 65) {
			bytes.writeString("%04d", KGCEncMainPublicKeyIndex);
		} else if (KGCEncMainPublicKeyIndex != 9999) {
			Logger.appendError(
					"Value of parameter KGCEncMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCEncMainPublicKeyIndex);
			throw new TAException(
					"Value of parameter KGCEncMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCEncMainPublicKeyIndex);
		} else {
			if (KGCEncMainPublicKeyLength == 0) {
				Logger.appendError(
						"Length of parameter KGCEncMainPublicKeyLength <%d> Invalid,Can't be 0.",
						KGCEncMainPublicKeyLength);
				throw new TAException("Length of parameter KGCEncMainPublicKeyLength <%d>,Can't be 0.",
						KGCEncMainPublicKeyLength);
			} else {
				bytes.writeString("9999%04d", KGCEncMainPublicKeyLength);
			}
			if (KGCEncMainPublicKey.length == 0 || KGCEncMainPublicKey == null) {
				Logger.appendError("Length of parameter KGCEncMainPublicKey <%d> Invalid,Can't be null.",
						KGCEncMainPublicKey.length);
				throw new TAException("Length of parameter KGCEncMainPublicKey <%d>,Can't be null.",
						KGCEncMainPublicKey.length);
			} else {
				bytes.writeBytes(KGCEncMainPublicKey);
			}
		}
		if (id.length < 1 || id.length > 256) {
			Logger.appendError("Length of parameter id <%d> Invalid,between '1' and '256'.", id.length);
			throw new TAException("Length of parameter id <%d> Invalid,between '1' and '256'.", id.length);
		} else {
			bytes.writeString("%04d", id.length);
			bytes.writeBytes(id);
		}
		// encData must be 1..4096 bytes. For example, 16 bytes is sent as "0016" followed by the
		// data.
		if (encData.length < 1 || encData.length > 4096) {
			Logger.appendError("Length of parameter encData <%d> Invalid,between '1' and '4096'.",
					encData.length);
			throw new TAException("Length of parameter encData <%d>,between '1' and '4096'.",
					encData.length);
		} else {
			bytes.writeString("%04d", encData.length);
			bytes.writeBytes(encData);
		}

		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandM8.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The ciphertext is returned as the bytes that follow its 4-byte length field.
		int encLen = bytes.ReadInteger(4);
		byte[] ret = new byte[encLen];
		ret = bytes.ReadByteArray(encLen);

		return ret;

	}

}
