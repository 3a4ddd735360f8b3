package cn.torbenia.SJJ1507.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.common.kits.Padding;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import java.util.ArrayList;

/**
 * Device client that frames each command, sends it through comm and unpacks the reply after a
 * 4-byte lead-in.
 */
public class HardLib extends BaseHardLib {
	private static HardLib instance = null;

	private static final int AMKIndex = 1;
	private static final int MINSYMMKEYINDEX = 0;

	private HardLib(final String conf) throws TAException {
		super(conf);
	}

	private HardLib(final String conf, final String pwd) throws TAException {
		super(conf, pwd);
	}

	/**
	 * Creates a new instance from the given configuration and keeps it as the current one.
	 */
	public static synchronized HardLib getInstance(final String configure) throws TAException {
		// Every call builds a new HardLib and replaces the stored one, so an earlier instance is
		// never reused here.
		instance = new HardLib(configure);
		Logger.appendDebug("Instance: "+instance.toString());
		Logger.appendProperties("TassHsmLib-SJJ1507-1.1.0.M");
		return instance;
	}

	/**
	 * Creates a new instance from the given configuration and password and keeps it as the current one.
	 */
	public static synchronized HardLib getInstance(final String configure, final String pwd) throws TAException {
		// Same as the one-argument form; each call replaces the stored instance.
		instance = new HardLib(configure, pwd);
		Logger.appendDebug("Instance: "+instance.toString());
		Logger.appendProperties("TassHsmLib-SJJ1507-1.1.0.M");
		return instance;
	}

