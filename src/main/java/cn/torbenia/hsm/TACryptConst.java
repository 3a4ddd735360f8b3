/*
 * Defines numeric and character codes for cipher modes, algorithms, curves, key kinds and padding
 * as compile-time constants, so their values are inlined into callers and a change needs those
 * callers recompiled. A value means something only within its group: 1 is at once CBC, SHA1, RSA,
 * PKCS15, encryption, ENC_KEY, KEY_TYPE_RULE and MGF. Some names in one group share a value, such
 * as ECC_CURVE_TYPE_P256 and SECP256R1 (0x19f), P256R1 and BRAINPOOLP256R1 (0x3a0), and
 * PADDING_MODE_PSS and PADDING_MODE_PKCS (4), so a value cannot be mapped back to a single name.
 */
package cn.torbenia.hsm;

/**
 * Holds only static constants and no instance state; the implicit public constructor still allows
 * instantiation.
 */
public class TACryptConst {

    /** ECB */
    public static final int ENC_MODE_ECB = 0;

    /** CBC */
    public static final int ENC_MODE_CBC = 1;

    /** CFB */
    public static final int ENC_MODE_CFB = 2;

    /** OFB */
    public static final int ENC_MODE_OFB = 3;

    /** GCM */
    public static final int ENC_MODE_GCM = 6;

    /** DES192 */
    public static final int KEY_ALG_DES192 = 2;

    /** AES_128 */
    public static final int KEY_ALG_AES128 = 3;

    /** AES_192 */
    public static final int KEY_ALG_AES192 = 4;

    /** AES_256 */
    public static final int KEY_ALG_AES256 = 5;

    /** SM1 */
    public static final int KEY_ALG_SM1 = 6;

    /** SM4 */
    public static final int KEY_ALG_SM4 = 7;

    /** SM7 */
    public static final int KEY_ALG_SM7 = 11;

    /** SSF33 */
    public static final int KEY_ALG_SSF33 = 8;

    /** RC4 */
    public static final int KEY_ALG_RC4 = 9;

    /** ZUC */
    public static final int KEY_ALG_ZUC = 10;

    /**
     * Digest codes are not contiguous: no digest uses 3 or 4 here, and SM3 jumps to 0x14 (decimal
     * 20), so they must not be treated as array indices or a range.
     */
    public static final int DIGEST_ALG_SHA1 = 0x1;

    public static final int DIGEST_ALG_MD5 = 0x2;

    public static final int DIGEST_ALG_SHA224 = 0x5;

    public static final int DIGEST_ALG_SHA256 = 0x6;

    /**
     * Sits between SHA256 (6) and SHA512 (8) in the numbering.
     */
    public static final int DIGEST_ALG_SHA348 = 0x7;

    public static final int DIGEST_ALG_SHA512 = 0x8;

    public static final int DIGEST_ALG_SM3 = 0x14;

    // ECC_P256
    public static final int ECC_CURVE_TYPE_P256 = 0x0000019f;
    
    // ECC_P256R1
    public static final int ECC_CURVE_TYPE_P256R1 = 0x000003a0;

    // 国密算法曲线
    public static final int ECC_CURVE_TYPE_SM2 = 7;
    
    // secp192k1
    public static final int ECC_CURVE_TYPE_SECP192K1 = 0x000002c7;
    
    // secp256k1
    public static final int ECC_CURVE_TYPE_SECP256K1 = 0x000002ca;
    
    // secp224r1
    public static final int ECC_CURVE_TYPE_SECP224R1 = 0x000002c9;
    
    // secp256r1
    public static final int ECC_CURVE_TYPE_SECP256R1 = 0x0000019f;
    
    // secp384r1
    public static final int ECC_CURVE_TYPE_SECP384R1 = 0x000002cb;
    
    // secp512r1
    public static final int ECC_CURVE_TYPE_SECP512R1 = 0x000002cc;
    
    // sect233k1
    public static final int ECC_CURVE_TYPE_SECT233K1 = 0x000002d6;
    
    // sect283k1
    public static final int ECC_CURVE_TYPE_SECT283K1 = 0x000002d9;
    
