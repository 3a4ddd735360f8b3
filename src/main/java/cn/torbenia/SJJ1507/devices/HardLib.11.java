package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

/**
 * Each method builds one device request by appending fields in a fixed order. Numbers go through
 * write32Bit; byte arrays go either after a write32Bit of their length or bare, with no length.
 * The device reads fields by position, so adding, removing or reordering a write shifts every
 * later field. Any code other than Ok is logged and thrown as a TAException, so a caller never
 * receives a partial result.
 */
public class HardLib extends BaseHardLib {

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
                    if (Alg != 0x00 && Alg != 01 && Alg != 0x02) { //对称密钥KEK算法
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
    public ArrayList<byte[]>  Cmd_Generate_asymmetric_session_key_LMK(int Type,int length,int E_Alg_figuret) throws TAException {
        // All three arguments go into the command header, and no body fields follow.
        Bytes bytes = Driver.Commands.Generate_asymmetric_session_key_LMK.packageBuffer(Forms.bytes_Bits32(Type),
                Forms.bytes_Bits32(length),Forms.bytes_Bits32(E_Alg_figuret));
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

        // The list always holds four entries, in this order: first and second parts under LMK,
        // then first and second parts under KEK.
        ret.add(key_lmk);
        ret.add(mac_lmk);
        ret.add(key_kek);
        ret.add(mac_kek);

        byte[] tag = null;
        if (Encryption_type == 6) {
            int taglen = bytes.Read32Bits();
            tag = bytes.ReadByteArray(taglen);
        }
        return ret;
    }
}