	protected void setDriverModel() {
		driverModel = "SJJ1507";
	}

	
	/**
	 * The requested length goes out as a single 32-bit field; on success the remaining reply bytes
	 * from offset 4 onward are returned.
	 */
	public byte[] generateRandom(final int length) throws TAException {
		Bytes bytes = Driver.Commands.GenRandom
				.packageBuffer(new byte[][] { Forms.bytes_Bits32(length) });

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv = Driver.Commands.GenRandom.checkResponse(rsp);

		if (rv == Driver.ErrorCodes.Ok.getCode()) {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			return bytes.ReadByteArray();
		}

		Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
		Logger.appendDebug("Message %s", msg);
		Logger.appendDebug("Response %s", rsp);
		throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
	}

	
	/**
	 * Returns two elements: index 0 is the key and index 1 is its check value, both read from
	 * length-prefixed fields.
	 */
	public ArrayList<byte[]> generateSesionKey() throws TAException {
		Bytes bytes = Driver.Commands.GenSessionKey.packageBuffer(new byte[][] { Forms.bytes_Bits32(7) });

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv = Driver.Commands.GenSessionKey.checkResponse(rsp);

		if (rv == Driver.ErrorCodes.Ok.getCode()) {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);

			// Reply layout after offset 4 is keylen, key, cvlen, cv, so the two reads must stay in
			// this order.
			int keylen = bytes.Read32Bits();
			byte[] key = bytes.ReadByteArray(keylen);

			int cvlen = bytes.Read32Bits();
			byte[] cv = bytes.ReadByteArray(cvlen);

			ArrayList<byte[]> ret = new ArrayList<byte[]>();
			ret.add(key);
			ret.add(cv);
			return ret;
		}

		Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
		Logger.appendDebug("Message %s", msg);
		Logger.appendDebug("Response %s", rsp);
		throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
	}


	/**
	 * The pattern is "ALG/MODE/PADDING", upper-cased before splitting, so "sm4/cbc/pkcs5" is
	 * accepted; parts after the third are ignored.
	 */
	public byte[] encryptByZMK(int zmkIndex, String pattern, byte[] data, byte[] iv) throws TAException {
		String[] algs = pattern.toUpperCase().split("/");

		if (algs.length < 3) {
			Logger.appendError("Not enough Algument in pattern=<%s>", pattern);
			throw new TAException("Not enough Algument in pattern=<%s>", pattern);
		}

		int algFlag = 0;
		int blockSize = 0;

		// blockSize is fed to the padding helpers below, so each algorithm branch must set it
		// together with algFlag.
		if (algs[0].equalsIgnoreCase("SM4")) {
			algFlag = 0x07;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("DESede")
				|| algs[0].equalsIgnoreCase("DESede")) {
			algFlag = 0x01;
			blockSize = 8;
		} else if (algs[0].equalsIgnoreCase("AES")
				|| algs[0].equalsIgnoreCase("AES128")) {
			algFlag = 0x03;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("SM1")) {
			algFlag = 0x06;
            blockSize = 16;
		} else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}

		int encMode = 0;
		if (algs[1].equalsIgnoreCase("ECB")) {
			encMode = 0x00;
		} else if (algs[1].equalsIgnoreCase("CBC")) {
			encMode = 0x01;
		} else if (algs[1].equalsIgnoreCase("CFB")) {
			encMode = 0x02;
		} else if (algs[1].equalsIgnoreCase("OFB")) {
			encMode = 0x03;
		} else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}

		byte[] indata = null;
		// NOPADDING sends a copy of data as it is, so its length must already fit the block size
		// the device expects.
		if (algs[2].equalsIgnoreCase("NOPADDING")) {
			indata = data.clone();
		} else if (algs[2].equalsIgnoreCase("PKCS5Padding")
				|| algs[2].equalsIgnoreCase("PKCS5")) {
			indata = Padding.PKCS5Padding(data, blockSize);
		} else if (algs[2].equalsIgnoreCase("ANSIX923Padding")
				|| algs[2].equalsIgnoreCase("ANSIX923")) {
			indata = Padding.ANSIX923Padding(data, blockSize);
		} else if (algs[2].equalsIgnoreCase("ISO9797-1")
				|| algs[2].equalsIgnoreCase("ISO9797-1Padding")) {
			indata = Padding.ISO9797PaddingMethod1(data, blockSize);
		} else if (algs[2].equalsIgnoreCase("ISO9797-2")
				|| algs[2].equalsIgnoreCase("ISO9797-2Padding")) {
			indata = Padding.ISO9797PaddingMethod2(data, blockSize);
		}

		// In ECB mode (encMode 0) an empty array takes the place of iv, so iv is not sent and may
		// be null there.
		Bytes bytes = Driver.Commands.SymmEncrypt.packageBuffer(
				Forms.bytes_Bits32(encMode), Forms.bytes_Bits32(zmkIndex),
				Forms.bytes_Bits32(algFlag), Forms.bytes_Bits32(data.length),
				indata, (encMode == 0 ? new byte[]{} : iv));
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv = Driver.Commands.SymmEncrypt.checkResponse(rsp);

		if (rv == Driver.ErrorCodes.Ok.getCode()) {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// The ciphertext is length-prefixed after the 4-byte lead-in; only outlen bytes are
			// returned.
			int outlen = bytes.Read32Bits();
			byte[] out = bytes.ReadByteArray(outlen);
			return out;
		}
		Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
		Logger.appendDebug("Message %s", msg);
		Logger.appendDebug("Response %s", rsp);
		throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
	}


	/**
	 * Imports one symmetric key under storeIndex on every device returned by
	 * buffSwapToAllOrPrimary. storeIndex must be above MINSYMMKEYINDEX (0), and keyAlgName must be
	 * non-null because it is dereferenced.
	 */
	public void importSymmKey(int storeIndex, String keyAlgName,
			byte[] cipherByLMK, byte[] keyCV) throws TAException {
		if (storeIndex <= MINSYMMKEYINDEX) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("storeIndex=<%d> invalid.", storeIndex));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("storeIndex=<%d> invalid.", storeIndex));
		} else if (cipherByLMK == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("cipherByLMK=<null> invalid."));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("cipherByLMK=<null> invalid."));
		}

		int algFlag = 0;
		// The flag numbers here (SM4 7, DESede/DES128 1, DES192 2, AES/AES128 3, AES192 4, AES256
		// 5, SM1 6) match those used by encryptByZMK for the same names.
		if (keyAlgName.equalsIgnoreCase("SM4")) {
			algFlag = 7;
		} else if (keyAlgName.equalsIgnoreCase("DESede")
				|| keyAlgName.equalsIgnoreCase("DES128")) {
			algFlag = 1;
		} else if (keyAlgName.equalsIgnoreCase("DES192")) {
			algFlag = 2;
		} else if (keyAlgName.equalsIgnoreCase("AES")
				|| keyAlgName.equalsIgnoreCase("AES128")) {
			algFlag = 3;
		} else if (keyAlgName.equalsIgnoreCase("AES192")) {
			algFlag = 4;
		} else if (keyAlgName.equalsIgnoreCase("AES256")) {
			algFlag = 5;
		} else if (keyAlgName.equalsIgnoreCase("SM1")) {
			algFlag = 6;
		} else {
			Logger.appendError("keyAlgName=<%s> not supported", keyAlgName);
			throw new TAException("keyAlgName=<%s> not supported", keyAlgName);
		}

		// keyCV follows the cipher without its own length field, so its size is fixed by the
		// algorithm rather than stated in the message.
		Bytes bytes = Driver.Commands.ImportKey.packageBuffer(
				Forms.bytes_Bits32(0), Forms.bytes_Bits32(storeIndex),
				Forms.bytes_Bits32(algFlag),
				Forms.bytes_Bits32(cipherByLMK.length), cipherByLMK, keyCV);

		byte[] msg = bytes.getBytes();

		ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

		int retsLength = rets.size();
		ArrayList<String> socketError = new ArrayList<String>();
		
		// A reply of exactly one byte equal to 100 marks a device that could not be reached. Every
		// reply is checked before anything is thrown, so one exception lists all failing devices.
		// Devices that succeeded keep the key even when this method throws.
		for (int i = 0; i < retsLength; i++) {
			Communication.Ret ret = rets.get(i);
			if (ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
			} else {
				int rc = Driver.Commands.ImportKey.checkResponse(ret.getHsmReturn());
				if (rc != 0) {
					Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
					Logger.appendDebug(ret.getName() + " Message %s", msg);
					Logger.appendDebug(ret.getName() + " Response %s", ret.getHsmReturn());
					socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
			}	}
		}
		
		if (socketError.size() != 0) {
			throw new TAException(socketError.toString());
		}
	}

	
	/**
	 * Checks replies in order and throws on the first failure, so replies after it are not
	 * examined. Devices earlier in the list may already hold the key.
	 */
	@Deprecated
	public void importSymmKeySyncAll(int storeIndex, String keyAlgName,
			byte[] cipherByLMK, byte[] keyCV) throws TAException {
		if (storeIndex <= MINSYMMKEYINDEX) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("storeIndex=<%d> invalid.", storeIndex));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("storeIndex=<%d> invalid.", storeIndex));
		} else if (cipherByLMK == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("cipherByLMK=<null> invalid."));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("cipherByLMK=<null> invalid."));
		}

		int algFlag = 0;
		if (keyAlgName.equalsIgnoreCase("SM4")) {
			algFlag = 7;
		} else if (keyAlgName.equalsIgnoreCase("DESede")
				|| keyAlgName.equalsIgnoreCase("DES128")) {
			algFlag = 1;
		} else if (keyAlgName.equalsIgnoreCase("DES192")) {
			algFlag = 2;
		} else if (keyAlgName.equalsIgnoreCase("AES")
				|| keyAlgName.equalsIgnoreCase("AES128")) {
			algFlag = 3;
		} else if (keyAlgName.equalsIgnoreCase("AES192")) {
			algFlag = 4;
		} else if (keyAlgName.equalsIgnoreCase("AES256")) {
			algFlag = 5;
		} else if (keyAlgName.equalsIgnoreCase("SM1")) {
			algFlag = 6;
		} else {
			Logger.appendError("keyAlgName=<%s> not supported", keyAlgName);
			throw new TAException("keyAlgName=<%s> not supported", keyAlgName);
		}

		Bytes bytes = Driver.Commands.ImportKey.packageBuffer(
				Forms.bytes_Bits32(0), Forms.bytes_Bits32(storeIndex),
				Forms.bytes_Bits32(algFlag),
				Forms.bytes_Bits32(cipherByLMK.length), cipherByLMK, keyCV);

		byte[] msg = bytes.getBytes();

		ArrayList<Communication.Ret> rets = comm.bufferSwapAll(msg);

		int rspsSize = rets.size();
		String[] check = new String[rspsSize];

		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + " Key synchronization failed.");
				throw new TAException(ret.getName() + " Key synchronization failed.");
			} else{
				int rc = Driver.Commands.ImportKey.checkResponse(rsp);
				if (rc != 0
						&& rc != Driver.ErrorCodes.Ok.getCode()) {
					Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed");
					Logger.appendDebug("Message %s", msg);
					Logger.appendDebug("Response %s", rsp);
					throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed");
		}	}	}
	}

	
	/**
	 * The message layout depends on keyType. For keyType 0 it is type, algFlag, len, cipher,
	 * keyCV, keyIndex, label len, label, id len, id. For keyType 1 it is type, len, cipher,
	 * keyIndex, keyUsedType, label len, label, id len, id. Any other value sends both algFlag and
	 * keyUsedType but no keyCV.
	 */
	public void importASymmKey(int keyType, int algFlag, byte[] cipherByLMK, byte[] keyCV, int keyIndex,
			int keyUsedType, byte[] keyLable, byte[] keyId) throws TAException {

		if (cipherByLMK == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("cipherByLMK=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("cipherByLMK=<%s> invalid.", "null"));
		}
		// keyCV is required even for keyType values that never write it.
		if (keyCV == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyCV=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyCV=<%s> invalid.", "null"));
		}
		if (keyLable == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyLable=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyLable=<%s> invalid.", "null"));
		}
		if (keyId == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyId=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyId=<%s> invalid.", "null"));
		}

		Bytes bytes = Driver.Commands.ImportKey2.packageBuffer(new byte[][] { Forms.bytes_Bits32(keyType) });

		// Writes from here on depend on keyType, so moving any of them changes the frame the
		// device parses.
		if (keyType != 1) {
			bytes.write32Bit(algFlag);
		}
		bytes.write32Bit(cipherByLMK.length);
		bytes.writeBytes(cipherByLMK);

		if (keyType == 0) {
			// keyCV carries no length prefix, unlike cipherByLMK, label and id.
			bytes.writeBytes(keyCV);
		}

		bytes.write32Bit(keyIndex);

		if (keyType != 0) {
			bytes.write32Bit(keyUsedType);
		}

		bytes.write32Bit(keyLable.length);
		bytes.writeBytes(keyLable);

		bytes.write32Bit(keyId.length);
		bytes.writeBytes(keyId);

		byte[] msg = bytes.getBytes();

		// Failures are gathered from all devices and thrown once at the end, as in importSymmKey.
		ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

		int retsLength = rets.size();
		ArrayList<String> socketError = new ArrayList<String>();
		for (int i = 0; i < retsLength; i++) {
			Communication.Ret ret = rets.get(i);
			if (ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
			} else {
				int rc = Driver.Commands.ImportKey2.checkResponse(ret.getHsmReturn());
				if (rc != Driver.ErrorCodes.Ok.getCode()) {
					Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
					Logger.appendDebug(ret.getName() + " Message %s", msg);
					Logger.appendDebug(ret.getName() + " Response %s", ret.getHsmReturn());
					socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
				}
			}
		}
		if (socketError.size() != 0) {
			throw new TAException(socketError.toString());
		}
	}


	/**
	 * Fails on the first unreachable or rejecting device; the frame is built exactly as in
	 * importASymmKey.
	 */
	@Deprecated
	public void importASymmKeySyncAll(int keyType, int algFlag, byte[] cipherByLMK, byte[] keyCV, int keyIndex,
			int keyUsedType, byte[] keyLable, byte[] keyId) throws TAException {

		if (cipherByLMK == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("cipherByLMK=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("cipherByLMK=<%s> invalid.", "null"));
		}
		if (keyCV == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyCV=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyCV=<%s> invalid.", "null"));
		}
		if (keyLable == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyLable=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyLable=<%s> invalid.", "null"));
		}
		if (keyId == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyId=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyId=<%s> invalid.", "null"));
		}

		Bytes bytes = Driver.Commands.ImportKey2.packageBuffer(new byte[][] { Forms.bytes_Bits32(keyType) });

		if (keyType != 1) {
			bytes.write32Bit(algFlag);
		}
		bytes.write32Bit(cipherByLMK.length);
		bytes.writeBytes(cipherByLMK);

		if (keyType == 0) {
			bytes.writeBytes(keyCV);
		}

		bytes.write32Bit(keyIndex);

		if (keyType != 0) {
			bytes.write32Bit(keyUsedType);
		}

		bytes.write32Bit(keyLable.length);
		bytes.writeBytes(keyLable);

		bytes.write32Bit(keyId.length);
		bytes.writeBytes(keyId);

		byte[] msg = bytes.getBytes();

		ArrayList<Communication.Ret> rets = comm.bufferSwapAll(msg);

		int rspsSize = rets.size();
		String[] check = new String[rspsSize];
		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + " Key synchronization failed.");
				throw new TAException(ret.getName() + " Key synchronization failed.");
			} else{
				int rc = Driver.Commands.ImportKey2.checkResponse(rsp);
				if (rc != 0) {
					Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed");
					Logger.appendDebug("Message %s", msg);
					Logger.appendDebug("Response %s", rsp);
					throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed");
		}	}	}
	}

	
	/**
	 * keyCipher must be non-null, since its length is read to build the request.
	 */
	private ArrayList<byte[]> importCipherSessionKey(int zmkIndex, byte[] keyCipher) throws TAException {
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		byte[] key = null;

		Bytes bytes = Driver.Commands.ImportCipherSessionKey.packageBuffer(Forms.bytes_Bits32(zmkIndex),
				Forms.bytes_Bits32(keyCipher.length), keyCipher);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv = Driver.Commands.ImportCipherSessionKey.checkResponse(rsp);

		if (rv == Driver.ErrorCodes.Ok.getCode()) {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);

			int keylen = bytes.Read32Bits();
			key = bytes.ReadByteArray(keylen);

			// The list always has two elements. The second is a new 8-byte array created here and
			// is not read from the reply.
			ret.add(key);
			byte[] rcv = new byte[8];
			ret.add(rcv);

			return ret;
		} else {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
	}


}
