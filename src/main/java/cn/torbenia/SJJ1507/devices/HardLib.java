package cn.torbenia.SJJ1507.devices;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.common.kits.Padding;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.ShortBufferException;

/**
 * Device client that frames each command, sends it through comm and unpacks the reply after a
 * 4-byte lead-in.
 */
@SuppressWarnings("PMD")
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
				|| algs[0].equalsIgnoreCase("DES128")) {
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
		} else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}

		// In ECB mode (encMode 0) an empty array takes the place of iv, so iv is not sent and may
		// be null there.
		Bytes bytes = Driver.Commands.SymmEncrypt.packageBuffer(
				Forms.bytes_Bits32(encMode), Forms.bytes_Bits32(zmkIndex),
				Forms.bytes_Bits32(algFlag), Forms.bytes_Bits32(indata.length),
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
			int keyUsedType, byte[] keyLabel, byte[] keyId) throws TAException {

		if (cipherByLMK == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("cipherByLMK=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("cipherByLMK=<%s> invalid.", "null"));
		}
		// keyCV is required even for keyType values that never write it.
		if (keyCV == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyCV=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyCV=<%s> invalid.", "null"));
		}
		if (keyLabel == null) {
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

		bytes.write32Bit(keyLabel.length);
		bytes.writeBytes(keyLabel);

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
			int keyUsedType, byte[] keyLabel, byte[] keyId) throws TAException {

		if (cipherByLMK == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("cipherByLMK=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("cipherByLMK=<%s> invalid.", "null"));
		}
		if (keyCV == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyCV=<%s> invalid.", "null"));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyCV=<%s> invalid.", "null"));
		}
		if (keyLabel == null) {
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

		bytes.write32Bit(keyLabel.length);
		bytes.writeBytes(keyLabel);

		bytes.write32Bit(keyId.length);
		bytes.writeBytes(keyId);

		byte[] msg = bytes.getBytes();

		ArrayList<Communication.Ret> rets = comm.bufferSwapAll(msg);

		int rspsSize = rets.size();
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



    /**
     * Sends the ciphertext, wrapped under the key at zmkIndex, to the device. Returns a two-entry
     * list: the key bytes from the response, then an 8-byte array.
     */
    public ArrayList<byte[]> importzmkDecryptCipher(int zmkIndex, byte[] keyCipher) throws TAException {
        ArrayList<byte[]> ret = new ArrayList<byte[]>();
        byte[] key = null;
        
        Bytes bytes = Driver.Commands.ImportCipherSessionKey.packageBuffer(Forms.bytes_Bits32(zmkIndex),
                Forms.bytes_Bits32(keyCipher.length),
                keyCipher);
        
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.ImportCipherSessionKey.checkResponse(rsp);

        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");

            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);

            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);

        // The first 4 response bytes are skipped. The key follows as a 32-bit length and that many
        // bytes.
        bytes.setOffset(4);
        {
            int keylen = bytes.Read32Bits();
            key = bytes.ReadByteArray(keylen);
            
            ret.add(key);
            
            // The second list entry is a new 8-byte array that the response never fills. It is
            // there so callers reading two entries find one.
            byte[] rcv = new byte[8];
            ret.add(rcv);
        }

        return ret;
    }
    
    @Override
    public ArrayList<byte[]> importSessionKey(byte[] keyvalue)
    		throws TAException, ShortBufferException {
    		
		// Both calls use index 1, so the value imported below is the one just encrypted under that
		// same key index.
		byte[] cipherByZMK = this.encryptByZMK(1, "SM4/ECB/ISO9797-1", keyvalue, null);
		return this.importCipherSessionKey(1, cipherByZMK);
	}
    @Override
	public ArrayList<byte[]> importSessionKey(byte[] keyvalue,String keyAlgName,int storeIndex)
    		throws TAException, ShortBufferException {
	
		byte[] cipherByZMK = this.encryptByZMK(1, "SM4/ECB/ISO9797-1", keyvalue, null);
		ArrayList<byte[]> ret = this.importCipherSessionKey(1, cipherByZMK);
		
		// This relies on the import returning at least two entries. On a shorter list, get(1)
		// throws IndexOutOfBoundsException before anything is stored.
		this.importSymmKey(storeIndex, keyAlgName,ret.get(0), ret.get(1));
		
		return ret;
	}
    /**
     * 用SessionKey加密
     * */
    public byte[] encryptBySessionKey(byte[] sessionKey, String pattern, byte[] data, byte[] iv) throws TAException {
        // The pattern is algorithm/mode/padding, and fields past the third are ignored. Every
        // match below ignores case, so uppercasing does not change which names are accepted.
        String[] algs = pattern.toUpperCase().split("/");
        if (algs.length < 3) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Not enough Algument in pattern=<%s>", pattern));

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Not enough Algument in pattern=<%s>", pattern));
        }

        // This is checked after the pattern, so a malformed pattern is reported first even when
        // the key is also null.
        if (sessionKey == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("sessionKey=<null> invalid"));

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("sessionKey=<null> invalid"));
        }

        int algFlag = 0;
        int blockSize = 0;
        // algFlag is the device's algorithm code, and blockSize is used only for host-side
        // padding. DES and DESede share code 1.
        if (algs[0].equalsIgnoreCase("SM4")) {
            algFlag = 7;
            blockSize = 16;
        } else if (algs[0].equalsIgnoreCase("DESede")
                || algs[0].equalsIgnoreCase("DES")) {
            algFlag = 1;
            blockSize = 8;
        } else if (algs[0].equalsIgnoreCase("DES192")) {
            algFlag = 2;
            blockSize = 8;
        } else if (algs[0].equalsIgnoreCase("AES")
                || algs[0].equalsIgnoreCase("AES128")) {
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
        } else if (algs[0].equalsIgnoreCase("SM7")) {
            algFlag = 11;
            blockSize = 8;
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

        // Padding is applied here before sending, so the device receives data that is already
        // padded to blockSize.
        byte[] indata = null;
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
        } else {
            Logger.appendError("pattern=<%s> not supported", pattern);
            throw new TAException("pattern=<%s> not supported", pattern);
        }

        // The field order is fixed by the device command: mode, the two words marked SessionKey (0
        // and 2), key length, key bytes, algorithm code, data length, data, IV. In ECB an empty
        // array replaces the IV, so iv may be null only in ECB.
        Bytes bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(encMode),
                Forms.bytes_Bits32(0),/*SessionKey*/
                Forms.bytes_Bits32(2),/*SessionKey*/
                Forms.bytes_Bits32(sessionKey.length),
                sessionKey,
                Forms.bytes_Bits32(algFlag),/*EncAlg*/
                Forms.bytes_Bits32(indata.length),
                indata,/*data to encrypt*/
                encMode == 0 ? new byte[0] : iv);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.SymmEncrypt.checkResponse(rsp);

        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");

            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);

            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);

        // The response starts with 4 skipped bytes. Then comes a 32-bit output length and the
        // output, and an IV block follows only for non-ECB modes.
        bytes.setOffset(4);//skip commid 
        {
            int outlen = bytes.Read32Bits();
            byte[] out = bytes.ReadByteArray(outlen);
            // For CBC, CFB and OFB the device returns the next IV, and it overwrites the caller's
            // iv array in place, so a following call continues the chain with the same array. The
            // returned IV must match the length of iv, or a TAException is thrown and iv is left
            // unchanged.
            if (encMode != 0) {
                int ivlen = bytes.Read32Bits();
                byte[] riv = bytes.ReadByteArray(ivlen);
                if (riv.length != iv.length) {
                    Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
                            String.format("Length of new IV is <%d> no equal to input length=<%d>",
                                    ivlen, iv.length));

                    throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
                            String.format("Length of new IV is <%d> no equal to input length=<%d>",
                                    ivlen, iv.length));
                }
                System.arraycopy(riv, 0, iv, 0, ivlen);
            }

            return out;
        }
    }

    /**
     * 用内部KEY加密
     * */
    public byte[] encryptByInternalKey(int keyIndex, String pattern, byte[] data, byte[] iv) throws TAException {
        // Key indexes start at 1. Zero and negative values are rejected before any device call.
        if (keyIndex <= 0) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    String.format("keyIndex=<%d> invalid.", keyIndex));

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    String.format("keyIndex=<%d> invalid.", keyIndex));
        }

        String[] algs = pattern.toUpperCase().split("/");
        if (algs.length < 3) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Not enough Algument in pattern=<%s>", pattern));

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Not enough Algument in pattern=<%s>", pattern));
        }

        int algFlag = 0;
        int blockSize = 0;
        // SM7 is accepted only by the session-key methods. Here it falls through to "not
        // supported".
        if (algs[0].equalsIgnoreCase("SM4")) {
            algFlag = 7;
            blockSize = 16;
        } else if (algs[0].equalsIgnoreCase("DESede")
                || algs[0].equalsIgnoreCase("DES")) {
            algFlag = 1;
            blockSize = 8;
        } else if (algs[0].equalsIgnoreCase("DES192")) {
            algFlag = 2;
            blockSize = 8;
        } else if (algs[0].equalsIgnoreCase("AES")
                || algs[0].equalsIgnoreCase("AES128")) {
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

        byte[] indata = null;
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
        } else {
            Logger.appendError("pattern=<%s> not supported", pattern);
            throw new TAException("pattern=<%s> not supported", pattern);
        }

        // Unlike the session-key form, the key is named only by its index, and no key bytes or
        // key-source words are sent.
        Bytes bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(encMode),
                Forms.bytes_Bits32(keyIndex),/*Int Symmkey*/
                Forms.bytes_Bits32(algFlag),/*EncAlg*/
                Forms.bytes_Bits32(indata.length),
                indata,/*data to encrypt*/
                encMode == 0 ? new byte[0] : iv);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.SymmEncrypt.checkResponse(rsp);

        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");

            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);

            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);

        bytes.setOffset(4);//skip commid
        {
            int outlen = bytes.Read32Bits();
            byte[] out = bytes.ReadByteArray(outlen);
            if (encMode != 0) {
                int ivlen = bytes.Read32Bits();
                byte[] riv = bytes.ReadByteArray(ivlen);
                if (riv.length != iv.length) {
                    Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
                            String.format("Length of new IV is <%d> no equal to input length=<%d>",
                                    ivlen, iv.length));

                    throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
                            String.format("Length of new IV is <%d> no equal to input length=<%d>",
                                    ivlen, iv.length));
                }
                System.arraycopy(riv, 0, iv, 0, ivlen);
            }

            return out;
        }
    }

    /**
     * 用SessionKey解密
     * */
    public byte[] decryptBySessionKey(byte[] sessionKey, String pattern, byte[] data, byte[] iv) throws TAException {
        // The data is sent as is, and padding is stripped from the device output afterwards. So
        // data must be the whole ciphertext, already a multiple of the block size where the mode
        // needs it.
        byte[] out = null;

        String[] algs = pattern.toUpperCase().split("/");

        if (algs.length < 3) {
        	Logger.appendError("Not enough Algument in pattern=<%s>", pattern);
            throw new TAException("Not enough Algument in pattern=<%s>", pattern);
        }

        int algFlag = 0;
        int blockSize = 0;
        if (algs[0].equalsIgnoreCase("SM4")) {
            algFlag = 7;
            blockSize = 16;
        } else if (algs[0].equalsIgnoreCase("DESede")
                || algs[0].equalsIgnoreCase("DES")) {
            algFlag = 1;
            blockSize = 8;
        } else if (algs[0].equalsIgnoreCase("DES192")) {
            algFlag = 2;
            blockSize = 8;
        } else if (algs[0].equalsIgnoreCase("AES")
                || algs[0].equalsIgnoreCase("AES128")) {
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
        } else if (algs[0].equalsIgnoreCase("SM7")) {
            algFlag = 11;
            blockSize = 8;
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

        // Same layout as SymmEncrypt with a session key. ECB again sends an empty IV, so iv may be
        // null only in ECB.
        Bytes bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(encMode),
                Forms.bytes_Bits32(0),/*SessionKey*/
                Forms.bytes_Bits32(2),/*SessionKey*/
                Forms.bytes_Bits32(sessionKey.length),
                sessionKey,
                Forms.bytes_Bits32(algFlag),/*EncAlg*/
                Forms.bytes_Bits32(data.length),
                data,/*data to decrypt*/
                encMode == 0 ? new byte[0] : iv);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.SymmDecrypt.checkResponse(rsp);

        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");

            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);

            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);

        bytes.setOffset(4);//skip commid
        {
            int outlen = bytes.Read32Bits();
            out = bytes.ReadByteArray(outlen);

            // The device's next IV replaces the contents of the caller's iv array. A length
            // mismatch throws before anything is copied.
            if (encMode != 0) {
                int ivlen = bytes.Read32Bits();
                byte[] riv = bytes.ReadByteArray(ivlen);
                if (riv.length != iv.length) {
                    Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
                            String.format("Length of new IV is <%d> no equal to input length=<%d>",
                                    ivlen, iv.length));

                    throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
                            String.format("Length of new IV is <%d> no equal to input length=<%d>",
                                    ivlen, iv.length));
                }
                System.arraycopy(riv, 0, iv, 0, ivlen);
            }
        }

        // Padding is removed only after a successful device call, using the same block size that
        // encryption padded to.
        byte[] outdata = null;
        if (algs[2].equalsIgnoreCase("NOPADDING")) {
            outdata = out.clone();
        } else if (algs[2].equalsIgnoreCase("PKCS5Padding")
                || algs[2].equalsIgnoreCase("PKCS5")) {
            outdata = Padding.PKCS5UnPadding(out, blockSize);
        } else if (algs[2].equalsIgnoreCase("ANSIX923Padding")
                || algs[2].equalsIgnoreCase("ANSIX923")) {
            outdata = Padding.ANSIX923UnPadding(out, blockSize);
        } else if (algs[2].equalsIgnoreCase("ISO9797-1")
                || algs[2].equalsIgnoreCase("ISO9797-1Padding")) {
            outdata = Padding.ISO9797UnPaddingMethod1(out, blockSize);
        } else if (algs[2].equalsIgnoreCase("ISO9797-2")
                || algs[2].equalsIgnoreCase("ISO9797-2Padding")) {
            outdata = Padding.ISO9797UnPaddingMethod2(out, blockSize);
        } else {
            Logger.appendError("pattern=<%s> not supported", pattern);
            throw new TAException("pattern=<%s> not supported", pattern);
        }

        return outdata;
    }

    

