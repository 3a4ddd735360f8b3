package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds request frames for the device commands, sends each one through comm.buffSwap and parses
 * the reply. Every reply is parsed from offset 4, skipping its first four bytes. A non-OK code
 * from checkResponse is logged and thrown before any reply field is read.
 */
public class HardLib extends BaseHardLib {

    /**
     * Runs a private-key operation with an encrypted private key. Both arrays must be non-null.
     * Each is sent as a 32-bit length followed by its bytes, so a 32-byte inData adds 4 + 32 = 36
     * bytes. Returns the output field of the reply.
     */
    public byte[] outKeyCalculationEx(int keyType, int curveFlag, int algFlag, byte[] privateKeyCipher, byte[] inData)
            throws TAException {
        if (null == inData) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inData!=<null>", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value inDat!a=<null>");
        }
        if (null == privateKeyCipher) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value privateKeyCipher!=<null>", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value privateKeyCipher!=<null>");
        }
        Bytes bytes = Driver.Commands.AsymmPrivateKeyOperationEx.packageBuffer(new byte[][]{Forms.bytes_Bits32(keyType)});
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
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed", new Object[0]);
            Logger.appendDebug("Message %s", new Object[]{msg});
            Logger.appendDebug("Response %s", new Object[]{rsp});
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
                                                    int proKeyIndex, int asymmetricProKeyUse, byte[] proKey, byte[] proKeyLable, byte[] proKeyId, int proKeyPaddingType,
                                                    int mgfHashAlg, int hashAlg, byte[] OAEPCoding, int targetKeyType, int targetKeyAlg, byte[] targetKey, byte[] MACIV, byte[] MAC)
            throws TAException {
        Bytes bytes = Driver.Commands.otherEncKeyToLMLEncKey.packageBuffer();
        // Only protection types 0, 1 and 2 are accepted. The check runs before any type-specific
        // field is written.
        if (proKeyType != 0 && proKeyType != 1 && proKeyType != 2) {
            Logger.appendError("The parameter value format is wrong, only supports 0、1、2 !!!", new Object[0]);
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
            bytes.write32Bit(proKeyLable.length);
            bytes.writeBytes(proKeyLable);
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
            // A fixed 1 precedes the two hash algorithms. In this block the coding bytes come
            // before their 32-bit length, unlike the other length-prefixed fields.
            bytes.write32Bit(1);
            bytes.write32Bit(mgfHashAlg);
            bytes.write32Bit(hashAlg);
            //Coding
            bytes.writeBytes(OAEPCoding);
            //CodingLen
            bytes.write32Bit(OAEPCoding.length);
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
            Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed", new Object[0]);
            Logger.appendDebug("Message %s", new Object[]{msg});
            Logger.appendDebug("Response %s", new Object[]{rsp});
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
            Logger.appendError("Value of parameter keyIndex <%d> Invalid.", new Object[]{Integer.valueOf(keyIndex)});
            throw new TAException("Value of parameter keyIndex <%d> Invalid.", new Object[]{Integer.valueOf(keyIndex)});
        }
        if (keyType > 3 || keyType < 1) {
            Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", new Object[]{keyType});
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", new Object[]{keyType});
        }
        if (modularLength != 256) {
            Logger.appendError("Value of parameter modularLength <%d> Invalid,modularLength is 256", new Object[]{modularLength});
            throw new TAException("Value of parameter modularLength <%d> Invalid,modularLength is 256", new Object[]{modularLength});
        }
        Bytes bytes = Driver.Commands.CommandM0.packageBuffer("%04d%d%04d", Integer.valueOf(keyIndex), Integer.valueOf(keyType), Integer.valueOf(modularLength));
        // The tag is checked after the header is buffered, but a failure throws before anything is
        // sent. A null keyTag throws NullPointerException here.
        if (keyTag.length() > 16 || keyTag.length() < 0) {
            Logger.appendError("Length of parameter keyTag <%d> Invalid, between '0' and '16' ", new Object[]{Integer.valueOf(keyTag.length())});
            throw new TAException("Length of parameter keyTag <%d> Invalid,between '0' and '16'", new Object[]{Integer.valueOf(keyTag.length())});
        }
        // The tag goes out as a 4-digit length plus its text, so "ABC" becomes "0003ABC" and an
        // empty tag becomes "0000".
        bytes.writeString("%04d%s", new Object[]{Integer.valueOf(keyTag.length()), keyTag});
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandM0.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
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
            Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", new Object[]{keyType});
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", new Object[]{keyType});
        }
        Bytes bytes = Driver.Commands.CommandM1.packageBuffer("%d", Integer.valueOf(keyType));
        //KGC主公钥：索引 1-64，或 9999 时传入模长与公钥
        if (KGCSignMainPublicKey == null) {
            // Only the signing key gets a null fallback. KGCEcnPublicKey must be non-null on the
            // 9999 path.
            KGCSignMainPublicKey = new byte[0];
        }
        if (KGCMainPublicKeyIndex > 0 && KGCMainPublicKeyIndex < 65) {
            bytes.writeString("%04d", new Object[]{Integer.valueOf(KGCMainPublicKeyIndex)});
        } else if (KGCMainPublicKeyIndex == 9999) {
            bytes.writeString("%04d%04d", new Object[]{Integer.valueOf(KGCMainPublicKeyIndex), Integer.valueOf(KGCMainPublicKeyModelLength)});
            bytes.writeBytes(KGCSignMainPublicKey);
            bytes.writeString("%04d", new Object[]{Integer.valueOf(KGCEcnPublicKeyModelLength)});// KGC加密主公钥模长
            bytes.writeBytes(KGCEcnPublicKey);// KGC加密主公钥
        } else {
            Logger.appendError("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64'.", new Object[]{KGCMainPublicKeyIndex});
            throw new TAException("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64'.", new Object[]{KGCMainPublicKeyIndex});
        }

        //密钥加密方式：1 或 2
        if (KGCEncMode <= 2 && KGCEncMode >= 1) {
            // Encryption mode goes out as a single digit, 1 or 2.
            bytes.writeString("%d", new Object[]{Integer.valueOf(KGCEncMode)});
        } else {
            Logger.appendError("Value of parameter KGCEncMode <%d> Invalid,'1' or '2'", new Object[]{KGCEncMode});
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2'", new Object[]{KGCEncMode});
        }

        if (systemMainKeyIndex >= 1 && systemMainKeyIndex <= 64) {
            bytes.writeString("%04d", new Object[]{Integer.valueOf(systemMainKeyIndex)});
        } else {
            Logger.appendError("Value of parameter systemMainKeyIndex <%d> Invalid, between '1' and '64' ", new Object[]{systemMainKeyIndex});
            throw new TAException("Value of parameter systemMainKeyIndex <%d> Invalid,between '1' and '64'", new Object[]{systemMainKeyIndex});
        }

        // userId must be 1–256 bytes and is prefixed by its 4-digit length. A null userId throws
        // NullPointerException.
        if (userId.length >= 1 && userId.length <= 256) {
            bytes.writeString("%04d", new Object[]{Integer.valueOf(userId.length)});
            bytes.writeBytes(userId);
        } else {
            Logger.appendError("Length of parameter userId <%d> Invalid, between '1' and '256' ", new Object[]{userId.length});
            throw new TAException("Length of parameter userId <%d> Invalid,between '1' and '256'", new Object[]{userId.length});
        }

        //用户私钥存储索引：1-256 时附带标签，或 9999
        if (userPrivateIndex > 0 && userPrivateIndex < 257) {
            // A stored index of 1–256 is followed by the tag length and tag (0–16 characters). An
            // empty tag sends only "0000". Index 9999 sends the index alone.
            bytes.writeString("%04d", new Object[]{userPrivateIndex});

            if (userPrivateTab.length() > 16 || userPrivateTab.length() < 0) {

                Logger.appendError("Length of parameter KGCKeyTab <%d> Invalid when KGCKeyTab=%s", new Object[]{userPrivateTab.length(), userPrivateTab});
                throw new TAException("Length of parameter KGCKeyTab <%d> Invalid when KGCKeyTab=%s", new Object[]{userPrivateTab.length(), userPrivateTab});
            }
            bytes.writeString("%04d", new Object[]{Integer.valueOf(userPrivateTab.length())});
            if (userPrivateTab.length() != 0) {
                bytes.writeString("%s", new Object[]{userPrivateTab});
            }
        } else if (userPrivateIndex == 9999) {
            bytes.writeString("%04d", new Object[]{userPrivateIndex});
        } else {
            Logger.appendError("Value of parameter userPrivateIndex <%d> Invalid, between '1' and '256' or '9999'.", new Object[]{userPrivateIndex});
            throw new TAException("Value of parameter userPrivateIndex <%d> Invalid,between '1' and '256' or '9999'.", new Object[]{userPrivateIndex});
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandM1.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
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
            Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", new Object[]{keyType});
            throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", new Object[]{keyType});
        }
        if (userEncMainPublicKeyIndex > 64 || userEncMainPublicKeyIndex < 1) {
            Logger.appendError("Value of parameter userEncMainPublicKeyIndex <%d> Invalid,between '1' and '64'.", new Object[]{userEncMainPublicKeyIndex});
            throw new TAException("Value of parameter userEncMainPublicKeyIndex <%d> Invalid,between '1' and '64'.", new Object[]{userEncMainPublicKeyIndex});
        }
        Bytes bytes = Driver.Commands.CommandM2.packageBuffer("%d%04d", Integer.valueOf(keyType), Integer.valueOf(userEncMainPublicKeyIndex));

        //密钥类型 3：签名私钥保护结构与加密私钥保护结构
        if (keyType == 3) {
            if (signPrivateProtectionStructure == null) {
                Logger.appendError("Value of parameter signPrivateProtectionStructure Invalid,Can not be empty.", new Object[0]);
                throw new TAException("Value of parameter signPrivateProtectionStructure Invalid,Can not be empty.");
            }
            bytes.writeString("%04d", new Object[]{signPrivateProtectionStructure.length});
            bytes.writeBytes(signPrivateProtectionStructure);
            if (encPrivateProtectionStruture == null) {
                Logger.appendError("Value of parameter encPrivateProtectionStruture Invalid,Can not be empty.", new Object[0]);
                throw new TAException("Value of parameter encPrivateProtectionStruture Invalid,Can not be empty.");
            }
            bytes.writeString("%04d", new Object[]{encPrivateProtectionStruture.length});
            bytes.writeBytes(encPrivateProtectionStruture);
        }
        //密钥类型 1：签名私钥保护结构
        if (keyType == 1) {
            if (signPrivateProtectionStructure == null) {
                Logger.appendError("Value of parameter signPrivateProtectionStructure Invalid,Can not be empty.", new Object[0]);
                throw new TAException("Value of parameter signPrivateProtectionStructure Invalid,Can not be empty.");
            }
            bytes.writeString("%04d", new Object[]{signPrivateProtectionStructure.length});
            bytes.writeBytes(signPrivateProtectionStructure);
        }
        //密钥类型 2：加密私钥保护结构
        if (keyType == 2) {
            if (encPrivateProtectionStruture == null) {
                Logger.appendError("Value of parameter encPrivateProtectionStruture Invalid,Can not be empty.", new Object[0]);
                throw new TAException("Value of parameter encPrivateProtectionStruture Invalid,Can not be empty.");
            }
            bytes.writeString("%04d", new Object[]{encPrivateProtectionStruture.length});
            bytes.writeBytes(encPrivateProtectionStruture);
        }
        //用户私钥存储索引
        if (userPrivateKeyIndex < 1 || userPrivateKeyIndex > 256) {
            Logger.appendError("Value of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.", new Object[]{userPrivateKeyIndex});
            throw new TAException("Value of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.", new Object[]{userPrivateKeyIndex});
        }
        bytes.writeString("%04d", new Object[]{userPrivateKeyIndex});

        //密钥库密钥校验标记
        if (userPrivateKeyTab.length() > 16 || userPrivateKeyTab.length() < 0) {
            Logger.appendError("Length of parameter userPrivateKeyTab <%d> Invalid when userPrivateKeyTab=%s", new Object[]{userPrivateKeyTab.length(), userPrivateKeyTab});
            throw new TAException("Length of parameter userPrivateKeyTab <%d> Invalid when userPrivateKeyTab=%s", new Object[]{userPrivateKeyTab.length(), userPrivateKeyTab});
        }
        bytes.writeString("%04d", new Object[]{userPrivateKeyTab.length()});
        if (userPrivateKeyTab.length() != 0) {
            bytes.writeString("%s", new Object[]{userPrivateKeyTab});
        }
        //KGC_SignMainPublicKeyIndex
        if (KGCMainPublicKeyIndex <= 64) {
            bytes.writeString("%04d", new Object[]{KGCMainPublicKeyIndex});

            if (KGCKeyTab.length() > 16 || KGCKeyTab.length() < 0) {
                Logger.appendError("Length of parameter KGCKeyTab <%d> Invalid when KGCKeyTab=%s", new Object[]{KGCKeyTab.length(), KGCKeyTab});
                throw new TAException("Length of parameter KGCKeyTab <%d> Invalid when KGCKeyTab=%s", new Object[]{KGCKeyTab.length(), KGCKeyTab});
            }
            bytes.writeString("%04d", new Object[]{KGCKeyTab.length()});
            if (KGCKeyTab.length() != 0) {
                bytes.writeString("%s", new Object[]{KGCKeyTab});
            }
        } else if (KGCMainPublicKeyIndex == 9999) {
            bytes.writeString("%04d", new Object[]{KGCMainPublicKeyIndex});
        } else {
            Logger.appendError("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'", new Object[]{KGCMainPublicKeyIndex});
            throw new TAException("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'", new Object[]{KGCMainPublicKeyIndex});
        }


        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandM2.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        return rc;
    }

}
