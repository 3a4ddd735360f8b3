package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

public class HardLib extends BaseHardLib {

    @Override
    public byte[] RSAPublicKeyOperation(int publicKeyIndex, byte[] inData) throws TAException {
        byte[] out;
        Bytes bytes = Driver.Commands.VerifyRsaPublic.packageBuffer(Forms.bytes_Bits32(0), Forms.bytes_Bits32(inData.length), inData);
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
}