/*
 * Device-side cryptographic calls. Each method builds a command buffer, exchanges it through
 * comm.buffSwap, checks the response code, then reads length-prefixed fields from byte 4 of the
 * response onward.
 */

    /**
     * Decrypts with a session key given either as raw key bytes or as an Integer key index.
     * Pattern is "ALGORITHM/MODE/PADDING", matched without regard to case, and parts beyond the
     * third are ignored. For chained modes the caller's iv is overwritten with the IV returned by
     * the device, so a following call continues the same chain.
     */
    public byte[] decryptBySessionKeyEx(Object hKey,
            String Pattern, byte[] cipherText, byte[] iv) throws TAException {
        int algmode = 0;
        int plaintlen = 0;
        int encmode = 0;
        int padmode = 0;
        byte[] out = null;
        // A pattern with fewer than three parts is rejected before any device call, and a null
        // Pattern fails here.
        String[] algs = Pattern.toUpperCase().split("/");
        if (algs.length < 3) {
            Logger.appendError(
                    "Not enough Algument in pattern=<%s>", Pattern);
            throw new TAException(
            		"Not enough Algument in pattern=<%s>", Pattern);
        }
        if (algs[0].equalsIgnoreCase("SM4")) {
            algmode = 7;
            // padmode is the cipher block size in bytes handed to the unpadding routines: 16 for
            // SM4, AES and SM1, and 8 for the DES variants.
            padmode = 16;
            
        } else if (algs[0].equalsIgnoreCase("DESede")
                || algs[0].equalsIgnoreCase("DES128")) {
            algmode = 1;
            padmode = 8;
        } else if (algs[0].equalsIgnoreCase("DES192")) {
            algmode = 2;
            padmode = 8;
        } else if (algs[0].equalsIgnoreCase("AES")
                || algs[0].equalsIgnoreCase("AES128")) {
            algmode = 3;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("AES192")) {
            algmode = 4;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("AES256")) {
            algmode = 5;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("SM1")) {
            algmode = 6;
            padmode = 16;
        } else {
            Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        // ECB (encmode 0) is the only mode that sends no IV and reads none back, so iv may be null
        // for ECB.
        if (algs[1].equalsIgnoreCase("ECB")) {
            encmode = 0;
        } else if (algs[1].equalsIgnoreCase("CBC")) {
            encmode = 1;
        } else if (algs[1].equalsIgnoreCase("CFB")) {
            encmode = 2;
        } else if (algs[1].equalsIgnoreCase("OFB")) {
            encmode = 3;
        } else {
            Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        Bytes bytes = null;
        // A raw key goes out with index 0, followed by its length and then the key bytes. After
        // that come algmode, data length, data and IV, in that fixed order.
        if (hKey instanceof byte[]) {
            bytes = Driver.Commands.SymmDecrypt.packageBuffer(
                    Forms.bytes_Bits32(encmode), Forms.bytes_Bits32(0),
                    Forms.bytes_Bits32(2),
                    Forms.bytes_Bits32(((byte[]) hKey).length));
            bytes.writeBytes((byte[]) hKey);
            bytes.writeBytes(Forms.bytes_Bits32(algmode));
            bytes.writeBytes(Forms.bytes_Bits32(cipherText.length));
            bytes.writeBytes(cipherText);
            bytes.writeBytes(encmode == 0 ? new byte[0]:iv);

        } else if (hKey instanceof Integer) {
            bytes = Driver.Commands.SymmDecrypt.packageBuffer(
                    Forms.bytes_Bits32(encmode),
                    Forms.bytes_Bits32((int) hKey),
                    Forms.bytes_Bits32(algmode),
                    Forms.bytes_Bits32(cipherText.length), cipherText,
                    encmode == 0 ? new byte[0]:iv);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int ret = Driver.Commands.SymmDecrypt.checkResponse(rsp);
        // On any non-Ok code, request and response are logged at debug level before throwing, and
        // iv is left untouched.
        if (ret != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(ret), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(ret), "Failed");
        }

        bytes = new Bytes(rsp);
        // Response layout from byte 4: a 32-bit output length and the output bytes, then, for
        // chained modes, a 32-bit IV length and the new IV.
        bytes.setOffset(4);
        plaintlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(plaintlen);
        if (encmode != 0) {
            plaintlen = bytes.Read32Bits();
            byte[] newiv = bytes.ReadByteArray(plaintlen);
            // The length check runs before the copy, so on a mismatch the caller's iv keeps its
            // old contents.
            if (newiv.length != iv.length) {
                Logger.appendError(
                        ErrorCodes.FRMERR_UNKNOWN,
                        String.format(
                                "Length of new IV is <%d> no equal to input length=<%d>",
                                plaintlen, iv.length));
                throw new TAException(
                		ErrorCodes.FRMERR_UNKNOWN,
                        String.format(
                                "Length of new IV is <%d> no equal to input length=<%d>",
                                plaintlen, iv.length));
            }
            System.arraycopy(newiv, 0, iv, 0, plaintlen);
        }
        byte[] outdata = null;
        // NOPADDING returns a copy of the device output. A padding name not listed here is
        // reported as not supported.
        if (algs[2].equalsIgnoreCase("NOPADDING")) {
            outdata = out.clone();
        } else if (algs[2].equalsIgnoreCase("PKCS5Padding")
                || algs[2].equalsIgnoreCase("PKCS5")) {
            outdata = Padding.PKCS5UnPadding(out, padmode);
        } else if (algs[2].equalsIgnoreCase("ANSIX923Padding")
                || algs[2].equalsIgnoreCase("ANSIX923")) {
            outdata = Padding.ANSIX923UnPadding(out, padmode);
        } else if (algs[2].equalsIgnoreCase("ISO9797-1")
                || algs[2].equalsIgnoreCase("ISO9797-1Padding")) {
            outdata = Padding.ISO9797UnPaddingMethod1(out, padmode);
        } else if (algs[2].equalsIgnoreCase("ISO9797-2")
                || algs[2].equalsIgnoreCase("ISO9797-2Padding")) {
            outdata = Padding.ISO9797UnPaddingMethod2(out, padmode);
        } else {
            Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        return outdata;
    }

    /**
     * Encrypts with a session key. Pattern parsing, the two key forms and the IV write-back follow
     * the same rules as decryptBySessionKeyEx.
     */
    public byte[] encryptBySessionKeyEx(Object hKey,
            String Pattern, byte[] plainText, byte[] iv) throws TAException {
        byte[] out = null;
        int algmode = 0;
        int padmode = 0;
        int encmode = 0;
        String[] algs = Pattern.toUpperCase().split("/");
        if (algs.length < 3) {
            Logger.appendError(
                    "Not enough Algument in pattern=<%s>", Pattern);
            throw new TAException(
            		"Not enough Algument in pattern=<%s>", Pattern);
        }
        if (algs[0].equalsIgnoreCase("SM4")) {
            algmode = 7;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("DESede")
                || algs[0].equalsIgnoreCase("DES128")) {
            algmode = 1;
            padmode = 8;
        } else if (algs[0].equalsIgnoreCase("DES192")) {
            algmode = 2;
            padmode = 8;
        } else if (algs[0].equalsIgnoreCase("AES")
                || algs[0].equalsIgnoreCase("AES128")) {
            algmode = 3;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("AES192")) {
            algmode = 4;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("AES256")) {
            algmode = 5;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("SM1")) {
            algmode = 6;
            padmode = 16;
        } else {
        	Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        if (algs[1].equalsIgnoreCase("ECB")) {
            encmode = 0;
        } else if (algs[1].equalsIgnoreCase("CBC")) {
            encmode = 1;
        } else if (algs[1].equalsIgnoreCase("CFB")) {
            encmode = 2;
        } else if (algs[1].equalsIgnoreCase("OFB")) {
            encmode = 3;
        } else {
        	Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        // Padding is applied here before sending, as in encryptByInternalKey.
        byte[] indata = null;
        if (algs[2].equalsIgnoreCase("NOPADDING")) {
            indata = plainText.clone();
        } else if (algs[2].equalsIgnoreCase("PKCS5Padding")
                || algs[2].equalsIgnoreCase("PKCS5")) {
            indata = Padding.PKCS5Padding(plainText, padmode);
        } else if (algs[2].equalsIgnoreCase("ANSIX923Padding")
                || algs[2].equalsIgnoreCase("ANSIX923")) {
            indata = Padding.ANSIX923Padding(plainText, padmode);
        } else if (algs[2].equalsIgnoreCase("ISO9797-1")
                || algs[2].equalsIgnoreCase("ISO9797-1Padding")) {
            indata = Padding.ISO9797PaddingMethod1(plainText, padmode);
        } else if (algs[2].equalsIgnoreCase("ISO9797-2")
                || algs[2].equalsIgnoreCase("ISO9797-2Padding")) {
            indata = Padding.ISO9797PaddingMethod2(plainText, padmode);
        } else {
            Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        Bytes bytes = null;
        if (hKey instanceof byte[]) {
            bytes = Driver.Commands.SymmEncrypt.packageBuffer(
                    Forms.bytes_Bits32(encmode), Forms.bytes_Bits32(0),
                    Forms.bytes_Bits32(2),
                    Forms.bytes_Bits32(((byte[]) hKey).length));
            bytes.writeBytes((byte[]) hKey);
            bytes.writeBytes(Forms.bytes_Bits32(algmode));
            bytes.writeBytes(Forms.bytes_Bits32(indata.length));
            bytes.writeBytes(indata);
            // For ECB an empty array is written in place of the IV, so iv is never read and may be
            // null.
            bytes.writeBytes(encmode == 0 ? new byte[0]:iv);

        } else if (hKey instanceof Integer) {
            bytes = Driver.Commands.SymmEncrypt.packageBuffer(
                    Forms.bytes_Bits32(encmode),
                    Forms.bytes_Bits32((int) hKey),
                    Forms.bytes_Bits32(algmode),
                    Forms.bytes_Bits32(indata.length), indata,
                    encmode == 0 ? new byte[0]:iv);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int ret = Driver.Commands.SymmEncrypt.checkResponse(rsp);
        if (ret != Driver.ErrorCodes.Ok.getCode()) {
        	Logger.appendError(Driver.ErrorCodes.getInstance(ret), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(ret), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int newlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(newlen);
        // The device returns the chained IV only for non-ECB modes, and it replaces the caller's
        // iv only when the lengths match.
        if (encmode != 0) {
            newlen = bytes.Read32Bits();
            byte[] newiv = bytes.ReadByteArray(newlen);
            if (newiv.length != iv.length) {
            	Logger.appendError(
                        ErrorCodes.FRMERR_UNKNOWN,
                        String.format(
                                "Length of new IV is <%d> no equal to input length=<%d>",
                                newlen, iv.length));
                throw new TAException(
                		ErrorCodes.FRMERR_UNKNOWN,
                        String.format(
                                "Length of new IV is <%d> no equal to input length=<%d>",
                                newlen, iv.length));
            }
            System.arraycopy(newiv, 0, iv, 0, newlen);
        }
        return out;
    }

    /**
     * Decrypts with a key held on the device at keyIdx. Pattern parsing and IV rules match
     * decryptBySessionKeyEx, and the packet has the same layout as the Integer-index form there.
     */
    public byte[] decryptByInternalKey(int keyIdx,
            String Pattern, byte[] cipherText, byte[] iv) throws TAException {
        int algmode = 0;
        int plaintlen = 0;
        int encmode = 0;
        int padmode = 0;
        byte[] out = null;
        // Index 0 and negative indexes are rejected before the pattern is parsed or anything is
        // sent.
        if(keyIdx <= 0){
        	Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
        			String.format("keyIndex=<%d> invalid.", keyIdx));
	  		   throw new TAException(
	  				ErrorCodes.FRMERR_PARAMETER_VALUE,
	  				String.format("keyIndex=<%d> invalid.", keyIdx)
	  				);
        }
        String[] algs = Pattern.toUpperCase().split("/");
        if (algs.length < 3) {
            Logger.appendError(
                    "Not enough Algument in pattern=<%s>", Pattern);
            throw new TAException(
            		"Not enough Algument in pattern=<%s>", Pattern);
        }
        if (algs[0].equalsIgnoreCase("SM4")) {
            algmode = 7;
            padmode = 16;
            
        } else if (algs[0].equalsIgnoreCase("DESede")
                || algs[0].equalsIgnoreCase("DES128")) {
            algmode = 1;
            padmode = 8;
        } else if (algs[0].equalsIgnoreCase("DES192")) {
            algmode = 2;
            padmode = 8;
        } else if (algs[0].equalsIgnoreCase("AES")
                || algs[0].equalsIgnoreCase("AES128")) {
            algmode = 3;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("AES192")) {
            algmode = 4;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("AES256")) {
            algmode = 5;
            padmode = 16;
        } else if (algs[0].equalsIgnoreCase("SM1")) {
            algmode = 6;
            padmode = 16;
        } else {
            Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        if (algs[1].equalsIgnoreCase("ECB")) {
            encmode = 0;
        } else if (algs[1].equalsIgnoreCase("CBC")) {
            encmode = 1;
        } else if (algs[1].equalsIgnoreCase("CFB")) {
            encmode = 2;
        } else if (algs[1].equalsIgnoreCase("OFB")) {
            encmode = 3;
        } else {
            Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        Bytes bytes = null;
        bytes = Driver.Commands.SymmDecrypt.packageBuffer(
                    Forms.bytes_Bits32(encmode),
                    Forms.bytes_Bits32(keyIdx),
                    Forms.bytes_Bits32(algmode),
                    Forms.bytes_Bits32(cipherText.length), cipherText,
                    encmode == 0 ? new byte[0]:iv);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int ret = Driver.Commands.SymmDecrypt.checkResponse(rsp);
        if (ret != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(ret), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(ret), "Failed");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        plaintlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(plaintlen);
        if (encmode != 0) {
            plaintlen = bytes.Read32Bits();
            byte[] newiv = bytes.ReadByteArray(plaintlen);
            if (newiv.length != iv.length) {
                Logger.appendError(
                        ErrorCodes.FRMERR_UNKNOWN,
                        String.format(
                                "Length of new IV is <%d> no equal to input length=<%d>",
                                plaintlen, iv.length));
                throw new TAException(
                		ErrorCodes.FRMERR_UNKNOWN,
                        String.format(
                                "Length of new IV is <%d> no equal to input length=<%d>",
                                plaintlen, iv.length));
            }
            System.arraycopy(newiv, 0, iv, 0, plaintlen);
        }
        byte[] outdata = null;
        if (algs[2].equalsIgnoreCase("NOPADDING")) {
            outdata = out.clone();
        } else if (algs[2].equalsIgnoreCase("PKCS5Padding")
                || algs[2].equalsIgnoreCase("PKCS5")) {
            outdata = Padding.PKCS5UnPadding(out, padmode);
        } else if (algs[2].equalsIgnoreCase("ANSIX923Padding")
                || algs[2].equalsIgnoreCase("ANSIX923")) {
            outdata = Padding.ANSIX923UnPadding(out, padmode);
        } else if (algs[2].equalsIgnoreCase("ISO9797-1")
                || algs[2].equalsIgnoreCase("ISO9797-1Padding")) {
            outdata = Padding.ISO9797UnPaddingMethod1(out, padmode);
        } else if (algs[2].equalsIgnoreCase("ISO9797-2")
                || algs[2].equalsIgnoreCase("ISO9797-2Padding")) {
            outdata = Padding.ISO9797UnPaddingMethod2(out, padmode);
        } else {
            Logger.appendError("pattern=<%s> not supported", Pattern);
            throw new TAException("pattern=<%s> not supported", Pattern);
        }
        return outdata;
    }

    /**
     * Returns two entries in this order: the public key as a DER-encoded RSAPublicKey built from
     * modulus and exponent, and the private key bytes exactly as the device returned them. modulusBits
     * and KeyUse are passed through without local checks.
     */
    public ArrayList<byte[]> generateRSAKeyPair(int modulusBits,
            int KeyUse) throws TAException {
        byte[] n = null;
        byte[] e = null;
        byte[] prikey = null;
        Bytes bytes = Driver.Commands.GenAsymmKeyPair.packageBuffer(
        		Forms.bytes_Bits32(1),Forms.bytes_Bits32(modulusBits),Forms.bytes_Bits32(KeyUse));
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int ret = Driver.Commands.GenAsymmKeyPair.checkResponse(rsp);
        if (ret != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(ret), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(ret), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Fields after byte 4 are read strictly in sequence, each preceded by a 32-bit length:
        // modulus, exponent, private key.
        int nlen = bytes.Read32Bits();
        n = bytes.ReadByteArray(nlen);
        int elen = bytes.Read32Bits();
        e = bytes.ReadByteArray(elen);
        int priLen = bytes.Read32Bits();
        prikey = bytes.ReadByteArray(priLen);
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        // modulus and exponent come back as unsigned big-endian bytes
        RSAPublicKey publickey = new RSAPublicKey(new BigInteger(1, n), new BigInteger(1, e));

		try {
			result.add(publickey.getEncoded());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        result.add(prikey);
        return result;
    }

    /**
     * Returns two entries in this order: the public key DER-encoded from the device's x and y
     * coordinates, and the private key bytes as returned.
     */
    public ArrayList<byte[]> generateSM2KeyPair()
            throws TAException {
    	byte[] x = null;
        byte[] y = null;
        byte[] prikey = null;
        Bytes bytes = Driver.Commands.GenAsymmKeyPair.packageBuffer(
        		Forms.bytes_Bits32(2),Forms.bytes_Bits32(256));
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int ret = Driver.Commands.GenAsymmKeyPair.checkResponse(rsp);
        if (ret != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(ret), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(ret), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Fields after byte 4 are read in sequence, each preceded by a 32-bit length: x, y,
        // private key.
        int xlen = bytes.Read32Bits();
        x = bytes.ReadByteArray(xlen);
        int ylen = bytes.Read32Bits();
        y = bytes.ReadByteArray(ylen);
        int priLen = bytes.Read32Bits();
        prikey = bytes.ReadByteArray(priLen);
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        result.add(Forms.eccPublicKeyDerEncod(x, y));
        result.add(prikey);
        return result;
    }

    /**
     * Runs a public-key operation on the device with the modulus and exponent taken from
     * publicKeyDer, and returns the device output as-is.
     */
    public byte[] RSAPublicKeyOperation(
            byte[] publicKeyDer, byte[] InData) throws TAException {
    	ArrayList<byte[]> pubkey = null;
		try {
			pubkey = RasKeyUtils.loadDerRsaPublicKey(publicKeyDer);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		byte[] n = pubkey.get(0);
		// Worked example: a 2048-bit modulus with its top bit set arrives as 257 bytes starting
		// with 0, and is trimmed to 256. An even-length array with a leading zero is sent
		// unchanged.
		if(n[0] == 0 && (n.length % 2 != 0)){// drop the leading sign byte of Java's big-integer encoding
			byte[] tmp = n.clone();
			n = new byte[n.length - 1];
			System.arraycopy(tmp, 1, n, 0, n.length);
		}
		byte[] e = pubkey.get(1);
        // Modulus, exponent and input are each sent after their own 32-bit length, in that order.
        Bytes bytes = Driver.Commands.VerifyRsaPublic.packageBuffer(
        		Forms.bytes_Bits32(0),
        		Forms.bytes_Bits32(n.length),
        		n,Forms.bytes_Bits32(e.length),
        		e,
        		Forms.bytes_Bits32(InData.length),
        		InData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int ret = Driver.Commands.VerifyRsaPublic.checkResponse(rsp);
        if (ret != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(ret), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(ret), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        byte[] out = bytes.ReadByteArray(outlen);
        return out;
    }
    


    @Override
    public byte[] RSAPublicKeyOperation(int publicKeyIndex, byte[] inData) throws TAException {
        byte[] out;
        Bytes bytes = Driver.Commands.VerifyRsaPublic.packageBuffer(Forms.bytes_Bits32(publicKeyIndex), Forms.bytes_Bits32(inData.length), inData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.VerifyRsaPublic.checkResponse(rsp);
        // On failure both the request and the response are written to the debug log before the
        // exception is thrown.
        if(rv != Driver.ErrorCodes.Ok.getCode()){
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        // Every successful reply is read the same way: skip the first four bytes, read a 32-bit
        // length, then read that many bytes as the result.
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    @Override
    public byte[] RSAPrivateKeyOperation(byte[] privateKeyCipher, byte[] inData) throws TAException {
        // A null inData returns null without contacting the device. A null key, by contrast,
        // throws.
        if (inData == null)
            return null;
        if (privateKeyCipher == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value privateKeyCipher=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value privateKeyCipher=<null>");
        }
        byte[] out;
        // The leading 1 goes in the slot where SM2PrivateKeyDecrypt sends 2 followed by 1 on the
        // same command.
        Bytes bytes = Driver.Commands.AsymmPrivateKeyOperation.packageBuffer(Forms.bytes_Bits32(1), Forms.bytes_Bits32(privateKeyCipher.length), privateKeyCipher, Forms.bytes_Bits32(inData.length), inData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.AsymmPrivateKeyOperation.checkResponse(rsp);
        if(rv != Driver.ErrorCodes.Ok.getCode()){
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    /**
     * Signs with a key held in the device at privateKeyIndex; the index is sent as a 32-bit field.
     */
    public byte[] RSAPrivateKeyOperation(int privateKeyIndex, byte[] inData) throws TAException {
        // A null inData returns null without contacting the device.
        if (inData == null)
            return null;
        byte[] out;
        Bytes bytes = Driver.Commands.SignRsaPrivateKey.packageBuffer(Forms.bytes_Bits32(privateKeyIndex), Forms.bytes_Bits32(inData.length), inData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.SignRsaPrivateKey.checkResponse(rsp);
        if(rv != Driver.ErrorCodes.Ok.getCode()){
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    @Override
    public byte[] SM2PublicKeyEncrypt(byte[] publicKeyDer, byte[] inData) throws TAException {
        if (inData == null)
            return null;
        if (publicKeyDer == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value publicKeyDer=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value publicKeyDer=<null>");
        }

        byte[] out;
        // The parsed key must hold at least 64 bytes, X in the first 32 and Y in the next 32. A
        // shorter result makes arraycopy throw IndexOutOfBoundsException.
        byte[] pubkey = Forms.parseEccPublicKeyDer(publicKeyDer);
        byte[] pubx = new byte[32];
        byte[] puby = new byte[32];
        System.arraycopy(pubkey, 0, pubx, 0, pubx.length);
        System.arraycopy(pubkey, pubx.length, puby, 0, puby.length);
        // The 32-bit zero is sent where SM2PublicKeyEncryptEx puts a key index, and the inline
        // coordinates follow it.
        Bytes bytes = Driver.Commands.EncryptEccPublic.packageBuffer(Forms.bytes_Bits16(0x07), Forms.bytes_Bits32(0), Forms.bytes_Bits32(pubx.length), pubx, Forms.bytes_Bits32(puby.length), puby, Forms.bytes_Bits32(inData.length), inData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.EncryptEccPublic.checkResponse(rsp);
        if(rv != Driver.ErrorCodes.Ok.getCode()){
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    /**
     * SM2公钥加密
     */
    public byte[] SM2PublicKeyEncryptEx(Object publicKeyDer, byte[] inData) throws TAException {
        // Unlike SM2PublicKeyEncrypt, a null inData throws here instead of returning null.
        if (inData == null)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>");
        }
        byte[] out;

        byte[] pubkey = null;
        byte[] pubx = new byte[32];
        byte[] puby = new byte[32];
        Bytes bytes = null;
        if (publicKeyDer instanceof Integer)
        {
            bytes = Driver.Commands.EncryptEccPublic.packageBuffer(Forms.bytes_Bits16(0x07), Forms.bytes_Bits32((Integer)publicKeyDer), Forms.bytes_Bits32(inData.length), inData);
        }
        else if (publicKeyDer instanceof byte[])
        {
            pubkey = Forms.parseEccPublicKeyDer((byte[])publicKeyDer);
            System.arraycopy(pubkey, 0, pubx, 0, pubx.length);
            System.arraycopy(pubkey, pubx.length, puby, 0, puby.length);
            bytes = Driver.Commands.EncryptEccPublic.packageBuffer(Forms.bytes_Bits16(0x07), Forms.bytes_Bits32(0), Forms.bytes_Bits32(pubx.length), pubx, Forms.bytes_Bits32(puby.length), puby, Forms.bytes_Bits32(inData.length), inData);
        }
        else
        {
            Logger.appendError("The parameter publicKeyDer can only be an int or byte[]");
            throw new TAException("The parameter publicKeyDer can only be an int or byte[]");
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.EncryptEccPublic.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode())
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    @Override
    public byte[] SM2PrivateKeyDecrypt(byte[] privateKeyCipher, byte[] inData) throws TAException {
        byte[] out;
        // The first two fields, 2 and 1, take the place of the single 1 that
        // RSAPrivateKeyOperation sends on this command. inData and privateKeyCipher are read for
        // their lengths without a null test.
        Bytes bytes = Driver.Commands.AsymmPrivateKeyOperation.packageBuffer(Forms.bytes_Bits32(2), Forms.bytes_Bits32(1), Forms.bytes_Bits32(privateKeyCipher.length), privateKeyCipher, Forms.bytes_Bits32(inData.length), inData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.AsymmPrivateKeyOperation.checkResponse(rsp);
        if(rv != Driver.ErrorCodes.Ok.getCode()){
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    /**
     * Same request layout as SM2PrivateKeyCalculateSign; only the trailing flag differs, "1" here
     * against "0" there.
     */
    public byte[] SM2PrivateKeySignCalculate(byte[] privateKeyCipher, byte[] publicKeyDer, byte[] userId, byte[] inData) throws TAException {
        byte[] out;
        if (userId == null) {
            userId = new byte[0];
        }
        // A null userId or inData is sent as empty, with length "0000", not rejected.
        if (inData == null) {
            inData = new byte[0];
        }
        // Length fields in this text request are four decimal digits, so a 16-byte userId is sent
        // as "0016". A length over 9999 yields five digits and shifts every field after it.
        Bytes bytes = Driver.Commands.SignWithSM2PrivateKey.packageBuffer(String.format("2007%04d", userId.length));
        bytes.writeBytes(userId);
        bytes.writeString(";%04d", inData.length);
        bytes.writeBytes(inData);
        bytes.writeString(";K9999");
        // publicKeyDer goes out with no length prefix of its own, so the device finds the end of
        // the key only from what follows it.
        bytes.writeBytes(publicKeyDer);
        bytes.writeString("%04d", privateKeyCipher.length);
        bytes.writeBytes(privateKeyCipher);
        bytes.writeString("1");
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.SignWithSM2PrivateKey.checkResponse(rsp);
        if(rv != Driver.ErrorCodes.Ok.getCode()){
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    /**
     * privateKeyCipher selects the key form. byte[] sends "K9999", then publicKeyDer, then the
     * length-prefixed cipher. Integer sends "K" and the index as four digits, e.g. 5 becomes
     * "K0005".
     */
    public byte[] E5(byte[] userId, byte[] inData, byte[] publicKeyDer, Object privateKeyCipher, int codeType) throws TAException {
        byte[] out;
        if (userId == null)
        {
            userId = new byte[0];
        }
        if (inData == null)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>");
        }

        Bytes bytes = Driver.Commands.SignWithSM2PrivateKey.packageBuffer(String.format("2007%04d", userId.length));
        bytes.writeBytes(userId);
        bytes.writeString(";%04d", inData.length);
        bytes.writeBytes(inData);
        // A null privateKeyCipher matches neither instanceof test and lands in the throwing
        // branch. The buffer built so far is dropped without being sent.
        if (privateKeyCipher instanceof byte[])
        {
            bytes.writeString(";K9999");
            // publicKeyDer is required only with a byte[] key; the Integer branch never reads it.
            if (publicKeyDer == null)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value publicKeyDer!=<null>");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value publicKeyDer!=<null>");
            }
            bytes.writeBytes(publicKeyDer);
            bytes.writeString("%04d", ((byte[])privateKeyCipher).length);
            bytes.writeBytes((byte[])privateKeyCipher);
        }
        else if (privateKeyCipher instanceof Integer)
        {
            bytes.writeString(";K%04d", ((Integer)privateKeyCipher).intValue());
        }
        else
        {
            Logger.appendError("The parameter publicKey can only be an int or byte[]");
            throw new TAException("The parameter publicKey can only be an int or byte[]");
        }
        // "%1d" sets a minimum width only, so a codeType of 10 or more writes two or more
        // characters.
        bytes.writeString("%1d", codeType);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.SignWithSM2PrivateKey.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode())
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    /**
     * Returns true only when rv is 0. An rv of 1 returns false instead of throwing; every other
     * non-Ok code throws.
     */
    public boolean E6(int encodeType, byte[] userId, byte[] inData, byte[] signature, Object publicKey) throws TAException {
        if (userId == null)
        {
            userId = new byte[0];
        }
        if (inData == null)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>");
        }

        Bytes bytes = Driver.Commands.VeiryfyWithSM2PublicKey.packageBuffer(String.format("2007%04d", userId.length));
        bytes.writeBytes(userId);
        // "%01d" is a minimum width, so encodeType 12 writes "12" and shifts the signature length
        // field.
        bytes.writeString(";%01d", encodeType);
        bytes.writeString("%04d", signature.length);
        bytes.writeBytes(signature);
        bytes.writeString(";%04d", inData.length);
        bytes.writeBytes(inData);
        bytes.writeString(";K");
        if (publicKey instanceof Integer)
        {
            // The boxed Integer is padded to four digits, e.g. 7 becomes "0007". 9999 is the index
            // the byte[] branch writes to mean the key follows inline.
            bytes.writeString("%04d", publicKey);
        }
        else if (publicKey instanceof byte[])
        {
            bytes.writeString("9999");
            bytes.writeBytes((byte[])publicKey);
        }
        else
        {
            Logger.appendError("The parameter publicKey can only be an int or byte[]");
            throw new TAException("The parameter publicKey can only be an int or byte[]");
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.VeiryfyWithSM2PublicKey.checkResponse(rsp);
        // rv 1 is let through so that a signature mismatch comes back as false rather than as an
        // exception.
        if (rv != Driver.ErrorCodes.Ok.getCode() && rv != 1)
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        return rv == 0;
    }

    /**
     * Same request layout as SM2PrivateKeySignCalculate; only the trailing flag differs, "0" here
     * against "1" there.
     */
    @Override
    public byte[] SM2PrivateKeyCalculateSign(byte[] privateKeyCipher, byte[] publicKeyDer, byte[] userId, byte[] inData) throws TAException {
        byte[] out;
        if (userId == null) {
            userId = new byte[0];
        }
        if (inData == null) {
            inData = new byte[0];
        }
        Bytes bytes = Driver.Commands.SignWithSM2PrivateKey.packageBuffer(String.format("2007%04d", userId.length));
        bytes.writeBytes(userId);
        bytes.writeString(";%04d", inData.length);
        bytes.writeBytes(inData);
        bytes.writeString(";K9999");
        bytes.writeBytes(publicKeyDer);
        bytes.writeString("%04d", privateKeyCipher.length);
        bytes.writeBytes(privateKeyCipher);
        bytes.writeString("0");
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.SignWithSM2PrivateKey.checkResponse(rsp);
        if(rv != Driver.ErrorCodes.Ok.getCode()){
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        out = bytes.ReadByteArray(outlen);
        return out;
    }

    @Override
    public boolean SM2PublicKeySignVerify(byte[] publicKeyDer, byte[] userId, byte[] inData, byte[] signature) throws TAException {
        if (userId == null) {
            userId = new byte[0];
        }
        if (inData == null) {
            inData = new byte[0];
        }
        Bytes bytes = Driver.Commands.VeiryfyWithSM2PublicKey.packageBuffer(String.format("2007%04d", userId.length));
        bytes.writeBytes(userId);
        // The "1" after the separator is a fixed encode flag in the position E6 fills from
        // encodeType.
        bytes.writeString(";1%04d", signature.length);
        bytes.writeBytes(signature);
        bytes.writeString(";%04d", inData.length);
        bytes.writeBytes(inData);
        bytes.writeString(";K9999");
        bytes.writeBytes(publicKeyDer);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.VeiryfyWithSM2PublicKey.checkResponse(rsp);
        // rv 0x01 is let through so that a mismatch returns false; any other non-Ok code throws.
        if(rv != Driver.ErrorCodes.Ok.getCode() && rv != 0x01){
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        return rv == 0;
    }

    @Override
    public boolean importSymmKeyWithIndex(int storeIndex, String keyAlgName,
                                          byte[] cipherByLMK, byte[] keyCV) throws TAException
    {
        // Store indexes 0 and 1 are rejected, so the lowest index accepted is 2.
        if (storeIndex <= 1)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    String.format("storeIndex=<%d> invalid.", storeIndex));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    String.format("storeIndex=<%d> invalid.", storeIndex));
        }
        if (cipherByLMK == null)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    String.format("cipherByLMK=<null> invalid."));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    String.format("cipherByLMK=<null> invalid."));
        }

        int algFlag = 0;

        // Names match case-insensitively, and DESede and DES128 send the same flag. A null
        // keyAlgName throws NullPointerException here, before any request is sent.
        if (keyAlgName.equalsIgnoreCase("SM4"))
            algFlag = 0x07;
        else if (keyAlgName.equalsIgnoreCase("DESede") || keyAlgName.equalsIgnoreCase("DES128"))
            algFlag = 0x01;
        else if (keyAlgName.equalsIgnoreCase("DES192"))
            algFlag = 0x02;
        else if (keyAlgName.equalsIgnoreCase("AES") || keyAlgName.equalsIgnoreCase("AES128"))
            algFlag = 0x03;
        else if (keyAlgName.equalsIgnoreCase("AES192"))
            algFlag = 0x04;
        else if (keyAlgName.equalsIgnoreCase("AES256"))
            algFlag = 0x05;
        else if (keyAlgName.equalsIgnoreCase("SM1"))
            algFlag = 0x06;
        else
        {
            Logger.appendError("keyAlgName=<%s> not supported", keyAlgName);
            throw  new TAException("keyAlgName=<%s> not supported", keyAlgName);
        }

        // keyCV is appended last with no length prefix, so its length is fixed by the device
        // format.
        Bytes bytes = Driver.Commands.ImportKey.packageBuffer(
                Forms.bytes_Bits32(0),
                Forms.bytes_Bits32(storeIndex),
                Forms.bytes_Bits32(algFlag),
                Forms.bytes_Bits32(cipherByLMK.length),
                cipherByLMK,
                keyCV);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.ImportKey.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode())
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        // The method never returns false; every failure path throws.
        return true;
    }

/*
 * Symmetric encrypt and decrypt calls to the device. Each method builds a request in field order,
 * sends it with comm.buffSwap, stops on any non-Ok status, then reads a length-prefixed output.
 */

	/*
	 * Symmetric encryption with a pattern of the form ALGORITHM/MODE/PADDING.
	 * For modes other than ECB the IV is sent to the device and the IV it
	 * returns is copied back into the caller's array.
	 */
	public byte[] encrypt(Object key, int keyType, String pattern, byte[] data, byte[] iv) throws TAException {
		// algFlag holds the algorithm flag sent to the device. It uses the numbering
		// in the encryptEx algFlag list, e.g. DES192 is 2 and SM4 is 7.
		int algFlag;
		int blockSize;
		// The pattern is upper-cased and split on "/". Parts after the third are ignored.
		String[] algs = pattern.toUpperCase().split("/");

		if (algs.length < 3){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Not enough Algument in pattern=<%s>",pattern));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Not enough Algument in pattern=<%s>",pattern));
		}

		if (algs[0].equalsIgnoreCase("SM4")) {
			algFlag = 7;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("DES") || algs[0].equalsIgnoreCase("DES64")) {
			algFlag = 0;
			blockSize = 8;
		} else if (algs[0].equalsIgnoreCase("DES128")) {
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
			Logger.appendError("pattern=<%s> not supported",pattern);
			throw new TAException("pattern=<%s> not supported",pattern);
		}

		// Mode flags 0 to 3 are ECB, CBC, CFB and OFB. Only 0 (ECB) sends no IV and reads none
		// back.
		int modeFlag = 0;
		if (algs[1].equalsIgnoreCase("ECB")) {
			modeFlag = 0x00;
		} else if (algs[1].equalsIgnoreCase("CBC")) {
			modeFlag = 0x01;
		} else if (algs[1].equalsIgnoreCase("CFB")) {
			modeFlag = 0x02;
		} else if (algs[1].equalsIgnoreCase("OFB")) {
			modeFlag = 0x03;
		} else {
			Logger.appendError("pattern=<%s> not supported",pattern);
			throw new TAException("pattern=<%s> not supported",pattern);
		}

		byte indata[] = null;
		if (algs[2].equalsIgnoreCase("NOPADDING")) {
			// The data is cloned so the array sent is never the caller's.
			indata=data.clone();
		} else if (algs[2].equalsIgnoreCase("PKCS5Padding") || algs[2].equalsIgnoreCase("PKCS5")) {
			indata=Padding.PKCS5Padding(data,blockSize);
		} else if (algs[2].equalsIgnoreCase("ANSIX923Padding") || algs[2].equalsIgnoreCase("ANSIX923")) {
			indata=Padding.ANSIX923Padding(data,blockSize);
		} else if (algs[2].equalsIgnoreCase("ISO9797-1") || algs[2].equalsIgnoreCase("ISO9797-1Padding")) {
			indata=Padding.ISO9797PaddingMethod1(data,blockSize);
		} else if (algs[2].equalsIgnoreCase("ISO9797-2") || algs[2].equalsIgnoreCase("ISO9797-2Padding")) {
			indata=Padding.ISO9797PaddingMethod2(data,blockSize);
		} else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}

		Bytes bytes=null;
		// An Integer key is a key index held by the device. A byte[] key is sent by value, marked
		// by an index of 0 and followed by keyType and its length.
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(algFlag),
					Forms.bytes_Bits32(indata.length),
					indata,
                    modeFlag == 0 ? new byte[0] : iv);
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(algFlag),
					Forms.bytes_Bits32(indata.length),
					indata,
                    modeFlag == 0 ? new byte[0] : iv);
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmEncrypt.checkResponse(rsp);
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}

		bytes=new Bytes(rsp);
		// Skips the 4-byte field ahead of the output length.
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();
		byte[] out=bytes.ReadByteArray(outlen);
		// In modes other than ECB the device returns the updated IV after the output. It must
		// match the caller's IV length and is written back into that array, so the caller's IV
		// changes after each call.
		if(modeFlag != 0){
			int ivlen=bytes.Read32Bits();
			byte[] riv=bytes.ReadByteArray(ivlen);
			if(riv.length!=iv.length){
				Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,String.format("Length of new IV is <%d> no equal to input length=<%d>",ivlen,iv.length));
				throw new TAException(ErrorCodes.FRMERR_UNKNOWN,String.format("Length of new IV is <%d> no equal to input length=<%d>",ivlen,iv.length));
			}
			System.arraycopy(riv,0,iv,0,ivlen);
		}
		return out;
	}

	/**
	 * Lower-level form: the mode and algorithm flags are passed as numbers and no padding is
	 * applied. For modes 1, 2, 3 and 5 the IV is appended after the data.
	 */
	public byte[] encrypt(int modeFlag, Object key, int keyType,int algFlag, byte[] data,byte[] iv) throws TAException{
		
		Bytes bytes=null;
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(algFlag),
					Forms.bytes_Bits32(data.length),
					data);
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(algFlag),
					Forms.bytes_Bits32(data.length),
					data);
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

		// The IV goes last and has no length prefix, so the device gets exactly as many bytes as
		// the caller passes.
		if(modeFlag==1||modeFlag==2||modeFlag==3||modeFlag==5){
			if(iv==null){
				Logger.appendError("Value of Parameter iv Faild. Must Not Null");
				throw new TAException("Value of Parameter iv Faild. Must Not Null");
			}
			bytes.writeBytes(iv);
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmEncrypt.checkResponse(rsp);
		byte[] ret = null;
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}

		bytes=new Bytes(rsp);
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();
		ret=bytes.ReadByteArray(outlen);
		return ret;
	}

	/**
	 * 对称加密，支持多模式、多算法
	 * @param encode         加解密模式：0 :ECB模式 1:CBC模式 2:CFB模式 3:OFB模式 4:STREAM模式 5:EEA3模式 9：XTS模式
	 * @param key            密钥或密钥索引编号
	 * @param keyType        密钥类型，仅在 key 传入密钥值时使用
	 * @param algFlag        算法标识
     *                       0：DES 1: DES128 2: DES192 3: AES128 4: AES192 5：AES256 6：SM1 7：SM4 9：RC4 10：ZUC
	 *                       12：RC5 13：RC6
	 * @param inputData      数据源
	 * @param iv             初始化向量
	 */
	public byte[] encryptEx(int encode, Object key, int keyType ,int algFlag, Object sessionKey,int sessionKeyType,int sessionAlgFlag,int rotationsNumber,byte[] inputData, byte[] iv) throws TAException{
		
		// Mode and algorithm must match: STREAM (4) only with RC4 (9), EEA3 (5) only with ZUC
		// (10), XTS (9) only with AES128 (3) or AES256 (5).
		if(encode==4 && algFlag != 9){
			Logger.appendError("STREAM模式仅适用于 RC4 算法");
			throw new TAException("STREAM模式仅适用于 RC4 算法");
		}
		if(encode==5 && algFlag != 10){
			Logger.appendError("EEA3模式仅适用于 ZUC 算法");
			throw new TAException("EEA3模式仅适用于 ZUC 算法");
		}

        if(encode==9 && (algFlag != 3 && algFlag != 5)){
            Logger.appendError("XTS模式仅适用于 AES128 和 AES256");
            throw new TAException("XTS模式仅适用于 AES128 和 AES256");
        }
		
		Bytes bytes=null;

		// An indexed key sends only the index before algFlag. A key given by value adds the 0
		// marker, keyType, its length and its bytes.
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(encode),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(algFlag));
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(encode),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(algFlag));
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

        // XTS needs a second key. It is written right after the first key, using the same
        // index-or-value layout. A session key given by value also carries its own algorithm flag.
        if(encode==9){
        	if(sessionKey instanceof Integer){
                bytes.write32Bit((Integer) sessionKey);
            }else if(sessionKey instanceof byte[]){
                bytes.write32Bit(0);
                bytes.write32Bit(sessionKeyType);
                byte[] tempKey = (byte[]) sessionKey;
                bytes.write32Bit(tempKey.length);
                bytes.writeBytes(tempKey);
                bytes.write32Bit(sessionAlgFlag);
            }else{
                Logger.appendError("Value of Parameter key Faild");
                throw new TAException("Value of Parameter key Faild");
            }
        }

		// Flags 12 to 15 take a rounds field, written after the keys and before the data length.
		// Only modes 0 to 3 are accepted for them.
		if(algFlag>=12 && algFlag<=15){
			if(encode>3){
				Logger.appendError("RC5、RC6 目前仅支持 ECB/CBC/CFB/OFB 模式");
				throw new TAException("RC5、RC6 目前仅支持 ECB/CBC/CFB/OFB 模式");
			}
			if(algFlag==12){
				// RC5 accepts 8, 12 or 16 rounds; every other value is rejected. Flags 13 to 15
				// accept only 20.
				if(rotationsNumber==8 || rotationsNumber==12 || rotationsNumber==16){
					bytes.write32Bit(rotationsNumber);
				}else{
					Logger.appendError("当为 RC5 时，rotationsNumber取值：8、12、16");
					throw new TAException("当为 RC5 时，rotationsNumber取值：8、12、16");
				}
			}else{
				if(rotationsNumber==20){
					bytes.write32Bit(rotationsNumber);
				}else{
					Logger.appendError("当为 RC6 时，rotationsNumber取值：20");
					throw new TAException("当为 RC6 时，rotationsNumber取值：20");
				}
			}
		}

		// Fields are written in sequence, so moving this write changes the message layout.
		bytes.write32Bit(inputData.length);
		bytes.writeBytes(inputData);

		// Modes 1, 2, 3, 5, 8 and 9 need an IV, appended last with no length prefix. Other modes
		// ignore iv, even if it is null.
		if(encode==1||encode==2||encode==3||encode==5||encode==8||encode==9){
			if(iv==null){
				Logger.appendError("Value of Parameter iv Faild. Must Not Null");
				throw new TAException("Value of Parameter iv Faild. Must Not Null");
			}
			bytes.writeBytes(iv);
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmEncrypt.checkResponse(rsp);
		byte[] ret = null;
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}
		
		bytes=new Bytes(rsp);
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();		
		ret=bytes.ReadByteArray(outlen);	
		return ret;
	}

	/**
	 * Mirror of the lower-level encrypt overload, sent as SymmDecrypt. It has the same field
	 * order, and the IV is required for modes 1, 2, 3 and 5.
	 */
	public byte[] decrypt(int modeFlag,Object key, int keyType,int algFlag, byte[] data,byte[] iv) throws TAException{
		Bytes bytes=null;
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(algFlag),
					Forms.bytes_Bits32(data.length),
					data);
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(algFlag),
					Forms.bytes_Bits32(data.length),
					data);
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

		if(modeFlag==1||modeFlag==2||modeFlag==3||modeFlag==5){
			if(iv==null){
				Logger.appendError("Value of Parameter iv Faild. Must Not Null");
				throw new TAException("Value of Parameter iv Faild. Must Not Null");
			}
			bytes.writeBytes(iv);
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmDecrypt.checkResponse(rsp);
		byte[] ret = null;
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}

		bytes=new Bytes(rsp);
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();
		ret=bytes.ReadByteArray(outlen);
		return ret;
	}
	
	/**
	 * 对称解密，支持多模式、多算法
	 * @param encode         加解密模式：0 :ECB模式 1:CBC模式 2:CFB模式 3:OFB模式 4:STREAM模式 5:EEA3模式 9：XTS模式
	 * @param key            密钥或密钥索引编号
	 * @param keyType        密钥类型，仅在 key 传入密钥值时使用
	 * @param algFlag        算法标识
     *                       0：DES 1: DES128 2: DES192 3: AES128 4: AES192 5：AES256 6：SM1 7：SM4 9：RC4 10：ZUC
	 *                       12：RC5 13：RC6
	 * @param inputData      数据源
	 * @param iv             初始化向量
	 */
	public byte[] decryptEx(int encode, Object key,int keyType, int algFlag, Object sessionKey,int sessionKeyType,int sessionAlgFlag,int rotationsNumber, byte[] inputData,byte[] iv) throws TAException{
		
		// Uses the same mode and algorithm pairing rules as encryptEx. Both methods must be kept
		// in step, because the request layouts are identical apart from the command.
		if(encode==4 && algFlag != 9){
			Logger.appendError("STREAM模式仅适用于 RC4 算法");
			throw new TAException("STREAM模式仅适用于 RC4 算法");
		}

		if(encode==5 && algFlag != 10){
			Logger.appendError("EEA3模式仅适用于 ZUC 算法");
			throw new TAException("EEA3模式仅适用于 ZUC 算法");
		}

		if(encode==9 && (algFlag != 3 && algFlag != 5)){
			Logger.appendError("XTS模式仅适用于 AES128 和 AES256");
			throw new TAException("XTS模式仅适用于 AES128 和 AES256");
		}
		
		Bytes bytes=null;
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(encode),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(algFlag));
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(encode),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(algFlag));
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

        // XTS second key, with the same layout as in encryptEx.
        if(encode==9){
            if(sessionKey instanceof Integer){
				bytes.write32Bit((Integer) sessionKey);
			}else if(sessionKey instanceof byte[]){
				bytes.write32Bit(0);
				bytes.write32Bit(sessionKeyType);
				byte[] tempKey = (byte[]) sessionKey;
				bytes.write32Bit(tempKey.length);
				bytes.writeBytes(tempKey);
				bytes.write32Bit(sessionAlgFlag);
			}else{
				Logger.appendError("Value of Parameter key Faild");
				throw new TAException("Value of Parameter key Faild");
			}
        }


		if(algFlag>=12 && algFlag<=15){
			if(encode>3){
				Logger.appendError("RC5、RC6 目前仅支持 ECB/CBC/CFB/OFB 模式");
				throw new TAException("RC5、RC6 目前仅支持 ECB/CBC/CFB/OFB 模式");
			}
			if(algFlag==12){
				if(rotationsNumber==8 || rotationsNumber==12 || rotationsNumber==16){
					bytes.write32Bit(rotationsNumber);
				}else{
					Logger.appendError("当为 RC5 时，rotationsNumber取值：8、12、16");
					throw new TAException("当为 RC5 时，rotationsNumber取值：8、12、16");
				}
			}else{
				if(rotationsNumber==20){
					bytes.write32Bit(rotationsNumber);
				}else{
					Logger.appendError("当为 RC6 时，rotationsNumber取值：20");
					throw new TAException("当为 RC6 时，rotationsNumber取值：20");
				}
			}
		}

		bytes.write32Bit(inputData.length);
		bytes.writeBytes(inputData);

		// This IV rule matches encryptEx. No updated IV is read back, so the caller's array is
		// left unchanged.
		if(encode==1||encode==2||encode==3||encode==5||encode==8||encode==9){
			if(iv==null){
				Logger.appendError("Value of Parameter iv Faild. Must Not Null");
				throw new TAException("Value of Parameter iv Faild. Must Not Null");
			}
			bytes.writeBytes(iv);
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmDecrypt.checkResponse(rsp);
		byte[] ret = null;
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}
		
		bytes=new Bytes(rsp);
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();		
		ret=bytes.ReadByteArray(outlen);	
		return ret;
	}


/*
 * Every operation follows the same steps: build a command with Driver.Commands, exchange it
 * through comm.buffSwap, check the status with checkResponse, and then parse the response. A
 * non-Ok status is logged with both buffers and thrown as a TAException.
 */

	@Override
	public byte[] decrypt(Object Key, int keyType, String patterns, byte[] INData, byte[] INOutIV)
			throws TAException {

		// The pattern is "ALG/MODE/PADDING", for example "SM4/CBC/PKCS5Padding", matched without
		// regard to case. Fewer than three parts is rejected, and parts after the third are
		// ignored.
		String[] cmds = patterns.toUpperCase().split("/");
		if (cmds.length < 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Not enough Algument in pattern=<%s>", patterns));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Not enough Algument in pattern=<%s>", patterns));
		}

		//Alglength
		int alg = 0x00;
		int blockSize = 0;
		// blockSize drives only the padding step: 16 for SM4, AES and SM1, and 8 for the DES
		// names.
		if ( cmds[0].equalsIgnoreCase("SM4"))
		{
			alg = 0x07;
			blockSize = 16;
		}
		else if ( cmds[0].equalsIgnoreCase("DES") ||
				cmds[0].equalsIgnoreCase("DES64"))
		{
			alg = 0x00;
			blockSize = 8;
		}

		else if ( cmds[0].equalsIgnoreCase("DES128") )
		{
			alg = 0x01;
			blockSize = 8;
		}
		else if ( cmds[0].equalsIgnoreCase("DES192"))
		{
			alg = 0x02;
			blockSize = 8;
		}
		else if ( cmds[0].equalsIgnoreCase("AES")||
				cmds[0].equalsIgnoreCase("AES128"))
		{
			alg = 0x03;
			blockSize = 16;
		}
		else if ( cmds[0].equalsIgnoreCase("AES192"))
		{
			alg = 0x04;
			blockSize = 16;
		}
		else if ( cmds[0].equalsIgnoreCase("AES256"))
		{
			alg = 0x05;
			blockSize = 16;
		}
		else if ( cmds[0].equalsIgnoreCase("SM1"))
		{
			alg = 0x06;
			blockSize = 16;
		}
		else {
			Logger.appendError("pattern=<%s> not supported", patterns);
			throw new TAException("pattern=<%s> not supported", patterns);
		}

		//Mode
		int Mode = 0x00;

		if ( cmds[1].equalsIgnoreCase("ECB") )
		{
			Mode = 0x00;
		}
		else if ( cmds[1].equalsIgnoreCase("CBC"))
		{
			Mode = 0x01;
		}
		else if ( cmds[1].equalsIgnoreCase("CFB"))
		{
			Mode = 0x02;
		}
		else if ( cmds[1].equalsIgnoreCase("OFB"))
		{
			Mode = 0x03;
		}
		else {
			Logger.appendError("pattern=<%s> not supported", patterns);
			throw new TAException("pattern=<%s> not supported", patterns);
		}

		Bytes bytes=null;
		// The type of Key sets the request layout. An Integer is sent as a key index, a byte[] is
		// sent inline with its length, and any other type is rejected.
		if(Key instanceof Integer)
		{
			int udKeyID=(Integer)Key;

			// ECB (Mode 0) sends an empty IV field. Every other mode sends INOutIV, which must
			// then be non-null.
			bytes=Driver.Commands.SymmDecrypt.packageBuffer(
				Forms.bytes_Bits32(Mode),
				Forms.bytes_Bits32(udKeyID),
				Forms.bytes_Bits32(alg),
				Forms.bytes_Bits32(INData.length),
				INData,
				Mode==0 ? new byte[0] : INOutIV
				);

		}else if(Key instanceof byte[]){
			byte[] udkeyData=(byte[])Key;
			bytes=Driver.Commands.SymmDecrypt.packageBuffer(
				Forms.bytes_Bits32(Mode),
				Forms.bytes_Bits32(0),
				Forms.bytes_Bits32(2),
				Forms.bytes_Bits32(udkeyData.length),
				udkeyData,
				Forms.bytes_Bits32(alg),
				Forms.bytes_Bits32(INData.length),
				INData,
				Mode==0?new byte[0]:INOutIV
				);
		}else {
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.SymmDecrypt.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		// The first 4 bytes of the response are skipped. After that each field is a 32-bit length
		// followed by that many bytes, read in the order the device writes them.
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();

		byte[] out=bytes.ReadByteArray(outlen);

		// Non-ECB responses carry an IV after the data. It is written into INOutIV in place, so
		// the caller's array holds the device's IV after a successful call.
		if(Mode!=0) {
			int ivlen=bytes.Read32Bits();
			byte[] riv=bytes.ReadByteArray(ivlen);

			// The returned IV must have exactly the caller's IV length. On a mismatch the call
			// throws before copying, so INOutIV keeps its old contents.
			if(riv.length != INOutIV.length ) {
				Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
						String.format("Length of new IV is <%d> no equal to input length=<%d>",
						ivlen, INOutIV.length));
				throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
						String.format("Length of new IV is <%d> no equal to input length=<%d>",
						ivlen, INOutIV.length));
			}

			System.arraycopy(riv, 0, INOutIV, 0, ivlen);

		}

		// Padding named in the pattern is removed from the plaintext the device returns.
		// NOPADDING returns a copy.
		byte[] outdata=null;
		if ( cmds[2].equalsIgnoreCase("NOPADDING")) {
			outdata=out.clone();
		}else if ( cmds[2].equalsIgnoreCase("PKCS5Padding") ||
				cmds[2].equalsIgnoreCase("PKCS5") ) {
			outdata=Padding.PKCS5UnPadding(out, blockSize);
		}else if ( cmds[2].equalsIgnoreCase("ANSIX923Padding") ||
				cmds[2].equalsIgnoreCase("ANSIX923")) {
			outdata=Padding.ANSIX923UnPadding(out, blockSize);
		}else if ( cmds[2].equalsIgnoreCase("ISO9797-1") ||
				cmds[2].equalsIgnoreCase("ISO9797-1Padding")) {
			outdata=Padding.ISO9797UnPaddingMethod1(out, blockSize);
		}else if ( cmds[2].equalsIgnoreCase("ISO9797-2") ||
				cmds[2].equalsIgnoreCase("ISO9797-2Padding")) {
			outdata=Padding.ISO9797UnPaddingMethod2(out, blockSize);
		}else {
			Logger.appendError("pattern=<%s> not supported", patterns);
			throw new TAException("pattern=<%s> not supported", patterns);
		}

		return outdata;

	}

	@Override
	public boolean importSymmKeyWithPlaintext(int KeyIndex, String keyInfo,
			String label, int KeyLength, byte[] INKey) throws TAException {

		int alg=-1;


		// The key length must equal KeyLength exactly, since KeyLength is sent as the length field
		// in front of the key bytes.
		if( INKey.length!=KeyLength)
		{
			Logger.appendError("Value of Parameter key Faild. not Match keyLength<%d>",KeyLength);
			throw new TAException("Value of Parameter key Faild. not Match keyLength<%d>",KeyLength);
		}

		if ( keyInfo.equalsIgnoreCase("SM4") ) {
			alg = 0x07;
		}else  if ( keyInfo.equalsIgnoreCase("DES") || keyInfo.equalsIgnoreCase("DES64") ) {
			alg = 0x00;
		}else if ( keyInfo.equalsIgnoreCase("DES128") ) {
			alg = 0x01;
		}else if ( keyInfo.equalsIgnoreCase("DES192") ) {
			alg = 0x02;
		}else if ( keyInfo.equalsIgnoreCase("AES") || keyInfo.equalsIgnoreCase("AES128") ) {
			alg = 0x03;
		}else if ( keyInfo.equalsIgnoreCase("AES192") ) {
			alg = 0x04;
		}else if ( keyInfo.equalsIgnoreCase("AES256") ) {
			alg = 0x05;
		}else if ( keyInfo.equalsIgnoreCase("SM1") ) {
			alg = 0x06;
		}else {
			Logger.appendError("keyFlag=<%s> not supported",keyInfo);
			throw new TAException("keyFlag=<%s> not supported",keyInfo);
		}

		Bytes bytes = null;

		// label is encoded with the platform default charset, and its length field counts bytes,
		// not characters.
		bytes = Driver.Commands.importKeyByData.packageBuffer(
			Forms.bytes_Bits32(KeyIndex),
			Forms.bytes_Bits32(alg),
			Forms.bytes_Bits32(label.getBytes().length),
			label.getBytes(),
			Forms.bytes_Bits32(KeyLength),
			INKey
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.importKeyByData.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			// 报文含明文密钥，只记录长度
			Logger.appendDebug("Message length %d", msg.length);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}


		if ( rv == 0 )
			return true;
		else 
			return false;

	}

	@Override
	public byte[] decryptByOriSessionKey(byte[] inSessionKey, String pattern, byte[] INData, byte[] INOutIV)
			throws TAException {

		byte[] out=null;

		// This uses the same pattern format as decrypt, but INData is sent as given. Padding is
		// removed from the device output afterwards, which is the only use of blockSize here.
		String[] cmds = pattern.toUpperCase().split("/");
		if (cmds.length < 3) {
			Logger.appendError("Not enough Algument in pattern=<%s>", pattern);
			throw new TAException("Not enough Algument in pattern=<%s>", pattern);
		}

		//Alglength
		int alg = 0x00;
		int blockSize = 0;
		if ( cmds[0].equalsIgnoreCase("SM4") ) {
			alg = 0x07;
			blockSize = 16;
		}else if ( cmds[0].equalsIgnoreCase("DESede") ||
				cmds[0].equalsIgnoreCase("DES128") ) {
			alg = 0x01;
			blockSize = 8;
		}else if ( cmds[0].equalsIgnoreCase("DES192") ) {
			alg = 0x02;
			blockSize = 8;
		}else if ( cmds[0].equalsIgnoreCase("AES") ||
				cmds[0].equalsIgnoreCase("AES128") ) {
			alg = 0x03;
			blockSize = 16;
		}else if ( cmds[0].equalsIgnoreCase("AES192") ) {
			alg = 0x04;
			blockSize = 16;
		}else if ( cmds[0].equalsIgnoreCase("AES256") ) {
			alg = 0x05;
			blockSize = 16;
		}else if ( cmds[0].equalsIgnoreCase("SM1") ) {
			alg = 0x06;
			blockSize = 16;
		}else{
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}


		//Mode
		int Mode = 0x00;

		if ( cmds[1].equalsIgnoreCase("ECB") ) {
			Mode = 0x00;
		}else if ( cmds[1].equalsIgnoreCase("CBC") ) {
			Mode = 0x01;
		}else if ( cmds[1].equalsIgnoreCase("CFB") ) {
			Mode = 0x02;
		}else if ( cmds[1].equalsIgnoreCase("OFB") ) {
			Mode = 0x03;
		}else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}


		Bytes bytes = Driver.Commands.SymmDecrypt.packageBuffer(
			Forms.bytes_Bits32(Mode),
			Forms.bytes_Bits32(0),
			Forms.bytes_Bits32(1),
			Forms.bytes_Bits32(inSessionKey.length),
			inSessionKey,
			Forms.bytes_Bits32(alg),
			Forms.bytes_Bits32(INData.length),
			INData,
			Mode==0 ? new byte[0] : INOutIV
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.SymmDecrypt.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();

		out=bytes.ReadByteArray(outlen);

		// Padding named in the pattern is removed from the plaintext the device returns. NOPADDING
		// returns a copy.
		byte[] outdata=null;
		if(cmds[2].equalsIgnoreCase("NOPADDING")) {
			outdata=out.clone();

		}else if(cmds[2].equalsIgnoreCase("PKCS5Padding") ||
				cmds[2].equalsIgnoreCase("PKCS5")) {
			outdata=Padding.PKCS5UnPadding(out, blockSize);

		}else if(cmds[2].equalsIgnoreCase("ANSIX923Padding") ||
				cmds[2].equalsIgnoreCase("ANSIX923")) {
			outdata=Padding.ANSIX923UnPadding(out, blockSize);

		}else if(cmds[2].equalsIgnoreCase("ISO9797-1") ||
				cmds[2].equalsIgnoreCase("ISO9797-1Padding")) {
			outdata=Padding.ISO9797UnPaddingMethod1(out, blockSize);

		}else if(cmds[2].equalsIgnoreCase("ISO9797-2") ||
				cmds[2].equalsIgnoreCase("ISO9797-2Padding")) {
			outdata=Padding.ISO9797UnPaddingMethod2(out, blockSize);
		}else {
			Logger.appendError("pattern=<%s> not supported", pattern);
			throw new TAException("pattern=<%s> not supported", pattern);
		}

		return outdata;
	}

	@Override
	public ArrayList<byte[]> ExportEncPublicKey(int index, int keytype) throws TAException{

		// Only keytype 0 to 2 is accepted. Anything else is rejected before any device exchange.
		if ( keytype < 0 || keytype > 2) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value of keytype");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value of keytype");
		}

		Bytes bytes = Driver.Commands.GetSm2PublicKey.packageBuffer(
			Forms.bytes_Bits32(index),
			Forms.bytes_Bits32(keytype)
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.GetSm2PublicKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		int publickeyXLength=bytes.Read32Bits();
		byte[] publickeyX=bytes.ReadByteArray(publickeyXLength);

		int publickeyYLength=bytes.Read32Bits();
		byte[] publickeyY=bytes.ReadByteArray(publickeyYLength);	

		// This unnamed 32-bit field between Y and the label length is read and discarded, so the
		// next reads start at the label length.
		bytes.Read32Bits();
		int keyLabelLength=bytes.Read32Bits();
		byte[] keyLabel=bytes.ReadByteArray(keyLabelLength);


		// The public key is returned as X followed by Y. For example, two 32-byte coordinates give
		// a 64-byte array. The result list holds the key at index 0 and the label at index 1.
		byte[] publickey=new byte[publickeyXLength+publickeyYLength];

		System.arraycopy(publickeyX, 0, publickey, 0,publickeyXLength);
		System.arraycopy(publickeyY, 0, publickey, publickeyXLength, publickeyYLength);

		ArrayList<byte[]> result=new ArrayList<byte[]>();
		result.add(publickey);
		result.add(keyLabel);

		return result;

	}
	@Override
	public ArrayList<byte[]> exportRSAPublicKey(int index, int keytype)
			throws TAException, IOException {

		if ( keytype < 0 || keytype > 2) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value of keytype");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value of keytype");
		}

		Bytes bytes = Driver.Commands.GetRsaPublicKey.packageBuffer(
			Forms.bytes_Bits32(index),
			Forms.bytes_Bits32(keytype)
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.GetRsaPublicKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		int publickeyNLength=bytes.Read32Bits();

		byte[] publickeyN=bytes.ReadByteArray(publickeyNLength);

		int publickeyELength=bytes.Read32Bits();

		byte[] publickeyE=bytes.ReadByteArray(publickeyELength);

		int labelLength=bytes.Read32Bits();
		byte[] label=bytes.ReadByteArray(labelLength);

		byte[] publicDer=RasKeyUtils.encodeRsaPublicKey(publickeyN, publickeyE);

		// The result list holds the encoded key at index 0 and the label at index 1, the same
		// order as ExportEncPublicKey.
		ArrayList<byte[]> result=new ArrayList<byte[]>();
		result.add(publicDer);
		result.add(label);

		return result;

	}

	@Override
	public byte[] SM2PrivateKeySignCalculate(int index, byte[] data) throws TAException{

		byte[] userId = new byte[0];

		// Null data is signed as an empty message rather than rejected.
		if(data == null) {
			data = new byte[0];
		}

		Bytes bytes = Driver.Commands.SignWithSM2PrivateKey.packageBuffer(
			String.format("2007%04d", userId.length));

		bytes.writeBytes(userId);

		bytes.writeString(";%04d", data.length);

		bytes.writeBytes(data);

		// The request is text: "2007" and the 4-digit user ID length, then ";" with the 4-digit
		// data length and the data, then ";K" with the 4-digit index and a trailing "0". For
		// example, 5 data bytes at index 12 give "20070000;0005<data>;K00120". %04d only pads; a
		// length or index above 9999 makes the field wider than 4 digits.
		bytes.writeString(";K%04d", index);

		bytes.writeString("0");

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.SignWithSM2PrivateKey.checkResponse(rsp);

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

	@Override
	public byte[] SM2PublicKeyEnc(byte[] Publickey, byte[] data) throws TAException{

		// Null data returns null without contacting the device. A null key is treated as a
		// parameter error.
		if(data==null)
		{
			return null;
		}

		if (Publickey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value publicKeyDer=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value publicKeyDer=<null>");
		}

		// the key is taken as raw X||Y coordinates
		byte[] pubkey=Publickey;

		// Publickey must hold at least 64 bytes. The first 32 are X and the next 32 are Y, and any
		// bytes after 64 are ignored. A shorter array makes arraycopy throw
		// IndexOutOfBoundsException before anything is sent.
		byte[] pubx=new byte[32];
		byte[] puby=new byte[32];

		java.lang.System.arraycopy(pubkey, 0, pubx, 0, pubx.length);
		java.lang.System.arraycopy(pubkey, pubx.length, puby, 0, puby.length);

		Bytes bytes = Driver.Commands.EncryptEccPublic.packageBuffer(
			Forms.bytes_Bits16(0x07),
			Forms.bytes_Bits32(0),
			Forms.bytes_Bits32(pubx.length),
			pubx,
			Forms.bytes_Bits32(puby.length),
			puby,
			Forms.bytes_Bits32(data.length),
			data			
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.EncryptEccPublic.checkResponse(rsp);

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

/*
 * Hardware library for the SJJ1507 device. Builds device requests for
 * symmetric encryption, hashing, SM2 signing and key retrieval, sends them,
 * and parses the replies.
 */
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
				// 报文含私钥，只记录长度
				Logger.appendDebug("Message length %d", msg.length);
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

		byte[] pubx = new byte[32];
		byte[] puby = new byte[32];
		// As in the other verify forms, the last 64 bytes of the key hold X and then Y, so any
		// encoding header is skipped. The array must hold at least 64 bytes or arraycopy throws.
		int start = publicKeyDer.length - 64;
		System.arraycopy(publicKeyDer, start, pubx, 0, pubx.length);
		System.arraycopy(publicKeyDer, start + pubx.length, puby, 0, puby.length);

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
		byte[] DMKCheck = null;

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

		DMKCheck = b.ReadByteArray(8);
		result.append(Forms.byteToHexString(DMKCheck));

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


/*
 * Packs each command message, swaps it with the device through comm, and turns any status other
 * than Ok into a logged TAException.
 */
	/**
	 * 从文件中指定偏移读取指定长度的数据
	 * 
	 * @param fileName
	 *            文件名
	 * @param offset
	 *            读取的偏移
	 * @param len
	 *            读取的数据长度
	 * @return 读取的数据
	 * @throws TAException
	 */
	public byte[] readFile(String fileName, int offset, int len) throws TAException {

		// This limit counts characters, not encoded bytes. Unlike the byte[] overload, len and
		// offset are not bounded here.
		if (fileName.length() > 128) {
			Logger.appendError("the Length of fileName Faile.<%d>", fileName.length());

			throw new TAException("the Length of fileName Faile.<%d>", fileName.length());

		}

		Bytes bytes = null;
		// 长度前缀取文件名编码后的字节数
		byte[] name = fileName.getBytes();
		// 设置Message
		bytes = Driver.Commands.ReadFile.packageBuffer(Forms.bytes_Bits32(name.length));
		bytes.appendBuffer(name);
		bytes.write32Bit(offset);
		bytes.write32Bit(len);

		// 发送并接收
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查错误
		int rv = 0;

		rv = Driver.Commands.ReadFile.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		// Parsing starts after the first four bytes of the response. The next 32-bit field is read
		// and discarded. The content is everything that remains, so its length is not checked
		// against len.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		bytes.Read32Bits();
		return bytes.ReadByteArray();

	}

	/**
	 * 创建指定长度文件
	 * 
	 * @param fileName
	 *            文件名
	 * @param fileLen
	 *            指定文件长度
	 * @return 成功时返回true
	 * @throws TAException
	 */
	public  boolean createFile(byte[] fileName, int fileLen) throws TAException {

		if (fileName == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
		}

		// 128 + 3 allows names of up to 131 bytes. A length of exactly 131 passes.
		if (fileName.length > 128 + 3) {
			Logger.appendError("The Length of fileName Faile.<%d>", fileName.length);

			throw new TAException("The Length of fileName Faile.<%d>", fileName.length);

		}

		// The bound is inclusive, so 8192 is accepted.
		if (fileLen > 8192) {
			Logger.appendError("The parameter of fileLen Faile.<%d>", fileLen);

			throw new TAException("The parameter of fileLen Faile.<%d>", fileLen);

		}

		Bytes bytes = null;

		// 设置Message
		bytes = Driver.Commands.CreateFile.packageBuffer(Forms.bytes_Bits32(fileName.length));
		bytes.writeBytes(fileName);
		bytes.write32Bit(fileLen);

		// 发送并接收
		byte[] msg = bytes.getBytes();

		// The result holds one Ret per device that was addressed. Reads use buffSwap instead and
		// talk to a single device.
		ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

		int rspsSize = rets.size();

		// put Error response
		ArrayList<String> socketError = new ArrayList<String>();

		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();

			// A one-byte response holding 100 marks a device that could not be reached. It is
			// recorded, and the other devices are still checked.
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
				continue;
			}
			// 检查错误
			int rv = 0;

			rv = Driver.Commands.CreateFile.checkResponse(rsp);

			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());
				Logger.appendDebug(ret.getName() + " Message %s", msg);
				Logger.appendDebug(ret.getName() + " Response %s", rsp);

				socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());

				continue;
			}

		}
		// Errors from every device are collected before throwing, so the message names each
		// failing device. Devices that answered Ok have already created the file.
		if (socketError.size() != 0) {
			throw new TAException(socketError.toString());
		}
		return true;
	}

	/**
	 * 向文件中指定偏移写入指定长度的数据
	 * 
	 * @param fileName
	 *            文件名
	 * @param offset
	 *            写入的偏移
	 * @param data
	 *            写入的数据
	 * @return 成功时返回true
	 * @throws TAException
	 */
	public  boolean writeFile(byte[] fileName, int offset, byte[] data)
			throws TAException {

		if (fileName == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
		}
		if (data == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value data=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value data=<null>");
		}
		if (fileName.length > 128 + 3) {
			Logger.appendError("The Length of fileName Faile.<%d>", fileName.length);

			throw new TAException("The Length of fileName Faile.<%d>", fileName.length);

		}

		// Both bounds are inclusive: 4096 bytes of data and an offset of 4096 are accepted.
		if (data.length > 4 * 1024) {
			Logger.appendError("The Length of data Faile.<%d>", data.length);

			throw new TAException("The Length of data Faile.<%d>", data.length);

		}
		if (offset > 4 * 1024) {

			Logger.appendError("The parameter of offest Faile.<%d>", offset);

			throw new TAException("The parameter of offest Faile.<%d>", offset);

		}
		Bytes bytes = null;

		// 设置Message
		bytes = Driver.Commands.WriteFile.packageBuffer(Forms.bytes_Bits32(fileName.length));
		bytes.writeBytes(fileName);
		bytes.write32Bit(offset);
		// The data length is written as its own 32-bit field ahead of the data. The device reads
		// the payload length from it, not from the message size.
		bytes.write32Bit(data.length);
		bytes.writeBytes(data);

		// 发送并接收
		byte[] msg = bytes.getBytes();

		ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

		int rspsSize = rets.size();

		// put Error response
		ArrayList<String> socketError = new ArrayList<String>();

		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();

			// Same single-byte socket-error marker as in createFile.
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
				continue;
			}
			// 检查错误
			int rv = 0;

			rv = Driver.Commands.WriteFile.checkResponse(rsp);

			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());
				Logger.appendDebug(ret.getName() + " Message %s", msg);
				Logger.appendDebug(ret.getName() + " Response %s", rsp);

				socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());

				continue;
			}

		}
		// A thrown exception does not undo the write on devices that reported Ok.
		if (socketError.size() != 0) {
			throw new TAException(socketError.toString());
		}
		return true;
	}

	/**
	 * 从文件中指定偏移读取指定长度的数据，可循环调用读区指定大小的数据
	 * 
	 * @param fileName
	 *            文件名
	 * @param offset
	 *            读取的偏移
	 * @param len
	 *            读取的数据长度
	 * @return 读取的数据
	 * @throws TAException
	 */
	public  byte[] readFile(byte[] fileName, int offset, int len)
			throws TAException {

		if (fileName == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
		}
		if (fileName.length > 3 + 128) {
			Logger.appendError("The Length of fileName Faile.<%d>", fileName.length);

			throw new TAException("The Length of fileName Faile.<%d>", fileName.length);

		}

		// The bounds are inclusive, 4096 each. Larger files are read by calling repeatedly with
		// advancing offsets.
		if (len > 4 * 1024) {

			Logger.appendError("The parameter of len Faile.<%d>", len);

			throw new TAException("The parameter of len Faile.<%d>", len);

		}
		if (offset > 4 * 1024) {

			Logger.appendError("The parameter of offest Faile.<%d>", offset);

			throw new TAException("The parameter of offest Faile.<%d>", offset);

		}

		Bytes bytes = null;
		// 设置Message
		bytes = Driver.Commands.ReadFile.packageBuffer(Forms.bytes_Bits32(fileName.length));

		bytes.writeBytes(fileName);
		bytes.write32Bit(offset);
		bytes.write32Bit(len);

		// 发送并接收
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查错误
		int rv = 0;

		rv = Driver.Commands.ReadFile.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		bytes.Read32Bits();
		return bytes.ReadByteArray();

	}

	/**
	 * 删除指定文件
	 * 
	 * @param fileName
	 *            需要删除的文件名
	 * @return 成功时返回true
	 * @throws TAException
	 */
	public  boolean deleteFile(byte[] fileName) throws TAException {
		if (fileName == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
		}

		if (fileName.length > 128 + 3) {
			Logger.appendError("the Length of fileName Faile.<%d>", fileName.length);

			throw new TAException("the Length of fileName Faile.<%d>", fileName.length);

		}
		Bytes bytes = null;
		// 设置Message
		bytes = Driver.Commands.DeleteFile.packageBuffer(Forms.bytes_Bits32(fileName.length));
		bytes.writeBytes(fileName);

		// 发送并接收
		byte[] msg = bytes.getBytes();

		ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

		int rspsSize = rets.size();

		// put Error response
		ArrayList<String> socketError = new ArrayList<String>();

		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();

			// Same single-byte socket-error marker as in createFile.
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
				continue;
			}
			// 检查错误
			int rv = 0;

			rv = Driver.Commands.DeleteFile.checkResponse(rsp);

			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());
				Logger.appendDebug(ret.getName() + " Message %s", msg);
				Logger.appendDebug(ret.getName() + " Response %s", rsp);

				socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());

				continue;
			}

		}
		// Devices that reported Ok have already deleted the file when this throws.
		if (socketError.size() != 0) {
			throw new TAException(socketError.toString());
		}
		return true;

	}

	/**
	 * 将明文对称密钥写入硬件
	 * 
	 * @param index
	 *            密钥安装位置
	 * @param alg
	 *            算法
	 * @param tag
	 *            密钥标签
	 * @param key
	 *            需要安装的密钥
	 * @throws TAException
	 */
	public  void importSymmetricKey(int index, int alg, byte[] tag, byte[] key)
			throws TAException {

		// Field order is index, alg, tag length, tag, key length, key. A null tag or key fails
		// before anything is sent.
		Bytes bytes = Driver.Commands.ImportSymmetricKey.packageBuffer(Forms.bytes_Bits32(index));

		bytes.appendBuffer(Forms.bytes_Bits32(alg));
		bytes.appendBuffer(Forms.bytes_Bits32(tag.length));
		bytes.appendBuffer(tag);
		bytes.appendBuffer(Forms.bytes_Bits32(key.length));
		bytes.appendBuffer(key);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.ImportSymmetricKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			// 报文含明文密钥，只记录长度
			Logger.appendDebug("Message length %d", msg.length);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

	}

	/**
	 * 硬件内部SM2密钥解密
	 * 
	 * @param keytype
	 *            密钥类型
	 * @param keyindex
	 *            密钥索引
	 * @param data
	 *            待解密数据
	 * @return 解密后的数据
	 * @throws TAException
	 */
	public byte[] DecSm2Private(int keytype, int keyindex, byte[] data)
			throws TAException {

		// 解密前打包待解密数据
		Bytes bytes = Driver.Commands.DecSm2Private.packageBuffer(Forms.bytes_Bits32(7), Forms.bytes_Bits32(keytype),
				Forms.bytes_Bits32(keyindex), Forms.bytes_Bits32(data.length), data);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查加密机响应
		int rv = 0;
		rv = Driver.Commands.DecSm2Private.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// Output is length-prefixed here, unlike readFile, which takes the rest of the buffer.
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);
		return out;
	}

	/**
	 * SM2私钥解密，可使用硬件密钥索引或外部密钥
	 * 
	 * @param keytype
	 *            密钥类型
	 * @param sm2PrivateKey
	 *            （integer类型 |byte[]） sm2PrivateKey 是int 时 为硬件密钥索引值
	 *            是byte[]时为外部密钥
	 * @param data
	 *            待解密数据
	 * @return 解密后的数据
	 * @throws TAException
	 */
	public byte[] DecSm2PrivateEx(int keytype, Object sm2PrivateKey, byte[] data)
			throws TAException {

		Bytes bytes = null;
		if (data == null) {
			Logger.appendError("Value of parameter data=<null> Invalid");
			throw new TAException("Value of parameter data=<null> Invalid");
		}

		// 解密前打包待解密数据
		if (sm2PrivateKey instanceof Integer) {

			// The leading constant 7 is the same in both key forms. Only the key fields differ.
			bytes = Driver.Commands.DecSm2Private.packageBuffer(Forms.bytes_Bits32(7), Forms.bytes_Bits32(keytype),
					Forms.bytes_Bits32((Integer) sm2PrivateKey), Forms.bytes_Bits32(data.length), data);

		} else if (sm2PrivateKey instanceof byte[]) {

			// 外部密钥：索引写0，随后写入密钥长度和密钥
			bytes = Driver.Commands.DecSm2Private.packageBuffer(Forms.bytes_Bits32(7), Forms.bytes_Bits32(keytype),
					Forms.bytes_Bits32(0), Forms.bytes_Bits32(((byte[]) sm2PrivateKey).length));
			// An external key carries its own 32-bit length ahead of it, and then the data length
			// and data follow.
			bytes.writeBytes((byte[]) sm2PrivateKey);
			bytes.write32Bit(data.length);
			bytes.writeBytes(data);

		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查加密机响应
		int rv = 0;
		rv = Driver.Commands.DecSm2Private.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			// 报文含私钥，只记录长度
			Logger.appendDebug("Message length %d", msg.length);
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
	 * 
	 * 导出RSA密钥对密钥
	 * 
	 * @param AlgorithmModel
	 *            算法
	 * @param keyType
	 *            密钥类型
	 * @param key
	 *            加密密钥
	 * @param level
	 *            级别，非0时附加levelData
	 * @param levelData
	 *            level非0时写入的数据
	 * @param indexFlag
	 *            'K' 时以K加4位写入密钥序号，否则以2位写入
	 * @param index
	 *            密钥序号，为99或9999时附加rsakey
	 * @param rsakey
	 *            RSA密钥，为DER-hex格式，index为99或9999时写入
	 * @param extensionFlag
	 *            P代表填充扩展，若无填充代表不扩展
	 * @param PADFlag
	 *            RSA填充模式
	 * @param mode
	 *            导出模式
	 * @param iv
	 *            extensionFlag为P且AlgorithmModel为1时写入
	 * 
	 * @return mode==0 或 mode==2时，ret.get("pubKey")为DER格式的RSA公钥 mode==1时，ret.get("m")为系数
	 *         ret.get("e")为指数 mode==0 或 mode==1时含私钥分量d、p、Q、dP、dQ、qInv
	 *         mode==2时，ret.get("prikey")为私钥
	 * @throws TAException
	 */
	public Map<String, byte[]> exportRSA(int AlgorithmModel, int keyType, String key, int level, String levelData,
			char indexFlag, int index, byte[] rsakey, char extensionFlag, int PADFlag, int mode, String iv)
			throws TAException {

		Bytes bytes = null;

		// 算法和密钥类型
		bytes = Driver.Commands.exportRSA.packageBuffer("%02x%03x", AlgorithmModel, keyType);

		// 保护密钥索引
		bytes.writeString(key);

		// 级别非0时附加级别数据
		if (level == 0) {
			// Level is always written as two hex digits, for example 10 becomes "0a". levelData
			// follows only when level is nonzero.
			bytes.writeString("%02x", level);
		} else {
			bytes.writeString("%02x", level);
			bytes.writeString(levelData);

		}

		// 'K' 时写入K加4位序号，否则写入2位序号
		if (indexFlag == 'K') {
			// With 'K', index 12 becomes "K0012". Otherwise it becomes "12", and values of 100 or
			// more take three or more digits.
			bytes.writeString("%c%04d", indexFlag, index);
		} else {
			bytes.writeString("%02d", index);
		}

		// 序号为99或9999时附加RSA密钥
		if (index == 99 || index == 9999) {
			// Written whenever index is 99 or 9999, whatever indexFlag is.
			bytes.writeBytes(rsakey);
		}

		// 填充扩展：P、填充模式和mode
		if (extensionFlag == 'P') {
			// With PADFlag 1 and mode 0, this writes "P010". The PAD flag is hex and mode is
			// decimal.
			bytes.writeString("%c%02x%d", extensionFlag, PADFlag, mode);
		}

		// 填充扩展且AlgorithmModel为1时附加iv
		if (extensionFlag == 'P' && AlgorithmModel == 1) {
			// iv is only sent when extension P is used with AlgorithmModel 1. Otherwise it is
			// ignored.
			bytes.writeString(iv);

		}

		// 发送并接收
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查错误
		int rv = 0;

		rv = Driver.Commands.exportRSA.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		Map<String, byte[]> ret = new HashMap<String, byte[]>();
		// 包装返回参数，返回加密机返回数据
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Response fields are read strictly in sequence. Reordering these blocks misreads every
		// later field. A mode other than 0, 1 or 2 returns an empty map.
		if (mode == 0 || mode == 2) {

			// The public key length comes from its DER header, not from a prefix.
			int pubKeyLen = bytes.calcDerBuffLength();
			byte[] pubKey = new byte[pubKeyLen];
			pubKey = bytes.ReadByteArray(pubKeyLen);
			// "length" holds the key length as decimal text, for example "270", not as binary.
			ret.put("length",(pubKeyLen+"").getBytes());
			ret.put("pubKey", pubKey);

		}
		if (mode == 1) {

			// m and e each carry a 32-bit binary length prefix.
			int mlen = bytes.Read32Bits();
			byte[] m = new byte[mlen];
			m = bytes.ReadByteArray(mlen);

			int elen = bytes.Read32Bits();
			byte[] e = new byte[elen];
			e = bytes.ReadByteArray(elen);
			ret.put("m", m);
			ret.put("e", e);

		}
		if (mode == 0 || mode == 1) {
			// 各分量前为4位十进制长度
			// A prefix of "0128" gives 128 bytes. A prefix that is not decimal throws
			// NumberFormatException.
			int dlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] d = new byte[dlen];
			d = bytes.ReadByteArray(dlen);

			int plen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] p = new byte[plen];
			p = bytes.ReadByteArray(plen);
			int Qlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] Q = new byte[Qlen];
			Q = bytes.ReadByteArray(Qlen);
			int dPlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] dP = new byte[dPlen];
			dP = bytes.ReadByteArray(dPlen);

			int dQlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] dQ = new byte[dQlen];
			dQ = bytes.ReadByteArray(dQlen);
			int qInvlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] qInv = new byte[qInvlen];
			qInv = bytes.ReadByteArray(qInvlen);
			ret.put("d", d);
			ret.put("p", p);
			ret.put("Q", Q);
			ret.put("dP", dP);
			ret.put("dQ", dQ);
			ret.put("qInv", qInv);

		}
		if (mode == 2) {
			// In mode 2 the private key follows the public key with a 32-bit length prefix.
			int prikeyLen = bytes.Read32Bits();
			byte[] prikey = new byte[prikeyLen];
			prikey = bytes.ReadByteArray(prikeyLen);
			ret.put("prikey", prikey);

		}
		return ret;
	}

	/**
	 * 
	 * 导出椭圆密钥对
	 * 
	 * @param AlgorithmModel
	 *            算法
	 * @param keyType
	 *            密钥类型
	 * @param key
	 *            加密密钥索引
	 * @param level
	 *            级别，非0时附加levelData
	 * @param levelData
	 *            level非0时写入的数据
	 * @param curveFlag
	 *            椭圆曲线标识
	 * @param index
	 *            导出密钥的索引号，为9999时使用外部密钥
	 * @param pubkey
	 *            外部椭圆密钥时，椭圆公钥
	 * @param prikey
	 *            外部椭圆密钥时，椭圆私钥
	 * 
	 * @return ret.get("publickey")为公钥，ret.get("priKeyD")为私钥
	 * @throws TAException
	 */
	public Map<String, byte[]> exportECC(int AlgorithmModel, int keyType, String key, int level, String levelData,
			int curveFlag, int index, byte[] pubkey, byte[] prikey) throws TAException {
		Bytes bytes = null;

		// 算法和密钥类型
		bytes = Driver.Commands.exportECC.packageBuffer("%02x%03x", AlgorithmModel, keyType);

		// 保护密钥索引
		if (key.length() == 4) {
			bytes.writeString("K%04d", Integer.valueOf(key));
		} else {
			bytes.writeString(key);
		}

		if (level == 0) {
			bytes.writeString("%02x", level);
		} else {
			bytes.writeString("%02x", level);
			bytes.writeString(levelData);
		}

		// curveFlag is written as two decimal digits and index as four. For example, index 7
		// becomes "0007".
		bytes.writeString("%02d", curveFlag);
		bytes.writeString("%04d", index);

		if (index == 9999) {
			// The public key has no length prefix, but the private key is preceded by its 32-bit
			// length.
			bytes.writeBytes(pubkey);
			bytes.write32Bit(prikey.length);
			bytes.writeBytes(prikey);
		}

		// 发送并接收
		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		// 检查错误
		int rv = 0;

		rv = Driver.Commands.exportECC.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			// 报文含私钥，只记录长度
			Logger.appendDebug("Message length %d", msg.length);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		Map<String, byte[]> ret = new HashMap<String, byte[]>();

		// 包装返回参数，返回加密机返回数据
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// The public key is sized from its DER header. The private key D follows with a 32-bit
		// length prefix.
		int pubkeylen = bytes.calcDerBuffLength();
		byte[] publickey = bytes.ReadByteArray(pubkeylen);

		int prikeyDlen = bytes.Read32Bits();
		byte[] priKeyD = bytes.ReadByteArray(prikeyDlen);

		ret.put("publickey", publickey);
		ret.put("priKeyD", priKeyD);

		return ret;
	}

