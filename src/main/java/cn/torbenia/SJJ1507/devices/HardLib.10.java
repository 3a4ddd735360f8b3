package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

// Device command wrappers that build a request, send it through the communication object,
// check the response and parse the result.
public class HardLib extends BaseHardLib {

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
    public byte[] RSApridecdata(int publicKeyIndex, byte[] inData) throws TAException {
        // The second field is fixed at 0x01.
        Bytes bytes = Driver.Commands.RSApridecdata.packageBuffer(Forms.bytes_Bits32(publicKeyIndex), Forms.bytes_Bits32(0x01), Forms.bytes_Bits32(inData.length), inData);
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
        // This overload sends the private key inline as length and bytes, with no index field.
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
                                                                     int asymmetric_Alg_figuret, int asymmetric_PAD, byte[] IV, int Encryption_derived_Alg, int Encryption_derived_IV_len,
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
        bytes.write32Bit(asymmetric_Alg_figuret);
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

}
