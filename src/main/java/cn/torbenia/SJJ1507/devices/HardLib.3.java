package cn.torbenia.SJJ1507.devices;

import cn.com.tass.bc.asn1.pkcs.RSAPublicKey;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.common.kits.Padding;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Device-side cryptographic calls. Each method builds a command buffer, exchanges it through
 * comm.buffSwap, checks the response code, then reads length-prefixed fields from byte 4 of the
 * response onward.
 */
public class HardLib extends BaseHardLib {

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
        // NOPADDING returns a copy of the device output. A padding name not listed here leaves the
        // result null.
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
        Bytes bytes = null;
        if (hKey instanceof byte[]) {
            bytes = Driver.Commands.SymmEncrypt.packageBuffer(
                    Forms.bytes_Bits32(encmode), Forms.bytes_Bits32(0),
                    Forms.bytes_Bits32(2),
                    Forms.bytes_Bits32(((byte[]) hKey).length));
            bytes.writeBytes((byte[]) hKey);
            bytes.writeBytes(Forms.bytes_Bits32(algmode));
            bytes.writeBytes(Forms.bytes_Bits32(plainText.length));
            bytes.writeBytes(plainText);
            // For ECB an empty array is written in place of the IV, so iv is never read and may be
            // null.
            bytes.writeBytes(encmode == 0 ? new byte[0]:iv);

        } else if (hKey instanceof Integer) {
            bytes = Driver.Commands.SymmEncrypt.packageBuffer(
                    Forms.bytes_Bits32(encmode),
                    Forms.bytes_Bits32((int) hKey),
                    Forms.bytes_Bits32(algmode),
                    Forms.bytes_Bits32(plainText.length), plainText,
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
        }
        return outdata;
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
        }
        return outdata;
    }

    /**
     * Returns two entries in this order: the public key as a DER-encoded RSAPublicKey built from
     * modulus and exponent, and the private key bytes exactly as the device returned them. InaBits
     * and KeyUse are passed through without local checks.
     */
    public ArrayList<byte[]> generateRSAKeyPair(int InaBits,
            int KeyUse) throws TAException {
        byte[] n = null;
        byte[] e = null;
        byte[] prikey = null;
        Bytes bytes = Driver.Commands.GenAsymmKeyPair.packageBuffer(
        		Forms.bytes_Bits32(1),Forms.bytes_Bits32(InaBits),Forms.bytes_Bits32(KeyUse));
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
        ArrayList<byte[]> ret1 = new ArrayList<byte[]>();
        // modulus and exponent come back as unsigned big-endian bytes
        RSAPublicKey publickey = new RSAPublicKey(new BigInteger(1, n), new BigInteger(1, e));

		try {
			ret1.add(publickey.getEncoded());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        ret1.add(prikey);
        return ret1;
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
        ArrayList<byte[]> ret1 = new ArrayList<byte[]>();
        ret1.add(Forms.eccPublicKeyDerEncod(x, y));
        ret1.add(prikey);
        return ret1;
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
    
}
