package cn.torbenia.SJJ1507.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.common.kits.Padding;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.Arrays;

/**
 * Hardware library for the SJJ1507 device. Builds device requests for
 * symmetric encryption, hashing, SM2 signing and key retrieval, sends them,
 * and parses the replies.
 */
public class HardLib extends BaseHardLib
{
	/**
	 * Encrypts data with a caller-supplied session key on the device. The algorithm, mode and
	 * padding are all taken from the pattern, and padding is applied here before sending.
	 */
	public byte[] encryptByOriSessionKey(byte[] sessionKey, String pattern, byte[] data, byte[] IV) throws TAException {

		String[] algs = pattern.toUpperCase().split("/");

		// The pattern is read as "ALGORITHM/MODE/PADDING", and any parts after the third are
		// ignored. A null pattern throws from toUpperCase before this check is reached.
		if (algs.length < 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Not enough Algument in pattern=<%s>", pattern));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Not enough Algument in pattern=<%s>", pattern));
		}

		if (sessionKey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("sessionKey=<null> invalid"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("sessionKey=<null> invalid"));
		}

		int algFlag = 0;
		int blockSize = 0;
		/* 加密算法 */
		if (algs[0].equalsIgnoreCase("SM4")) {
			algFlag = 7;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("DESede") || algs[0].equalsIgnoreCase("DES")) {
			algFlag = 1;
			blockSize = 8;
		} else if (algs[0].equalsIgnoreCase("DES192")) {
			algFlag = 2;
			blockSize = 8;
		} else if (algs[0].equalsIgnoreCase("AES") || algs[0].equalsIgnoreCase("AES128")) {
			algFlag = 3;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("AES192")) {
			algFlag = 4;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("AES256")) {
			algFlag = 5;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("SM1")) {
			algFlag = 6;
			blockSize = 16;
		} else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}

		int encMode = 0;
		if (algs[1].equalsIgnoreCase("ECB")) {
			encMode = 0;
		} else if (algs[1].equalsIgnoreCase("CBC")) {
			encMode = 1;
		} else if (algs[1].equalsIgnoreCase("CFB")) {
			encMode = 2;
		} else if (algs[1].equalsIgnoreCase("OFB")) {
			encMode = 3;
		} else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}

		// The padding block size comes from the algorithm chosen above: 16 for SM4, SM1 and the
		// AES variants, and 8 for the DES variants. NOPADDING copies data unchanged. data must not
		// be null in any branch.
		byte[] indata = null;

		if (algs[2].equalsIgnoreCase("NOPADDING")) {
			indata = data.clone();
		} else if (algs[2].equalsIgnoreCase("PKCS5Padding") || algs[2].equalsIgnoreCase("PKCS5")) {
			indata = Padding.PKCS5Padding(data, blockSize);
		} else if (algs[2].equalsIgnoreCase("ANSIX923Padding") || algs[2].equalsIgnoreCase("ANSIX923")) {
			indata = Padding.ANSIX923Padding(data, blockSize);
		} else if (algs[2].equalsIgnoreCase("ISO9797-1") || algs[2].equalsIgnoreCase("ISO9797-1Padding")) {
			indata = Padding.ISO9797PaddingMethod1(data, blockSize);
		} else if (algs[2].equalsIgnoreCase("ISO9797-2") || algs[2].equalsIgnoreCase("ISO9797-2Padding")) {
			indata = Padding.ISO9797PaddingMethod2(data, blockSize);
		} else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}

		Bytes b = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(encMode), Forms.bytes_Bits32(0),
				Forms.bytes_Bits32(1), Forms.bytes_Bits32(sessionKey.length), sessionKey,
				Forms.bytes_Bits32(algFlag), Forms.bytes_Bits32(indata.length), indata,
				(encMode == 0) ? new byte[0] : IV);

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.SymmEncrypt.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		b = new Bytes(rsp);
		// The first 4 bytes of the reply are skipped. The payload follows as a 32-bit length and
		// then exactly that many bytes.
		b.setOffset(4);

		int outlen = b.Read32Bits();

		byte[] out = b.ReadByteArray(outlen);

		return out;
	}

	public boolean SM2PublicKeySign(byte[] publicKeyDer, byte[] userId, byte[] inData, byte[] signature)
			throws TAException {

		// A null userId or inData is sent as an empty field. signature is dereferenced without a
		// check, so a null signature throws NullPointerException.
		if (userId == null) {
			userId = new byte[0];
		}
		if (inData == null) {
			inData = new byte[0];
		}

		// Each variable field in this request is preceded by a zero-padded decimal length of at
		// least four digits, so a 16-byte userId is announced as "0016".
		Bytes b = Driver.Commands.VeiryfyWithSM2PublicKey.packageBuffer(String.format("2007%04d", userId.length)); // 缓冲区
		b.writeBytes(userId);
		b.writeString(";0%04d", signature.length);
		b.writeBytes(signature);
		b.writeString(";%04d", inData.length);
		b.writeBytes(inData);
		b.writeString(";K9999");// 公钥存储类型为9999用外来Der公钥产生的指令数据包
		b.writeBytes(publicKeyDer);

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.VeiryfyWithSM2PublicKey.checkResponse(rsp);
		// Code 1 is accepted alongside success. The method returns true only for 0, so 1 yields
		// false instead of an exception, and any other code throws.
		if (rv != Driver.ErrorCodes.Ok.getCode() && rv != 1) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		return (rv == 0);
	}

	/**
	 * Starts a hash on the device and returns the opaque context to pass to HashUpdate and
	 * HashFinalize. The name match is case-insensitive, and an unknown name throws.
	 */
	public byte[] HashInit(String algorithm, byte[] userId, byte[] publicKeyDer) throws TAException {

		int algFlag = 0;
		if (algorithm.equalsIgnoreCase("SM3")) {
			algFlag = 20;
		} else if (algorithm.equalsIgnoreCase("SHA-1") || algorithm.equalsIgnoreCase("SHA1")) {
			algFlag = 1;
		} else if (algorithm.equalsIgnoreCase("MD5")) {
			algFlag = 2;
		} else if (algorithm.equalsIgnoreCase("SHA-224")) {
			algFlag = 5;
		} else if (algorithm.equalsIgnoreCase("SHA-256")) {
			algFlag = 6;
		} else if (algorithm.equalsIgnoreCase("SHA-384")) {
			algFlag = 7;
		} else if (algorithm.equalsIgnoreCase("SHA-512")) {
			algFlag = 8;
		} else {
			Logger.appendError("Invalid value algorithm=<%s>", algorithm);
			throw new TAException("Invalid value algorithm=<%s>", algorithm);
		}

		Bytes b = Driver.Commands.hashInit.packageBuffer(Forms.bytes_Bits32(algFlag));

		// 0x14 is 20, the flag set for SM3, so only SM3 requests carry the public key coordinates
		// and the user id after the algorithm flag.
		if (algFlag == 0x14) {

			byte[] pubx = null;
			byte[] puby = null;

			// With no public key, X and Y are still written, each as a zero length with no bytes,
			// so the request keeps the same field order.
			if (publicKeyDer == null || publicKeyDer.length == 0) {
				pubx = new byte[0];
				puby = new byte[0];
			} else {
				// Only the last 64 bytes of the DER are used, taken as 32 bytes of X followed by
				// 32 bytes of Y. A DER shorter than 64 bytes makes copyOfRange throw.
				byte[] pubkey = Arrays.copyOfRange(publicKeyDer, publicKeyDer.length - 64, publicKeyDer.length);

				pubx = new byte[32];
				puby = new byte[32];
				System.arraycopy(pubkey, 0, pubx, 0, pubx.length);
				System.arraycopy(pubkey, pubx.length, puby, 0, puby.length);
			}

			if (userId == null) {
				userId = new byte[0];
			}

			b.writeBytes(Forms.bytes_Bits32(pubx.length));
			b.writeBytes(pubx);
			b.writeBytes(Forms.bytes_Bits32(puby.length));
			b.writeBytes(puby);
			b.writeBytes(Forms.bytes_Bits32(userId.length));
			b.writeBytes(userId);
		}
		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.hashInit.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		b = new Bytes(rsp);
		b.setOffset(4);

		int outlen = b.Read32Bits();

		byte[] out = b.ReadByteArray(outlen);

		return out;
	}

	/**
	 * The context is the blob returned by HashInit or by an earlier HashUpdate. Each call returns
	 * a new context, and the next call must be given that one.
	 */
	public byte[] HashUpdate(byte[] context, byte[] data) throws TAException {
		if (context == null) {
			Logger.appendError("Invalid value context=<null>");
			throw new TAException("Invalid value context=<null>");
		}

		if (data == null) {
			// A null chunk leaves the hash state unchanged. The same context comes back without
			// any device call.
			return context;
		}

		Bytes b = Driver.Commands.hashUpdate.packageBuffer(Forms.bytes_Bits32(context.length), context,
				Forms.bytes_Bits32(data.length), data);

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.hashUpdate.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		b = new Bytes(rsp);
		b.setOffset(4);

		int outlen = b.Read32Bits();

		byte[] out = b.ReadByteArray(outlen);

		return out;
	}

	/**
	 * Sends the last context to the device and returns the bytes it replies with. This method does
	 * not produce a new context.
	 */
	public byte[] HashFinalize(byte[] context) throws TAException {
		if (context == null) {
			Logger.appendError("Invalid value context=<null>");
			throw new TAException("Invalid value context=<null>");
		}

		Bytes b = Driver.Commands.hashFinal.packageBuffer(Forms.bytes_Bits32(context.length), context);

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.hashFinal.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		b = new Bytes(rsp);
		b.setOffset(4);

		int outlen = b.Read32Bits();

		byte[] out = b.ReadByteArray(outlen);

		return out;
	}

	/**
	 * inData must not be null. It is written as a 32-bit length followed by its bytes, after the
	 * key index.
	 */
	public byte[] SM2PrivateKeySign(int keyindex, byte[] inData) throws TAException {
		Bytes b = Driver.Commands.SignSm2Private.packageBuffer(Forms.bytes_Bits16(7));
		b.write32Bit(keyindex);

		b.write32Bit(inData.length);
		b.writeBytes(inData);

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.SignSm2Private.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		b = new Bytes(rsp);

		b.setOffset(4);

		int outlen = b.Read32Bits();

		byte[] out = b.ReadByteArray(outlen);

		return out;
	}

	public byte[] genSM2SignatureOutKey(byte[] data, byte[] privateKey) throws TAException {
		if (data == null) {
			Logger.appendError("Value of parameter data=<null> Invalid");
			throw new TAException("Value of parameter data=<null> Invalid");
		}

		// Only exactly 32 bytes of data are accepted, and the check runs before the key is looked
		// at.
		if (data.length != 32) {
			Logger.appendError("Length of parameter data=<%d> Invalid", data.length);
			throw new TAException("Length of parameter data=<%d> Invalid", data.length);
		}

		byte[] result = null;

		Bytes b = null;
		if (privateKey != null) {
			b = Driver.Commands.SignSm2PrivateWithOutPrivateKey.packageBuffer(Forms.bytes_Bits32(7));
			b.write32Bit(privateKey.length);
			b.writeBytes(privateKey);
			b.write32Bit(data.length);
			b.writeBytes(data);

			byte[] msg = b.getBytes();

			byte rsp[] = comm.buffSwap(msg);

			int rv = Driver.Commands.SignSm2PrivateWithOutPrivateKey.checkResponse(rsp);

			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rv), "SM2 sign Failed.");
				Logger.appendDebug("Message %s", msg);
				Logger.appendDebug("Response %s", rsp);
				throw new TAException(Driver.ErrorCodes.getInstance(rv), "SM2 sign Failed.");
			}

			b = new Bytes(rsp);
			b.setOffset(4);

			/* 密钥长度*/
			@SuppressWarnings("unused")
			int keyLen = b.Read32Bits();

			result = b.ReadByteArray();

		} else {
			Logger.appendError("Parameter eccPrivateKey is Invalid");
			throw new TAException("Parameter eccPrivateKey is Invalid");
		}

		return result;
	}

	public boolean SM2PublicKeySign(byte[] publicKeyDer, byte[] inData, byte[] signature) throws TAException {

        if (inData == null) {
            inData = new byte[0];
        }

		byte[] pubkey = publicKeyDer;

		byte[] pubx = new byte[32];
		byte[] puby = new byte[32];
		// Here the key is read from its start rather than its end: bytes 0 to 31 become X and 32
		// to 63 become Y. The array must hold at least 64 bytes or arraycopy throws.
		System.arraycopy(pubkey, 0, pubx, 0, pubx.length);
		System.arraycopy(pubkey, pubx.length, puby, 0, puby.length);

		Bytes b = Driver.Commands.VerifyEccPublic.packageBuffer(Forms.bytes_Bits16(7));

		b.write32Bit(0);

		b.write32Bit(pubx.length);
		b.writeBytes(pubx);
		b.write32Bit(puby.length);
		b.writeBytes(puby);

		b.write32Bit(inData.length);
		b.writeBytes(inData);

		b.write32Bit(signature.length);
		b.writeBytes(signature);

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.VerifyEccPublic.checkResponse(rsp);
		// Code 1 is not an error here. It makes the method return false, while every other
		// non-zero code throws.
		if (rv != Driver.ErrorCodes.Ok.getCode() && rv != 1) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		return rv == 0;
	}

	/**
	 * dmkCheck must not be null. It is sent after its 32-bit length, and the reply is the key
	 * material prefixed by its own length.
	 */
	public byte[] getKeyPlain(int keyType, int index, int usefulKey, int protectKey, byte[] dmkCheck)
			throws TAException {
		Bytes b = Driver.Commands.GetEccKey.packageBuffer(Forms.bytes_Bits32(keyType), Forms.bytes_Bits32(index),
				Forms.bytes_Bits32(usefulKey), Forms.bytes_Bits32(protectKey), Forms.bytes_Bits32(dmkCheck.length),
				dmkCheck);

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GetEccKey.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		b = new Bytes(rsp);
		b.setOffset(4);

		int len = b.Read32Bits();

		byte[] KeyPlain = b.ReadByteArray(len);

		return KeyPlain;
	}

	public String getDeviceInfo() throws TAException {
		Bytes b = Driver.Commands.GetDeviceInfo.packageBuffer();

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GetDeviceInfo.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		b = new Bytes(rsp);
		b.setOffset(4);

		// The result joins the fields with "/". Name and number come first in hex, then the serial
		// number as text in the platform charset, then fixed-width fields of 4, 4, 8, 4, 4 and 8
		// bytes in hex. The reads must stay in the order the reply lays them out.
		StringBuffer result = new StringBuffer();
		byte[] name = null;
		byte[] number = null;
		byte[] serNum = null;
		byte[] version = null;
		byte[] alg = null;
		byte[] symmAlg = null;
		byte[] have = null;
		byte[] DMKCkeck = null;

		int nameL;
		nameL = b.Read16Bits();
		name = b.ReadByteArray(nameL);
		result.append(Forms.byteToHexString(name) + "/");

		int numberL;
		numberL = b.Read16Bits();
		number = b.ReadByteArray(numberL);
		result.append(Forms.byteToHexString(number) + "/");

		int serNumL;
		serNumL = b.Read16Bits();
		serNum = b.ReadByteArray(serNumL);
		result.append(new String(serNum) + "/");

		version = b.ReadByteArray(4);
		result.append(Forms.byteToHexString(version) + "/");

		byte[] version2 = null;
		version2 = b.ReadByteArray(4);
		result.append(Forms.byteToHexString(version2) + "/");

		alg = b.ReadByteArray(8);
		result.append(Forms.byteToHexString(alg) + "/");

		symmAlg = b.ReadByteArray(4);
		result.append(Forms.byteToHexString(symmAlg) + "/");

		have = b.ReadByteArray(4);
		result.append(Forms.byteToHexString(have) + "/");

		DMKCkeck = b.ReadByteArray(8);
		result.append(Forms.byteToHexString(DMKCkeck));

		return result.toString();
	}

	public boolean getPrivilege(int keyType, int index) throws TAException {
		Bytes b = Driver.Commands.GetKeyprivilege.packageBuffer(Forms.bytes_Bits32(keyType), Forms.bytes_Bits32(index),
				Forms.bytes_Bits32(0));

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GetKeyprivilege.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		// Success returns true and any device error throws, so this method never returns false.
		return true;
	}

	public byte[] getSymmetricKey(int index) throws TAException {
		Bytes b = Driver.Commands.GetSymmetricKey.packageBuffer(Forms.bytes_Bits32(index));

		byte[] msg = b.getBytes();

		byte[] rsp = null;

		rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GetSymmetricKey.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		b = new Bytes(rsp);
		b.setOffset(4);
		@SuppressWarnings("unused")
		int len = b.Read32Bits();

		@SuppressWarnings("unused")
		int keyLen = b.Read32Bits();

		byte[] key = b.ReadByteArray();

		return key;
	}

}
