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
 * Every command here follows the same pattern. The method builds a buffer and exchanges it with
 * the device, then turns any nonzero return code into a logged TAException. Only after that does
 * it parse the response from offset 4.
 */
public class HardLib extends BaseHardLib {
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
        byte[] updataGCMContext = bytes.ReadByteArray(GCMContextLength);
        result.add(updataGCMContext);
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
        // keyType goes out through writeString with "%d", not write32Bit as in the other commands,
        // so the device receives it in text form; keep this encoding unless the command layout
        // changes.
        bytes.writeString("%d", keyType);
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