    // sect409k1
    public static final int ECC_CURVE_TYPE_SECT409K1 = 0x000002db;
    
    // sect571k1
    public static final int ECC_CURVE_TYPE_SECT571K1 = 0x000002dd;
    
    // sect233r1
    public static final int ECC_CURVE_TYPE_SECT233R1 = 0x000002d7;
    
    // sect283r1
    public static final int ECC_CURVE_TYPE_SECT283R1 = 0x000002da;
    
    // sect409r1
    public static final int ECC_CURVE_TYPE_SECT409R1 = 0x000002dc;
    
    // sect571r1
    public static final int ECC_CURVE_TYPE_SECT571R1 = 0x000002de;
    
    // prime192v1
    public static final int ECC_CURVE_TYPE_PRIME192V1 = 0x00000199;
    
    // prime192v2
    public static final int ECC_CURVE_TYPE_PRIME192V2 = 0x0000019a;
    
    // prime192v3
    public static final int ECC_CURVE_TYPE_PRIME192V3 = 0x0000019b;
    
    // brainpool192r1
    public static final int ECC_CURVE_TYPE_BRAINPOOLP192R1 = 0x0000039b;
    
    // brainpool256r1
    public static final int ECC_CURVE_TYPE_BRAINPOOLP256R1 = 0x000003a0;
    
    // brainpool384r1
    public static final int ECC_CURVE_TYPE_BRAINPOOLP384R1 = 0x000003a3;
    
    // brainpool512r1
    public static final int ECC_CURVE_TYPE_BRAINPOOLP512R1 = 0x000003a5;
    
    // Curve25519 Ed25519
    public static final int ECC_CURVE_TYPE_CURVE25519_ED25519 = 0x0000043f;
    
    // Curve25519 X25519
    public static final int ECC_CURVE_TYPE_CURVE25519_X25519 = 0x0000040a;
    
    // Curve448 Ed448
    public static final int ECC_CURVE_TYPE_CURVE448_ED448 = 0x00000440;
    
    // Curve448 X448
    public static final int ECC_CURVE_TYPE_CURVE448_X448 = 0x0000040b;
    
    // FRP256V1
    public static final int ECC_CURVE_TYPE_FRP256V1 = 0x000003a8;

    // DES 算法
    public static final char KEY_TYPE_DES = 'Z';

    // 3DES 16字节 算法
    public static final char KEY_TYPE_3DES16 = 'X';

    // 3DES 24字节 算法
    public static final char KEY_TYPE_3DES24 = 'Y';

    // AES 算法
    public static final char KEY_TYPE_AES = 'L';

    // SM1 算法
    public static final char KEY_TYPE_SM1 = 'P';

    // SM4 算法
    public static final char KEY_TYPE_SM4 = 'R';

    // 主密钥
    public static final int KEY_TYPE_RULE = 1;

    // 工作密钥
    public static final int KEY_TYPE_CIPHER = 2;

    // 不填充
    public static final int PADDING_MODE_NO = 0;

    // PKCS1
    public static final int PADDING_MODE_PKCS15 = 1;

    // PSS
    public static final int PADDING_MODE_PSS = 4;

    // PKCS
    public static final int PADDING_MODE_PKCS = 4;

    // mgf
    public static final int MGF = 1;

    // 解密
    public static final int ALG_MODE_DEC = 0;

    // 加密
    public static final int ALG_MODE_ENC = 1;

    /**
     * These three codes sort a key by algorithm family (0 symmetric, 1 RSA, 2 ECC or SM2) and are
     * ints, unlike the char KEY_TYPE_* codes above. A char such as KEY_TYPE_DES ('Z') still
     * compiles where an int is expected, widening to 90, so the compiler will not catch a mix-up.
     */
    public static final int KEY_TYPE_SYMMETRY = 0;

    public static final int KEY_TYPE_RSA = 1;

    /**
     * One code is shared by ECC and SM2 keys, so this value alone cannot tell them apart.
     */
    public static final int KEY_TYPE_ECC_OR_SM2 = 2;

    /** 签名密钥 */
    public static final int SIGN_KEY = 0;

    /** 加密密钥 */
    public static final int ENC_KEY = 1;

}
