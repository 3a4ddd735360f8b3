package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import java.util.ArrayList;

/**
 * Each command packs a request, exchanges it through comm, and logs and throws TAException on a
 * nonzero check code. The reply is then parsed from offset 4.
 */
public class HardLib extends BaseHardLib {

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
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
        }
        if (keyType == 3) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
            signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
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
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
        }
        if (keyType == 3) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
            signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
        }
        return ret;
    }

    public ArrayList<byte[]> MB(int keyType, int keyIndex, byte[] ID, int saveIndex, String saveLbale) throws TAException {
        // Any saveIndex above 256 becomes 9999, which sends only "9999" with no label. For
        // example, 300 is sent as "9999". Values of 256 or below, including 0 or negative ones,
        // are sent with the label, so saveLbale must then be non-null.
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
            // The label length is the String.length() character count, written before the label
            // text.
            bytes.writeString("%04d%04d%s", saveIndex, saveLbale.length(), saveLbale);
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
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
        }
        if (keyType == 3) {
            int signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
            signLen = bytes.ReadInteger(4);
            ret.add(bytes.ReadByteArray(signLen));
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
            if (KGCSignMainPublicKey.length == 0 || KGCSignMainPublicKey == null) {
                Logger.appendError("Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be null.", KGCSignMainPublicKey.length);
                throw new TAException("Length of parameter KGCEcnMainPublicKey <%d>,Can't be null.", KGCSignMainPublicKey.length);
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
        if (typeKey > 3) {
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
        int symmLMK = bytes.Read32Bits();
        byte[] symmLMKKey = bytes.ReadByteArray(symmLMK);
        int symmCV = bytes.Read32Bits();
        byte[] symmKeyCV = bytes.ReadByteArray(symmCV);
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
}
