package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each method packs a command as 32-bit fields and raw byte runs, exchanges it through comm, and
 * checks the return code. It then parses the response in the same field order the request implies.
 */
public class HardLib extends BaseHardLib {

    //密文卡密钥转加密机内部密钥
    public byte[] Cmd_CMK_Cipher_text_conversion(int sourceKEk_Index, int sourceKEk_ciphertext_alg, byte[] sourceKEk_ciphertext, byte[] sourceKEk_ciphertext_MAC,
                                                 int source_alg, byte[] source_ciphertext, byte[] source_IV, byte[] source_MAC, int source_decode_alg, int source_key_type, int source_decode_IV_len,
                                                 byte[] source_decode_IV, byte[] source_decode_attestation, byte[] source_decode_tags,
                                                 int spurposeKEk_Index, int spurposeKEk_alg, byte[] spurposeKEk_ciphertext, byte[] spurposeKEk_mac, byte[] spurposeKEk_iv,
                                                 int spurposeKEk_encryption_alg, byte[] spurposeKEk_encryption_iv, byte[] spurposeKEk_encryption_AAD) throws TAException {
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

        bytes.write32Bit(spurposeKEk_Index);
        if (spurposeKEk_Index == 0) {
            bytes.write32Bit(spurposeKEk_alg);
            bytes.write32Bit(spurposeKEk_ciphertext.length);
            bytes.writeBytes(spurposeKEk_ciphertext);
            bytes.writeBytes(spurposeKEk_mac);
        }
        bytes.write32Bit(4);
        bytes.writeBytes(spurposeKEk_iv);
        bytes.write32Bit(spurposeKEk_encryption_alg);
        // This works like the source block, except that the IV length is taken from the array.
        if (spurposeKEk_encryption_alg == 1 || spurposeKEk_encryption_alg == 6) {
            bytes.write32Bit(spurposeKEk_encryption_iv.length);
            bytes.writeBytes(spurposeKEk_encryption_iv);
            if(spurposeKEk_encryption_alg == 6) {
                bytes.write32Bit(spurposeKEk_encryption_AAD.length);
                bytes.writeBytes(spurposeKEk_encryption_AAD);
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
        if (spurposeKEk_encryption_alg == 6) {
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
            int spurposeKEk_Index, int spurposeKEk_alg, byte[] spurposeKEk_ciphertext, byte[] spurposeKEk_mac, byte[] spurposeKEk_iv,
            int spurposeKEk_encryption_alg, byte[] spurposeKEk_encryption_iv, byte[] spurposeKEk_encryption_AAD) throws TAException {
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

        bytes.write32Bit(spurposeKEk_Index);
        if (spurposeKEk_Index == 0) {
            bytes.write32Bit(spurposeKEk_alg);
            bytes.write32Bit(spurposeKEk_ciphertext.length);
            bytes.writeBytes(spurposeKEk_ciphertext);
            bytes.writeBytes(spurposeKEk_mac);
        }
        bytes.write32Bit(4);
        bytes.writeBytes(spurposeKEk_iv);
        bytes.write32Bit(spurposeKEk_encryption_alg);
        if (spurposeKEk_encryption_alg == 1 || spurposeKEk_encryption_alg == 6) {
            bytes.write32Bit(spurposeKEk_encryption_iv.length);
            bytes.writeBytes(spurposeKEk_encryption_iv);
            if(spurposeKEk_encryption_alg == 6) {
                bytes.write32Bit(spurposeKEk_encryption_AAD.length);
                bytes.writeBytes(spurposeKEk_encryption_AAD);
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
        if (spurposeKEk_encryption_alg == 6) {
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
        bytes.write32Bit(scattering_key_type);
        bytes.write32Bit(pucInData.length);
        bytes.writeBytes(pucInData);

        bytes.write32Bit(pad);

        // Whether the IV, AAD and tags are present is decided by scattering_key_type, 1 or 6. Tags
        // are sent only for Type 0.
        if (scattering_key_type == 1 || scattering_key_type == 6) {
            bytes.write32Bit(IV.length);
            bytes.writeBytes(IV);
            if (scattering_key_type == 6) {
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
        // A tag follows the data only for Type 1 with key type 6. It is read and dropped. On the
        // request side, tags are sent only for Type 0.
        if (Type==1&&scattering_key_type == 6) {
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
                byte[] xy = Forms.eccPublicKeyDerEncod((byte[]) key);
                Arrays.copyOfRange(xy,0,32);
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

}