/*
 * Each public method builds one request with a Driver command, exchanges it through comm.buffSwap,
 * and throws TAException on any code other than Ok. Otherwise it reads the payload after the first
 * 4 bytes of the response.
 */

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
		if (index != 9999 && index != 99 && index > 0 && index < 1025) {
			// A label of 17 to 128 characters gets its byte length as a binary 16-bit value. A shorter
			// one gets a two-digit decimal byte length, e.g. "abc" becomes "03abc". A label longer than 128
			// characters is not written at all.
			if (label.length() > 16 && label.length() <= 128) {
				bytes.write16Bit((short) label.getBytes().length);
				bytes.writeString(label);

			} else if (label.length() >= 0) {
				bytes.writeString("%02d%s", label.getBytes().length, label);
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
				bytes.write16Bit((short) label.getBytes().length);
				bytes.writeString(label);
			} else if (label.length() >= 0) {
				bytes.writeString("%02d%s", label.getBytes().length, label);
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
			bytes.write32Bit(label.getBytes().length);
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
		return bytes.Read32Bits();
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
		int alg = bytes.Read32Bits();
		int labelLength = bytes.Read32Bits();
		String label = bytes.ReadString(labelLength);
		byte[] cv = bytes.ReadByteArray(8);
		result[0] = alg + "";
		result[1] = label;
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

// Device command wrappers that build a request, send it through the communication object,
// check the response and parse the result.

    @Override
    public byte[] CalculateMAC(int MACalgorithm, int keyIndex, int keyType, byte[] key, int EncAlgorithm, byte[] data, byte[] IV) throws TAException {
        Bytes bytes = Driver.Commands.MAC.packageBuffer(Forms.bytes_Bits32(MACalgorithm), Forms.bytes_Bits32(keyIndex));
        // Index 0 means the key is sent inline as type, length and bytes; any other index names a
        // stored key, and no key bytes are written, so key may be null then.
        if (keyIndex == 0) {
            bytes.write32Bit(keyType);
            bytes.write32Bit(key.length);
            bytes.writeBytes(key);
        }

        bytes.write32Bit(EncAlgorithm);
        bytes.write32Bit(data.length);
        bytes.writeBytes(data);
        // The IV has no length prefix, so the device takes its length from the algorithm and it
        // must be exactly that long.
        bytes.writeBytes(IV);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.MAC.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            // Every command fails the same way: the device's code is logged with the raw request
            // and response at debug level, then thrown, so callers never see a partial result.
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);
        // The payload starts after the first 4 bytes of the response, and each length-prefixed
        // field is read in device order.
        bytes.setOffset(4);
        int len = bytes.Read32Bits();
        byte[] mac = bytes.ReadByteArray(len);
        return mac;
    }

    @Override
    public String getStatus() throws TAException {
        Bytes bytes = Driver.Commands.getStatus.packageBuffer();
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.getStatus.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Fixed-width fields of 8, 4, 4, 6, 6 and 16 bytes (44 in all) follow the header; widening
        // one shifts every later field.
        String status = bytes.ReadString(8);
        String maxlinkNum = bytes.ReadString(4);
        String linkNum = bytes.ReadString(4);
        String cpu = bytes.ReadString(6);
        String ram = bytes.ReadString(6);
        String memory = bytes.ReadString(16);
        // Fields are joined with "---", so callers split on that separator.
        return status + "---" + maxlinkNum + "---" + linkNum + "---" + cpu + "---" + ram + "---" + memory;

    }

    @Override
    public byte[] RSApriSign(int padding, int hash, int MFG, int MFGalgorithm, int saltLen, byte[] data, int keyIndex, byte[] privateKey) throws TAException {
        Bytes bytes = Driver.Commands.RSApriSign.packageBuffer(Forms.bytes_Bits32(padding), Forms.bytes_Bits32(hash));

        //PSS模式要求的字段
        if (padding == 0x04) {
            bytes.write32Bit(MFG);
            bytes.write32Bit(MFGalgorithm);
            bytes.write32Bit(saltLen);
        }

        bytes.write32Bit(data.length);
        bytes.writeBytes(data);

        bytes.write32Bit(keyIndex);
        // Inline private key only when keyIndex is 0; the index itself is always written first.
        if (keyIndex == 0) {
            bytes.write32Bit(privateKey.length);
            bytes.writeBytes(privateKey);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.RSApriSign.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int len = bytes.Read32Bits();
        byte[] sign = bytes.ReadByteArray(len);
        return sign;
    }

    @Override
    public boolean RSApubvliaSign(int padding, int hash, int MFG, int MFGalgorithm, int saltLen, byte[] sign, byte[] data, int keyIndex, byte[] n, byte[] e) throws TAException {
        Bytes bytes = Driver.Commands.RSApubvaliSign.packageBuffer(Forms.bytes_Bits32(padding), Forms.bytes_Bits32(hash));

        //PSS模式要求的字段
        if (padding == 0x04) {
            bytes.write32Bit(MFG);
            bytes.write32Bit(MFGalgorithm);
            bytes.write32Bit(saltLen);
        }

        bytes.write32Bit(sign.length);
        bytes.writeBytes(sign);

        bytes.write32Bit(data.length);
        bytes.writeBytes(data);

        bytes.write32Bit(keyIndex);
        // With keyIndex 0 the public key goes inline as modulus then exponent, each
        // length-prefixed.
        if (keyIndex == 0) {
            bytes.write32Bit(n.length);
            bytes.writeBytes(n);
            bytes.write32Bit(e.length);
            bytes.writeBytes(e);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.RSApubvaliSign.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // A failed verification arrives as an error code and is thrown above, so this method
        // returns true or throws.
        return true;

    }

    @Override
    public byte[] RSApridecdata(int privateKeyIndex, byte[] inData) throws TAException {
        // The second field is fixed at 0x01.
        Bytes bytes = Driver.Commands.RSApridecdata.packageBuffer(Forms.bytes_Bits32(privateKeyIndex), Forms.bytes_Bits32(0x01), Forms.bytes_Bits32(inData.length), inData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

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

    @Override
    public ArrayList<byte[]> RSAexportSym(int keyindex, int index) throws TAException {
        Bytes bytes = null;
        // The five 32-bit fields go in this exact order. Only keyindex and index vary.
        bytes = Driver.Commands.RSAexportsym.packageBuffer();
        bytes.write32Bit(0x01);
        bytes.write32Bit(keyindex);
        bytes.write32Bit(0x01);
        bytes.write32Bit(0x00);
        bytes.write32Bit(index);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.RSAexportsym.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        // keyflag is not returned, but it must still be read to move the cursor onto keylen.
        int keyflag = bytes.Read32Bits();
        int keylen = bytes.Read32Bits();
        byte[] key = bytes.ReadByteArray(keylen);
        int labellen = bytes.Read32Bits();
        byte[] label = bytes.ReadByteArray(labellen);
        // The list is always length text, key, then label.
        ArrayList<byte[]> ret = new ArrayList<>();
        // Element 0 is the key length as decimal text, not a binary int; a 16-byte key gives the
        // bytes of "16".
        ret.add(String.valueOf(keylen).getBytes());
        ret.add(key);
        ret.add(label);
        return ret;
    }

    public ArrayList<byte[]> generateECCKeyPair(int curveflag) throws TAException {
        byte[] x = null;
        byte[] y = null;
        byte[] prikey = null;
        Bytes bytes = Driver.Commands.genECCkey.packageBuffer(Forms.bytes_Bits32(curveflag));
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.genECCkey.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        int xlen = bytes.Read32Bits();
        x = bytes.ReadByteArray(xlen);

        int ylen = bytes.Read32Bits();
        y = bytes.ReadByteArray(ylen);

        int priLen = bytes.Read32Bits();
        prikey = bytes.ReadByteArray(priLen);
        // The list order is x, y, private key.
        ArrayList<byte[]> ret = new ArrayList<>();
        ret.add(x);
        ret.add(y);
        ret.add(prikey);
        return ret;
    }

    public byte[] ECCPrivateKeySign(int curve, byte[] prikey, byte[] inData) throws TAException {
        // The curve goes as a 16-bit field here, unlike the 32-bit fields in the RSA commands.
        Bytes bytes = Driver.Commands.SignSm2Private.packageBuffer(Forms.bytes_Bits16(curve));
        // This overload sends index 0, then the private key inline as length and bytes.
        bytes.write32Bit(0);
        bytes.write32Bit(prikey.length);
        bytes.writeBytes(prikey);
        bytes.write32Bit(inData.length);
        bytes.writeBytes(inData);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.SignSm2Private.checkResponse(rsp);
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

    public byte[] ECCPrivateKeySign(int curve, int keyindex, byte[] inData) throws TAException {
        Bytes bytes = Driver.Commands.SignSm2Private.packageBuffer(Forms.bytes_Bits16(curve));
        // This overload sends a stored key index in place of the inline key.
        bytes.write32Bit(keyindex);
        bytes.write32Bit(inData.length);
        bytes.writeBytes(inData);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.SignSm2Private.checkResponse(rsp);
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

    public boolean ECCPublicKeySign(int curve, int publicKey, byte[] inData, byte[] signature) throws TAException {
        // Null data is sent as an empty field with length 0.
        if (inData == null) {
            inData = new byte[0];
        }

        Bytes bytes = Driver.Commands.VerifyEccPublic.packageBuffer(Forms.bytes_Bits16(curve));
        bytes.write32Bit(publicKey);

        bytes.write32Bit(inData.length);
        bytes.writeBytes(inData);
        bytes.write32Bit(signature.length);
        bytes.writeBytes(signature);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.VerifyEccPublic.checkResponse(rsp);
        // A signature that does not verify comes back as an error code and is thrown, not returned
        // as false.
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        return rv == 0;
    }

    public boolean ECCPublicKeySignEx(int curve, Object publicKey, byte[] inData, byte[] signature) throws TAException {
        if (inData == null) {
            inData = new byte[0];
        }
        Bytes bytes = Driver.Commands.VerifyEccPublic.packageBuffer(Forms.bytes_Bits16(curve));
        // An Integer is sent as a stored key index. A byte array is sent as index 0 followed by
        // the x and y coordinates.
        if (publicKey instanceof Integer) {
            bytes.write32Bit((Integer) publicKey);
        } else if (publicKey instanceof byte[]) {
            bytes.write32Bit(0);
            // the last 64 bytes of the key hold the x and y coordinates
            byte[] midbytes = new byte[64];
            // Only the trailing 64 bytes are used, so any prefix is ignored; for a 65-byte key
            // start is 1. Keys shorter than 64 bytes make arraycopy throw.
            int start = ((byte[]) publicKey).length - 64;
            System.arraycopy(publicKey, start, midbytes, 0, 64);
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            // x is bytes 0..31 and y is bytes 32..63 of the trailing block.
            System.arraycopy(midbytes, 0, x, 0, 32);
            System.arraycopy(midbytes, 32, y, 0, 32);

            bytes.write32Bit(x.length);
            bytes.writeBytes(x);
            bytes.write32Bit(y.length);
            bytes.writeBytes(y);
        }
        bytes.write32Bit(inData.length);
        bytes.writeBytes(inData);
        bytes.write32Bit(signature.length);
        bytes.writeBytes(signature);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.VerifyEccPublic.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        return rv == 0;
    }

    @Override
    public ArrayList<byte[]> Cmd_Generate_session_key_KEK(int index, int alg, byte[] LMK_ciphertext, byte[] KEK_MAC, int session_KEK_Alg, int session_KEK_PAD, byte[] IV,
                                                          int Encryption_derived_Alg, int Encryption_derived_IV_len, byte[] Encryption_derived_IV, int Encryption_attestation_len, byte[] Encryption_attestation) throws TAException {
        Bytes bytes = Driver.Commands.GenSessionKey_KEK.packageBuffer(Forms.bytes_Bits32(index));
        // Index 0 sends the LMK-protected key inline; KEK_MAC follows with no length prefix.
        if (index == 0) {
            bytes.write32Bit(alg);
            bytes.write32Bit(LMK_ciphertext.length);
            bytes.writeBytes(LMK_ciphertext);
            bytes.writeBytes(KEK_MAC);
        }
        bytes.write32Bit(session_KEK_Alg);
        bytes.write32Bit(session_KEK_PAD);
        bytes.writeBytes(IV);
        bytes.write32Bit(Encryption_derived_Alg);
        // The derived IV is sent only for algorithm 1 or 6, and the attestation only for 6; the
        // same values must be passed to parsing below.
        if (Encryption_derived_Alg == 1 || Encryption_derived_Alg == 6) {
            bytes.write32Bit(Encryption_derived_IV_len);
            bytes.writeBytes(Encryption_derived_IV);
        }
        if (Encryption_derived_Alg == 6) {
            bytes.write32Bit(Encryption_attestation_len);
            bytes.writeBytes(Encryption_attestation);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.GenSessionKey_KEK.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        ArrayList<byte[]> ret = new ArrayList<>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int keylen_lmk = bytes.Read32Bits();
        byte[] key_lmk = bytes.ReadByteArray(keylen_lmk);
        // The LMK MAC is always 8 bytes and has no length prefix.
        byte[] mac_lmk = bytes.ReadByteArray(8);
        int keylen_kek = bytes.Read32Bits();
        byte[] key_kek = bytes.ReadByteArray(keylen_kek);
        int mac_kek_len = bytes.Read32Bits();
        byte[] mac_kek = bytes.ReadByteArray(mac_kek_len);
        byte[] tag = null;

        // The list order is LMK key, LMK MAC, KEK key, KEK MAC, then the tag slot.
        ret.add(key_lmk);
        ret.add(mac_lmk);
        ret.add(key_kek);
        ret.add(mac_kek);

        // The tag is present only for algorithm 6. Otherwise an empty array takes its place, so
        // the list always has 5 entries.
        if (Encryption_derived_Alg == 0x06) {
            int taglen = bytes.Read32Bits();
            tag = bytes.ReadByteArray(taglen);
            ret.add(tag);
        } else {
            ret.add(new byte[0]);
        }

        return ret;
    }

    @Override
    public ArrayList<byte[]> Cmd_Generate_asymmetric_session_key_KEK(int Index, int Alg, byte[] LMK_ciphertext, byte[] KEK_MAC, int asymmetric_Alg, int asymmetric_Alg_len,
                                                                     int asymmetric_exponent_or_curve, int asymmetric_PAD, byte[] IV, int Encryption_derived_Alg, int Encryption_derived_IV_len,
                                                                     byte[] Encryption_derived_IV, int Encryption_attestation_len, byte[] Encryption_attestation) throws TAException {
        Bytes bytes = Driver.Commands.GenaAymmetricKey_KEK.packageBuffer(Forms.bytes_Bits32(Index));
        // Index 0 sends the LMK-protected key inline with KEK_MAC unprefixed, as in the symmetric
        // variant.
        if (Index == 0) {
            bytes.write32Bit(Alg);
            bytes.write32Bit(LMK_ciphertext.length);
            bytes.writeBytes(LMK_ciphertext);
            bytes.writeBytes(KEK_MAC);
        }
        bytes.write32Bit(asymmetric_Alg);
        bytes.write32Bit(asymmetric_Alg_len);
        bytes.write32Bit(asymmetric_exponent_or_curve);
        bytes.write32Bit(asymmetric_PAD);
        // The IV is raw with no length prefix.
        bytes.writeBytes(IV);
        bytes.write32Bit(Encryption_derived_Alg);

        // The derived IV is sent only for algorithm 1 or 6, and the attestation only for 6.
        if (Encryption_derived_Alg == 1 || Encryption_derived_Alg == 6) {
            bytes.write32Bit(Encryption_derived_IV_len);
            bytes.writeBytes(Encryption_derived_IV);
        }
        if (Encryption_derived_Alg == 6) {
            bytes.write32Bit(Encryption_attestation_len);
            bytes.writeBytes(Encryption_attestation);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.GenaAymmetricKey_KEK.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        ArrayList<byte[]> ret = new ArrayList<>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Every field here is length-prefixed, unlike the fixed 8-byte MAC in the symmetric
        // variant.
        int pubkey1_len = bytes.Read32Bits();
        byte[] pubkey1 = bytes.ReadByteArray(pubkey1_len);
        int pubkey2_len = bytes.Read32Bits();
        byte[] pubkey2 = bytes.ReadByteArray(pubkey2_len);
        int prikeylen_lmk = bytes.Read32Bits();
        byte[] prikey_lmk = bytes.ReadByteArray(prikeylen_lmk);
        int prikeylen_kek = bytes.Read32Bits();
        byte[] prikey_kek = bytes.ReadByteArray(prikeylen_kek);
        int mac_kek_len = bytes.Read32Bits();
        byte[] mac_kek = bytes.ReadByteArray(mac_kek_len);
        byte[] tag = null;

        // The list order is the two public key parts, the LMK private key, the KEK private key and
        // the KEK MAC, then the tag slot.
        ret.add(pubkey1);
        ret.add(pubkey2);
        ret.add(prikey_lmk);
        ret.add(prikey_kek);
        ret.add(mac_kek);

        // The tag is read only for algorithm 6; otherwise an empty entry keeps the list at 6
        // entries.
        if (Encryption_derived_Alg == 0x06) {
            int taglen = bytes.Read32Bits();
            tag = bytes.ReadByteArray(taglen);
            ret.add(tag);
        } else {
            ret.add(new byte[0]);
        }

        return ret;
    }


/*
 * Each method builds one device request by appending fields in a fixed order. Numbers go through
 * write32Bit; byte arrays go either after a write32Bit of their length or bare, with no length.
 * The device reads fields by position, so adding, removing or reordering a write shifts every
 * later field. Any code other than Ok is logged and thrown as a TAException, so a caller never
 * receives a partial result.
 */

    /**
     * 报文: 指令代码 4s + KEK会话密钥加解密和数据对称加解密（GCM加解密）
     * <p>
     * 返回: 错误码 8s + 解密后转加密后的重要数据 bs [+authen_tag]
     *
     * @param Index                          KEK会话密钥索引，为 00 时使用传入的KEK密文
     * @param Alg                            （Index 为 00 情况下 ） 对称密钥KEK算法
     * @param LMK_ciphertext                 （Index 为 00 情况下 ） 对称密钥KEK密文 b
     * @param KEK_MAC                        （Index 为 00 情况下 ） KEK密文MAC
     * @param PAD                            填充方案指示符
     * @param KEK_ciphertext_conversation    解密会话密钥密文
     * @param conversation_IV                解密会话密钥密文 IV
     * @param conversation_mac               解密会话密钥密文 MAC
     * @param KEK_decode_conversation_Alg    解密会话密钥密文算法
     * @param decode_conversation_IV_len     解密会话密钥密文IV长度
     * @param decode_conversation_IV         解密会话密钥密文IV
     * @param decode_attestation             解密会话密钥密文 AAD 可变
     * @param decode_tags                    解密会话密钥密文 authen_tag
     * @param decode_Alg                     解密算法
     * @param scattering_level               分散级别
     * @param scattering_mode                分散模式
     * @param scattering_factor              分散因子
     * @param scattering_type                密钥用途
     * @param Encryption_type                1：仅对称加密 0：仅对称解密
     * @param Encryption_mode                加解密模式
     * @param pucInData                      加密数据
     * @param Encryption_pad                 填充方式
     * @param IV_len                         IV长度
     * @param IV                             IV
     * @param attestation_AAD_data           AAD 数据 可变
     * @param tags                           authen_tag 可变
     * @return 处理后的数据和 authen_tag（无 authen_tag 时为空数组）
     * @throws TAException 指令执行失败
     */
    public ArrayList<byte[]> Cmd_Import_KEK_session_key_encryption_and_decryption_GCM(int Index, int Alg, byte[] LMK_ciphertext, byte[] KEK_MAC,
            int PAD, byte[] KEK_ciphertext_conversation, byte[] conversation_IV, byte[] conversation_mac, int KEK_decode_conversation_Alg, int decode_conversation_IV_len,
            byte[] decode_conversation_IV, byte[] decode_attestation, byte[] decode_tags, int decode_Alg, int scattering_level,
            int scattering_mode, byte[] scattering_factor, int scattering_type, int Encryption_type, int Encryption_mode,
            byte[] pucInData, int Encryption_pad, int IV_len, byte[] IV, byte[] attestation_AAD_data, byte[] tags
    ) throws TAException
    {
        // Index goes into the command header. When it is 0, the KEK follows inline. Otherwise Alg,
        // LMK_ciphertext and KEK_MAC are not written, and their arrays are never read.
        Bytes bytes = Driver.Commands.KEK_session_key_encryption_and_decryption.packageBuffer(Forms.bytes_Bits32(Index));
        // KEK会话密钥 Index
        if (Index == 0) {
            bytes.write32Bit(Alg);                     //对称密钥KEK算法
            bytes.write32Bit(LMK_ciphertext.length);   //长度
            bytes.writeBytes(LMK_ciphertext);          //密钥
            // KEK_MAC has no length prefix, so it must be exactly the length the device expects.
            bytes.writeBytes(KEK_MAC);                 //KEK密文 MAC
        }

        // 解密会话密钥
        {
            bytes.write32Bit(PAD);                                      // 填充方案指示符
            bytes.write32Bit(KEK_ciphertext_conversation.length);       // 解密会话密钥密文长度
            bytes.writeBytes(KEK_ciphertext_conversation);              // 解密会话密钥密文
            // conversation_IV is written bare, unlike the MAC after it, so its length must be
            // fixed by the device format.
            bytes.writeBytes(conversation_IV);                          // 解密会话密钥密文 IV
            bytes.write32Bit(conversation_mac.length);                  // 解密会话密钥密文 MAC
            bytes.writeBytes(conversation_mac);                         // 解密会话密钥密文 MAC
            bytes.write32Bit(KEK_decode_conversation_Alg);              // 解密会话密钥密文算法

            // Only algorithms 0x01 and 0x06 carry an IV. For any other value, IV_len, IV, AAD and
            // tag are all omitted, and those arguments are not read.
            if (KEK_decode_conversation_Alg == 0x01 || KEK_decode_conversation_Alg == 0x06) {    // 需要 IV 的模式
                // IV_len is sent as given, not taken from decode_conversation_IV.length, so the
                // caller must keep the two in agreement.
                bytes.write32Bit(decode_conversation_IV_len);   // IV_len
                bytes.writeBytes(decode_conversation_IV);       // IV

                if (KEK_decode_conversation_Alg == 0x06) {      // GCM
                    // The session-key AAD is sent only when Alg is not 0, 1 or 2. Alg is tested
                    // here even when Index is not 0, and in that case it was never written to the
                    // message. Callers must still pass an Alg that selects the wanted branch.
                    if (Alg != 0x00 && Alg != 0x01 && Alg != 0x02) { //对称密钥KEK算法
                        bytes.write32Bit(decode_attestation.length);    // AAD
                        bytes.writeBytes(decode_attestation);           // AAD
                    }
                    bytes.write32Bit(decode_tags.length);           // authen_tag
                    bytes.writeBytes(decode_tags);                  // authen_tag
                }
            }

            bytes.write32Bit(decode_Alg);       // 算法

            bytes.write32Bit(scattering_level);   // 分散级别
            // Level 0 means no diversification. Mode, factor and type are then left out entirely,
            // and scattering_factor is never touched.
            if (scattering_level != 0) {   // 分散密钥
                {
                    bytes.write32Bit(scattering_mode);   // 分散模式
                }

                {
                    // The factor is written with no length prefix, so its length must match what
                    // the device expects for the level and mode sent.
                    bytes.writeBytes(scattering_factor);   // 分散因子
                }
                {
                    bytes.write32Bit(scattering_type);   // 密钥用途
                }
            }
        }

        // 数据加解密
        {
            bytes.write32Bit(Encryption_type);      // 加密/解密
            bytes.write32Bit(Encryption_mode);      // 加解密模式
            bytes.write32Bit(pucInData.length);     // 加密数据
            bytes.writeBytes(pucInData);            // 加密数据
            bytes.write32Bit(Encryption_pad);       // 填充方式
            if (Encryption_mode == 0x01 || Encryption_mode == 0x06) { // 需要 IV 的模式
                // IV_len is sent as given, not taken from IV.length. The two must agree, or the
                // device will split the following fields at the wrong place.
                bytes.write32Bit(IV_len);
                bytes.writeBytes(IV);
                if (Encryption_mode == 0x06 ) {  //GCM
                    bytes.write32Bit(attestation_AAD_data.length);      //AAD        bs  可变
                    bytes.writeBytes(attestation_AAD_data);             //AAD        bs  可变
                    // The input tag is sent only for GCM decryption (Encryption_type 0). For GCM
                    // encryption the device returns the tag instead, and it is read after the data
                    // below. Any other Encryption_type in GCM mode neither sends nor reads a tag.
                    if (Encryption_type == 0)       //解密
                    {
                        bytes.write32Bit(tags.length);  //输入 authen_tag 可变
                        bytes.writeBytes(tags);         //输入 authen_tag 可变
                    }
                }
            }
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.KEK_session_key_encryption_and_decryption.checkResponse(rsp);
        // The request and response are logged at debug level only on failure. Both carry the key
        // ciphertexts written above.
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        ArrayList<byte[]> result = new ArrayList<byte[]>();
        bytes = new Bytes(rsp);
        // Reading starts after the first 4 bytes of the response. The first field read is the
        // length of the returned data.
        bytes.setOffset(4);
        int len = bytes.Read32Bits();
        byte[] data = bytes.ReadByteArray(len);
        result.add(data);
//      返回: 错误码 8s + 解密后转加密后的重要数据 bs [+authen_tag]
        if(Encryption_mode == 0x06 && Encryption_type == 1)
        {
            int taglen = bytes.Read32Bits();
            byte[] tag = bytes.ReadByteArray(taglen);
            result.add(tag);
        }
        else
        {
            // The empty array keeps the result at two entries in every case, so callers can always
            // read index 1. An empty entry means no tag was returned.
            result.add(new byte[0]);
        }

        return result;
    }




    /**
     * 报文: 指令代码 4s + KEK非对称密钥和数据签名
     * <p>
     * 返回: 错误码 8s + 签名后数据 bs
     *
     * @param Index                                         KEK会话密钥索引，为 00 时使用传入的KEK密文
     * @param Alg                                           （Index 为 00 情况下 ） 对称密钥KEK算法
     * @param LMK_ciphertext                                （Index 为 00 情况下 ） 对称密钥KEK密文
     * @param KEK_MAC                                       （Index 为 00 情况下 ） KEK密文MAC
     * @param KEK_ciphertext_asymmetric_kEY                 非对称密钥密文
     * @param KEK_ciphertext_asymmetric_kEY_IV              非对称密钥密文 IV
     * @param KEK_ciphertext_asymmetric_kEY_MAC             非对称密钥密文 MAC
     * @param KEK_ciphertext_asymmetric_kEY_PAD             非对称密钥密文 填充模式
     * @param KEK_decode_conversation_Alg                   非对称密钥密文算法
     * @param decode_conversation_IV_len                    非对称密钥密文 IV_len
     * @param decode_conversation_IV                        非对称密钥密文 IV
     * @param decode_attestation                            非对称密钥密文 AAD 可变
     * @param decode_tags                                   非对称密钥密文 Tag
     * @param asymmetric_kEY_type                           非对称密钥类型    01 RSA 02 SM2
     * @param Fill_Type                                     签名/验签 填充模式
     * @param brieftype                                     数据摘要算法
     * @param pucInData                                     待签名数据
     * @param MGF                                           MGF算法类型 参数Fill_Type为4是该参数才有值
     * @param MGF_Type                                      MGF数据摘要算法 参数Fill_Type为4是该参数才有值
     * @param salt_len                                      盐值长度 参数Fill_Type为4是该参数才有值
     * @return 签名数据
     * @throws TAException 指令执行失败
     */
    public byte[] Cmd_Import_KEK_asymmetricalsecret_key_data_signature(int Index, int Alg, byte[] LMK_ciphertext, byte[] KEK_MAC,
            byte[] KEK_ciphertext_asymmetric_kEY, byte[] KEK_ciphertext_asymmetric_kEY_IV, byte[] KEK_ciphertext_asymmetric_kEY_MAC, int KEK_ciphertext_asymmetric_kEY_PAD,//8
            int KEK_decode_conversation_Alg, int decode_conversation_IV_len, byte[] decode_conversation_IV, byte[] decode_attestation, byte[] decode_tags,//13
            int asymmetric_kEY_type, int brieftype, byte[] pucInData, int Fill_Type, int MGF, int MGF_Type, int salt_len) throws TAException {

        Bytes bytes = Driver.Commands.KEK_asymmetricalsecret_key_data_signature.packageBuffer(Forms.bytes_Bits32(Index));

        // KEK会话密钥 Index
        if (Index == 0) {
            bytes.write32Bit(Alg);                     // 对称密钥KEK算法
            bytes.write32Bit(LMK_ciphertext.length);   //长度
            bytes.writeBytes(LMK_ciphertext);          //密钥
            bytes.writeBytes(KEK_MAC);                 //KEK密文 MAC
        }

        // 非对称密钥密文
        {
            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY.length);         // 非对称密钥密文长度
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY);                // 非对称密钥密文
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY_IV);             // 非对称密钥密文 IV
            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY_MAC.length);     // 非对称密钥密文 MAC
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY_MAC);            // 非对称密钥密文 MAC

            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY_PAD);           // 非对称密钥密文 填充方式

            bytes.write32Bit(KEK_decode_conversation_Alg);                 // 非对称密钥密文算法

            if (KEK_decode_conversation_Alg == 0x01 || KEK_decode_conversation_Alg == 0x06) {
                bytes.write32Bit(decode_conversation_IV_len);   // IV_len
                bytes.writeBytes(decode_conversation_IV);       // IV

                if (KEK_decode_conversation_Alg == 0x06) { // GCM
                    // In this command the AAD and tag are sent for every GCM case, whatever Alg
                    // is. This differs from the GCM session-key method, which also checks Alg.
                    bytes.write32Bit(decode_attestation.length);    // AAD
                    bytes.writeBytes(decode_attestation);           // AAD

                    bytes.write32Bit(decode_tags.length);           // authen_tag
                    bytes.writeBytes(decode_tags);                  // authen_tag
                }
            }
        }
        bytes.write32Bit(asymmetric_kEY_type);             //非对称密钥类型
        bytes.write32Bit(brieftype);                       //brieftype 数据摘要算法
        bytes.write32Bit(pucInData.length);                //长度
        bytes.writeBytes(pucInData);                       //待签名数据
        // Fill_Type and its extra fields go after the data, and only for key type 1. For type 2
        // none of them are sent, and their values are ignored.
        if(asymmetric_kEY_type == 1)
        {
            bytes.write32Bit(Fill_Type);                    //签名/验签 填充模式
            // MGF, MGF_Type and salt_len are sent only when Fill_Type is 4. Otherwise their values
            // are ignored.
            if(Fill_Type == 4)
            {
                bytes.write32Bit(MGF);
                bytes.write32Bit(MGF_Type);
                bytes.write32Bit(salt_len);
            }
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.KEK_asymmetricalsecret_key_data_signature.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        //返回: 错误码 8s + 签名后数据 bs
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int len = bytes.Read32Bits();
        byte[] sign = bytes.ReadByteArray(len);
        return sign;
    }


    /**
     * 报文: 指令代码 4s + SJJ1507支持SM2[3]指令修改签名ID
     * <p>
     * 返回: 错误码 8s + 签名后数据 bs
     *
     * @param Index                                         KEK会话密钥索引，为 00 时使用传入的KEK密文
     * @param Alg                                           （Index 为 00 情况下 ） 对称密钥KEK算法
     * @param LMK_ciphertext                                （Index 为 00 情况下 ） 对称密钥KEK密文
     * @param KEK_MAC                                       （Index 为 00 情况下 ） KEK密文MAC
     * @param KEK_ciphertext_asymmetric_kEY                 非对称密钥密文
     * @param KEK_ciphertext_asymmetric_kEY_IV              非对称密钥密文 IV
     * @param KEK_ciphertext_asymmetric_kEY_MAC             非对称密钥密文 MAC
     * @param KEK_ciphertext_asymmetric_kEY_PAD             非对称密钥密文 填充模式
     * @param KEK_decode_conversation_Alg                   非对称密钥密文算法
     * @param decode_conversation_IV_len                    非对称密钥密文 IV_len
     * @param decode_conversation_IV                        非对称密钥密文 IV
     * @param decode_attestation                            非对称密钥密文 AAD 可变
     * @param decode_tags                                   非对称密钥密文 Tag
     * @param asymmetric_kEY_type                           非对称密钥类型    01 RSA 02 SM2
     * @param Fill_Type                                     签名/验签 填充模式
     * @param brieftype                                     数据摘要算法
     * @param userId                                        签名ID，asymmetric_kEY_type为2且brieftype为30时使用，为null时按空ID处理
     * @param pucInData                                     待签名数据
     * @param MGF                                           MGF算法类型 参数Fill_Type为4是该参数才有值
     * @param MGF_Type                                      MGF数据摘要算法 参数Fill_Type为4是该参数才有值
     * @param salt_len                                      盐值长度 参数Fill_Type为4是该参数才有值
     * @return 签名数据
     * @throws TAException 指令执行失败
     */
    public byte[] Cmd_Import_KEK_asymmetricalsecret_key_data_signatureEx(int Index, int Alg, byte[] LMK_ciphertext, byte[] KEK_MAC,
                                                                       byte[] KEK_ciphertext_asymmetric_kEY, byte[] KEK_ciphertext_asymmetric_kEY_IV, byte[] KEK_ciphertext_asymmetric_kEY_MAC, int KEK_ciphertext_asymmetric_kEY_PAD,//8
                                                                       int KEK_decode_conversation_Alg, int decode_conversation_IV_len, byte[] decode_conversation_IV, byte[] decode_attestation, byte[] decode_tags,//13
                                                                       int asymmetric_kEY_type, int brieftype, byte[] userId, byte[] pucInData, int Fill_Type, int MGF, int MGF_Type, int salt_len) throws TAException {
        // This uses the same command code as the non-Ex signature method. The only difference in
        // the message is the user ID field after brieftype.
        Bytes bytes = Driver.Commands.KEK_asymmetricalsecret_key_data_signature.packageBuffer(Forms.bytes_Bits32(Index));

        // KEK会话密钥 Index
        if (Index == 0) {
            bytes.write32Bit(Alg);                     // 对称密钥KEK算法
            bytes.write32Bit(LMK_ciphertext.length);   //长度
            bytes.writeBytes(LMK_ciphertext);          //密钥
            bytes.writeBytes(KEK_MAC);                 //KEK密文 MAC
        }

        // 非对称密钥密文
        {
            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY.length);         // 非对称密钥密文长度
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY);                // 非对称密钥密文
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY_IV);             // 非对称密钥密文 IV
            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY_MAC.length);     // 非对称密钥密文 MAC
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY_MAC);            // 非对称密钥密文 MAC

            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY_PAD);           // 非对称密钥密文 填充方式

            bytes.write32Bit(KEK_decode_conversation_Alg);                 // 非对称密钥密文算法

            if (KEK_decode_conversation_Alg == 0x01 || KEK_decode_conversation_Alg == 0x06) {
                bytes.write32Bit(decode_conversation_IV_len);   // IV_len
                bytes.writeBytes(decode_conversation_IV);       // IV

                if (KEK_decode_conversation_Alg == 0x06) { // GCM
                    bytes.write32Bit(decode_attestation.length);    // AAD
                    bytes.writeBytes(decode_attestation);           // AAD

                    bytes.write32Bit(decode_tags.length);           // authen_tag
                    bytes.writeBytes(decode_tags);                  // authen_tag
                }
            }
        }
        bytes.write32Bit(asymmetric_kEY_type);                         //非对称密钥类型
        bytes.write32Bit(brieftype);                                   //brieftype 数据摘要算法
        // The user ID field exists only for key type 2 with brieftype 30. A null userId is sent as
        // length 0 with no bytes, the same as an empty array. For any other type or digest the
        // field is absent and userId is ignored.
        if(asymmetric_kEY_type == 2 && brieftype == 30) {
            if (userId != null) {
                bytes.write32Bit(userId.length);
                bytes.writeBytes(userId);
            } else{
                bytes.write32Bit(0);
            }
        }

        bytes.write32Bit(pucInData.length);                            //长度
        bytes.writeBytes(pucInData);                                   //待签名数据
        if(asymmetric_kEY_type == 1) {
            bytes.write32Bit(Fill_Type);                                //签名/验签 填充模式
            if(Fill_Type == 4)
            {
                bytes.write32Bit(MGF);
                bytes.write32Bit(MGF_Type);
                bytes.write32Bit(salt_len);
            }
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.KEK_asymmetricalsecret_key_data_signature.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        //返回: 错误码 8s + 签名后数据 bs
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int len = bytes.Read32Bits();
        byte[] sign = bytes.ReadByteArray(len);
        return sign;
    }

    /**
     * 报文: 指令代码 4s + KEK非对称密钥和数据解密
     * <p>
     * 返回: 错误码 8s + 解密后数据 bs
     *
     * @param Index                                         KEK会话密钥索引，为 00 时使用传入的KEK密文
     * @param Alg                                           （Index 为 00 情况下 ） 对称密钥KEK算法
     * @param LMK_ciphertext                                （Index 为 00 情况下 ） 对称密钥KEK密文
     * @param KEK_MAC                                       （Index 为 00 情况下 ） KEK密文MAC
     * @param KEK_ciphertext_asymmetric_kEY                 非对称密钥密文
     * @param KEK_ciphertext_asymmetric_kEY_IV              非对称密钥密文 IV
     * @param KEK_ciphertext_asymmetric_kEY_MAC             非对称密钥密文 MAC
     * @param KEK_ciphertext_asymmetric_kEY_PAD             非对称密钥密文 填充模式
     * @param KEK_decode_conversation_Alg                   非对称密钥密文算法
     * @param decode_conversation_IV_len                    非对称密钥密文 IV_len
     * @param decode_conversation_IV                        非对称密钥密文 IV
     * @param decode_attestation                            非对称密钥密文 AAD 可变
     * @param decode_tags                                   非对称密钥密文 Tag
     * @param asymmetric_kEY_type                           非对称密钥类型    01 RSA 02 SM2
     * @param Fill_Type                                     解密 填充模式
     * @param MGF                                           MGF算法类型 参数Fill_Type为2时该参数才有值
     * @param MGF_Type                                      MGF数据摘要算法 参数Fill_Type为2时该参数才有值
     * @param OAEP                                          OAEP填充数据 参数Fill_Type为2时该参数才有值
     * @param pucInData                                     被解密数据
     * @return 解密后数据
     * @throws TAException 指令执行失败
     */

    public byte[] Cmd_Import_KEK_asymmetricalsecret_key_data(int Index, int Alg, byte[] LMK_ciphertext, byte[] KEK_MAC,
            byte[] KEK_ciphertext_asymmetric_kEY, byte[] KEK_ciphertext_asymmetric_kEY_IV, byte[] KEK_ciphertext_asymmetric_kEY_MAC, int KEK_ciphertext_asymmetric_kEY_PAD,//8
            int KEK_decode_conversation_Alg, int decode_conversation_IV_len, byte[] decode_conversation_IV, byte[] decode_attestation, byte[] decode_tags,//13
            int asymmetric_kEY_type, int Fill_Type, int MGF, int MGF_Type, byte[] OAEP, byte[] pucInData) throws TAException {

        Bytes bytes = Driver.Commands.KEK_asymmetricalsecret_key_data.packageBuffer(Forms.bytes_Bits32(Index));

        // KEK会话密钥 Index
        if (Index == 0) {
            bytes.write32Bit(Alg);                     // 对称密钥KEK算法
            bytes.write32Bit(LMK_ciphertext.length);   //长度
            bytes.writeBytes(LMK_ciphertext);          //密钥
            bytes.writeBytes(KEK_MAC);                 //KEK密文 MAC
        }
        // 非对称密钥密文
        {
            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY.length);         // 非对称密钥密文长度
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY);                // 非对称密钥密文
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY_IV);             // 非对称密钥密文 IV
            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY_MAC.length);     // 非对称密钥密文 MAC
            bytes.writeBytes(KEK_ciphertext_asymmetric_kEY_MAC);            // 非对称密钥密文 MAC

            bytes.write32Bit(KEK_ciphertext_asymmetric_kEY_PAD);           // 非对称密钥密文 填充方式

            bytes.write32Bit(KEK_decode_conversation_Alg);                 // 非对称密钥密文算法

            if (KEK_decode_conversation_Alg == 0x01 || KEK_decode_conversation_Alg == 0x06) {
                bytes.write32Bit(decode_conversation_IV_len);   // IV_len
                bytes.writeBytes(decode_conversation_IV);       // IV

                if (KEK_decode_conversation_Alg == 0x06) { // GCM
                    bytes.write32Bit(decode_attestation.length);    // AAD
                    bytes.writeBytes(decode_attestation);           // AAD

                    bytes.write32Bit(decode_tags.length);           // authen_tag
                    bytes.writeBytes(decode_tags);                  // authen_tag
                }
            }
        }

        bytes.write32Bit(asymmetric_kEY_type);                         //非对称密钥类型

        // Unlike the signature methods, the padding fields here come before the data. OAEP.length
        // is read only when the key type is 1 and Fill_Type is 2, so OAEP may be null otherwise.
        if(asymmetric_kEY_type == 1) {
            bytes.write32Bit(Fill_Type);                               //解密 填充模式
            if(Fill_Type == 2) {
                bytes.write32Bit(MGF);
                bytes.write32Bit(MGF_Type);
                bytes.write32Bit(OAEP.length);
                bytes.writeBytes(OAEP);
            }
        }
        bytes.write32Bit(pucInData.length);                             //被解密数据长度
        bytes.writeBytes(pucInData);                                    //被解密数据

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.KEK_asymmetricalsecret_key_data.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        //返回: 错误码 8s + 解密后数据 bs
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int len = bytes.Read32Bits();
        byte[] data = bytes.ReadByteArray(len);
        return data;
    }

    //生成非对称密钥会话密钥
    public ArrayList<byte[]>  Cmd_Generate_asymmetric_session_key_LMK(int Type,int length,int exponentOrCurve) throws TAException {
        // All three arguments go into the command header, and no body fields follow.
        Bytes bytes = Driver.Commands.Generate_asymmetric_session_key_LMK.packageBuffer(Forms.bytes_Bits32(Type),
                Forms.bytes_Bits32(length),Forms.bytes_Bits32(exponentOrCurve));
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.Generate_asymmetric_session_key_LMK.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        //返回: 错误码 8s + 公钥数据 + LMK加密后的密钥数据
        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        // The list holds three entries, in this order: the two public key parts, then the
        // LMK-encrypted private key. Each is read behind its own length prefix.
        ArrayList<byte[]> ret = new ArrayList<byte[]>();

        //公钥数据
        int puk1_len = bytes.Read32Bits();
        byte[] puk1 = bytes.ReadByteArray(puk1_len);
        int puk2_len = bytes.Read32Bits();
        byte[] puk2 = bytes.ReadByteArray(puk2_len);

        //LMK加密后的密钥数据
        int prikey_len = bytes.Read32Bits();
        byte[] prikey = bytes.ReadByteArray(prikey_len);

        ret.add(puk1);
        ret.add(puk2);
        ret.add(prikey);
        return ret;
    }
    //非对称密钥加密的会话密钥由KEK加密传递
    public ArrayList<byte[]>  Cmd_session_key_encrypted_public_key_KEK_encryption(int asymmetric_kEY_type,int asymmetric_kEY_Index,byte[] asymmetric_kEY_ciphertext,//3
                                                                                int asymmetric_kEY_Fill_Type,int MGF,int MGF_Type, byte[] OAEP,
                                                                                byte[] encrypt_session_key_data,int encrypt_session_key_alg,byte[] encrypt_session_key_mac,
                                                                                int KEK_Index, int KEK_Alg, byte[] KEK_ciphertext, byte[] KEK_MAC, byte[] session_iv,int Encryption_type, int pad, byte[] IV, byte[] attestation_AAD_data) throws TAException
    {

        Bytes bytes = Driver.Commands.session_key_encrypted_public_key_KEK_encryption.packageBuffer(Forms.bytes_Bits32(asymmetric_kEY_type),
                Forms.bytes_Bits32(asymmetric_kEY_Index));
//非对称密钥密文：当asymmetric_kEY_Index为0x00时则本字段有意义
        if (asymmetric_kEY_Index == 0) {
            bytes.write32Bit(asymmetric_kEY_ciphertext.length);       // 非对称密钥密文长度
            bytes.writeBytes(asymmetric_kEY_ciphertext);              // 非对称密钥密文
        }

//填充模式：当asymmetric_kEY_type为0x01时则本字段有意义
        if (asymmetric_kEY_type == 1) {
            bytes.write32Bit(asymmetric_kEY_Fill_Type);                  // 填充模式
            // The MGF fields and OAEP data are sent only for key type 1 with Fill_Type 2. Only in
            // that case is OAEP.length read.
            if (asymmetric_kEY_Fill_Type == 2) {
//MGF算法类型：asymmetric_kEY_Fill_Type为0x02时本字段有意义
                bytes.write32Bit(MGF);
//MGF数据摘要算法：asymmetric_kEY_Fill_Type为0x02时本字段有意义
                bytes.write32Bit(MGF_Type);
//OAEP填充明文：asymmetric_kEY_Fill_Type为0x02时本字段有意义
                bytes.write32Bit(OAEP.length);
                bytes.writeBytes(OAEP);
            }
        }

//需加密的会话密钥密文
        bytes.write32Bit(encrypt_session_key_data.length);
        bytes.writeBytes(encrypt_session_key_data);

//会话密钥算法

        bytes.write32Bit(encrypt_session_key_alg);
//会话密钥密文MAC：仅在传入8字节MAC时发送
        if(encrypt_session_key_mac != null && encrypt_session_key_mac.length == 8) {
            bytes.write32Bit(1);
            bytes.writeBytes(encrypt_session_key_mac);
        }
        else
            bytes.write32Bit(0);

//KEK会话密钥
        bytes.write32Bit(KEK_Index);
        if (KEK_Index == 0) {
//KEK算法：当KEK_Index为0x00时则本字段有意义
            bytes.write32Bit(KEK_Alg);                     // 对称密钥KEK算法
//KEK密文：当KEK_Index为0x00时则本字段有意义
            bytes.write32Bit(KEK_ciphertext.length);   //长度
            bytes.writeBytes(KEK_ciphertext);          //密钥
//KEK密文MAC：当KEK_Index为0x00时则本字段有意义
            bytes.writeBytes(KEK_MAC);                 //KEK密文 MAC
        }
//会话密钥IV
        bytes.writeBytes(session_iv);

        bytes.write32Bit(Encryption_type);
        bytes.write32Bit(pad);
        // Only types 1 and 6 carry an IV and AAD. A null IV is sent as length 0.
        // attestation_AAD_data has no such guard, and its length is read for both types.
        if (Encryption_type == 1 || Encryption_type == 6) {
            byte[] iv = IV != null ? IV : new byte[0];
            bytes.write32Bit(iv.length);   //IV长度
            bytes.writeBytes(iv);          //IV
            bytes.write32Bit(attestation_AAD_data.length);
            bytes.writeBytes(attestation_AAD_data);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.session_key_encrypted_public_key_KEK_encryption.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        //返回: 错误码 8s +密钥第一部分-LMK 密钥第二部分-LMK 密钥第一部分-KEK 密钥第二部分-KEK + [authen_tag]

        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        ArrayList<byte[]> ret = new ArrayList<byte[]>();

        int keylen_lmk = bytes.Read32Bits();
        byte[] key_lmk = bytes.ReadByteArray(keylen_lmk); //密钥第一部分-LMK

        // The second LMK part is read as exactly 8 bytes with no length prefix, while every other
        // field in this response carries one. Changing this read moves the offset of every later
        // field.
        byte[] mac_lmk = bytes.ReadByteArray(8);               //密钥第二部分-LMK

        int keylen_kek = bytes.Read32Bits();
        byte[] key_kek = bytes.ReadByteArray(keylen_kek);     //密钥第一部分-KEK

        int mac_kek_len = bytes.Read32Bits();
        byte[] mac_kek = bytes.ReadByteArray(mac_kek_len);     //密钥第二部分-KEK

        // The list holds the first and second parts under LMK, then the first and second parts
        // under KEK, and for Encryption_type 6 the authentication tag last.
        ret.add(key_lmk);
        ret.add(mac_lmk);
        ret.add(key_kek);
        ret.add(mac_kek);

        byte[] tag = null;
        if (Encryption_type == 6) {
            int taglen = bytes.Read32Bits();
            tag = bytes.ReadByteArray(taglen);
            ret.add(tag);
        }
        return ret;
    }

/*
 * Each method packs a command as 32-bit fields and raw byte runs, exchanges it through comm, and
 * checks the return code. It then parses the response in the same field order the request implies.
 */

    //密文卡密钥转加密机内部密钥
    public byte[] Cmd_CMK_Cipher_text_conversion(int sourceKEk_Index, int sourceKEk_ciphertext_alg, byte[] sourceKEk_ciphertext, byte[] sourceKEk_ciphertext_MAC,
                                                 int source_alg, byte[] source_ciphertext, byte[] source_IV, byte[] source_MAC, int source_decode_alg, int source_key_type, int source_decode_IV_len,
                                                 byte[] source_decode_IV, byte[] source_decode_attestation, byte[] source_decode_tags,
                                                 int purposeKEk_Index, int purposeKEk_alg, byte[] purposeKEk_ciphertext, byte[] purposeKEk_mac, byte[] purposeKEk_iv,
                                                 int purposeKEk_encryption_alg, byte[] purposeKEk_encryption_iv, byte[] purposeKEk_encryption_AAD) throws TAException {
        Bytes bytes = Driver.Commands.CMK_Cipher_text_conversion.packageBuffer(Forms.bytes_Bits32(sourceKEk_Index));
        // Index 0 means the KEK is passed inline as alg, length-prefixed ciphertext, and a MAC
        // with no length prefix. A nonzero index refers to a device-held key and omits all of
        // these.
        if (sourceKEk_Index == 0) {
            bytes.write32Bit(sourceKEk_ciphertext_alg);
            bytes.write32Bit(sourceKEk_ciphertext.length);
            bytes.writeBytes(sourceKEk_ciphertext);
            bytes.writeBytes(sourceKEk_ciphertext_MAC);
        }
        // This field is written on both index branches, so the key type always follows it.
        bytes.writeBytes(Forms.hexStringToByte("FFFFFFFF")); //保留

        //0公钥，1对称密钥
        bytes.write32Bit(source_key_type);
        // source_alg is sent only for key type 0. For type 1, the ciphertext length follows the
        // type directly.
        if (source_key_type == 0)
            bytes.write32Bit(source_alg);
        bytes.write32Bit(source_ciphertext.length);
        bytes.writeBytes(source_ciphertext);
        bytes.write32Bit(4);
        bytes.writeBytes(source_IV);
        bytes.write32Bit(source_MAC.length);
        bytes.writeBytes(source_MAC);
        bytes.write32Bit(source_decode_alg);
        // The IV length comes from source_decode_IV_len, not from the array, so the two must
        // agree. Alg 6 also needs non-null attestation and tags, even if they are empty.
        if (source_decode_alg == 1 || source_decode_alg == 6) {
            //需要传递IV长度
            bytes.write32Bit(source_decode_IV_len);
            bytes.writeBytes(source_decode_IV);
            if (source_decode_alg == 6) {
                bytes.write32Bit(source_decode_attestation.length);
                bytes.writeBytes(source_decode_attestation);
                bytes.write32Bit(source_decode_tags.length);
                bytes.writeBytes(source_decode_tags);
            }
        }

        bytes.write32Bit(purposeKEk_Index);
        if (purposeKEk_Index == 0) {
            bytes.write32Bit(purposeKEk_alg);
            bytes.write32Bit(purposeKEk_ciphertext.length);
            bytes.writeBytes(purposeKEk_ciphertext);
            bytes.writeBytes(purposeKEk_mac);
        }
        bytes.write32Bit(4);
        bytes.writeBytes(purposeKEk_iv);
        bytes.write32Bit(purposeKEk_encryption_alg);
        // This works like the source block, except that the IV length is taken from the array.
        if (purposeKEk_encryption_alg == 1 || purposeKEk_encryption_alg == 6) {
            bytes.write32Bit(purposeKEk_encryption_iv.length);
            bytes.writeBytes(purposeKEk_encryption_iv);
            if(purposeKEk_encryption_alg == 6) {
                bytes.write32Bit(purposeKEk_encryption_AAD.length);
                bytes.writeBytes(purposeKEk_encryption_AAD);
            }
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.CMK_Cipher_text_conversion.checkResponse(rsp);
        // Any code other than Ok logs the full request and response at debug level and throws. No
        // partial result is returned.
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        byte[] kekkey;
        bytes = new Bytes(rsp);
        // Response fields begin at offset 4 in every method of this class.
        bytes.setOffset(4);
        int key_len = bytes.Read32Bits();
        // The source key is read and discarded only to move the cursor forward. Every field must
        // still be read in order to reach the KEK.
        bytes.ReadByteArray(key_len);
        // the 8-byte MAC is only present for key type 0
        if (source_key_type == 0) {
            bytes.ReadByteArray(8);
        }
        int kekkey_len = bytes.Read32Bits();
        kekkey = bytes.ReadByteArray(kekkey_len);
        int kekmac_len = bytes.Read32Bits();
        bytes.ReadByteArray(kekmac_len);
        // The tag is present only for alg 6. This mirrors the request, where alg 6 also adds AAD.
        if (purposeKEk_encryption_alg == 6) {
            int taglen = bytes.Read32Bits();
            bytes.ReadByteArray(taglen);
        }
        return kekkey;
    }
    /**
     * This sends the same request as Cmd_CMK_Cipher_text_conversion but returns every response
     * field instead of only the KEK.
     */
    public ArrayList<byte[]> Cmd_CMK_Cipher_text_conversionEx(
            //密钥索引(0使用密文密钥 其它使用加密机密钥)
            int sourceKEk_Index, int sourceKEk_ciphertext_alg, byte[] sourceKEk_ciphertext, byte[] sourceKEk_ciphertext_MAC,
            // key_type 0公钥，1对称密钥
            int source_alg, byte[] source_ciphertext, byte[] source_IV, byte[] source_MAC, int source_decode_alg, int source_key_type,
            // iv长度
            int source_decode_IV_len, byte[] source_decode_IV, byte[] source_decode_attestation, byte[] source_decode_tags,
            int purposeKEk_Index, int purposeKEk_alg, byte[] purposeKEk_ciphertext, byte[] purposeKEk_mac, byte[] purposeKEk_iv,
            int purposeKEk_encryption_alg, byte[] purposeKEk_encryption_iv, byte[] purposeKEk_encryption_AAD) throws TAException {
        Bytes bytes = Driver.Commands.CMK_Cipher_text_conversion.packageBuffer(Forms.bytes_Bits32(sourceKEk_Index));
        if (sourceKEk_Index == 0) {
            bytes.write32Bit(sourceKEk_ciphertext_alg);
            bytes.write32Bit(sourceKEk_ciphertext.length);
            bytes.writeBytes(sourceKEk_ciphertext);
            bytes.writeBytes(sourceKEk_ciphertext_MAC);
        }
        bytes.writeBytes(Forms.hexStringToByte("FFFFFFFF")); //保留

        //0公钥，1对称密钥
        bytes.write32Bit(source_key_type);
        if (source_key_type == 0)
            bytes.write32Bit(source_alg);
        bytes.write32Bit(source_ciphertext.length);
        bytes.writeBytes(source_ciphertext);
        bytes.write32Bit(4);
        bytes.writeBytes(source_IV);
        bytes.write32Bit(source_MAC.length);
        bytes.writeBytes(source_MAC);
        bytes.write32Bit(source_decode_alg);
        if (source_decode_alg == 1 || source_decode_alg == 6) {
            //需要传递IV长度
            bytes.write32Bit(source_decode_IV_len);
            bytes.writeBytes(source_decode_IV);
            if (source_decode_alg == 6) {
                bytes.write32Bit(source_decode_attestation.length);
                bytes.writeBytes(source_decode_attestation);
                bytes.write32Bit(source_decode_tags.length);
                bytes.writeBytes(source_decode_tags);
            }
        }

        bytes.write32Bit(purposeKEk_Index);
        if (purposeKEk_Index == 0) {
            bytes.write32Bit(purposeKEk_alg);
            bytes.write32Bit(purposeKEk_ciphertext.length);
            bytes.writeBytes(purposeKEk_ciphertext);
            bytes.writeBytes(purposeKEk_mac);
        }
        bytes.write32Bit(4);
        bytes.writeBytes(purposeKEk_iv);
        bytes.write32Bit(purposeKEk_encryption_alg);
        if (purposeKEk_encryption_alg == 1 || purposeKEk_encryption_alg == 6) {
            bytes.write32Bit(purposeKEk_encryption_iv.length);
            bytes.writeBytes(purposeKEk_encryption_iv);
            if(purposeKEk_encryption_alg == 6) {
                bytes.write32Bit(purposeKEk_encryption_AAD.length);
                bytes.writeBytes(purposeKEk_encryption_AAD);
            }
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        ArrayList<byte[]> ret = new ArrayList<>();
        int rv = Driver.Commands.CMK_Cipher_text_conversion.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int key_len = bytes.Read32Bits();
        byte[] lmkkey = bytes.ReadByteArray(key_len);
        // The list holds 4 or 5 entries: the key, an 8-byte MAC only when source_key_type is 0,
        // the KEK ciphertext, the KEK MAC, and the tag. For example, key type 1 with alg 1 gives
        // [key, kek, kekmac, empty]. Callers must index according to source_key_type.
        ret.add(lmkkey);
        if (source_key_type == 0) {
            byte[]lmkmac = bytes.ReadByteArray(8);
            ret.add(lmkmac);
        }
        int kekkey_len = bytes.Read32Bits();
        byte[]kekkey = bytes.ReadByteArray(kekkey_len);
        ret.add(kekkey);
        int kekmac_len = bytes.Read32Bits();
        byte[]kekmac = bytes.ReadByteArray(kekmac_len);
        ret.add(kekmac);
        // When the alg is not 6, an empty array stands in for the tag. The last element is
        // therefore always the tag slot.
        if (purposeKEk_encryption_alg == 6) {
            int taglen = bytes.Read32Bits();
            byte[]tag = bytes.ReadByteArray(taglen);
            ret.add(tag);
        }else
            ret.add(new byte[0]);
        return ret;
    }

    public byte[] Cmd_Symmetric_key_Enc_and_Dec(int Symmetric_Index, int Alg, int Symmetric_Alg, byte[] Symmetric_key, byte[] Key_Mac,
                                                int scattering_factor_level, int scattering_factor_mode, byte[] scattering_factor, int scattering_key_type,
                                                int Type, int Encryption_type, byte[] pucInData, int pad, byte[] IV, byte[] attestation_AAD_data, byte[] tags) throws TAException {
        Bytes bytes = Driver.Commands.Symmetric_key_Enc_and_Dec.packageBuffer(Forms.bytes_Bits32(Symmetric_Index));
        // The key is passed inline only for index 0. Key_Mac is appended without a length prefix,
        // and only when Symmetric_Alg is 2.
        if (Symmetric_Index == 0) {
            bytes.write32Bit(Alg);
            bytes.write32Bit(Symmetric_Alg);

            bytes.write32Bit(Symmetric_key.length);
            bytes.writeBytes(Symmetric_key);
            if (Symmetric_Alg == 2) {
                bytes.writeBytes(Key_Mac);
            }
        }

        bytes.write32Bit(scattering_factor_level);
        // Level 0 omits mode, factor and type. The factor is written without a length prefix.
        if (scattering_factor_level != 0) {
            bytes.write32Bit(scattering_factor_mode);
            bytes.writeBytes(scattering_factor);
            bytes.write32Bit(scattering_key_type);
        }
        bytes.write32Bit(Type);
        bytes.write32Bit(Encryption_type);
        bytes.write32Bit(pucInData.length);
        bytes.writeBytes(pucInData);

        bytes.write32Bit(pad);

        // Whether the IV, AAD and tags are present is decided by Encryption_type, 1 or 6. Tags
        // are sent only for Type 0.
        if (Encryption_type == 1 || Encryption_type == 6) {
            bytes.write32Bit(IV.length);
            bytes.writeBytes(IV);
            if (Encryption_type == 6) {
                bytes.write32Bit(attestation_AAD_data.length);
                bytes.writeBytes(attestation_AAD_data);
                if (Type == 0) {
                    bytes.write32Bit(tags.length);
                    bytes.writeBytes(tags);
                }
            }
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.Symmetric_key_Enc_and_Dec.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int len = bytes.Read32Bits();
        byte[] data = bytes.ReadByteArray(len);
        // A tag follows the data only for Type 1 with Encryption_type 6. It is read and dropped.
        // On the request side, tags are sent only for Type 0.
        if (Type==1&&Encryption_type == 6) {
            int lentag = bytes.Read32Bits();
            bytes.ReadByteArray(lentag);
        }
        return data;
    }

    public ArrayList<byte[]> import_KEY_SM2prikey(Object key, int kekIndex, int KEKalg, byte[] KEKcipher, byte[] KEKlabel) throws TAException {
        Bytes bytes = Driver.Commands.import_kek_sm2.packageBuffer(Forms.bytes_Bits32(2));
        // An Integer key is sent as a device index. A byte[] key is sent as 0 followed by the
        // length-prefixed ciphertext. Any other value, null included, writes nothing here.
        if (key instanceof Integer) {
            bytes.write32Bit((int) key);
        } else if (key instanceof byte[]) {
            //密文
            bytes.write32Bit(0);
            bytes.write32Bit(((byte[]) key).length);
            bytes.writeBytes((byte[]) key);
        }

        //kek_flag
        bytes.write32Bit(1);
        //密钥索引
        bytes.write32Bit(kekIndex);
        //kek_alg
        bytes.write32Bit(KEKalg);
        //密文kek
        bytes.write32Bit(KEKcipher.length);
        // KEKcipher is always written, so it must be non-null even with a device index. KEKlabel
        // is added only for a nonzero index.
        bytes.writeBytes(KEKcipher);
        if (kekIndex != 0) {
            bytes.write32Bit(KEKlabel.length);
            bytes.writeBytes(KEKlabel);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.import_kek_sm2.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        ArrayList<byte[]> ret = new ArrayList<>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // A 32-bit field precedes the KEK length and is skipped. The result is [kek, 8-byte mac].
        bytes.Read32Bits();
        int keklen = bytes.Read32Bits();
        byte[] kek = bytes.ReadByteArray(keklen);
        byte[] mac = bytes.ReadByteArray(8);
        ret.add(kek);
        ret.add(mac);
        return ret;
    }

    public ArrayList<byte[]> AsymmetricImportSymmetryKey(int asymmKeyFlag, Object key, int padFlag, int mgfHash, byte[] oaep, int kekIndex, int KEKalg, byte[] KEKcipher, byte[] KEKlabel) throws TAException {
        Bytes bytes = Driver.Commands.import_kek_sm2.packageBuffer(Forms.bytes_Bits32(asymmKeyFlag));
        if (key instanceof Integer) {
            bytes.write32Bit((int) key);
        } else if (key instanceof byte[]) {
            //密文
            bytes.write32Bit(0);
            bytes.write32Bit(((byte[]) key).length);
            bytes.writeBytes((byte[]) key);
        }

        bytes.write32Bit(padFlag);
        // A null oaep becomes empty, so a length of 0 is sent. The fixed 1 precedes mgfHash.
        if (padFlag == 2) {
            if (oaep == null)
                oaep = new byte[0];
            bytes.write32Bit(1);
            bytes.write32Bit(mgfHash);
            bytes.write32Bit(oaep.length);
            bytes.writeBytes(oaep);
        }
        //密钥索引
        bytes.write32Bit(kekIndex);
        //kek_alg
        bytes.write32Bit(KEKalg);
        //密文kek
        bytes.write32Bit(KEKcipher.length);
        bytes.writeBytes(KEKcipher);
        if (kekIndex != 0) {
            bytes.write32Bit(KEKlabel.length);
            bytes.writeBytes(KEKlabel);
        }
        byte[] msg = bytes.getBytes();
        // One result comes back per device, and all of them are checked before any is parsed.
        ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);
        int retsLength = rets.size();
        ArrayList<String> socketError = new ArrayList<>();
        for (int i = 0; i < retsLength; i++) {
            Communication.Ret ret = rets.get(i);
            // A one-byte response of 100 is treated as a socket failure for that device and is not
            // passed to checkResponse. It is recorded with the device errors, so one bad device
            // fails the whole call, but only after every result has been logged.
            if(ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == 100){
                Logger.appendError(ret.getName() + ": Socket error.");
                socketError.add(ret.getName() + ": socket error.");
                continue;
            }
            int rv = Driver.Commands.import_kek_sm2.checkResponse(ret.getHsmReturn());
            if (rv != Driver.ErrorCodes.Ok.getCode()) {
                Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());
                Logger.appendDebug(ret.getName() + " Message %s", msg);
                Logger.appendDebug(ret.getName() + " Response %s", ret.getHsmReturn());
                socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());
            }
        }
        if(socketError.size() != 0)
            throw new TAException(socketError.toString());
        ArrayList<byte[]> ret = new ArrayList<>();
        // The response is parsed only from the first result, and only after every result returned
        // OK. The other devices' responses are checked but never returned.
        bytes = new Bytes(rets.get(0).getHsmReturn());
        bytes.setOffset(4);
        bytes.Read32Bits();
        int keklen = bytes.Read32Bits();
        byte[] kek = bytes.ReadByteArray(keklen);
        byte[] mac = bytes.ReadByteArray(8);
        ret.add(kek);
        ret.add(mac);
        return ret;
    }

    public byte[] export_KEK_SM2pubkey(int index,byte[]x,byte[]y,int kekIndex,int KEKalg,byte[]KEKcipher,byte[]KEKmac) throws TAException {
        Bytes bytes = Driver.Commands.export_kek_sm2.packageBuffer(Forms.bytes_Bits32(2));
        // A nonzero index names a device key. Index 0 sends x and y, each length-prefixed. KEKmac
        // is written without a length prefix.
        if(index!=0)
            bytes.write32Bit(index);
        else{
            bytes.write32Bit(0);
            bytes.write32Bit(x.length);
            bytes.writeBytes(x);
            bytes.write32Bit(y.length);
            bytes.writeBytes(y);
        }
        bytes.write32Bit(0); //keyFlag  传0
        bytes.write32Bit(kekIndex);
        if(kekIndex==0){
            bytes.write32Bit(KEKalg);
            bytes.write32Bit(KEKcipher.length);
            bytes.writeBytes(KEKcipher);
            bytes.writeBytes(KEKmac);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.export_kek_sm2.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // An extra 32-bit field is skipped only when kekIndex was nonzero. Response parsing
        // depends on how the request was built, so the two branches must stay in step.
        if(kekIndex!=0)
            bytes.Read32Bits();
        int keklen = bytes.Read32Bits();
        byte[] kek = bytes.ReadByteArray(keklen);
        return kek;
    }

    public byte[] AsymmetricExoprtSymmetryKey(int asymmType, Object key, int rsaPadFlag, int mgfHash, byte[] oaep, Object symmKey, int kekFlag, byte[] symmKeyCheck) throws TAException {
        Bytes bytes = Driver.Commands.export_kek_sm2.packageBuffer(Forms.bytes_Bits32(asymmType));
        if(key instanceof Integer)
            bytes.write32Bit((Integer)key);
        else if(key instanceof byte[]){
            bytes.write32Bit(0);
            // For any asymmType other than 1 or 2, a byte[] key writes only the 0 marker.
            if(asymmType == 1){
                ArrayList<byte[]> decode = null;
                try {
                    // The decoded key is written as two length-prefixed parts in list order,
                    // get(0) then get(1). A decoding IOException is rethrown as TAException.
                    decode = RasKeyUtils.loadDerRsaPublicKey((byte[]) key);
                } catch (IOException e) {
                    throw new TAException("decode Rsa Publick Key Faild.");
                }
                bytes.write32Bit(decode.get(0).length);
                bytes.writeBytes(decode.get(0));
                bytes.write32Bit(decode.get(1).length);
                bytes.writeBytes(decode.get(1));
            }else if(asymmType == 2){
                // The first 32 bytes of the returned array are sent as x and the next 32 as y,
                // each with a length prefix of 32. Bytes past 64 are ignored, and copyOfRange
                // zero-pads a shorter array to reach 64.
                byte[] xy = Forms.parseEccPublicKeyDer((byte[]) key);
                bytes.write32Bit(Arrays.copyOfRange(xy,0,32).length);
                bytes.writeBytes(Arrays.copyOfRange(xy,0,32));
                bytes.write32Bit(Arrays.copyOfRange(xy,32,64).length);
                bytes.writeBytes(Arrays.copyOfRange(xy,32,64));
            }
        }
        bytes.write32Bit(rsaPadFlag);
        if(rsaPadFlag == 2){
            if(oaep == null)
                oaep = new byte[0];
            bytes.write32Bit(1);
            bytes.write32Bit(mgfHash);
            bytes.write32Bit(oaep.length);
            bytes.writeBytes(oaep);
        }
        if(symmKey instanceof Integer)
            bytes.write32Bit((Integer) symmKey);
        else if(symmKey instanceof byte[]){
            bytes.write32Bit(0);
            bytes.write32Bit(kekFlag);
            bytes.write32Bit(((byte[])symmKey).length);
            bytes.writeBytes((byte[])symmKey);
            bytes.writeBytes(symmKeyCheck);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.export_kek_sm2.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The leading 32-bit field is skipped only when symmKey was a device index. This mirrors
        // the request branch below.
        if(symmKey instanceof Integer)
            bytes.Read32Bits();
        int keklen = bytes.Read32Bits();
        byte[] kek = bytes.ReadByteArray(keklen);
        return kek;
    }


/*
 * Each method packs a command, exchanges it through comm, checks the status, and then reads the
 * reply payload from offset 4. On a non-Ok status it logs the request and reply bytes and throws
 * TAException.
 */

    /**
     * 导入SM2算法的非对称密钥对
     *
     * @throws TAException
     */
    public byte[] importCipherSM2(int keytype, int keyindex, byte[] label, byte[] x, byte[] y, byte[] d)
            throws TAException {

        Bytes bytes = Driver.Commands.import_sm2Cipher.packageBuffer(Forms.bytes_Bits32(keytype),
                Forms.bytes_Bits32(keyindex));
        // A null or empty label is sent as length 0 with no bytes. x, y and d must be non-null
        // because their lengths are read directly.
        if (label != null && label.length != 0) {
            bytes.write32Bit(label.length);
            bytes.writeBytes(label);
        } else {
            bytes.write32Bit(0);
        }

        bytes.write32Bit(x.length);
        bytes.writeBytes(x);

        bytes.write32Bit(y.length);
        bytes.writeBytes(y);

        bytes.write32Bit(d.length);
        bytes.writeBytes(d);

        byte[] msg = bytes.getBytes();
        // This is sent to one device only, unlike importCipherECC, which goes to all devices or
        // the primary.
        byte[] rsp = comm.buffSwap(msg);

        int rv = Driver.Commands.import_sm2Cipher.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        bytes = new Bytes(rsp);
        // The first 4 bytes of the reply are skipped. The payload is one 32-bit length followed by
        // that many bytes.
        bytes.setOffset(4);
        int len = bytes.Read32Bits();
        byte[] ret = bytes.ReadByteArray(len);

        return ret;
    }

    /**
     * 导入椭圆算法非对称密钥
     *
     * @param keytype  导入的密钥的类型
     * @param keyindex 密钥的存储方式
     * @param label    密钥的标签
     * @param x        密钥公钥x
     * @param y        密钥公钥y
     * @param d        密钥私钥d
     * @throws TAException
     */
    public boolean importCipherECC(int keytype, int curveFlag, int keyindex, byte[] label, byte[] x, byte[] y, byte[] d)
            throws TAException {

        // curveFlag sits between keytype and keyindex; the rest of the layout matches
        // importCipherSM2.
        Bytes bytes = Driver.Commands.importEcc.packageBuffer(
                Forms.bytes_Bits32(keytype),
                Forms.bytes_Bits32(curveFlag),
                Forms.bytes_Bits32(keyindex));

        if (label != null && label.length != 0) {
            bytes.write32Bit(label.length);
            bytes.writeBytes(label);
        } else {
            bytes.write32Bit(0);
        }

        bytes.write32Bit(x.length);
        bytes.writeBytes(x);

        bytes.write32Bit(y.length);
        bytes.writeBytes(y);

        bytes.write32Bit(d.length);
        bytes.writeBytes(d);

        byte[] msg = bytes.getBytes();
        // There is one Ret per device that was contacted.
        ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

        int retsLength = rets.size();
        ArrayList<String> socketError = new ArrayList<>();
        for (int i = 0; i < retsLength; ++i) {
            Communication.Ret ret = rets.get(i);

            // A one-byte reply of 100 is treated as a socket failure and never passed to
            // checkResponse. Each device's failure is collected, and one exception listing all of
            // them is thrown only after every reply has been checked.
            if (ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == 100) {
                Logger.appendError(ret.getName() + ": Socket error.");
                socketError.add(ret.getName()+": Socket error.");
            } else {
                int rc = Driver.Commands.importEcc.checkResponse(ret.getHsmReturn());
                if (rc != Driver.ErrorCodes.Ok.getCode()) {
                    Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
                    Logger.appendDebug(ret.getName() + " Message %s", msg);
                    Logger.appendDebug(ret.getName() + " Response %s", ret.getHsmReturn());
                    socketError.add(ret.getName() + Driver.ErrorCodes.getInstance(rc).toString());
                }
            }
        }

        if (socketError.size() != 0) {
            throw new TAException(socketError.toString());
        }

        // This method either returns true or throws; it never returns false.
        return true;
    }

    /**
     * 密钥同步，请求所有设备进行密钥同步
     *
     * @param keytype  导入的密钥的类型
     * @param keyindex 密钥的存储方式
     * @param label    密钥的标签
     * @param x        密钥公钥x
     * @param y        密钥公钥y
     * @param d        密钥私钥d
     * @throws TAException
     */
    @Deprecated
    public boolean importCipherECCSyncAll(int keytype, int curveFlag, int keyindex, byte[] label, byte[] x, byte[] y, byte[] d)
            throws TAException {

        //根据传入的参数，拼接密钥数据
        Bytes bytes = Driver.Commands.importEcc.packageBuffer(
                Forms.bytes_Bits32(keytype),
                Forms.bytes_Bits32(curveFlag),
                Forms.bytes_Bits32(keyindex));

        // The layout is identical to importCipherECC; only the sending differs.
        if (label != null && label.length != 0) {
            bytes.write32Bit(label.length);
            bytes.writeBytes(label);
        } else {
            bytes.write32Bit(0);
        }

        bytes.write32Bit(x.length);
        bytes.writeBytes(x);

        bytes.write32Bit(y.length);
        bytes.writeBytes(y);

        bytes.write32Bit(d.length);
        bytes.writeBytes(d);

        byte[] msg = bytes.getBytes();
        // The request is sent to every device, not just the primary.
        ArrayList<Communication.Ret> rets = comm.bufferSwapAll(msg);//密钥同步

        //判断安全卡的状态
        int rspsSize = rets.size();
        for (int i = 0; i < rspsSize; i++) {
            Communication.Ret ret = rets.get(i);
            byte[] rsp = ret.getHsmReturn();

            //验证安全卡返回状态是否成功
            if (rsp.length == 1 && rsp[0] == 100) {
                // This method stops at the first failing device, so later replies go unchecked,
                // although the key was already sent to all of them.
                Logger.appendError(ret.getName() + " Key synchronization failed.");
                throw new TAException(ret.getName() + " Key synchronization failed.");
            }

            int rc = Driver.Commands.importEcc.checkResponse(rsp);
            if (rc != 0) {
                Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed");
                Logger.appendDebug("Message %s", msg);
                Logger.appendDebug("Response %s", rsp);
                throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed");
            }
        }

        return true;
    }

    /**
     * export KEY
     *
     * @param keytype       Key Type
     * @param keyIndex      Key Index
     * @param AsymmKeyType  if keyType == 1||2 this id is required
     */
    @Deprecated
    public ArrayList<byte[]> exportKEY(int keytype, int keyIndex, int AsymmKeyType) throws TAException {

        // packBuffer
        Bytes bytes = Driver.Commands.export_key.packageBuffer(
                Forms.bytes_Bits32(keytype),
                Forms.bytes_Bits32(keyIndex));

        // AsymmKeyType is sent only for keytype 1 or 2 and is ignored otherwise.
        if (keytype == 1 || keytype == 2) {
            bytes.write32Bit(AsymmKeyType);
        }

        // send buffer

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check Response
        int rv = Driver.Commands.export_key.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        // return data
        bytes = new Bytes(rsp);
        //get begin of the return data
        bytes.setOffset(4);
        ArrayList<byte[]> ret = new ArrayList<>();
        byte[] x = null;
        byte[] y = null;
        // The reply layout depends on keytype. Types 1 and 2 carry x and y first, every type
        // carries the key, and types 0 and 3 add a MAC. So keytype 1 yields [x, y, key] and
        // keytype 0 yields [key, mac].
        if (keytype == 1 || keytype == 2) {
            int xlen = bytes.Read32Bits();
            x = bytes.ReadByteArray(xlen);

            int ylen = bytes.Read32Bits();
            y = bytes.ReadByteArray(ylen);

            ret.add(x);
            ret.add(y);
        }

        int keyLen = bytes.Read32Bits();
        byte[] key = bytes.ReadByteArray(keyLen);
        ret.add(key);

        byte[] mac = null;
        if (keytype == 0 || keytype == 3) {
            int maclen = bytes.Read32Bits();
            mac = bytes.ReadByteArray(maclen);
            ret.add(mac);
        }

        return ret;
    }

    /**
     * exportLMKKey
     *
     * @param keytype       Key Type
     * @param keyIndex      Key Index
     * @param AsymmKeyType  if keyType == 1||2 this id is required
     */
    public ArrayList<String> exportLMKKey(int keytype, int keyIndex, int AsymmKeyType) throws TAException {

        // packBuffer
        Bytes bytes = Driver.Commands.export_key.packageBuffer(
                Forms.bytes_Bits32(keytype),
                Forms.bytes_Bits32(keyIndex));

        if (keytype == 1 || keytype == 2) {
            bytes.write32Bit(AsymmKeyType);
        }

        // send buffer

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check Response
        int rv = Driver.Commands.export_key.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        // return data
        bytes = new Bytes(rsp);
        //get begin of the return data
        bytes.setOffset(4);
        ArrayList<String> ret = new ArrayList<>();
        String x = null;
        String y = null;
        if (keytype == 1 || keytype == 2) {
            int xlen = bytes.Read32Bits();
            x = Forms.byteToHexString(bytes.ReadByteArray(xlen));

            int ylen = bytes.Read32Bits();
            y = Forms.byteToHexString(bytes.ReadByteArray(ylen));

            ret.add(x);
            ret.add(y);
        }

        // 密钥
        int keyLen = bytes.Read32Bits();
        // All byte fields in this result are returned as hex strings.
        String key = Forms.byteToHexString(bytes.ReadByteArray(keyLen));
        ret.add(key);

        // 校验值
        if (keytype == 0) {
            ret.add(Forms.byteToHexString(bytes.ReadByteArray(8)));
        }

        //algorithm Flag
        if (keytype == 0 || keytype == 2) {
            int algFlag = bytes.Read32Bits();
            ret.add(algFlag+"");
        }

        return ret;
    }

    /**
     * HMAC
     *
     * @param hashMode          hash算法
     * @param keyindex          密钥的存储方式
     * @param keytype           密钥类型（当keyindex=0时使用）
     * @param key               密钥（当keyindex=0时使用）
     * @param chaining_vector   链接向量
     * @param data              待计算HMAC值的数据
     * @throws TAException
     */
    public ArrayList<byte[]> Hmac(int hashMode, int keyindex, int keytype, byte[] key, byte[] chaining_vector, byte[] data)
            throws TAException {

        // packBuffer
        Bytes bytes = Driver.Commands.h_mac.packageBuffer(Forms.bytes_Bits16(hashMode),
                Forms.bytes_Bits32(keyindex));

        // keytype and key are sent only when keyindex is 0, and key must then be non-null.
        // chaining_vector and data are always required.
        if (keyindex == 0) {
            bytes.write32Bit(keytype);
            bytes.write32Bit(key.length);
            bytes.writeBytes(key);
        }

        bytes.write32Bit(chaining_vector.length);
        bytes.writeBytes(chaining_vector);

        bytes.write32Bit(data.length);
        bytes.writeBytes(data);

        // send buffer
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check Response
        int rv = Driver.Commands.h_mac.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        // return data
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        ArrayList<byte[]> ret = new ArrayList<>();
        int vector_len = bytes.Read32Bits();
        byte[] vector = bytes.ReadByteArray(vector_len);
        int hmac_len = bytes.Read32Bits();
        byte[] hmac = bytes.ReadByteArray(hmac_len);

        // The order is fixed: the returned chaining vector comes first, then the HMAC value.
        ret.add(vector);
        ret.add(hmac);
        return ret;
    }


    /**
     * generateRsaKeyPairWithSetIndex
     * RSA密钥对生成2
     *
     * @param keytype           密钥类型
     * @throws TAException
     */
    public ArrayList<byte[]> generateRsaKeyPairWithSetIndex( int keytype, int mLen, int publicKeyCode, int e
            , char flag, int keyIndex, Object keyLabel) throws TAException {

        // packBuffer
        Bytes bytes = Driver.Commands.generateRsaKeyPair.packageBuffer(
                "%01d%04d%02d%04d",
                keytype,
                mLen,
                publicKeyCode,
                Forms.int2bytes(e).length);
        bytes.writeBytes(Forms.int2bytes(e));

        if (flag == 'K'){
            // The index is written as four digits after 'K', so 12 becomes "K0012". Any flag other
            // than 'K' sends neither index nor label.
            bytes.writeString("K%04d", keyIndex);
            // A byte[] label may be up to 128 bytes and a String label up to 16 characters. As in
            // importRSA, a label of 17 to 128 bytes gets its length as a binary 16-bit value and a
            // shorter one a two-digit decimal length. A label that is null or of another type is
            // left out entirely, with no length field.
            if (keyLabel instanceof byte[]){
                if (((byte[])keyLabel).length > 128){
                    Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, String.format("Length of keyLable <%d> Faild.", ((byte[]) keyLabel).length));
                    throw new TAException(ErrorCodes.FRMERR_UNKNOWN, String.format("Length of keyLable <%d> Faild.", ((byte[]) keyLabel).length));
                } else if (((byte[]) keyLabel).length > 16) {
                    bytes.write16Bit((short) ((byte[]) keyLabel).length);
                    bytes.writeBytes((byte[]) keyLabel);
                } else {
                    bytes.writeString("%02d", ((byte[]) keyLabel).length);
                    bytes.writeBytes((byte[]) keyLabel);
                }
            } else if (keyLabel instanceof String){
                if (((String) keyLabel).length() > 16){
                    Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, String.format("Length of keyLable <%d> Faild.", ((String) keyLabel).length()));
                    throw new TAException(ErrorCodes.FRMERR_UNKNOWN, String.format("Length of keyLable <%d> Faild.", ((String) keyLabel).length()));
                } else {
                    bytes.writeString("%02d%s", ((String) keyLabel).length(), keyLabel);
                }
            }
        }

        // send buffer
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check Response
        int rv = Driver.Commands.generateRsaKeyPair.checkResponseEx(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        // return data
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        ArrayList<byte[]> ret = new ArrayList<>();

        // The public key has no length prefix, so its length is taken from its own DER encoding.
        // The private key that follows carries a 4-byte length read with ReadInteger(4). The list
        // is always [public key, private key].
        int keyLen = bytes.calcDerBuffLength();
        byte[] pub = bytes.ReadByteArray(keyLen);
        ret.add(pub);

        int priLen = bytes.ReadInteger(4);
        byte[] pri = bytes.ReadByteArray(priLen);
        ret.add(pri);

        return ret;
    }


    /**
     * 由LMK对密钥进行加密之后发送给指定的设备。
     * @param ProtectionKeyType                 保护KEK的密钥类型。
     * @param ProtectionKeyAlgorithm            加密KEK的密钥算法（当ProtectionKeyType为0时使用）
     * @param ProtectedKeyEncryptionMode        加密KEK所使用的模式。
     * @param iv                                初始化向量（加密模式为1或6时使用）
     * @param encryptExportAuthenticationData   授权导出数据（加密模式为6时使用）
     * @param ProtectionKeyIndex                保护密钥索引
     * @param AsymmetricProtectedKeyUsage       保护非对称密钥类型。（当ProtectionKeyType为1或2且ProtectionKeyIndex非0时使用）
     * @param outProtectionKey                  明文保护密钥（ProtectionKeyIndex为0时使用）
     * @param labelForProtectingKey             标识保护密钥（ProtectionKeyIndex为9999时使用）
     * @param idOfTheProtectionKey              IDPK（ProtectionKeyIndex为9999时使用）
     * @param protectKeyEncryptionFillerType    保护KEK的加密填充类型（注意：当ProtectionKeyType为2时，无此域）
     * @param MGF                               OAEP时的MGF值（仅当填充类型为6时才存在）
     * @param hashFlag                          OAEP时的hash标识（仅当填充类型为6时才存在）
     * @param oaep                              OAEP参数（仅当填充类型为6时才存在）
     * @param targetKeyType                     加密后发送密钥的种类
     * @param targetKeyAcquisitionIdentification  密钥获取标识</br>
     *                                              0 = 使用密钥索引<br>
     *                                              1 = 使用密钥密文<br>
     * @param targetAsymmetricKeyUsage          密钥用途标识（当targetKeyType为1,2,12且密钥获取标识为0时存在）
     * @param targetKeyIndex                    目标密钥索引（密钥获取标识为0时存在）
     * @param targetKeyAlgorithm                对称密钥算法标识（当targetKeyType非1时存在）
     * @param targetKeyCiphertext               目标密钥密文（密钥获取标识为1时存在）
     * @param macIv                             MAC使用的IV（仅当targetKeyType为20~22时存在）
     * @throws TAException
     */
    public ArrayList<byte[]> lmkToTargetKeyEncryption(int ProtectionKeyType, int ProtectionKeyAlgorithm,
                                               int ProtectedKeyEncryptionMode, byte[] iv, byte[] encryptExportAuthenticationData
            , int ProtectionKeyIndex, int AsymmetricProtectedKeyUsage, byte[] outProtectionKey, byte[] labelForProtectingKey
            , byte[] idOfTheProtectionKey, int protectKeyEncryptionFillerType, int MGF, int hashFlag, byte[] oaep
            , int targetKeyType, int targetKeyAcquisitionIdentification, int targetAsymmetricKeyUsage, int targetKeyIndex
            , int targetKeyAlgorithm, byte[] targetKeyCiphertext, byte[] macIv) throws TAException {

        // packBuffer
        Bytes bytes = Driver.Commands.lmkToTargetKeyEncrypt.packageBuffer();
        //保护KEK的密钥类型
        bytes.write32Bit(ProtectionKeyType);

        //保护KEK的加密模式（当ProtectionKeyType为0时使用）
        if (ProtectionKeyType == 0){
            bytes.write32Bit(ProtectionKeyAlgorithm);
            bytes.write32Bit(ProtectedKeyEncryptionMode);

            // Mode 1 sends the IV raw with no length field, so its size must match what the device
            // expects. Mode 6 sends the IV and the authorization data each with a 32-bit length.
            if (ProtectedKeyEncryptionMode == 1 ){
                //初始化向量
                bytes.writeBytes(iv);
            } else if (ProtectedKeyEncryptionMode == 6){
                bytes.write32Bit(iv.length);
                bytes.writeBytes(iv);
                bytes.write32Bit(encryptExportAuthenticationData.length);
                bytes.writeBytes(encryptExportAuthenticationData);
            }
        }

        //ProtectionKeyType为2时固定写入7
        if (ProtectionKeyType == 2 ){
            bytes.write32Bit(7);
        }

        //保护KEK的密钥索引
        bytes.write32Bit(ProtectionKeyIndex);

        //保护非对称密钥类型（当ProtectionKeyType为1、2且索引非0时使用）
        if ((ProtectionKeyType == 1 || ProtectionKeyType == 2) && ProtectionKeyIndex != 0){
            bytes.write32Bit(AsymmetricProtectedKeyUsage);
        }

        // Index 0 means the plaintext protection key follows. Index 9999 means the label and the
        // ID follow instead.
        if (ProtectionKeyIndex == 0){
            bytes.write32Bit(outProtectionKey.length);
            bytes.writeBytes(outProtectionKey);
        }

        if (ProtectionKeyIndex == 9999){
            bytes.write32Bit(labelForProtectingKey.length);
            bytes.writeBytes(labelForProtectingKey);
            bytes.write32Bit(idOfTheProtectionKey.length);
            bytes.writeBytes(idOfTheProtectionKey);
        }

        //保护密钥的加密填充类型（当ProtectionKeyType非2时）
        if (ProtectionKeyType != 2){
            bytes.write32Bit(protectKeyEncryptionFillerType);
        }

        // This block depends only on the filler value being 6, not on ProtectionKeyType. It also
        // writes a constant 1 before MGF.
        if (protectKeyEncryptionFillerType == 6){
            bytes.write32Bit(1);
            bytes.write32Bit(MGF);
            bytes.write32Bit(hashFlag);
            bytes.write32Bit(oaep.length);
            bytes.writeBytes(oaep);
        }

        bytes.write32Bit(targetKeyType);
        bytes.write32Bit(targetKeyAcquisitionIdentification);

        if ((targetKeyType == 1 || targetKeyType == 2 || targetKeyType == 12) && targetKeyAcquisitionIdentification == 0){
            bytes.write32Bit(targetAsymmetricKeyUsage);
        }

        //密钥获取标识为0时写入目标密钥索引
        if (targetKeyAcquisitionIdentification == 0){
            bytes.write32Bit(targetKeyIndex);
        }

        //对称密钥算法标识（当targetKeyType非1时存在）
        if (targetKeyType != 1){
            bytes.write32Bit(targetKeyAlgorithm);
        }

        //密钥密文长度、密钥密文值（加密后发送的密钥密文）
        if (targetKeyAcquisitionIdentification == 1){
            bytes.write32Bit(targetKeyCiphertext.length);
            bytes.writeBytes(targetKeyCiphertext);
        }

        //targetKeyType为20~22时写入MAC计算所用的IV
        if (targetKeyType == 20 || targetKeyType == 21 || targetKeyType == 22){
            // The MAC IV is written raw, without a length field.
            bytes.writeBytes(macIv);
        }

        // send buffer
        ArrayList<byte[]> ret = new ArrayList<>();
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check Response
        int rv = Driver.Commands.lmkToTargetKeyEncrypt.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        // return data
        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        //用输入的保护KEK对密钥加密后的密文
        int outlen = bytes.Read32Bits();
        ret.add(bytes.ReadByteArray(outlen));

        //MAC值（当targetKeyType为20~22时存在）
        if (targetKeyType == 20 || targetKeyType == 21|| targetKeyType == 22){
            int macLen = bytes.Read32Bits();
            ret.add(bytes.ReadByteArray(macLen));
        } else {
            ret.add(new byte[]{});
        }

        //加密模式为6时返回的认证标签
        if (ProtectedKeyEncryptionMode == 6){
            int tagsLen = bytes.Read32Bits();
            ret.add(bytes.ReadByteArray(tagsLen));
        } else {
            ret.add(new byte[]{});
        }

        //校验值（当ProtectionKeyType为0时存在）
        if (ProtectionKeyType == 0) {
            // The check value is a fixed 8 bytes with no length prefix.
            ret.add(bytes.ReadByteArray(8));
        } else {
            ret.add(new byte[]{});
        }
        return ret;
    }


    /**
     * 私钥操作
     *
     * @param keyType               密钥使用方式
     * @param algFlag               算法标识（仅当keyType为2时使用）
     * @param privateKeyCipher      密钥密文
     * @param inData                原文
     * @throws TAException
     */
    public byte[] outKeyCalculation(int keyType, int algFlag, byte[] privateKeyCipher, byte[] inData) throws TAException {

        // Both null checks run before anything is packed, so a null argument never reaches the
        // device.
        if (inData == null){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inDat!a=<null>");
        }

        if (privateKeyCipher == null){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value privateKeyCipher!=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value privateKeyCipher!=<null>");
        }

        Bytes bytes = Driver.Commands.AsymmPrivateKeyOperation.packageBuffer(Forms.bytes_Bits32(keyType));

        // algFlag is sent only for keyType 2.
        if(keyType == 2){
            bytes.writeBytes(Forms.bytes_Bits32(algFlag));
        }

        bytes.writeBytes(Forms.bytes_Bits32(privateKeyCipher.length));
        bytes.writeBytes(privateKeyCipher);

        bytes.writeBytes(Forms.bytes_Bits32(inData.length));
        bytes.writeBytes(inData);

        // send buffer
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check Response
        int rv = Driver.Commands.AsymmPrivateKeyOperation.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }

        // return data
        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        //运算结果
        int outlen = bytes.Read32Bits();
        byte[] out = bytes.ReadByteArray(outlen);
        return out;
    }


/*
 * Builds request frames for the device commands, sends each one through comm.buffSwap and parses
 * the reply. Every reply is parsed from offset 4, skipping its first four bytes. A non-OK code
 * from checkResponse is logged and thrown before any reply field is read.
 */

    /**
     * Runs a private-key operation with an encrypted private key. Both arrays must be non-null.
     * Each is sent as a 32-bit length followed by its bytes, so a 32-byte inData adds 4 + 32 = 36
     * bytes. Returns the output field of the reply.
     */
    public byte[] outKeyCalculationEx(int keyType, int curveFlag, int algFlag, byte[] privateKeyCipher, byte[] inData)
            throws TAException {
        if (null == inData) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inDat!a=<null>");
        }
        if (null == privateKeyCipher) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value privateKeyCipher!=<null>");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value privateKeyCipher!=<null>");
        }
        Bytes bytes = Driver.Commands.AsymmPrivateKeyOperationEx.packageBuffer(Forms.bytes_Bits32(keyType));
        // Only keyType 2 carries curveFlag and algFlag. For other types they are ignored and not
        // written.
        if (2 == keyType) {
            bytes.writeBytes(Forms.bytes_Bits32(curveFlag));
            bytes.writeBytes(Forms.bytes_Bits32(algFlag));
        }
        bytes.writeBytes(Forms.bytes_Bits32(privateKeyCipher.length));
        bytes.writeBytes(privateKeyCipher);
        bytes.writeBytes(Forms.bytes_Bits32(inData.length));
        bytes.writeBytes(inData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.AsymmPrivateKeyOperationEx.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        // Reply layout: four skipped bytes, a 32-bit output length, then that many output bytes.
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int outlen = bytes.Read32Bits();
        byte[] out = bytes.ReadByteArray(outlen);
        return out;
    }


    /**
     * Sends targetKey together with a description of its protecting key. Returns a two-element
     * list: the key field of the reply, then an 8-byte check value. Fields are written only when
     * the branches below select them, and every array a chosen branch uses must be non-null.
     */
    public ArrayList<byte[]> otherEncKeyToLMLEncKey(int proKeyType, int proKeyAlg, int proKeyEncMode, byte[] proKeyIV, byte[] authADD, byte[] tags,
                                                    int proKeyIndex, int asymmetricProKeyUse, byte[] proKey, byte[] proKeyLabel, byte[] proKeyId, int proKeyPaddingType,
                                                    int mgfHashAlg, int hashAlg, byte[] OAEPCoding, int targetKeyType, int targetKeyAlg, byte[] targetKey, byte[] MACIV, byte[] MAC)
            throws TAException {
        Bytes bytes = Driver.Commands.otherEncKeyToLMLEncKey.packageBuffer();
        // Only protection types 0, 1 and 2 are accepted. The check runs before any type-specific
        // field is written.
        if (proKeyType != 0 && proKeyType != 1 && proKeyType != 2) {
            Logger.appendError("The parameter value format is wrong, only supports 0、1、2 !!!");
            throw new TAException("The parameter value format is wrong, only supports 0、1、2 !!!");
        }
        bytes.write32Bit(proKeyType);
        // Type 0 adds algorithm and mode. Mode 1 appends the IV with no length field. Mode 6
        // writes the IV, additional data and tag, each preceded by its 32-bit length.
        if (proKeyType == 0) {
            bytes.write32Bit(proKeyAlg);
            bytes.write32Bit(proKeyEncMode);
            if (proKeyEncMode == 1) {
                bytes.writeBytes(proKeyIV);
            }
            if (proKeyEncMode == 6) {
                bytes.write32Bit(proKeyIV.length);
                bytes.writeBytes(proKeyIV);
                bytes.write32Bit(authADD.length);
                bytes.writeBytes(authADD);
                bytes.write32Bit(tags.length);
                bytes.writeBytes(tags);
            }
        }
        // Type 2 writes the constant 7 here, right after the type field.
        if (proKeyType == 2) {
            bytes.write32Bit(7);
        }

        //密钥库密钥索引
        bytes.write32Bit(proKeyIndex);

        // The usage field is written only for types 1 and 2 with a non-zero index.
        if ((proKeyType == 1 || proKeyType == 2) && proKeyIndex != 0) {
            //非对称保护密钥且索引不为 0 时写入密钥用途
            bytes.write32Bit(asymmetricProKeyUse);
        }

        //密钥内容
        if (proKeyIndex == 0) {
            // Index 0 sends the key inline. Index 9999 sends a label and an id instead. Any other
            // index sends neither.
            bytes.write32Bit(proKey.length);
            bytes.writeBytes(proKey);
        }
        if (proKeyIndex == 9999) {
            bytes.write32Bit(proKeyLabel.length);
            bytes.writeBytes(proKeyLabel);
            bytes.write32Bit(proKeyId.length);
            bytes.writeBytes(proKeyId);
        }

        // Type 2 omits the padding field, but the OAEP block below still tests proKeyPaddingType
        // for every type.
        if (proKeyType != 2) {
            //填充方式
            bytes.write32Bit(proKeyPaddingType);
        }

        //OAEP padding
        if (proKeyPaddingType == 6) {
            // A fixed 1 precedes the two hash algorithms.
            bytes.write32Bit(1);
            bytes.write32Bit(mgfHashAlg);
            bytes.write32Bit(hashAlg);
            //CodingLen
            bytes.write32Bit(OAEPCoding.length);
            //Coding
            bytes.writeBytes(OAEPCoding);
        }

        //ProductCipherType
        bytes.write32Bit(targetKeyType);
        // Target types 1, 21 and 31 carry no algorithm field.
        if (targetKeyType != 1 && targetKeyType != 21 && targetKeyType != 31) {
            bytes.write32Bit(targetKeyAlg);
        }

        //ProductCipherLen
        bytes.write32Bit(targetKey.length);
        //ProductCipher
        bytes.writeBytes(targetKey);

        // Target types 20, 21 and 22 append MACIV with no length field, then the MAC with its
        // 32-bit length.
        if (targetKeyType == 20 || targetKeyType == 21 || targetKeyType == 22) {
            bytes.writeBytes(MACIV);
            //ProductMACLen
            bytes.write32Bit(MAC.length);
            //ProductMAC
            bytes.writeBytes(MAC);
        }
        ArrayList<byte[]> ret = new ArrayList<byte[]>();
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rv = Driver.Commands.otherEncKeyToLMLEncKey.checkResponse(rsp);
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        // Reply layout: 32-bit key length, key bytes, then exactly 8 check-value bytes.
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int keylen = bytes.Read32Bits();
        byte[] key = bytes.ReadByteArray(keylen);
        byte[] cv = bytes.ReadByteArray(8);
        ret.add(key);
        ret.add(cv);
        return ret;
    }

    /**
     * Generates a main key pair at keyIndex 1–64. keyType must be 1–3, modularLength only 256, and
     * keyTag at most 16 characters. Numbers are sent as decimal text: index 5, type 1 and length
     * 256 give "0005", "1", "0256".
     */
    public List<byte[]> M0_generateMainKey(int keyIndex, int keyType, int modularLength, String keyTag)
            throws TAException {
        if (keyIndex > 64 || keyIndex < 1) {
            Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
            throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
        }
        if (keyType > 3 || keyType < 1) {
            Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
        }
        if (modularLength != 256) {
            Logger.appendError("Value of parameter modularLength <%d> Invalid,modularLength is 256", modularLength);
            throw new TAException("Value of parameter modularLength <%d> Invalid,modularLength is 256", modularLength);
        }
        Bytes bytes = Driver.Commands.CommandM0.packageBuffer("%04d%d%04d", keyIndex, keyType, modularLength);
        // The tag is checked after the header is buffered, but a failure throws before anything is
        // sent. A null keyTag throws NullPointerException here.
        if (keyTag.length() > 16 || keyTag.length() < 0) {
            Logger.appendError("Length of parameter keyTag <%d> Invalid, between '0' and '16' ", keyTag.length());
            throw new TAException("Length of parameter keyTag <%d> Invalid,between '0' and '16'", keyTag.length());
        }
        // The tag goes out as a 4-digit length plus its text, so "ABC" becomes "0003ABC" and an
        // empty tag becomes "0000".
        bytes.writeString("%04d%s", keyTag.getBytes().length, keyTag);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandM0.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        List<byte[]> ret = new ArrayList<>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        // Index 0 of the result holds the signing-key ciphertext and index 1 the encryption-key
        // ciphertext, in reply order.
        int signLen = bytes.ReadInteger(4); //签名密钥密文长度
        byte[] signKey = bytes.ReadByteArray(signLen);
        ret.add(0, signKey);         //签名密钥密文

        int encLen = bytes.ReadInteger(4); //加密密钥密文长度
        byte[] encKey = bytes.ReadByteArray(encLen);
        ret.add(1, encKey);         //加密密钥密文

        return ret;

    }

    /**
     * Generates a user private key. A KGC main public key index of 1–64 sends only the index. 9999
     * sends each public key inline after its 4-digit length.
     */
    public List<byte[]> M1_generateUserPrivateKey(int keyType, int KGCMainPublicKeyIndex, int KGCMainPublicKeyModelLength, byte[] KGCSignMainPublicKey,
                                                  int KGCEcnPublicKeyModelLength, byte[] KGCEcnPublicKey, int KGCEncMode, int systemMainKeyIndex, byte[] userId, int userPrivateIndex, String userPrivateTab)
            throws TAException {
        if (keyType > 3 || keyType < 1) {
            Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
        }
        Bytes bytes = Driver.Commands.CommandM1.packageBuffer("%d", keyType);
        //KGC主公钥：索引 1-64，或 9999 时传入模长与公钥
        if (KGCSignMainPublicKey == null) {
            // Only the signing key gets a null fallback. KGCEcnPublicKey must be non-null on the
            // 9999 path.
            KGCSignMainPublicKey = new byte[0];
        }
        if (KGCMainPublicKeyIndex > 0 && KGCMainPublicKeyIndex < 65) {
            bytes.writeString("%04d", KGCMainPublicKeyIndex);
        } else if (KGCMainPublicKeyIndex == 9999) {
            bytes.writeString("%04d%04d", KGCMainPublicKeyIndex, KGCMainPublicKeyModelLength);
            bytes.writeBytes(KGCSignMainPublicKey);
            bytes.writeString("%04d", KGCEcnPublicKeyModelLength);// KGC加密主公钥模长
            bytes.writeBytes(KGCEcnPublicKey);// KGC加密主公钥
        } else {
            Logger.appendError("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64'.", KGCMainPublicKeyIndex);
            throw new TAException("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64'.", KGCMainPublicKeyIndex);
        }

        //密钥加密方式：1 或 2
        if (KGCEncMode <= 2 && KGCEncMode >= 1) {
            // Encryption mode goes out as a single digit, 1 or 2.
            bytes.writeString("%d", KGCEncMode);
        } else {
            Logger.appendError("Value of parameter KGCEncMode <%d> Invalid,'1' or '2'", KGCEncMode);
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2'", KGCEncMode);
        }

        if (systemMainKeyIndex >= 1 && systemMainKeyIndex <= 64) {
            bytes.writeString("%04d", systemMainKeyIndex);
        } else {
            Logger.appendError("Value of parameter systemMainKeyIndex <%d> Invalid, between '1' and '64' ", systemMainKeyIndex);
            throw new TAException("Value of parameter systemMainKeyIndex <%d> Invalid,between '1' and '64'", systemMainKeyIndex);
        }

        // userId must be 1–256 bytes and is prefixed by its 4-digit length. A null userId throws
        // NullPointerException.
        if (userId.length >= 1 && userId.length <= 256) {
            bytes.writeString("%04d", userId.length);
            bytes.writeBytes(userId);
        } else {
            Logger.appendError("Length of parameter userId <%d> Invalid, between '1' and '256' ", userId.length);
            throw new TAException("Length of parameter userId <%d> Invalid,between '1' and '256'", userId.length);
        }

        //用户私钥存储索引：1-256 时附带标签，或 9999
        if (userPrivateIndex > 0 && userPrivateIndex < 257) {
            // A stored index of 1–256 is followed by the tag length and tag (0–16 characters). An
            // empty tag sends only "0000". Index 9999 sends the index alone.
            bytes.writeString("%04d", userPrivateIndex);

            if (userPrivateTab.length() > 16 || userPrivateTab.length() < 0) {

                Logger.appendError("Length of parameter KGCKeyTab <%d> Invalid when KGCKeyTab=%s", userPrivateTab.length(), userPrivateTab);
                throw new TAException("Length of parameter KGCKeyTab <%d> Invalid when KGCKeyTab=%s", userPrivateTab.length(), userPrivateTab);
            }
            bytes.writeString("%04d", userPrivateTab.getBytes().length);
            if (userPrivateTab.length() != 0) {
                bytes.writeString("%s", userPrivateTab);
            }
        } else if (userPrivateIndex == 9999) {
            bytes.writeString("%04d", userPrivateIndex);
        } else {
            Logger.appendError("Value of parameter userPrivateIndex <%d> Invalid, between '1' and '256' or '9999'.", userPrivateIndex);
            throw new TAException("Value of parameter userPrivateIndex <%d> Invalid,between '1' and '256' or '9999'.", userPrivateIndex);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandM1.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        List<byte[]> ret = new ArrayList<>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        int len1 = bytes.ReadInteger(4); //密钥密文长度
        byte[] data1 = bytes.ReadByteArray(len1);

        ret.add(0, data1);         //密钥密文

        // The second ciphertext is read only when reply bytes remain, so the list holds one or two
        // entries.
        if (bytes.remainLength() != 0) {
            int len2 = bytes.ReadInteger(4); //加密密钥密文长度
            byte[] data2 = bytes.ReadByteArray(len2);
            ret.add(1, data2);         //加密密钥密文
        }

        return ret;
    }

    /**
     * Imports user private-key protection structures. The return value is always 0, because any
     * other code throws.
     */
    public int M2_importUserPrivatKey(int keyType, int userEncMainPublicKeyIndex, byte[] signPrivateProtectionStructure,
                                      byte[] encPrivateProtectionStruture, int userPrivateKeyIndex, String userPrivateKeyTab, int KGCMainPublicKeyIndex, String KGCKeyTab)
            throws TAException {

        if (keyType > 3 || keyType < 1) {
            Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
        }
        if (userEncMainPublicKeyIndex > 64 || userEncMainPublicKeyIndex < 1) {
            Logger.appendError("Value of parameter userEncMainPublicKeyIndex <%d> Invalid,between '1' and '64'.", userEncMainPublicKeyIndex);
            throw new TAException("Value of parameter userEncMainPublicKeyIndex <%d> Invalid,between '1' and '64'.", userEncMainPublicKeyIndex);
        }
        Bytes bytes = Driver.Commands.CommandM2.packageBuffer("%d%04d", keyType, userEncMainPublicKeyIndex);

        //密钥类型 3：签名私钥保护结构与加密私钥保护结构
        if (keyType == 3) {
            if (signPrivateProtectionStructure == null) {
                Logger.appendError("Value of parameter signPrivateProtectionStructure Invalid,Can not be empty.");
                throw new TAException("Value of parameter signPrivateProtectionStructure Invalid,Can not be empty.");
            }
            bytes.writeString("%04d", signPrivateProtectionStructure.length);
            bytes.writeBytes(signPrivateProtectionStructure);
            if (encPrivateProtectionStruture == null) {
                Logger.appendError("Value of parameter encPrivateProtectionStruture Invalid,Can not be empty.");
                throw new TAException("Value of parameter encPrivateProtectionStruture Invalid,Can not be empty.");
            }
            bytes.writeString("%04d", encPrivateProtectionStruture.length);
            bytes.writeBytes(encPrivateProtectionStruture);
        }
        //密钥类型 1：签名私钥保护结构
        if (keyType == 1) {
            if (signPrivateProtectionStructure == null) {
                Logger.appendError("Value of parameter signPrivateProtectionStructure Invalid,Can not be empty.");
                throw new TAException("Value of parameter signPrivateProtectionStructure Invalid,Can not be empty.");
            }
            bytes.writeString("%04d", signPrivateProtectionStructure.length);
            bytes.writeBytes(signPrivateProtectionStructure);
        }
        //密钥类型 2：加密私钥保护结构
        if (keyType == 2) {
            if (encPrivateProtectionStruture == null) {
                Logger.appendError("Value of parameter encPrivateProtectionStruture Invalid,Can not be empty.");
                throw new TAException("Value of parameter encPrivateProtectionStruture Invalid,Can not be empty.");
            }
            bytes.writeString("%04d", encPrivateProtectionStruture.length);
            bytes.writeBytes(encPrivateProtectionStruture);
        }
        //用户私钥存储索引
        if (userPrivateKeyIndex < 1 || userPrivateKeyIndex > 256) {
            Logger.appendError("Value of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.", userPrivateKeyIndex);
            throw new TAException("Value of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.", userPrivateKeyIndex);
        }
        bytes.writeString("%04d", userPrivateKeyIndex);

        //密钥库密钥校验标记
        if (userPrivateKeyTab.length() > 16 || userPrivateKeyTab.length() < 0) {
            Logger.appendError("Length of parameter userPrivateKeyTab <%d> Invalid when userPrivateKeyTab=%s", userPrivateKeyTab.length(), userPrivateKeyTab);
            throw new TAException("Length of parameter userPrivateKeyTab <%d> Invalid when userPrivateKeyTab=%s", userPrivateKeyTab.length(), userPrivateKeyTab);
        }
        bytes.writeString("%04d", userPrivateKeyTab.getBytes().length);
        if (userPrivateKeyTab.length() != 0) {
            bytes.writeString("%s", userPrivateKeyTab);
        }
        //KGC_SignMainPublicKeyIndex
        if (KGCMainPublicKeyIndex >= 1 && KGCMainPublicKeyIndex <= 64) {
            bytes.writeString("%04d", KGCMainPublicKeyIndex);

            if (KGCKeyTab.length() > 16 || KGCKeyTab.length() < 0) {
                Logger.appendError("Length of parameter KGCKeyTab <%d> Invalid when KGCKeyTab=%s", KGCKeyTab.length(), KGCKeyTab);
                throw new TAException("Length of parameter KGCKeyTab <%d> Invalid when KGCKeyTab=%s", KGCKeyTab.length(), KGCKeyTab);
            }
            bytes.writeString("%04d", KGCKeyTab.getBytes().length);
            if (KGCKeyTab.length() != 0) {
                bytes.writeString("%s", KGCKeyTab);
            }
        } else if (KGCMainPublicKeyIndex == 9999) {
            bytes.writeString("%04d", KGCMainPublicKeyIndex);
        } else {
            Logger.appendError("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'", KGCMainPublicKeyIndex);
            throw new TAException("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'", KGCMainPublicKeyIndex);
        }


        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandM2.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        return rc;
    }


/*
 * Each command follows the same order: validate the arguments, build the request, exchange it
 * through comm, and check the reply code. A nonzero reply code is logged and thrown as TAException
 * with the driver's error code, and no partial result is returned.
 */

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
			Logger.appendError("Value of parameter acceptId <%s> Invalid,Can't be null", acceptId);
			throw new TAException("Value of parameter acceptId <%s> Invalid,Can't be null", acceptId);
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
			Logger.appendError("Value of parameter acceptId <%s> Invalid,Can't be null", acceptId);
			throw new TAException("Value of parameter acceptId <%s> Invalid,Can't be null", acceptId);
		} else {
			bytes.writeString("%04d", acceptId.length);
			bytes.writeBytes(acceptId);
		}

		if (keyPackageStruture == null || keyPackageStruture.length == 0) {
			Logger.appendError("Value of parameter keyPackageStruture <%s> Invalid,Can't be null",
					keyPackageStruture);
			throw new TAException("Value of parameter keyPackageStruture <%s> Invalid,Can't be null",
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
			if (KGCSignMainPublicKey == null || KGCSignMainPublicKey.length == 0) {
				Logger.appendError("Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be null.",
						KGCSignMainPublicKey == null ? 0 : KGCSignMainPublicKey.length);
				throw new TAException("Length of parameter KGCEcnMainPublicKey <%d>,Can't be null.",
						KGCSignMainPublicKey == null ? 0 : KGCSignMainPublicKey.length);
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
			if (KGCSignMainPublicKey == null || KGCSignMainPublicKey.length == 0) {
				Logger.appendError("Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be null.",
						KGCSignMainPublicKey == null ? 0 : KGCSignMainPublicKey.length);
				throw new TAException("Length of parameter KGCEcnMainPublicKey <%d>,Can't be null.",
						KGCSignMainPublicKey == null ? 0 : KGCSignMainPublicKey.length);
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
			if (verifySign == null || verifySign.length == 0) {
				Logger.appendError("Length of parameter verifySign <%d> Invalid.", verifySign == null ? 0 : verifySign.length);
				throw new TAException("Length of parameter verifySign <%d>.", verifySign == null ? 0 : verifySign.length);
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
			if (KGCEncMainPublicKey == null || KGCEncMainPublicKey.length == 0) {
				Logger.appendError("Length of parameter KGCEncMainPublicKey <%d> Invalid,Can't be null.",
						KGCEncMainPublicKey == null ? 0 : KGCEncMainPublicKey.length);
				throw new TAException("Length of parameter KGCEncMainPublicKey <%d>,Can't be null.",
						KGCEncMainPublicKey == null ? 0 : KGCEncMainPublicKey.length);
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


/*
 * Wraps device commands: each method checks its arguments, builds the request, exchanges it
 * through comm.buffSwap and parses the reply. Every rejected argument is logged with
 * Logger.appendError and then thrown as a TAException with the same text, before anything is sent.
 */

	/**
	 * 指令 M9：解密用户私钥接口
	 */
	public byte[] M9_decPrivsteKey(int typeKey, int userPrivateKeyIndex,
			byte[] id, byte[] cipher) throws TAException {
		if (typeKey < 1 || typeKey > 2) {
			Logger.appendError("Value of parameter typeKey <%d> Invalid,'1' or '2'.",typeKey);
			throw new TAException("Value of parameter typeKey <%d> Invalid,'1' or '2'.",typeKey);
		}
		
		// The request starts with typeKey as decimal text, followed by the index, ID and cipher
		// fields.
		Bytes bytes = Driver.Commands.CommandM9.packageBuffer("%d", typeKey);
		// Index 1..256, ID length 1..256 and cipher length 96..4192 are checked in that order. The
		// first one out of range throws, and nothing is sent until all three pass.
		if (userPrivateKeyIndex >= 1 && userPrivateKeyIndex <= 256) {
			// Every number here is written as four-digit decimal text, e.g. 96 becomes "0096". The
			// largest allowed value, 4192, still fits in four digits.
			bytes.writeString("%04d", userPrivateKeyIndex);// 用户私钥索引，不足 4 字节前补“0”

			if (id.length >= 1 && id.length <= 256) {
				bytes.writeString("%04d", id.length);// 用户 ID 长度，不足 4 字节前补“0”

				bytes.writeBytes(id);// 用户 ID

				if (cipher.length >= 96 && cipher.length <= 4192) {
					bytes.writeString("%04d", cipher.length);// 私钥密文长度，不足 4 字节前补“0”

					bytes.writeBytes(cipher);// 私钥密文

					byte[] msg = bytes.getBytes();
					byte[] rsp = comm.buffSwap(msg);
					int rc = 0;
					// A nonzero code from the device is logged and thrown as that device error.
					// The reply is read only on success.
					if ((rc = Driver.Commands.CommandM9.checkResponse(rsp)) != 0) {
						Logger.appendError(Driver.ErrorCodes.getInstance(rc),
								"Failed.");
						throw new TAException(
								Driver.ErrorCodes.getInstance(rc), "Failed.");
					}
					bytes = new Bytes(rsp);
					bytes.setOffset(4);
					// The reply carries a four-byte length, and exactly that many bytes are
					// returned as the decrypted key.
					int Len = bytes.ReadInteger(4);
					byte[] ret = new byte[Len];
					ret = bytes.ReadByteArray(Len);
					return ret;
				} else {
					Logger.appendError(
							"Length of parameter cipher <%d> Invalid,between '96' and '4192'.",
							cipher.length);
					throw new TAException(
							"Length of parameter cipher <%d> Invalid,between '96' and '4192'.",
							cipher.length);
				}
			} else {
				Logger.appendError(
						"Length of parameter id <%d> Invalid,between '1' and '256'.",
						id.length);
				throw new TAException(
						"Length of parameter id <%d> Invalid,between '1' and '256'.",
						id.length);
			}
		} else {
			Logger.appendError(
					"Length of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.",
					userPrivateKeyIndex);
			throw new TAException(
					"Length of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.",
					userPrivateKeyIndex);
		}
	}
	
	/**
	 * 指令 ME：用户私钥加密导出接口
	 */
	public ArrayList<byte[]> ME(int symmFlag, int keyType, Object protectKey, String deriveFactor, 
			int sessionKeyFlag,String sessionKeyFactor, String IV, int targetType, int targetKey, 
			byte[] ID, byte[] userSignaturePrivateKey, byte[] userEncryptPrivateKey) throws TAException{
		
		Bytes bytes = null; 
		String keyStr = null;
		//发送类型为整形
		if(protectKey instanceof Integer){
			
			if(((Integer)protectKey).intValue() > 2048 || ((Integer)protectKey).intValue() < 1 ){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter protectKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter protectKey Invalid, between '1' and '2048'");
			}
			// The index is sent as a 32-bit field; e.g. 7 formats as "0007" and parses back to 7.
			keyStr = String.format("%04d",((Integer)protectKey).intValue());//如果长度不足4字节，在其前补'0'。
			bytes = Driver.Commands.CommandME.packageBuffer(
					Forms.bytes_Bits32(symmFlag),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(Integer.valueOf(keyStr).intValue())
					);
		}
		//发送类型为字符串
		else if(protectKey instanceof String){
			
			keyStr = (String)protectKey;
			// Index 9999 tells the device the protect key is given inline. Its byte length is half
			// the hex length, e.g. 32 hex characters give 16 bytes.
			bytes = Driver.Commands.CommandME.packageBuffer(
					Forms.bytes_Bits32(symmFlag),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(9999),
					Forms.bytes_Bits32(keyStr.length()/2),
					Forms.hexStringToByte(keyStr)
					);
		}
		else {
			Logger.appendError("Type of parameter protectKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter protectKey Invalid, 'int' or 'String'.");
		}
		
		int deriveTimes = 0;
		if(deriveFactor != null){
			// Each derivation step takes 32 hex characters (16 bytes), with at most 8 steps. For
			// example, 96 characters give 3 steps. A null factor means 0 steps and an empty
			// factor.
			deriveTimes = deriveFactor.length()/32;
			if(deriveFactor.length()%32 != 0 || deriveTimes > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
			}
		} else deriveFactor = "";
		
		// Flags 0, 3 and 4 carry no factor, so any given factor is dropped. Flag 1 needs 16 hex
		// characters (8 bytes), flags 2 and 5 need 32 (16 bytes), and every other flag is
		// rejected.
		switch(sessionKeyFlag){
		case 0:
			sessionKeyFactor = "";
			break;
			
		case 1:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		case 2:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		case 3:
			sessionKeyFactor = "";
			break;
			
		case 4:
			sessionKeyFactor = "";
			break;
			
		case 5:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
		}
		
		//派生次数
		bytes.writeString("%02d",deriveTimes);
		bytes.writeBytes(Forms.hexStringToByteArray(deriveFactor));
		//会话密钥生成方式
		bytes.writeString("%02d",sessionKeyFlag);
		bytes.writeBytes(Forms.hexStringToByteArray(sessionKeyFactor));
		// A null IV becomes empty so the hex conversion always gets a string. The IV is written
		// only when symmFlag is 1.
		if(IV == null) IV = "";
		if(symmFlag == 1) bytes.writeBytes(Forms.hexStringToByte(IV));
		
		// Any targetKey above 256 is sent as index 9999 with no ID, and in MF also with no key
		// name.
		if(targetKey > 256)	ID = new byte[]{};//不保存在设备中的密钥，不需要再指出密钥标识
		
		if(targetKey <= 256){
			
			bytes.write32Bit(targetKey);//2、保存在设备中的密钥的索引
			bytes.write32Bit(ID.length);//3、密钥标识符的长度
			bytes.writeBytes(ID);//4、密钥标识符的内容
		}else{
			targetKey = 9999;
			bytes.write32Bit(targetKey);//2、不保存在设备中，索引固定为9999
		}
		
		bytes.write32Bit(targetType);//5、目标密钥的类型
		
		// This runs after targetKey may have been replaced by 9999, so key material goes out only
		// for keys not stored in the device.
		if(targetKey == 9999){
			if(targetType == 1){
				// Type 1 sends the signature key, type 2 the encryption key, and type 3 sends both
				// in that order. Each key is preceded by its 32-bit length.
				bytes.write32Bit(userSignaturePrivateKey.length);//6、目标密钥私钥明文数据的长度 
				bytes.writeBytes(userSignaturePrivateKey);//7、目标密钥私钥明文数据
			}
			if(targetType == 2){
				bytes.write32Bit(userEncryptPrivateKey.length);
				bytes.writeBytes(userEncryptPrivateKey);
			}
			if(targetType == 3){
				bytes.write32Bit(userSignaturePrivateKey.length);
				bytes.writeBytes(userSignaturePrivateKey);
				bytes.write32Bit(userEncryptPrivateKey.length);
				bytes.writeBytes(userEncryptPrivateKey);
			}
		}
		
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = 0;
		if( (rc = Driver.Commands.CommandME.checkResponse(rsp)) != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		ArrayList<byte[]> ret = new ArrayList<byte[]>();

		bytes = new Bytes(rsp);
		// The reply payload starts after its first four bytes.
		bytes.setOffset(4);
		
		int signLen;
		int encLen;
		
		// Each returned key is a 32-bit length followed by that many bytes. For type 3 the
		// signature key comes first, then the encryption key. Any other type returns an empty
		// list.
		if(targetType == 1){
			signLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(signLen));
		}
		if(targetType == 2){
			encLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(encLen));
		}
		if(targetType == 3){
			signLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(signLen));
			encLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(encLen));
		}
		return ret;
	}
	
	/**
	 * 指令 MF：用户私钥加密导出接口（带密钥名称）
	 */
	public ArrayList<byte[]> MF(int symmFlag, int keyType, Object protectKey, String deriveFactor, 
			int sessionKeyFlag,String sessionKeyFactor, String IV, int targetType, int targetKey, 
			String targetKeyLabel, byte[] ID, byte[] userSignaturePrivateKey, byte[] userEncryptPrivateKey) throws TAException{
		
		Bytes bytes = null; 
		String keyStr = null;
		
		//发送类型为整形
		if(protectKey instanceof Integer){
			
			if(((Integer)protectKey).intValue() > 2048 || ((Integer)protectKey).intValue() < 1 ){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter protectKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter protectKey Invalid, between '1' and '2048'");
			}
			// The index is sent as a 32-bit field; e.g. 7 formats as "0007" and parses back to 7.
			keyStr = String.format("%04d",((Integer)protectKey).intValue());//如果长度不足4字节，在其前补'0'。
			bytes = Driver.Commands.CommandMF.packageBuffer(
					Forms.bytes_Bits32(symmFlag),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(Integer.valueOf(keyStr).intValue())
					);
		}
		//发送类型为字符串
		else if(protectKey instanceof String){
			
			keyStr = (String)protectKey;
			// Index 9999 marks an inline protect key given in hex. Its byte length is half the hex
			// length.
			bytes = Driver.Commands.CommandMF.packageBuffer(
					Forms.bytes_Bits32(symmFlag),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(9999),
					Forms.bytes_Bits32(keyStr.length()/2),
					Forms.hexStringToByte(keyStr)
					);
		}
		else {
			Logger.appendError("Type of parameter protectKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter protectKey Invalid, 'int' or 'String'.");
		}
		
		int deriveTimes = 0;
		if(deriveFactor != null){
			deriveTimes = deriveFactor.length()/32;
			if(deriveFactor.length()%32 != 0 || deriveTimes > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
			}
		} else deriveFactor = "";
		
		// The same flag rules as in ME: 0, 3 and 4 take no factor, 1 needs 16 hex characters, 2
		// and 5 need 32, and any other flag is rejected.
		switch(sessionKeyFlag){
		case 0:
			sessionKeyFactor = "";
			break;
			
		case 1:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		case 2:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		case 3:
			sessionKeyFactor = "";
			break;
			
		case 4:
			sessionKeyFactor = "";
			break;
			
		case 5:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
		}
		
		//派生次数
		bytes.writeString("%02d",deriveTimes);
		bytes.writeBytes(Forms.hexStringToByteArray(deriveFactor));
		//会话密钥生成方式
		bytes.writeString("%02d",sessionKeyFlag);
		bytes.writeBytes(Forms.hexStringToByteArray(sessionKeyFactor));
		if(IV == null) IV = "";
		if(symmFlag == 1) bytes.writeBytes(Forms.hexStringToByte(IV));
		
		if(targetKey > 256)	ID = new byte[]{};//不保存在设备中的密钥，不需要再指出密钥标识和密钥名称
		
		// Unlike ME, MF writes the target type before the index, and adds the key name ahead of
		// the ID. The two requests are laid out differently, so field order cannot be shared
		// between them.
		bytes.write32Bit(targetType);//目标密钥的类型
		if(targetKey <= 256){
			
			bytes.write32Bit(targetKey);//保存在设备中的密钥的索引
			// The key name and then the ID, each with a 32-bit length, are sent only for keys
			// stored in the device.
			bytes.write32Bit(targetKeyLabel.getBytes().length);//密钥名称的长度
			bytes.writeBytes(targetKeyLabel.getBytes());//密钥名称的内容
			bytes.write32Bit(ID.length);//密钥标识符的长度
			bytes.writeBytes(ID);//密钥标识符的内容
		}else{
			targetKey = 9999;
			bytes.write32Bit(targetKey);//不保存在设备中，索引固定为9999
		}
		
		// Unlike ME, the key material here is written whether or not the key is stored in the
		// device.
		if(targetType == 1){
			
			bytes.write32Bit(userSignaturePrivateKey.length);//目标密钥私钥明文数据的长度 
			bytes.writeBytes(userSignaturePrivateKey);//目标密钥私钥明文数据
		}
		else if(targetType == 2){
			
			bytes.write32Bit(userEncryptPrivateKey.length);
			bytes.writeBytes(userEncryptPrivateKey);
		}
		else if(targetType == 3){
			
			bytes.write32Bit(userSignaturePrivateKey.length);
			bytes.writeBytes(userSignaturePrivateKey);
			bytes.write32Bit(userEncryptPrivateKey.length);
			bytes.writeBytes(userEncryptPrivateKey);
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = 0;
		// A nonzero code from the device is logged and thrown. The reply is parsed only on
		// success.
		if( (rc = Driver.Commands.CommandMF.checkResponse(rsp)) != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		
		int signLen;
		int encLen;
		
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// Reading follows the same order as writing: signature key first for type 3, then the
		// encryption key.
		if(targetType == 1){
			signLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(signLen));
		}
		if(targetType == 2){
			encLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(encLen));
		}
		if(targetType == 3){
			signLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(signLen));
			encLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(encLen));
		}
		return ret;
	}

/*
 * Each command packs a request, exchanges it through comm, and logs and throws TAException on a
 * nonzero check code. The reply is then parsed from offset 4.
 */

    public ArrayList<byte[]> MG(int keyType, int keyIndex) throws TAException {
        // keyIndex is written as four digits and keyType as unpadded decimal. For example, index 7
        // and type 3 give "00073".
        Bytes bytes = Driver.Commands.CommandMG.packageBuffer("%04d%d", keyIndex, keyType);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc;
        rc = Driver.Commands.CommandMG.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        ArrayList<byte[]> ret = new ArrayList<byte[]>();
        bytes = new Bytes(rsp);
        // Parsing starts after the first four bytes of the response. Each field is a length read
        // by ReadInteger(4), followed by that many bytes.
        bytes.setOffset(4);
        // keyType 1 and 2 return one field and keyType 3 returns two. Any other keyType returns an
        // empty list, because MG and MH do not check it.
        if (keyType == 1) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
        }
        if (keyType == 2) {
            int encLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(encLen));
        }
        if (keyType == 3) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
            int encLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(encLen));
        }
        return ret;
    }

    public ArrayList<byte[]> MH(int keyType, int keyIndex) throws TAException {
        Bytes bytes = Driver.Commands.CommandMH.packageBuffer("%04d%d", keyIndex, keyType);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc;
        rc = Driver.Commands.CommandMH.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        ArrayList<byte[]> ret = new ArrayList<byte[]>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        if (keyType == 1) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
        }
        if (keyType == 2) {
            int encLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(encLen));
        }
        if (keyType == 3) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
            int encLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(encLen));
        }
        return ret;
    }

    public ArrayList<byte[]> MB(int keyType, int keyIndex, byte[] ID, int saveIndex, String saveLabel) throws TAException {
        // Any saveIndex above 256 becomes 9999, which sends only "9999" with no label. For
        // example, 300 is sent as "9999". Values of 256 or below, including 0 or negative ones,
        // are sent with the label, so saveLabel must then be non-null.
        if (saveIndex > 256) {
            Logger.appendDebug("Value of Parameter saveIndex Not Saved. This Value Must Be 9999");
            saveIndex = 9999;
        }
        if (keyType > 3 || keyType < 1) {
            Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
        }
        // The cap of 256 keeps the ID length within the four-digit field. An empty ID is not
        // rejected.
        if (ID.length > 256) {
            Logger.appendError("Value of parameter ID <%d> Invalid", ID.length);
            throw new TAException("Value of parameter ID <%d> Invalid", ID.length);
        }
        // The request text is keyType as one digit, keyIndex as four digits, then the ID length as
        // four digits. For example, type 1, index 12 and a 16-byte ID give "100120016" followed by
        // the ID bytes.
        Bytes bytes = Driver.Commands.CommandMB.packageBuffer("%d%04d%04d", keyType, keyIndex, ID.length);
        bytes.writeBytes(ID);
        if (saveIndex == 9999) {
            bytes.writeString("%04d", saveIndex);
        } else {
            // The label's length in bytes is written before the label text.
            bytes.writeString("%04d%04d%s", saveIndex, saveLabel.getBytes().length, saveLabel);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc;
        rc = Driver.Commands.CommandMB.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        ArrayList<byte[]> ret = new ArrayList<byte[]>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        if (keyType == 1) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
        }
        if (keyType == 2) {
            int encLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(encLen));
        }
        if (keyType == 3) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
            int encLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(encLen));
        }
        return ret;
    }

    public byte[] M6(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength, byte[] KGCSignMainPublicKey,
                     int userSignPrivateIndex, byte[] userSignPrivateKey, byte[] signData) throws TAException {
        Bytes bytes = Driver.Commands.CommandM6.packageBuffer();
        // Indexes 1 to 64 select a stored public key and are sent as four digits. 9999 sends the
        // key inline as "9999", the four-digit KGCSignMainPublicKeyLength, then the key bytes.
        // That length is sent as given and is not taken from the array.
        if ((KGCSignMainPublicKeyIndex > 0) && (KGCSignMainPublicKeyIndex < 65)) {
            bytes.writeString("%04d", KGCSignMainPublicKeyIndex);
        } else if (KGCSignMainPublicKeyIndex == 9999) {
            if (KGCSignMainPublicKeyLength == 0) {
                Logger.appendError("Length of parameter KGCEcnPublicMainKeyModelLength <%d> Invalid,Can't be 0.", KGCSignMainPublicKeyLength);
                throw new TAException("Length of parameter KGCEcnPublicMainKeyModelLength <%d>,Can't be 0.", KGCSignMainPublicKeyLength);
            }
            bytes.writeString("9999%04d", KGCSignMainPublicKeyLength);
            if (KGCSignMainPublicKey == null || KGCSignMainPublicKey.length == 0) {
                Logger.appendError("Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be null.", KGCSignMainPublicKey == null ? 0 : KGCSignMainPublicKey.length);
                throw new TAException("Length of parameter KGCEcnMainPublicKey <%d>,Can't be null.", KGCSignMainPublicKey == null ? 0 : KGCSignMainPublicKey.length);
            }
            bytes.writeBytes(KGCSignMainPublicKey);
        } else {
            Logger.appendError("Value of parameter KGCSignMainPublicKeyLength <%d> Invalid,between '1' and '64' or '9999'", KGCSignMainPublicKeyIndex);
            throw new TAException("Value of parameter KGCSignMainPublicKeyLength <%d> Invalid,between '1' and '64' or '9999'", KGCSignMainPublicKeyIndex);
        }
        // The private key index is always sent. Only 9999 appends a four-digit length and the key
        // bytes, and no other index is range-checked.
        bytes.writeString("%04d", userSignPrivateIndex);
        if (userSignPrivateIndex == 9999) {
            bytes.writeString("%04d", userSignPrivateKey.length);
            bytes.writeBytes(userSignPrivateKey);
        }
        // Limiting signData to 1–4096 bytes keeps its length within the four-digit field.
        if ((signData.length >= 1) && (signData.length <= 4096)) {
            bytes.writeString("%04d", signData.length);
            bytes.writeBytes(signData);
        } else {
            Logger.appendError("Length of parameter signData <%d> Invalid,between '1' and '4096'.", signData.length);
            throw new TAException("Length of parameter signData <%d>,between '1' and '4096'.", signData.length);
        }
        int rc;
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        rc = Driver.Commands.CommandM6.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int signLen = bytes.ReadInteger(4);
        byte[] ret = new byte[signLen];
        ret = bytes.ReadByteArray(signLen);
        return ret;
    }

    public byte[] M9(int typeKey, Object userPrivateKey, byte[] id, byte[] cipher) throws TAException {
        if (typeKey < 1 || typeKey > 2) {
            Logger.appendError("Value of parameter typeKey <%d> Invalid,'1' or '2'.", typeKey);
            throw new TAException("Value of parameter typeKey <%d> Invalid,'1' or '2'.", typeKey);
        }
        Bytes bytes = Driver.Commands.CommandM9.packageBuffer("%d", typeKey);
        // An Integer must be 1 to 256 and is sent as four digits. A byte[] is sent as "9999", its
        // four-digit length, then the bytes. Any other type, including null, is rejected.
        if (userPrivateKey instanceof Integer) {
            if (((int) userPrivateKey) > 256 || ((int) userPrivateKey) < 1) {
                Logger.appendError("Value of parameter userPrivateKey Invalid, between '1' and '256'");
                throw new TAException("Value of parameter userPrivateKey Invalid, between '1' and '256'");
            }
            bytes.writeString(String.format("%04d", (int) userPrivateKey));
        } else if (userPrivateKey instanceof byte[]) {
            bytes.writeString("9999%04d", ((byte[]) userPrivateKey).length);
            bytes.writeBytes((byte[]) userPrivateKey);
        } else {
            Logger.appendError("Type of parameter userPrivateKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter userPrivateKey Invalid, 'int' or 'byte[]'.");
        }
        if ((id.length >= 1) && (id.length <= 256)) {
            bytes.writeString("%04d", id.length);
            bytes.writeBytes(id);
        } else {
            Logger.appendError("Length of parameter id <%d> Invalid,between '1' and '256'.", id.length);
            throw new TAException("Length of parameter id <%d> Invalid,between '1' and '256'.", id.length);
        }
        // The cipher must be 96 to 4192 bytes long.
        if ((cipher.length >= 96) && (cipher.length <= 4192)) {
            bytes.writeString("%04d", cipher.length);
            bytes.writeBytes(cipher);
        } else {
            Logger.appendError("Length of parameter cipher <%d> Invalid,between '96' and '4192'.", cipher.length);
            throw new TAException("Length of parameter cipher <%d>,between '1' and '4192'.", cipher.length);
        }
        int rc;
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        rc = Driver.Commands.CommandM9.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int Len = bytes.ReadInteger(4);
        byte[] ret = new byte[Len];
        ret = bytes.ReadByteArray(Len);
        return ret;
    }

    //进行密钥协议（协商）
    public byte[] agreementKey(int curveFlag, int algFlag, Object privateKey, byte[] publicKeyDer) throws TAException {
        // Only the trailing bytes of publicKeyDer are used, as the raw X and Y halves of the
        // point. Curve 715 takes the last 96 bytes (48 + 48), curve 923 the last 48 (24 + 24), and
        // any other value the last 64 (32 + 32). For example, a 91-byte input on the default
        // branch copies from offset 27. An input shorter than the slice gives a negative start,
        // and System.arraycopy then throws IndexOutOfBoundsException.
        byte[] x = null;
        byte[] y = null;
        if (curveFlag == 715) {
            byte[] xy = new byte[96];
            int start = publicKeyDer.length - 96;
            System.arraycopy(publicKeyDer, start, xy, 0, 96);
            x = new byte[48];
            y = new byte[48];
            System.arraycopy(xy, 0, x, 0, 48);
            System.arraycopy(xy, 48, y, 0, 48);
        } else if (curveFlag == 923) {
            byte[] xy = new byte[48];
            int start = publicKeyDer.length - 48;
            System.arraycopy(publicKeyDer, start, xy, 0, 48);
            x = new byte[24];
            y = new byte[24];
            System.arraycopy(xy, 0, x, 0, 24);
            System.arraycopy(xy, 24, y, 0, 24);
        } else {
            byte[] xy = new byte[64];
            int start = publicKeyDer.length - 64;
            System.arraycopy(publicKeyDer, start, xy, 0, 64);
            x = new byte[32];
            y = new byte[32];
            System.arraycopy(xy, 0, x, 0, 32);
            System.arraycopy(xy, 32, y, 0, 32);
        }
        // Unlike the M* commands, every field of this command is a binary 32-bit value, not
        // zero-padded decimal text.
        Bytes bytes = Driver.Commands.AgreementKey.packageBuffer();
        //CurveFlag
        bytes.write32Bit(curveFlag);
        //AlgorithmFlag
        bytes.write32Bit(algFlag);
        // An Integer sends its value as the internal key flag. The byte[] form sends flag 0
        // followed by the key, so 0 is the value the external-key form uses.
        if (privateKey instanceof Integer) {
            //InternalKeyFlag
            bytes.write32Bit((int) privateKey);
            //InternalPublicKeyLength
            bytes.write32Bit(x.length);
            //InternalPublicKey
            bytes.writeBytes(x);
            //InternalPublicKeyLength
            bytes.write32Bit(y.length);
            //InternalPublicKey
            bytes.writeBytes(y);
            byte[] msg = bytes.getBytes();
            byte[] rsp = comm.buffSwap(msg);
            int rc;
            rc = Driver.Commands.AgreementKey.checkResponse(rsp);
            if (rc != 0) {
                Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
                throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
            }
            bytes = new Bytes(rsp);
            bytes.setOffset(4);
            int Len = bytes.Read32Bits();
            byte[] ret = new byte[Len];
            ret = bytes.ReadByteArray(Len);
            return ret;
        } else if (privateKey instanceof byte[]) {
            //InternalKeyFlag
            bytes.write32Bit(0);
            //ExternalKeyLength
            bytes.write32Bit(((byte[]) privateKey).length);
            bytes.writeBytes((byte[]) privateKey);
            //ePublicKeyx Length
            bytes.write32Bit(x.length);
            //ePublicKeyx
            bytes.writeBytes(x);
            //ePublicKeyy Length
            bytes.write32Bit(y.length);
            //ePublicKeyy
            bytes.writeBytes(y);
            byte[] msg = bytes.getBytes();
            byte[] rsp = comm.buffSwap(msg);
            int rc;
            rc = Driver.Commands.AgreementKey.checkResponse(rsp);
            if (rc != 0) {
                Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
                throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
            }
            bytes = new Bytes(rsp);
            bytes.setOffset(4);
            int Len = bytes.Read32Bits();
            byte[] ret = new byte[Len];
            ret = bytes.ReadByteArray(Len);
            return ret;
        } else {
            Logger.appendError("Type of parameter privateKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter privateKey Invalid, 'int' or 'byte[]'.");
        }
    }

    public ArrayList<byte[]> SM2OrECCECDH(int curveFlag, int ECDHAlg, int symmAlgFlag, int privateKeyIndex,
                                          byte[] privateKey, byte[] x, byte[] y) throws TAException {
        if (x == null || y == null) {
            Logger.appendError("The publicKey parameter is invalid");
            throw new TAException("The publicKey parameter is invalid.");
        }
        Bytes bytes = Driver.Commands.SM2OrECCECDH.packageBuffer();
        bytes.write32Bit(curveFlag);
        bytes.write32Bit(ECDHAlg);
        bytes.write32Bit(symmAlgFlag);
        // Index 0 means the private key is supplied, so privateKey must be non-null. Any other
        // index is sent alone and privateKey is ignored.
        if (privateKeyIndex == 0) {
            if (privateKey == null) {
                Logger.appendError("The privateKey parameter is invalid");
                throw new TAException("The privateKey parameter is invalid.");
            }
            bytes.write32Bit(privateKeyIndex);
            bytes.write32Bit(privateKey.length);
            bytes.writeBytes(privateKey);
        } else {
            bytes.write32Bit(privateKeyIndex);
        }
        bytes.write32Bit(x.length);
        bytes.writeBytes(x);
        bytes.write32Bit(y.length);
        bytes.writeBytes(y);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc;
        rc = Driver.Commands.SM2OrECCECDH.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        ArrayList<byte[]> result = new ArrayList<>();
        // The response carries three length-prefixed fields, returned in the order they are read:
        // symmKey, symmLMKKey, symmKeyCV.
        int symmLen = bytes.Read32Bits();
        byte[] symmKey = bytes.ReadByteArray(symmLen);
        int symmLMKLen = bytes.Read32Bits();
        byte[] symmLMKKey = bytes.ReadByteArray(symmLMKLen);
        int symmCVLen = bytes.Read32Bits();
        byte[] symmKeyCV = bytes.ReadByteArray(symmCVLen);
        result.add(symmKey);
        result.add(symmLMKKey);
        result.add(symmKeyCV);
        return result;
    }

    /**
     * The list always holds eight components in the fixed order N, E, D, P, Q, DP, DQ, QINV.
     * Callers rely on these positions, and ImportRSAPlaintext takes them in the same order.
     */
    public ArrayList<byte[]> getRSAPlaintext(int rsaModulusLen, int rsaExponent) throws TAException {
        ArrayList<byte[]> resultRSA = new ArrayList<>();
        Bytes bytes = Driver.Commands.GetRSAPlaintext.packageBuffer();
        bytes.write32Bit(rsaModulusLen);
        bytes.write32Bit(rsaExponent);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc;
        rc = Driver.Commands.GetRSAPlaintext.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int NLen = bytes.Read32Bits();
        byte[] N = bytes.ReadByteArray(NLen);
        resultRSA.add(N);
        int ELen = bytes.Read32Bits();
        byte[] E = bytes.ReadByteArray(ELen);
        resultRSA.add(E);
        int DLen = bytes.Read32Bits();
        byte[] D = bytes.ReadByteArray(DLen);
        resultRSA.add(D);
        int PLen = bytes.Read32Bits();
        byte[] P = bytes.ReadByteArray(PLen);
        resultRSA.add(P);
        int QLen = bytes.Read32Bits();
        byte[] Q = bytes.ReadByteArray(QLen);
        resultRSA.add(Q);
        int DPLen = bytes.Read32Bits();
        byte[] DP = bytes.ReadByteArray(DPLen);
        resultRSA.add(DP);
        int DQLen = bytes.Read32Bits();
        byte[] DQ = bytes.ReadByteArray(DQLen);
        resultRSA.add(DQ);
        int QINVLen = bytes.Read32Bits();
        byte[] QINV = bytes.ReadByteArray(QINVLen);
        resultRSA.add(QINV);
        return resultRSA;
    }

    /**
     * The components are written in the same order that getRSAPlaintext returns them (N, E, D, P,
     * Q, DP, DQ, QINV), each as a 32-bit length followed by its bytes. None of the arrays may be
     * null.
     */
    public boolean ImportRSAPlaintext(int RSAType, int keyIndex, byte[] keyLabel, byte[] publicN, byte[] publicE, byte[] privateD,
                                      byte[] privateP, byte[] privateQ, byte[] privateDP, byte[] privateDQ, byte[] privateQINV) throws TAException {
        Bytes bytes = Driver.Commands.ImportRSAPlaintext.packageBuffer();
        bytes.write32Bit(RSAType);
        bytes.write32Bit(keyIndex);
        bytes.write32Bit(keyLabel.length);
        bytes.writeBytes(keyLabel);
        bytes.write32Bit(publicN.length);
        bytes.writeBytes(publicN);
        bytes.write32Bit(publicE.length);
        bytes.writeBytes(publicE);
        bytes.write32Bit(privateD.length);
        bytes.writeBytes(privateD);
        bytes.write32Bit(privateP.length);
        bytes.writeBytes(privateP);
        bytes.write32Bit(privateQ.length);
        bytes.writeBytes(privateQ);
        bytes.write32Bit(privateDP.length);
        bytes.writeBytes(privateDP);
        bytes.write32Bit(privateDQ.length);
        bytes.writeBytes(privateDQ);
        bytes.write32Bit(privateQINV.length);
        bytes.writeBytes(privateQINV);
        byte[] msg = bytes.getBytes();
        // The request may go to several devices, and every reply is checked on its own. A failure
        // on one device does not stop the others from being checked.
        ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);
        int retsLength = rets.size();
        ArrayList<String> socketError = new ArrayList<>();
        for (int i = 0; i < retsLength; i++) {
            Communication.Ret ret = rets.get(i);
            // A one-byte reply holding 100 is taken as the marker for a socket failure to that
            // device, not as a device response, so it skips checkResponse.
            if (ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == 100) {
                Logger.appendError(ret.getName() + ": Socket error.");
                socketError.add(ret.getName() + ": Socket error.");
            } else {
                int rc = Driver.Commands.ImportRSAPlaintext.checkResponse(ret.getHsmReturn());
                if (rc != Driver.ErrorCodes.Ok.getCode()) {
                    Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
                    socketError.add(ret.getName() + Driver.ErrorCodes.getInstance(rc).toString());
                }
            }
        }
        // All per-device failures are collected so that one exception names every failing device.
        // The method therefore returns true or throws, and never returns false.
        if (socketError.size() != 0) {
            throw new TAException(socketError.toString());
        }
        return true;
    }

