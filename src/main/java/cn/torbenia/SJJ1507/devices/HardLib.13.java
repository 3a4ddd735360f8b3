package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import java.util.ArrayList;

/**
 * Each method packs a command, exchanges it through comm, checks the status, and then reads the
 * reply payload from offset 4. On a non-Ok status it logs the request and reply bytes and throws
 * TAException.
 */
public class HardLib extends BaseHardLib {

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
    public boolean importCipherECC(int keytype, int cureFlag, int keyindex, byte[] label, byte[] x, byte[] y, byte[] d)
            throws TAException {

        // cureFlag sits between keytype and keyindex; the rest of the layout matches
        // importCipherSM2.
        Bytes bytes = Driver.Commands.importEcc.packageBuffer(
                Forms.bytes_Bits32(keytype),
                Forms.bytes_Bits32(cureFlag),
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
    public boolean importCipherECCSyncAll(int keytype, int cureFlag, int keyindex, byte[] label, byte[] x, byte[] y, byte[] d)
            throws TAException {

        //根据传入的参数，拼接密钥数据
        Bytes bytes = Driver.Commands.importEcc.packageBuffer(
                Forms.bytes_Bits32(keytype),
                Forms.bytes_Bits32(cureFlag),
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
        String[] check = new String[rspsSize];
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
     * @param hacmode           hash算法
     * @param keyindex          密钥的存储方式
     * @param keytype           密钥类型（当keyindex=0时使用）
     * @param key               密钥（当keyindex=0时使用）
     * @param chaining_vector   链接向量
     * @param data              待计算HMAC值的数据
     * @throws TAException
     */
    public ArrayList<byte[]> Hmac(int hacmode, int keyindex, int keytype, byte[] key, byte[] chaining_vector, byte[] data)
            throws TAException {

        // packBuffer
        Bytes bytes = Driver.Commands.h_mac.packageBuffer(Forms.bytes_Bits16(hacmode),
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
            , char flag, int keyIndex, Object keyLable) throws TAException {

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
            // A byte[] label may be up to 128 bytes and a String label up to 16 characters. A
            // label that is null or of another type is left out entirely, with no length field.
            if (keyLable instanceof byte[]){
                if (((byte[])keyLable).length > 128){
                    Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, String.format("Length of keyLable <%d> Faild.", ((byte[]) keyLable).length));
                    throw new TAException(ErrorCodes.FRMERR_UNKNOWN, String.format("Length of keyLable <%d> Faild.", ((byte[]) keyLable).length));
                } else {
                    bytes.writeString("%02d", ((byte[]) keyLable).length);
                    bytes.writeBytes((byte[]) keyLable);
                }
            } else if (keyLable instanceof String){
                if (((String) keyLable).length() > 16){
                    Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, String.format("Length of keyLable <%d> Faild.", ((String) keyLable).length()));
                    throw new TAException(ErrorCodes.FRMERR_UNKNOWN, String.format("Length of keyLable <%d> Faild.", ((String) keyLable).length()));
                } else {
                    bytes.writeString("%02d%s", ((String) keyLable).length(), keyLable);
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
     * @param lableForProtectingKey             标识保护密钥（ProtectionKeyIndex为9999时使用）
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
            , int ProtectionKeyIndex, int AsymmetricProtectedKeyUsage, byte[] outProtectionKey, byte[] lableForProtectingKey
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
            bytes.write32Bit(lableForProtectingKey.length);
            bytes.writeBytes(lableForProtectingKey);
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

}
