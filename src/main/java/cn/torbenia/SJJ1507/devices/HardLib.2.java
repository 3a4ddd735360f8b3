package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.common.kits.Padding;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

import javax.crypto.ShortBufferException;

public class HardLib extends BaseHardLib {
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
        }

        return outdata;
    }

    
}