/*
 * Builds command buffers for the hardware device and sends them through comm. Each field is
 * written positionally, and some fields appear only under a flag, so the write order must stay
 * exactly as shown for every command.
 */

	/**
	 * 主机明文传输RSA密钥并同步所有节点
	 *
	 * @param RSAType      RSA密钥的类型
	 * @param keyIndex     密钥索引值
	 * @param keyLabel     密钥标签
	 * @param publicN      密钥N
	 * @param publicE      密钥E
	 * @param privateD     密钥D
	 * @param privateP     密钥P
	 * @param privateQ     密钥Q
	 * @param privateDP    密钥dp
	 * @param privateDQ    密钥dq
	 * @param privateQINV  密钥Qinv
	 * @return 成功返回true
	 * @throws TAException 任一节点失败时抛出
	 */
	@Deprecated
	public boolean ImportRSAPlaintextSyncAll(int RSAType, int keyIndex, byte[] keyLabel, byte[] publicN,
	                                         byte[] publicE, byte[] privateD, byte[] privateP, byte[] privateQ,
	                                         byte[] privateDP, byte[] privateDQ, byte[] privateQINV) throws TAException {
		// Each key part is written as a 32-bit length followed by its bytes. Any null array throws
		// NullPointerException here, before anything is sent.
		Bytes bytes = Driver.Commands.ImportRSAPlaintext.packageBuffer();
		bytes.write32Bit(RSAType);
		bytes.write32Bit(keyIndex);
		bytes.write32Bit(keyLabel.length);
		bytes.writeBytes(keyLabel);
		bytes.write32Bit(publicN.length);
		bytes.writeBytes(publicN);
		bytes.write32Bit(publicE.length);
		bytes.writeBytes(publicE);
		bytes.write32Bit(privateD.length);
		bytes.writeBytes(privateD);
		bytes.write32Bit(privateP.length);
		bytes.writeBytes(privateP);
		bytes.write32Bit(privateQ.length);
		bytes.writeBytes(privateQ);
		bytes.write32Bit(privateDP.length);
		bytes.writeBytes(privateDP);
		bytes.write32Bit(privateDQ.length);
		bytes.writeBytes(privateDQ);
		bytes.write32Bit(privateQINV.length);
		bytes.writeBytes(privateQINV);
		byte[] msg = bytes.getBytes();
		// The message goes to every node. The replies are checked in list order, and the method
		// stops at the first failing node. Replies after that node are never examined.
		ArrayList<Communication.Ret> rets = this.comm.bufferSwapAll(msg);
		int rspsSize = rets.size();
		String[] check = new String[rspsSize];
		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();
			// A one-byte reply of 100 is treated as a transport failure for that node. It is
			// tested before checkResponse so that it is not read as a device reply.
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + " Key synchronization failed.");
				throw new TAException(ret.getName() + " Key synchronization failed.");
			}
			int rc = Driver.Commands.ImportRSAPlaintext.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
		}

		return true;
	}

	/**
	 * 跨境字符串经主机加密传输生成AFK，使用AFK或主机密钥对称密钥数据(密钥或密钥Key Component)加密导入,返回加密数据
	 * 及密钥校验值
	 *
	 * @param 	inputType 			输入密钥的类型0：AFK密钥加密数据；1：非AFK密钥加密数据
	 * @param	encFlag 			是否对导入的密钥进行加密保护0：不加密1：加密
	 * @param 	macFlag 			是否对接口数据进行MAC校验以保证数据的完整性0：不进行MAC校验1：进行MAC校验
	 * @param 	macMethodValue 		MAC计算方法的标识符
	 * @param 	proKeyIndex			0：AFK密钥以密文形式传入；其它：AFK由内部索引指定
	 * @param		proKeyAlgFlag 		密钥算法标识，proKeyIndex=0时有效
	 * @param	proKeyCiphertext	proKeyIndex=0时存放AFK密钥密文，不能为空
	 * @param 	proKeyDispersionFactor 分散因子
	 *									分散级数=分散因子长度/8
	 *									最大支持8级分散，当分散因子长度不是8的整数倍或超过64时，直接返回出错。
	 *									为null时，不进行密钥分散。
	 * @param		importKeyAlgFlag	导入密钥的算法标识
	 * @param		importKeyIndex		0:密钥为外部密钥；其它:密钥由内部密钥存储区索引值指定
	 * @param	importKeyLabel 			importKeyIndex不为0时的密钥存储区标签，不能为null
	 * @param 	macKeyModel	 			inputType =1 时有效，1：MAC密钥为内部密钥
	 * @param 	macKeyIndex 			inputType =1 且 macKeyModel=1 时写入的MAC密钥索引值；为1时还写入MAC密钥密文
	 * @param	macKeyAlgMark 			MAC密钥算法标识，macKeyIndex=1时有效
	 * @param 	macKeyCiphertext 		MAC密钥密文，macKeyIndex=1时有效
	 * @param	macKeyDispersionFactor	用于对macKeyCiphertext进行密钥分散的分散因子 分散级数=分散因子长度/16
	 *									当分散因子长度不是8的整数倍或分散级数超过8时，直接返回出错。为null时，不进行密钥分散
	 * @param	keyHeader 				KEY头
	 * @param 	keyTail 				KEY尾
	 * @param 	commandHeader 			inputType =1 时有效，MAC计算过程中使用的命令头部
	 * @param 	randomNum 				inputType =1 时有效，随机附加数据
	 * @param 	ciphertextIV 			encFlag=1 时有效，加密所用IV的初始值
	 * @param 	macIV 					inputType =1 时有效，MAC计算中初始向量IV的初始值
	 * @param	ciphertextData 			密文对称密钥数据，不能为空
	 * @param 	ciphertextMAC 			inputType =1 时有效，对称密钥密文数据的MAC值
	 * @return  ArrayList[0]=密钥密文，ArrayList[1]=密钥校验值
	 * @throws TAException TAException
	 */

	public ArrayList<byte[]> proImportSymmetricKey(int inputType, int encFlag, int macFlag,
				int macMethodValue, int proKeyIndex, int proKeyAlgFlag, byte[] proKeyCiphertext,
				String proKeyDispersionFactor, int importKeyAlgFlag, int importKeyIndex,
				String importKeyLabel, int macKeyModel, int macKeyIndex, int macKeyAlgMark,
				byte[] macKeyCiphertext, String macKeyDispersionFactor, byte[] keyHeader, byte[] keyTail,
				byte[] commandHeader, byte[] randomNum,byte[] ciphertextIV,byte[] macIV,byte[] ciphertextData,
				byte[] ciphertextMAC) throws TAException {
		// The fields after proKeyIndex depend on proKeyIndex, inputType, macKeyModel, macKeyIndex
		// and encFlag. These flags decide which optional fields are present in the buffer.
		Bytes bytes = Driver.Commands.ProImportSymmetricKey.packageBuffer();
		bytes.write32Bit(inputType);
		bytes.write32Bit(encFlag);
		bytes.write32Bit(macFlag);
		bytes.write32Bit(macMethodValue);
		bytes.write32Bit(proKeyIndex);
		// Only an external AFK (proKeyIndex 0) carries an algorithm flag and a ciphertext. An
		// internal index sends neither.
		if(proKeyIndex == 0){
			bytes.write32Bit(proKeyAlgFlag);
			if(proKeyCiphertext == null || proKeyCiphertext.length == 0){
				Logger.appendError("The proKeyCiphertext parameter is invalid");
				throw new TAException("The proKeyCiphertext parameter is invalid.");
			}
			bytes.write32Bit(proKeyCiphertext.length);
			bytes.writeBytes(proKeyCiphertext);
		}
		// The rank is the factor length divided by 8. For example, 16 characters gives rank 2 and
		// 64 gives rank 8. A length of 72 gives rank 9 and is rejected, and a length of 12 fails
		// the multiple-of-8 test.
		int proKeyDispersionRank = 0;
		if(proKeyDispersionFactor != null ){
			proKeyDispersionRank = proKeyDispersionFactor.length()/8;
			if(proKeyDispersionFactor.length()%8 != 0 || proKeyDispersionRank >8){
				Logger.appendError("The proKeyDispersionFactor parameter is invalid");
				throw new TAException("The proKeyDispersionFactor parameter is invalid.");
			}
		}else {
			// A null factor is sent as rank 0 with an empty string, so the field is still present
			// in the buffer.
			proKeyDispersionFactor ="";
		}
		bytes.write32Bit(proKeyDispersionRank);
		bytes.writeString(proKeyDispersionFactor);

		bytes.write32Bit(importKeyAlgFlag);
		bytes.write32Bit(importKeyIndex);
		if(importKeyIndex != 0){
			if(importKeyLabel == null){
				Logger.appendError("When importKeyIndex is not equal to 0, importKeyLabel cannot be null !");
				throw new TAException("When importKeyIndex is not equal to 0, importKeyLabel cannot be null !");
			}
			bytes.write32Bit(importKeyLabel.getBytes().length);
			bytes.writeString(importKeyLabel);
		}
		if(inputType == 1){
			bytes.write32Bit(macKeyModel);
			if(macKeyModel == 1){
				bytes.write32Bit(macKeyIndex);
			}
		}
		if(macKeyIndex == 1){
			bytes.write32Bit(macKeyAlgMark);
			bytes.write32Bit(macKeyCiphertext.length);
			bytes.writeBytes(macKeyCiphertext);
			int macKeyDispersionRank = 0;
			if(macKeyDispersionFactor != null){
				// Here the rank is the length divided by 16, and the length must be a multiple of
				// 16. For example, 32 characters gives rank 2.
				macKeyDispersionRank = macKeyDispersionFactor.length()/16;
				if(macKeyDispersionFactor.length()%16 != 0 || macKeyDispersionRank >8){
					Logger.appendError("The macKeyDispersionFactor parameter is invalid");
					throw new TAException("The macKeyDispersionFactor parameter is invalid.");
				}
			}else {
				macKeyDispersionFactor ="";
			}
			bytes.write32Bit(macKeyDispersionRank);
			bytes.writeString(macKeyDispersionFactor);
		}
		bytes.write32Bit(keyHeader.length);
		bytes.writeBytes(keyHeader);
		bytes.write32Bit(keyTail.length);
		bytes.writeBytes(keyTail);

		if(inputType == 1){
			bytes.write32Bit(commandHeader.length);
			bytes.writeBytes(commandHeader);
			bytes.write32Bit(randomNum.length);
			bytes.writeBytes(randomNum);
		}
		if(encFlag == 1){
			// The IV is written without a length prefix, so its size must be what the device
			// expects.
			bytes.writeBytes(ciphertextIV);
		}
		if(inputType == 1){
			bytes.writeBytes(macIV);
		}
		if(ciphertextData == null || ciphertextData.length ==0){
			Logger.appendError("The 'ciphertextData' parameter is invalid");
			throw new TAException("The 'ciphertextData' parameter is invalid.");
		}
		bytes.write32Bit(ciphertextData.length);
		bytes.writeBytes(ciphertextData);
		if(inputType == 1){
			// The MAC is appended raw with no length field, as the last item in the buffer.
			bytes.writeBytes(ciphertextMAC);
		}


		byte[] msg = bytes.getBytes();
		// All replies are collected before anything is thrown. The resulting exception message
		// then lists every node that failed, not only the first one.
		ArrayList<Communication.Ret> rets = this.comm.buffSwapToAllOrPrimary(msg);
		int retsLength = rets.size();
		ArrayList<String> socketError = new ArrayList<>();
		ArrayList<byte[]> result = new ArrayList<>();
		for(int i=0;i<retsLength;i++){
			Communication.Ret ret = rets.get(i);
			if (ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
			}else {
				int rc = Driver.Commands.ProImportSymmetricKey.checkResponse(ret.getHsmReturn());
				if (rc != 0) {
					Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
					socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
				}
			}
		}
		if(socketError.size() != 0){
			throw new TAException(socketError.toString());
		}
		else {
			// The returned key data is read only from the first reply.
			bytes = new Bytes(rets.get(0).getHsmReturn());
			// The payload read starts at byte 4.
			bytes.setOffset(4);
			// The ciphertext is length-prefixed. The check value takes the rest of the reply.
			int ciphertextLen = bytes.Read32Bits();
			byte[] ciphertext = bytes.ReadByteArray(ciphertextLen);
			byte[] checkValue = bytes.ReadByteArray();
			result.add(ciphertext);
			result.add(checkValue);
			return result;
		}
	}
	/**
	 * 跨境字符串经主机加密传输生成AFK，使用AFK或主机密钥对称密钥数据(密钥或密钥Key Component)加密导入并同步所有节点,返回加密数据
	 * 及密钥校验值
	 *
	 * @param 	inputType 			输入密钥的类型0：AFK密钥加密数据；1：非AFK密钥加密数据
	 * @param	encFlag 			是否对导入的密钥进行加密保护0：不加密1：加密
	 * @param 	macFlag 			是否对接口数据进行MAC校验以保证数据的完整性0：不进行MAC校验1：进行MAC校验
	 * @param 	macMethodValue 		MAC计算方法的标识符
	 * @param 	proKeyIndex			0：AFK密钥以密文形式传入；其它：AFK由内部索引指定
	 * @param		proKeyAlgFlag 		密钥算法标识，proKeyIndex=0时有效
	 * @param	proKeyCiphertext	proKeyIndex=0时存放AFK密钥密文，不能为空
	 * @param 	proKeyDispersionFactor 分散因子
	 *									分散级数=分散因子长度/8
	 *									最大支持8级分散，当分散因子长度不是8的整数倍或超过64时，直接返回出错。
	 *									为null时，不进行密钥分散。
	 * @param		importKeyAlgFlag	导入密钥的算法标识
	 * @param		importKeyIndex		0:密钥为外部密钥；其它:密钥由内部密钥存储区索引值指定
	 * @param	importKeyLabel 			importKeyIndex不为0时的密钥存储区标签，不能为null
	 * @param 	macKeyModel	 			inputType =1 时有效，1：MAC密钥为内部密钥
	 * @param 	macKeyIndex 			inputType =1 且 macKeyModel=1 时写入的MAC密钥索引值；为1时还写入MAC密钥密文
	 * @param	macKeyAlgMark 			MAC密钥算法标识，macKeyIndex=1时有效
	 * @param 	macKeyCiphertext 		MAC密钥密文，macKeyIndex=1时有效
	 * @param	macKeyDispersionFactor	用于对macKeyCiphertext进行密钥分散的分散因子 分散级数=分散因子长度/16
	 *									当分散因子长度不是8的整数倍或分散级数超过8时，直接返回出错。为null时，不进行密钥分散
	 * @param	keyHeader 				KEY头
	 * @param 	keyTail 				KEY尾
	 * @param 	commandHeader 			inputType =1 时有效，MAC计算过程中使用的命令头部
	 * @param 	randomNum 				inputType =1 时有效，随机附加数据
	 * @param 	ciphertextIV 			encFlag=1 时有效，加密所用IV的初始值
	 * @param 	macIV 					inputType =1 时有效，MAC计算中初始向量IV的初始值
	 * @param	ciphertextData 			密文对称密钥数据，不能为空
	 * @param 	ciphertextMAC 			inputType =1 时有效，对称密钥密文数据的MAC值
	 * @return  每个节点依次添加 密钥密文、密钥校验值
	 * @throws TAException TAException
	 */

	@Deprecated
	public ArrayList<byte[]> proImportSymmetricKeySyncAll(int inputType, int encFlag, int macFlag,
				int macMethodValue, int proKeyIndex, int proKeyAlgFlag, byte[] proKeyCiphertext,
				String proKeyDispersionFactor, int importKeyAlgFlag, int importKeyIndex,
				String importKeyLabel, int macKeyModel, int macKeyIndex, int macKeyAlgMark,
				byte[] macKeyCiphertext, String macKeyDispersionFactor, byte[] keyHeader, byte[] keyTail,
				byte[] commandHeader, byte[] randomNum,byte[] ciphertextIV,byte[] macIV,byte[] ciphertextData,
				byte[] ciphertextMAC) throws TAException {
		// The buffer layout is identical to proImportSymmetricKey. Only the sending and the reply
		// handling differ.
		Bytes bytes = Driver.Commands.ProImportSymmetricKey.packageBuffer();
		bytes.write32Bit(inputType);
		bytes.write32Bit(encFlag);
		bytes.write32Bit(macFlag);
		bytes.write32Bit(macMethodValue);
		bytes.write32Bit(proKeyIndex);
		if(proKeyIndex == 0){
			bytes.write32Bit(proKeyAlgFlag);
			if(proKeyCiphertext == null || proKeyCiphertext.length == 0){
				Logger.appendError("The proKeyCiphertext parameter is invalid");
				throw new TAException("The proKeyCiphertext parameter is invalid.");
			}
			bytes.write32Bit(proKeyCiphertext.length);
			bytes.writeBytes(proKeyCiphertext);
		}
		int proKeyDispersionRank = 0;
		if(proKeyDispersionFactor != null ){
			proKeyDispersionRank = proKeyDispersionFactor.length()/8;
			if(proKeyDispersionFactor.length()%8 != 0 || proKeyDispersionRank >8){
				Logger.appendError("The proKeyDispersionFactor parameter is invalid");
				throw new TAException("The proKeyDispersionFactor parameter is invalid.");
			}
		}else {
			proKeyDispersionFactor ="";
		}
		bytes.write32Bit(proKeyDispersionRank);
		bytes.writeString(proKeyDispersionFactor);

		bytes.write32Bit(importKeyAlgFlag);
		bytes.write32Bit(importKeyIndex);
		if(importKeyIndex != 0){
			if(importKeyLabel == null){
				Logger.appendError("When importKeyIndex is not equal to 0, importKeyLabel cannot be null !");
				throw new TAException("When importKeyIndex is not equal to 0, importKeyLabel cannot be null !");
			}
			bytes.write32Bit(importKeyLabel.getBytes().length);
			bytes.writeString(importKeyLabel);
		}
		if(inputType == 1){
			bytes.write32Bit(macKeyModel);
			if(macKeyModel == 1){
				bytes.write32Bit(macKeyIndex);
			}
		}
		if(macKeyIndex == 1){
			bytes.write32Bit(macKeyAlgMark);
			bytes.write32Bit(macKeyCiphertext.length);
			bytes.writeBytes(macKeyCiphertext);
			int macKeyDispersionRank = 0;
			if(macKeyDispersionFactor != null){
				macKeyDispersionRank = macKeyDispersionFactor.length()/16;
				if(macKeyDispersionFactor.length()%16 != 0 || macKeyDispersionRank >8){
					Logger.appendError("The macKeyDispersionFactor parameter is invalid");
					throw new TAException("The macKeyDispersionFactor parameter is invalid.");
				}
			}else {
				macKeyDispersionFactor ="";
			}
			bytes.write32Bit(macKeyDispersionRank);
			bytes.writeString(macKeyDispersionFactor);
		}
		bytes.write32Bit(keyHeader.length);
		bytes.writeBytes(keyHeader);
		bytes.write32Bit(keyTail.length);
		bytes.writeBytes(keyTail);

		if(inputType == 1){
			bytes.write32Bit(commandHeader.length);
			bytes.writeBytes(commandHeader);
			bytes.write32Bit(randomNum.length);
			bytes.writeBytes(randomNum);
		}
		if(encFlag == 1){
			bytes.writeBytes(ciphertextIV);
		}
		if(inputType == 1){
			bytes.writeBytes(macIV);
		}
		if(ciphertextData == null || ciphertextData.length ==0){
			Logger.appendError("The 'ciphertextData' parameter is invalid");
			throw new TAException("The 'ciphertextData' parameter is invalid.");
		}
		bytes.write32Bit(ciphertextData.length);
		bytes.writeBytes(ciphertextData);
		if(inputType == 1){
			bytes.writeBytes(ciphertextMAC);
		}


		byte[] msg = bytes.getBytes();
		// The message is sent to every node. A failure at any node throws, and no partial result
		// is returned.
		ArrayList<Communication.Ret> rets = this.comm.bufferSwapAll(msg);
		int rspsSize = rets.size();
		ArrayList<byte[]> result = new ArrayList<>();
		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + " Key synchronization failed.");
				throw new TAException(ret.getName() + " Key synchronization failed.");
			}
			int rc = Driver.Commands.ProImportSymmetricKey.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			int ciphertextLen = bytes.Read32Bits();
			byte[] ciphertext = bytes.ReadByteArray(ciphertextLen);
			byte[] checkValue = bytes.ReadByteArray();
			// Entries are added in pairs per node, in reply order. Index 2i holds the ciphertext
			// of node i and index 2i+1 holds its check value.
			result.add(ciphertext);
			result.add(checkValue);
		}
		return result;

	}

	/**
	 * 计算数据的mac值
	 * @param macFlag 		是否对接口数据进行MAC校验以保证数据的完整性0：不进行MAC校验1：进行MAC校验
	 * @param macMethodValue MAC计算方法的标识符
	 * @param keyIndex 		0：密钥为外部密钥，需传入keyAlgFlag与keyCiphertext；其它：密钥为内部密钥
	 * @param keyAlgFlag 	密钥算法标识，keyIndex=0时有效
	 * @param keyCiphertext		密钥密文，keyIndex=0时有效
	 * @param keyDispersionModel	分散模式，仅支持0或1，keyDispersionFactor为空时不写入
	 * @param keyDispersionFactor	用于对密钥进行分散的分散因子
	 *                              keyDispersionModel为 0 时，分散级数=分散因子长度/8，长度需为8的整数倍且级数不超过8。
	 *                              keyDispersionModel为 1 时，分散级数=分散因子长度/16，长度需为16的整数倍且级数不超过8。
	 *                              为空时，不进行密钥分散。
	 * @param sessionKeyModel 		会话密钥生成模式
	 * @param sessionKeyFactor 		会话密钥因子，sessionKeyModel 为 1、2或5时有效
	 * @param paddingModel 			补齐模式
	 * @param macData 		待计算MAC的数据
	 * @param IV MAC计算中初始向量IV的初始值
	 * @return 计算完成的mac值
	 * @throws TAException TAException
	 */

	public byte[] countDataMAC(int macFlag, int macMethodValue, int keyIndex, int keyAlgFlag,
								byte[] keyCiphertext, int keyDispersionModel, String keyDispersionFactor,
								int sessionKeyModel, String sessionKeyFactor, int paddingModel,
								byte[] macData, byte[] IV) throws TAException{
		Bytes bytes = Driver.Commands.CountDataMAC.packageBuffer();
		bytes.write32Bit(macFlag);
		bytes.write32Bit(macMethodValue);
		bytes.write32Bit(keyIndex);
		// An internal key (keyIndex not 0) sends neither the algorithm flag nor the ciphertext. An
		// external key needs a non-null keyCiphertext.
		if(keyIndex == 0){
			bytes.write32Bit(keyAlgFlag);
			bytes.write32Bit(keyCiphertext.length);
			bytes.writeBytes(keyCiphertext);
		}
		int keyDispersionRank = 0;
		// Dispersion fields are written only for a non-empty factor. In that case the rank comes
		// before the mode.
		if(keyDispersionFactor != null && keyDispersionFactor.length()>0){
			if(keyDispersionModel == 0){
				// In mode 0 the rank is length divided by 8. For example, 24 characters gives rank
				// 3, and the maximum is 64 characters for rank 8.
				keyDispersionRank = keyDispersionFactor.length()/8;
				if(keyDispersionFactor.length()%8 != 0 || keyDispersionRank >8){
					Logger.appendError("The keyDispersionFactor parameter is invalid");
					throw new TAException("The keyDispersionFactor parameter is invalid.");
				}
				bytes.write32Bit(keyDispersionRank);
				bytes.write32Bit(keyDispersionModel);
				bytes.writeString(keyDispersionFactor);
			}else if(keyDispersionModel == 1){
				// In mode 1 the rank is length divided by 16. For example, 32 characters gives
				// rank 2 and 128 gives rank 8. A length of 24 is rejected.
				keyDispersionRank = keyDispersionFactor.length()/16;
				if(keyDispersionFactor.length()%16 != 0 || keyDispersionRank >8){
					Logger.appendError("The keyDispersionFactor parameter is invalid");
					throw new TAException("The keyDispersionFactor parameter is invalid.");
				}
				bytes.write32Bit(keyDispersionRank);
				bytes.write32Bit(keyDispersionModel);
				bytes.writeString(keyDispersionFactor);
			}
			else {
				Logger.appendError("The proKeyDispersionFactor parameter is invalid");
				throw new TAException("The proKeyDispersionFactor parameter is invalid.");
			}

		}else {
			keyDispersionFactor="";
			// Without a factor, only a rank of 0 is sent. keyDispersionModel is then not written
			// at all.
			bytes.write32Bit(0);
		}

		bytes.write32Bit(sessionKeyModel);
		// The session key factor is present only for session modes 1, 2 and 5.
		if(sessionKeyModel == 1 || sessionKeyModel == 2 || sessionKeyModel == 5){
			bytes.writeString(sessionKeyFactor);
		}
		bytes.write32Bit(paddingModel);
		bytes.write32Bit(macData.length);
		bytes.writeBytes(macData);
		// The IV is always written, raw, with no length prefix.
		bytes.writeBytes(IV);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CountDataMAC.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}else {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			byte[] mac = bytes.ReadByteArray();
			return mac;
		}
	}

	/**
	 * ECIES加密
	 * @return ArrayList[0]=R，ArrayList[1]=C，hmacMark为1时ArrayList[2]=D
	 * @throws TAException TAException
	 */
	public ArrayList<byte[]> eciesEnc(int curveFlag, int KDF, int hash, int encAlgFlag,
								int encModel, int peerECCIndex,byte[] peerPublicKey, int ephemeralPrivateMark,
								byte[] iv, int sharedInfoOrder, byte[] sharedInfo, byte[] info, int hmacMark,
								int hashALgFlag, byte[] sharedInfoHMAC, int paddingModel, byte[] inData)
								throws TAException{
		// encAlgFlag 99 drops both the encryption mode and the IV from the buffer.
		Bytes bytes = Driver.Commands.EciesEnc.packageBuffer();
		bytes.write32Bit(curveFlag);
		bytes.write32Bit(KDF);
		bytes.write32Bit(hash);
		bytes.write32Bit(encAlgFlag);
		if(encAlgFlag != 99){
			bytes.write32Bit(encModel);
		}
		bytes.write32Bit(peerECCIndex);
		if(peerECCIndex == 0){
			if(peerPublicKey == null ){
				Logger.appendError("The peerPublicKey parameter is invalid");
				throw new TAException("The peerPublicKey parameter is invalid.");
			}
			bytes.write32Bit(peerPublicKey.length);
			bytes.writeBytes(peerPublicKey);
		}
		bytes.write32Bit(ephemeralPrivateMark);
		// The IV is sent only when encAlgFlag is not 99 and encModel is not 0. It has no length
		// prefix.
		if (encAlgFlag != 99 && encModel != 0) {
			bytes.writeBytes(iv);
		}
		// sharedInfoOrder is sent only for KDF 0 or 1.
		if(KDF == 0 || KDF ==1){
			bytes.write32Bit(sharedInfoOrder);
		}
		// A null sharedInfo is sent as a zero-length field, because this field is always present.
		if(sharedInfo == null){
			sharedInfo = new byte[0];
		}
		bytes.write32Bit(sharedInfo.length);
		bytes.writeBytes(sharedInfo);
		// The info field exists only for KDF 3. A null value becomes zero length.
		if(KDF == 3){
			if(info == null){
				info = new byte[0];
			}
			bytes.write32Bit(info.length);
			bytes.writeBytes(info);
		}
		bytes.write32Bit(hmacMark);
		// The hash algorithm and the HMAC shared info are sent only when hmacMark is 1. The same
		// flag decides whether the reply carries D.
		if(hmacMark == 1){
			bytes.write32Bit(hashALgFlag);
			if(sharedInfoHMAC == null){
				sharedInfoHMAC = new byte[0];
			}
			bytes.write32Bit(sharedInfoHMAC.length);
			bytes.writeBytes(sharedInfoHMAC);
		}

		bytes.write32Bit(paddingModel);
		// A null input is rejected. An empty array is still sent, with length 0.
		if(inData == null){
			Logger.appendError("The inData parameter is invalid");
			throw new TAException("The inData parameter is invalid.");
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		ArrayList<byte[]> result = new ArrayList<>();
		int rc = Driver.Commands.EciesEnc.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}else {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// R and C each come as a 32-bit length followed by their bytes, in that order,
			// starting at byte 4.
			int Rlen = bytes.Read32Bits();
			byte[] R = bytes.ReadByteArray(Rlen);
			int Clen = bytes.Read32Bits();
			byte[] C = bytes.ReadByteArray(Clen);
			result.add(R);
			result.add(C);
			// D is read only when hmacMark is 1, so the returned list has 2 or 3 entries.
			if(hmacMark == 1){
				int Dlen = bytes.Read32Bits();
				byte[] D = bytes.ReadByteArray(Dlen);
				result.add(D);
			}
			return result;
		}
	}

/*
 * Each method builds a positional request, sends it with comm, and parses the reply by reading
 * fields in a fixed order. A field written or skipped here must match what the device expects, so
 * the conditional writes must stay in step with the flags that control them.
 */
	/**
	 * ECIES decryption on the device. It returns the plaintext. Inline key material is sent only
	 * when the matching index is 0.
	 */
	public byte[] eciesDec(int curveFlag,int KDF,int hash,int encAlgFlag,int encModel,int ephemeralECCIndex,
			byte[] ephemeralPublicKey, int privateKeyIndex, int privateKeyMark, byte[] privateKey, byte[] iv, int sharedInfoOrder,
			byte[] sharedInfo, int hmacMark, int hashALgFlag, byte[] sharedInfoHMAC, byte[] D,int paddingModel,byte[] ciphertext) throws TAException{
		Bytes bytes = Driver.Commands.EciesDec.packageBuffer();
		bytes.write32Bit(curveFlag);
		bytes.write32Bit(KDF);
		bytes.write32Bit(hash);
		bytes.write32Bit(encAlgFlag);
		// With encAlgFlag 99, neither encModel nor the IV is sent.
		if (encAlgFlag!=99) {
			bytes.write32Bit(encModel);
		}
		bytes.write32Bit(ephemeralECCIndex);
		// Index 0 means the ephemeral public key travels in the request, prefixed by its length.
		// Any other index sends no key bytes.
		if(ephemeralECCIndex==0){
			if (ephemeralPublicKey==null) {
				Logger.appendError("The ephemeralPublicKey parameter is invalid");
				throw new TAException("The ephemeralPublicKey parameter is invalid.");
			}
			bytes.write32Bit(ephemeralPublicKey.length);
			bytes.writeBytes(ephemeralPublicKey);
		}
		bytes.write32Bit(privateKeyIndex);
		// privateKeyMark and the length-prefixed key are sent only for index 0.
		if(privateKeyIndex==0){
			bytes.write32Bit(privateKeyMark);
			if (privateKey==null) {
				Logger.appendError("The privateKey parameter is invalid");
				throw new TAException("The privateKey parameter is invalid.");
			}
			bytes.write32Bit(privateKey.length);
			bytes.writeBytes(privateKey);
		}
		if (encAlgFlag!=99) {
			if (encModel!=0) {
				// The IV has no length prefix, so its length must be exactly what the device
				// expects for the mode.
				bytes.writeBytes(iv);
			}
		}
		// sharedInfoOrder is part of the request only for KDF 0 and 1.
		if (KDF==0||KDF==1) {
			bytes.write32Bit(sharedInfoOrder);
		}
		// A null sharedInfo is sent as a zero length with no bytes, so null and empty give the
		// same request.
		if (sharedInfo==null) {
			sharedInfo=new byte[0];
		}
		bytes.write32Bit(sharedInfo.length);
		bytes.writeBytes(sharedInfo);
		bytes.write32Bit(hmacMark);
		// The hash flag, HMAC shared info and D are sent only when hmacMark is 1. D is required
		// then, while a null sharedInfoHMAC becomes empty.
		if (hmacMark==1) {
			bytes.write32Bit(hashALgFlag);
			if (sharedInfoHMAC==null) {
				sharedInfoHMAC=new byte[0];
			}
			bytes.write32Bit(sharedInfoHMAC.length);
			bytes.writeBytes(sharedInfoHMAC);
			if (D==null) {
				Logger.appendError("The D parameter is invalid");
				throw new TAException("The D parameter is invalid.");
			}
			bytes.write32Bit(D.length);
			bytes.writeBytes(D);
		}
		bytes.write32Bit(paddingModel);
		if (ciphertext==null) {
			Logger.appendError("The ciphertext parameter is invalid");
			throw new TAException("The ciphertext parameter is invalid.");
		}
		bytes.write32Bit(ciphertext.length);
		bytes.writeBytes(ciphertext);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = Driver.Commands.EciesDec.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes=new Bytes(rsp);
		// Reading starts at byte 4. The first four bytes of the reply are not part of the returned
		// data.
		bytes.setOffset(4);
		int plaintextLen=bytes.Read32Bits();
		byte[] plaintext=bytes.ReadByteArray(plaintextLen);
		return plaintext;
	}
	/**
	 * One-shot CCM encryption. The result holds the ciphertext at index 0 and the tag at index 1,
	 * and in FIPS mode with randomGenerationMethod 1 the nonce the device made at index 2.
	 */
	public ArrayList<byte[]> CCMEnc(int encAlg, int symmKeyIndex, int symmKeyType, byte[] symmKey, int encAlgFlag, 
			byte[] inData, int FIPS, int randomGenerationMethod, byte[] randomNumber, byte[] certificationData, int tagsLength) throws TAException{
		Bytes bytes = Driver.Commands.CCMENC.packageBuffer();
		bytes.write32Bit(encAlg);
		bytes.write32Bit(symmKeyIndex);
		if(symmKeyIndex==0){
			if (symmKey==null) {
				Logger.appendError("The symmKeyData parameter is invalid");
				throw new TAException("The symmKeyData parameter is invalid.");
			}
			bytes.write32Bit(symmKeyType);
			bytes.write32Bit(symmKey.length);
			bytes.writeBytes(symmKey);
		}
		bytes.write32Bit(encAlgFlag);
		if (inData==null) {
			Logger.appendError("The inData parameter is invalid");
			throw new TAException("The inData parameter is invalid.");
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		if (FIPS!=0) {
			// In FIPS mode the generation method goes out through writeString, not as a 32-bit
			// field.
			bytes.writeString(randomGenerationMethod+"");
		}
		if (randomNumber==null) {
			Logger.appendError("The randomNumber parameter is invalid");
			throw new TAException("The randomNumber parameter is invalid.");
		}
		bytes.write32Bit(randomNumber.length);
		bytes.writeBytes(randomNumber);
		if (certificationData==null) {
			Logger.appendError("The certificationData parameter is invalid");
			throw new TAException("The certificationData parameter is invalid.");
		}
		// certificationData may be at most 256 bytes when FIPS is non-zero and 8192 bytes
		// otherwise. An empty array passes both limits.
		if (FIPS!=0) {
			if (certificationData.length>256) {
				Logger.appendError("The certificationData parameter is invalid,value range 0-256");
				throw new TAException("The certificationData parameter is invalid,value range 0-256");
			}
		}
		if (certificationData.length>8192) {
			Logger.appendError("The certificationData parameter is invalid,value range 0-8192");
			throw new TAException("The certificationData parameter is invalid,value range 0-8192");
		}
		bytes.write32Bit(certificationData.length);
		bytes.writeBytes(certificationData);
		bytes.write32Bit(tagsLength);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		ArrayList<byte[]> result=new ArrayList<>();
		int rc = Driver.Commands.CCMENC.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int ciphertextLength=bytes.Read32Bits();
		byte[] ciphertext=bytes.ReadByteArray(ciphertextLength);
		result.add(ciphertext);
		
		// The tag has no length prefix in the reply. It is read using the caller's tagsLength, so
		// that value must equal the tag size the device returns.
		byte[] tags=bytes.ReadByteArray(tagsLength);
		result.add(tags);
		if (FIPS!=0) {
			if (randomGenerationMethod==1) {
				int randomLength=bytes.Read32Bits();
				byte[] randomNum=bytes.ReadByteArray(randomLength);
				result.add(randomNum);
			}
		}
		return result;

	}
	/**
	 * One-shot CCM decryption. It returns the plaintext.
	 */
	public byte[] CCMDec(int encAlg, int symmKeyIndex, int symmKeyType, byte[] symmKey, int encAlgFlag, 
			byte[] inData, byte[] randomNumber, byte[] certificationData, int tagsLength,byte[] tags) throws TAException{
		Bytes bytes = Driver.Commands.CCMDEC.packageBuffer();
		bytes.write32Bit(encAlg);
		bytes.write32Bit(symmKeyIndex);
		if(symmKeyIndex==0){
			bytes.write32Bit(symmKeyType);
			if (symmKey==null) {
				Logger.appendError("The symmKey parameter is invalid");
				throw new TAException("The symmKey parameter is invalid.");
			}
			bytes.write32Bit(symmKey.length);
			bytes.writeBytes(symmKey);
		}
		bytes.write32Bit(encAlgFlag);
		if (inData==null) {
			Logger.appendError("The inData parameter is invalid");
			throw new TAException("The inData parameter is invalid.");
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		if (randomNumber==null) {
			Logger.appendError("The randomNumber parameter is invalid");
			throw new TAException("The randomNumber parameter is invalid.");
		}
		bytes.write32Bit(randomNumber.length);
		bytes.writeBytes(randomNumber);
		if (certificationData==null) {
			Logger.appendError("The certificationData parameter is invalid");
			throw new TAException("The certificationData parameter is invalid.");
		}
		bytes.write32Bit(certificationData.length);
		bytes.writeBytes(certificationData);
		// tagsLength is written separately from tags, and the tag bytes follow with no length of
		// their own. The two must agree, or the device misreads the request.
		bytes.write32Bit(tagsLength);
		bytes.writeBytes(tags);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CCMDEC.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int resultDataLength=bytes.Read32Bits();
		byte[] resultData=bytes.ReadByteArray(resultDataLength);
		return resultData;
	}
	/**
	 * Starts a multi-part CCM operation. Index 0 of the result is the context to pass to
	 * CCMUpdate.
	 */
	public ArrayList<byte[]> CCMInit(int encAlg, int encAlgMode, int symmKeyIndex, int symmKeyType, byte[] symmKey, 
			int encAlgFlag, int FIPS, int randomGenerationMethod, byte[] randomNumber, byte[] certificationData, int tagsLength, int dataTotalLength) throws TAException{
		Bytes bytes = Driver.Commands.CCMInit.packageBuffer();
		bytes.write32Bit(encAlg);
		bytes.write32Bit(encAlgMode);
		bytes.write32Bit(symmKeyIndex);
		if(symmKeyIndex==0){
			bytes.write32Bit(symmKeyType);
			if (symmKey==null) {
				Logger.appendError("The symmKey parameter is invalid");
				throw new TAException("The symmKey parameter is invalid.");
			}
			bytes.write32Bit(symmKey.length);
			bytes.writeBytes(symmKey);
		}
		bytes.write32Bit(encAlgFlag);
		if (FIPS!=0) {
			bytes.writeString(randomGenerationMethod+"");
		}
		if (randomNumber==null) {
			Logger.appendError("The randomNumber parameter is invalid");
			throw new TAException("The randomNumber parameter is invalid.");
		}
		bytes.write32Bit(randomNumber.length);
		bytes.writeBytes(randomNumber);
		if (certificationData==null) {
			Logger.appendError("The certificationData parameter is invalid");
			throw new TAException("The certificationData parameter is invalid.");
		}
		// The certificationData limits are the same as in CCMEnc: 256 bytes in FIPS mode, 8192
		// otherwise.
		if (FIPS!=0) {
			if (certificationData.length>256) {
				Logger.appendError("The certificationData parameter is invalid,value range 0-256");
				throw new TAException("The certificationData parameter is invalid,value range 0-256");
			}
		}
		if (certificationData.length>8192) {
			Logger.appendError("The certificationData parameter is invalid,value range 0-8192");
			throw new TAException("The certificationData parameter is invalid,value range 0-8192");
		}
		bytes.write32Bit(certificationData.length);
		bytes.writeBytes(certificationData);
		bytes.write32Bit(tagsLength);
		// dataTotalLength is sent up front. It gives the total length of the data the later
		// updates will feed.
		bytes.write32Bit(dataTotalLength);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		ArrayList<byte[]> result=new ArrayList<>();
		int rc = Driver.Commands.CCMInit.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int CCMContextLength=bytes.Read32Bits();
		byte[] context=bytes.ReadByteArray(CCMContextLength);
		result.add(context);
		if (FIPS!=0) {
			if (randomGenerationMethod==1) {
				int randomLength=bytes.Read32Bits();
				byte[] random=bytes.ReadByteArray(randomLength);

			}
		}
		return result;
	}
	/**
	 * Processes one chunk. Index 0 of the result is the output data and index 1 is the updated
	 * context. The next call must use that updated context, not the one passed in.
	 */
	public ArrayList<byte[]> CCMUpdate(byte[] CCMContext, int encAlgMode, byte[] inData) throws TAException{
		if (CCMContext==null) {
			Logger.appendError("The CCMContext parameter is invalid");
			throw new TAException("The CCMContext parameter is invalid.");
		}
		Bytes bytes = Driver.Commands.CCMUpdate.packageBuffer();
		bytes.write32Bit(CCMContext.length);
		bytes.writeBytes(CCMContext);
		bytes.write32Bit(encAlgMode);
		if (inData==null) {
			Logger.appendError("The inData parameter is invalid");
			throw new TAException("The inData parameter is invalid.");
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		ArrayList<byte[]> result=new ArrayList<>();
		int rc = Driver.Commands.CCMUpdate.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int CCMDataLength=bytes.Read32Bits();
		byte[] CCMData=bytes.ReadByteArray(CCMDataLength);
		result.add(CCMData);
		int CCMContextLength=bytes.Read32Bits();
		byte[] updatedCCMContext=bytes.ReadByteArray(CCMContextLength);
		result.add(updatedCCMContext);
		return result;
	}
	/**
	 * Ends a multi-part CCM operation. With encAlgMode 2 the caller supplies the tag, which must
	 * be non-null. With encAlgMode 1 the device returns the tag. Any other mode returns an empty
	 * array.
	 */
	public byte[] CCMFinal(byte[] CCMContext, int encAlgMode, byte[] tags) throws TAException{
		if (CCMContext==null) {
			Logger.appendError("The CCMContext parameter is invalid");
			throw new TAException("The CCMContext parameter is invalid.");
		}
		Bytes bytes = Driver.Commands.CCMFinal.packageBuffer();
		bytes.write32Bit(CCMContext.length);
		bytes.writeBytes(CCMContext);
		bytes.write32Bit(encAlgMode);
		if (encAlgMode==2) {
			bytes.write32Bit(tags.length);
			bytes.writeBytes(tags);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CCMFinal.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		if (encAlgMode==1) {
			int tagsLength=bytes.Read32Bits();
			byte[] encTags=bytes.ReadByteArray(tagsLength);
			return encTags;
		}
		return new byte[0];
	}
	/**
	 * Valid input is keyType 0 to 2 and keyIndex 0 or above. Anything else throws before a request
	 * is sent.
	 */
	public boolean deleteKey(int keyType,int keyIndex) throws TAException{
		if (keyType>=0&&keyType<=2) {
			if (keyIndex<0) {
				Logger.appendError("The KeyIndex parameter is invalid");
				throw new TAException("The KeyIndex parameter is invalid.");
			}
			Bytes bytes = Driver.Commands.DeleteKey.packageBuffer();
			bytes.write32Bit(keyType);
			bytes.write32Bit(keyIndex);
			byte[] msg = bytes.getBytes();
			// The request may go to several devices, and each reply is checked on its own. One
			// device failing does not stop the loop, so the key may already be gone on others when
			// the exception is thrown.
			ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);
			int retsLength=rets.size();
		    ArrayList<String> socketError = new ArrayList<String>();
			for (int i = 0; i < retsLength; i++) {
				Communication.Ret ret = rets.get(i);
				// A one-byte reply of 100 marks a connection failure for that device. It is
				// recorded and not parsed as a device reply.
				if (ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == 100) {
					Logger.appendError(ret.getName() + ": Socket error.");
					socketError.add(ret.getName() + ": Socket error.");
					continue;
				}
				int rc = Driver.Commands.DeleteKey.checkResponse(ret.getHsmReturn());
				if (rc != 0) {
					socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
					Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
				}
			}
			// All per-device errors are reported together in one exception.
			if (socketError.size() != 0) {
				throw new TAException(socketError.toString());
			}
			return true;
		}else{
			Logger.appendError("The keyType parameter is invalid");
			throw new TAException("The keyType parameter is invalid.");
		}
	}
	/**
	 * Same request as deleteKey, but sent through bufferSwapAll. Errors from every device are
	 * collected and thrown together after the loop.
	 */
	public boolean deleteKeySyncAll(int keyType,int keyIndex) throws TAException{
		if (keyType>=0&&keyType<=2) {
			if (keyIndex<0) {
				Logger.appendError("The KeyIndex parameter is invalid");
				throw new TAException("The KeyIndex parameter is invalid.");
			}
			Bytes bytes = Driver.Commands.DeleteKey.packageBuffer();
			bytes.write32Bit(keyType);
			bytes.write32Bit(keyIndex);
			byte[] msg = bytes.getBytes();
			ArrayList<Communication.Ret> rets = comm.bufferSwapAll(msg);
			int rspsSize=rets.size();
			ArrayList<String> errorList=new ArrayList<String>();
			for (int i = 0; i < rspsSize; i++) {
				Communication.Ret ret = rets.get(i);
				byte[] rsp = ret.getHsmReturn();
				if (rsp.length == 1 && rsp[0] == 100) {
					Logger.appendError(ret.getName() + " socket Error.");
					errorList.add(ret.getName() + " socket Error.");
				}
				int rc = Driver.Commands.DeleteKey.checkResponse(rsp);
				if (rc != 0) {
					Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
					errorList.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
				}
			}
			if (errorList.size()!=0) {
				throw new TAException(errorList.toString());
			}
			return true;
		}else{
			Logger.appendError("The keyType parameter is invalid");
			throw new TAException("The keyType parameter is invalid.");
		}
	}
	/**
	 * Starts a multi-part GCM operation. Index 0 of the result is the context. When FIPS is
	 * non-zero and IVGenerationMethod is 1, index 1 holds the IV the device returned.
	 */
	public ArrayList<byte[]> GCMInit(int encAlg,int encAlgMode, int symmKeyIndex, int symmKeyType, byte[] symmKey, 
			int encAlgFlag, int FIPS, int IVGenerationMethod, byte[] IV, byte[] certificationData) throws TAException{
		Bytes bytes = Driver.Commands.GCMInit.packageBuffer();
		bytes.write32Bit(encAlg);
		bytes.write32Bit(encAlgMode);
		bytes.write32Bit(symmKeyIndex);
		if(symmKeyIndex==0){
			bytes.write32Bit(symmKeyType);
			if (symmKey==null) {
				Logger.appendError("The symmKey parameter is invalid");
				throw new TAException("The symmKey parameter is invalid.");
			}

			bytes.write32Bit(symmKey.length);
			bytes.writeBytes(symmKey);
		}
		bytes.write32Bit(encAlgFlag);
		if (FIPS!=0) {
			bytes.writeString(IVGenerationMethod+"");
		}
		if (IV==null) {
			Logger.appendError("The IV parameter is invalid");
			throw new TAException("The IV parameter is invalid.");
		}
		// The IV length is always sent, even when the IV bytes themselves are left out.
		bytes.write32Bit(IV.length);
		// the device generates the IV itself in FIPS mode with method 1
		if (FIPS!=1||IVGenerationMethod!=1) {
			bytes.writeBytes(IV);
		}
		if (certificationData==null) {
			Logger.appendError("The certificationData parameter is invalid");
			throw new TAException("The certificationData parameter is invalid.");
		}
		bytes.write32Bit(certificationData.length);
		bytes.writeBytes(certificationData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		ArrayList<byte[]> result=new ArrayList<>();
		int rc = Driver.Commands.GCMInit.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int GCMContextLength=bytes.Read32Bits();
		byte[] context=bytes.ReadByteArray(GCMContextLength);
		result.add(context);
		if (FIPS!=0) {
			if (IVGenerationMethod==1) {
				int IVLength=bytes.Read32Bits();
				byte[] resultIv=bytes.ReadByteArray(IVLength);
				result.add(resultIv);
			}
		}
		return result;
	}

/*
 * Every command here follows the same pattern. The method builds a buffer and exchanges it with
 * the device, then turns any nonzero return code into a logged TAException. Only after that does
 * it parse the response from offset 4.
 */
    public ArrayList<byte[]> GCMUpdate(int encAlgMode, int encAlgFlag, byte[] GCMContext, byte[] inData) throws TAException {
        if (GCMContext == null) {
            Logger.appendError("The CCMContext parameter is invalid");
            throw new TAException("The CCMContext parameter is invalid.");
        }
        Bytes bytes = Driver.Commands.GCMUpdate.packageBuffer();
        bytes.write32Bit(encAlgMode);
        bytes.write32Bit(encAlgFlag);
        bytes.write32Bit(GCMContext.length);
        bytes.writeBytes(GCMContext);
        if (inData == null) {
            Logger.appendError("The inData parameter is invalid");
            throw new TAException("The inData parameter is invalid.");
        }
        bytes.write32Bit(inData.length);
        bytes.writeBytes(inData);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        //检查返回码
        ArrayList<byte[]> result = new ArrayList<>();
        int rc = Driver.Commands.GCMUpdate.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        //处理正确信息
        bytes = new Bytes(rsp);
        // The payload begins after the first four bytes of the response. Each field is then a
        // 4-byte length followed by that many bytes.
        bytes.setOffset(4);
        int GCMDataLength = bytes.Read32Bits();
        byte[] GCMData = bytes.ReadByteArray(GCMDataLength);
        // The order is fixed. Index 0 holds the output data and index 1 holds the context returned
        // by the device, and callers read them by position.
        result.add(GCMData);
        int GCMContextLength = bytes.Read32Bits();
        byte[] updatedGCMContext = bytes.ReadByteArray(GCMContextLength);
        result.add(updatedGCMContext);
        return result;
    }

    public byte[] GCMFinal(int encAlgMode, int encAlgFlag, byte[] tags, byte[] GCMContext) throws TAException {
        if (GCMContext == null) {
            Logger.appendError("The CCMContext parameter is invalid");
            throw new TAException("The CCMContext parameter is invalid.");
        }
        Bytes bytes = Driver.Commands.GCMFinal.packageBuffer();
        bytes.write32Bit(encAlgMode);
        bytes.write32Bit(encAlgFlag);
        // The tag is sent only when encAlgMode is 2.
        if (encAlgMode == 2) {
            bytes.write32Bit(tags.length);
            bytes.writeBytes(tags);
        }
        bytes.write32Bit(GCMContext.length);
        bytes.writeBytes(GCMContext);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        //检查返回码
        int rc = Driver.Commands.GCMFinal.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        //处理正确信息
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Only encAlgMode 1 gets a tag back from the device. Every other mode returns an empty
        // array, never null.
        if (encAlgMode == 1) {
            int tagsLength = bytes.Read32Bits();
            byte[] encTags = bytes.ReadByteArray(tagsLength);
            return encTags;
        }
        return new byte[0];
    }

    public ArrayList<Integer> listKeys(int keyType, int keyIndex) throws TAException {
        if (keyType < 0) {
            Logger.appendError("The keyType parameter is invalid");
            throw new TAException("The keyType parameter is invalid.");
        }
        if (keyIndex < 0) {
            Logger.appendError("The KeyIndex parameter is invalid");
            throw new TAException("The KeyIndex parameter is invalid.");
        }
        Bytes bytes = Driver.Commands.ListKeys.packageBuffer();
        bytes.write32Bit(keyType);
        bytes.write32Bit(keyIndex);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        //检查返回码
        int rc = Driver.Commands.ListKeys.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        //处理正确信息
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int keyNum = bytes.Read32Bits();
        //跳过未使用的字段
        bytes.Read32Bits();
        ArrayList<Integer> integers = new ArrayList<>();
        // A keyNum of 0 yields an empty list. Each key number is read as one 32-bit value.
        for (int i = 0; i < keyNum; i++) {
            integers.add(bytes.Read32Bits());
        }
        return integers;
    }

    public List<byte[]> multiHash(int algHash, byte[] x, byte[] y, byte[] userId, List<byte[]> D) throws TAException {
        if (D == null) {
            throw new TAException("The D parameter is invalid.");
        }
        // D must hold 1 to 120 items. These two checks throw without a Logger entry, unlike the
        // other checks.
        if (D.size() < 1 || D.size() > 120) {
            throw new TAException("The D parameter length error.");
        }

        Bytes bytes = Driver.Commands.multiHash.packageBuffer();
        bytes.write32Bit(algHash);

        // x, y and userId are required and sent only for algHash 20. They go before the D count,
        // each with a 4-byte length prefix.
        if (algHash == 20) {
            if (x == null) {
                Logger.appendError("The x parameter is invalid.");
                throw new TAException("The x parameter is invalid.");
            }
            if (y == null) {
                Logger.appendError("The y parameter is invalid.");
                throw new TAException("The y parameter is invalid.");
            }
            if (userId == null) {
                Logger.appendError("The userId parameter is invalid.");
                throw new TAException("The userId parameter is invalid.");
            }
            bytes.write32Bit(x.length);
            bytes.writeBytes(x);
            bytes.write32Bit(y.length);
            bytes.writeBytes(y);
            bytes.write32Bit(userId.length);
            bytes.writeBytes(userId);
        }

        // The item count comes first, then each item as a 4-byte length followed by its bytes.
        bytes.write32Bit(D.size());
        for (byte[] D1 : D) {
            bytes.write32Bit(D1.length);
            bytes.writeBytes(D1);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        //检查返回码
        int rc = Driver.Commands.multiHash.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Each digest has the same length. For example, hashCnt 3 and hashLen 32 means 96 digest
        // bytes after these two 4-byte fields.
        int hashCnt = bytes.Read32Bits();
        int hashLen = bytes.Read32Bits();
        List<byte[]> result = new ArrayList<>();
        for (int i = 0; i < hashCnt; i++) {
            byte[] hash = bytes.ReadByteArray(hashLen);
            result.add(hash);
        }
        return result;
    }

    public byte[] sm2P7Sign(int curveFlag, int index, int keyType, byte[] privateKey, int inDataFormat, byte[] inData, int certEncodeFormat, byte[] cert, int outSignFormat) throws TAException {
        if (index < 0) {
            Logger.appendError("The index parameter is invalid.");
            throw new TAException("The index parameter is invalid.");
        }
        // keyType (1 or 2) and a non-empty privateKey are checked only when index is 0. For a
        // positive index they are neither checked nor sent.
        if (index == 0) {
            if (keyType < 1 || keyType > 2) {
                Logger.appendError("The keyType parameter is invalid.");
                throw new TAException("The keyType parameter is invalid.");
            }
            if (privateKey == null || privateKey.length == 0) {
                Logger.appendError("The privateKey parameter is invalid.");
                throw new TAException("The privateKey parameter is invalid.");
            }
        }

        if (inDataFormat < 0 || inDataFormat > 1) {
            Logger.appendError("The inDataFormat parameter is invalid.");
            throw new TAException("The inDataFormat parameter is invalid.");
        }
        if (inData == null) {
            Logger.appendError("The inData parameter is invalid.");
            throw new TAException("The inData parameter is invalid.");
        }
        // inData must be 1 to 4096 bytes and cert 1 to 5120 bytes. The length checks follow the
        // null checks, so null inputs fail with the "invalid" message.
        if (inData.length < 1 || inData.length > 4096) {
            Logger.appendError("The inData parameter length error.");
            throw new TAException("The inData parameter length error.");
        }

        if (certEncodeFormat < 0 || certEncodeFormat > 1) {
            Logger.appendError("The certEncodeFormat parameter is invalid.");
            throw new TAException("The certEncodeFormat parameter is invalid.");
        }
        if (cert == null) {
            Logger.appendError("The cert parameter is invalid.");
            throw new TAException("The cert parameter is invalid.");
        }
        if (cert.length < 1 || cert.length > 5120) {
            Logger.appendError("The cert parameter length error.");
            throw new TAException("The cert parameter length error.");
        }
        if (outSignFormat < 0 || outSignFormat > 1) {
            Logger.appendError("The outSignFormat parameter is invalid.");
            throw new TAException("The outSignFormat parameter is invalid.");
        }

        Bytes bytes = Driver.Commands.SM22P7Sign.packageBuffer();
        // With index 0 the key is sent inline, so keyType and the length-prefixed privateKey go
        // between index and inDataFormat. For any positive index those two fields are left out
        // entirely. Field order must match the device layout exactly.
        if (index == 0) {
            bytes = getMsg(bytes, curveFlag, "4B");
            bytes = getMsg(bytes, index, "4B");
            bytes = getMsg(bytes, keyType, "4B");
            bytes = getMsg(bytes, privateKey.length, "4B");
            bytes = getMsg(bytes, privateKey);
            bytes = getMsg(bytes, inDataFormat, "4B");
            bytes = getMsg(bytes, inData.length, "4B");
            bytes = getMsg(bytes, inData);
            bytes = getMsg(bytes, certEncodeFormat, "4B");
            bytes = getMsg(bytes, cert.length, "4B");
            bytes = getMsg(bytes, cert);
            bytes = getMsg(bytes, outSignFormat, "4B");
        } else {
            bytes = getMsg(bytes, curveFlag, "4B");
            bytes = getMsg(bytes, index, "4B");
            bytes = getMsg(bytes, inDataFormat, "4B");
            bytes = getMsg(bytes, inData.length, "4B");
            bytes = getMsg(bytes, inData);
            bytes = getMsg(bytes, certEncodeFormat, "4B");
            bytes = getMsg(bytes, cert.length, "4B");
            bytes = getMsg(bytes, cert);
            bytes = getMsg(bytes, outSignFormat, "4B");
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        //检查返回码
        int rc = Driver.Commands.SM22P7Sign.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int nlen = bytes.Read32Bits();
        byte[] result = bytes.ReadByteArray(nlen);
        return result;
    }

    public List<byte[]> sm2P7Verify(int curveFlag, int inSignFormat, int inDataFormat, byte[] inData, int signatureFormat, byte[] signature) throws TAException {
        if (inSignFormat < 0 || inSignFormat > 1) {
            Logger.appendError("The inSignFormat parameter is invalid.");
            throw new TAException("The inSignFormat parameter is invalid.");
        }
        if (inDataFormat < 0 || inDataFormat > 1) {
            Logger.appendError("The inDataFormat parameter is invalid.");
            throw new TAException("The inDataFormat parameter is invalid.");
        }
        if (inSignFormat == 1) {
            if (inData == null) {
                Logger.appendError("The inData parameter is invalid.");
                throw new TAException("The inData parameter is invalid.");
            }
            if (inData.length < 1 || inData.length > 4096) {
                Logger.appendError("The inData parameter length error.");
                throw new TAException("The inData parameter length error.");
            }
        }

        if (signatureFormat < 0 || signatureFormat > 1) {
            Logger.appendError("The signatureFormat parameter is invalid.");
            throw new TAException("The signatureFormat parameter is invalid.");
        }
        if (signature.length < 1 || signature.length > 8192) {
            Logger.appendError("The signature parameter length error.");
            throw new TAException("The signature parameter length error.");
        }

        Bytes bytes = Driver.Commands.SM22P7Verify.packageBuffer();
        // inData is sent only when inSignFormat is 1, which is also the only case where it was
        // null- and range-checked above.
        if (inSignFormat == 0) {
            bytes = getMsg(bytes, curveFlag, "4B");
            bytes = getMsg(bytes, inSignFormat, "4B");
            bytes = getMsg(bytes, inDataFormat, "4B");
            bytes = getMsg(bytes, signatureFormat, "4B");
            bytes = getMsg(bytes, signature.length, "4B");
            bytes = getMsg(bytes, signature);
        } else {
            bytes = getMsg(bytes, curveFlag, "4B");
            bytes = getMsg(bytes, inSignFormat, "4B");
            bytes = getMsg(bytes, inDataFormat, "4B");
            bytes = getMsg(bytes, inData.length, "4B");
            bytes = getMsg(bytes, inData);
            bytes = getMsg(bytes, signatureFormat, "4B");
            bytes = getMsg(bytes, signature.length, "4B");
            bytes = getMsg(bytes, signature);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        //检查返回码
        int rc = Driver.Commands.SM22P7Verify.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int xlen = bytes.Read32Bits();
        byte[] x = bytes.ReadByteArray(xlen);
        int ylen = bytes.Read32Bits();
        byte[] y = bytes.ReadByteArray(ylen);
        // The list always holds two items, x first and then y, read as length-prefixed fields.
        List<byte[]> pubKeys = new ArrayList<>();
        pubKeys.add(x);
        pubKeys.add(y);
        return pubKeys;
    }

    public ArrayList<byte[]> getDeviceFinger() throws TAException {
        Bytes bytes = Driver.Commands.getDeviceFinger.packageBuffer(new byte[][]{
                Forms.bytes_Bits32(7)
        });
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        //检查返回码
        int rv = Driver.Commands.getDeviceFinger.checkResponse(rsp);
        // Here success is tested against ErrorCodes.Ok instead of a literal 0. On failure, the
        // request and response are also logged at debug level before the throw.
        if (rv != Driver.ErrorCodes.Ok.getCode()) {
            //返回码不成功时日志回显，抛错
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
            Logger.appendDebug("Message %s", msg);
            Logger.appendDebug("Response %s", rsp);
            throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
        }
        //处理正确信息
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int uuidLen = bytes.Read32Bits();
        byte[] uuid = bytes.ReadByteArray(uuidLen);
        int cpuIdLen = bytes.Read32Bits();
        byte[] cpuId = bytes.ReadByteArray(cpuIdLen);
        int mac1Len = bytes.Read32Bits();
        byte[] mac1 = bytes.ReadByteArray(mac1Len);
        // The order is fixed as uuid, cpuId, then mac1. Each comes from a length-prefixed field in
        // the same order.
        ArrayList<byte[]> ret = new ArrayList<>();
        ret.add(uuid);
        ret.add(cpuId);
        ret.add(mac1);
        return ret;
    }

    /**
     * Only the "4B" format writes anything. Any other format string leaves the buffer unchanged
     * and no error is raised. The same instance is returned, so the reassignments at the call
     * sites are harmless.
     */
    private Bytes getMsg(Bytes bytes, int value, String format) {
        if ("4B".equals(format)) {
            bytes.writeBytes(Forms.bytes_Bits32(value));
        }
        return bytes;
    }

    private Bytes getMsg(Bytes bytes, byte[] value) {
        bytes.writeBytes(value);
        return bytes;
    }
    public Integer getKeyStatus(int keyType,int keyIndex) throws TAException {
        if (keyType < 0) {
            Logger.appendError("The keyType parameter is invalid");
            throw new TAException("The keyType parameter is invalid.");
        }
        if (keyIndex < 0) {
            Logger.appendError("The KeyIndex parameter is invalid");
            throw new TAException("The KeyIndex parameter is invalid.");
        }
        Bytes bytes = Driver.Commands.getKeyStatus.packageBuffer();
        bytes.write32Bit(keyType);
        bytes.write32Bit(keyIndex);
        byte[] msg = bytes.getBytes();
        // This is the only method here that uses buffSwapToPrimary instead of buffSwap.
        byte[] rsp = comm.buffSwapToPrimary(msg);
        //检查返回码
        int rc = Driver.Commands.getKeyStatus.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        //处理正确信息
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Only rc signals failure, so any status value the device reports is returned as it is.
        int keyStatus = bytes.ReadInteger(1);
        return keyStatus;
    }
}
