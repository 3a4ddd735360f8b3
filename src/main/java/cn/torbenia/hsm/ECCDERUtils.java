/*
 * Converts an elliptic-curve public key between raw form and a DER encoding by adding or removing
 * a fixed hex prefix chosen by curve ID. A static map links each curve ID from TACryptConst to its
 * prefix. The single public method looks up the prefix, then either prepends it (encode) or
 * removes everything up to and including it (decode). The prefix is handled as opaque text, and no
 * lengths inside the key are checked.
 */
package cn.torbenia.hsm;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;

import java.util.HashMap;
import java.util.Map;

public class ECCDERUtils {

	/**
	 * Each constant is an uppercase hex prefix that is written verbatim before the raw key bytes;
	 * which curve it serves is set only by the ID that maps to it below.
	 */
	private static final String SM2 = "3059301306072A8648CE3D020106082A811CCF5501822D03420004";
	private static final String secp192k1 = "3046301006072A8648CE3D020106052B8104001F03320004";
	private static final String secp256k1 = "3056301006072A8648CE3D020106052B8104000A03420004";
	private static final String secp224r1 = "304E301006072A8648CE3D020106052B81040021033A0004";
	private static final String secp256r1 = "3059301306072A8648CE3D020106082A8648CE3D03010703420004";
	private static final String secp384r1 = "3076301006072A8648CE3D020106052B8104002203620004";
	private static final String secp521r1 = "30819B301006072A8648CE3D020106052B810400230381860004";
	private static final String sect233k1 = "3052301006072A8648CE3D020106052B8104001A033E0004";
	private static final String sect283k1 = "305E301006072A8648CE3D020106052B81040010034A0004";
	private static final String sect409k1 = "307E301006072A8648CE3D020106052B81040024036A0004";
	private static final String sect571k1 = "3081A7301006072A8648CE3D020106052B810400260381920004";
	private static final String sect233r1 = "3052301006072A8648CE3D020106052B8104001B033E0004";
	private static final String sect283r1 = "305E301006072A8648CE3D020106052B81040011034A0004";
	private static final String sect409r1 = "307E301006072A8648CE3D020106052B81040025036A0004";
	private static final String sect571r1 = "3081A7301006072A8648CE3D020106052B810400270381920004";
	private static final String prime192v1 = "3049301306072A8648CE3D020106082A8648CE3D03010103320004";
	private static final String prime192v2 = "3049301306072A8648CE3D020106082A8648CE3D03010203320004";
	private static final String prime192v3 = "3049301306072A8648CE3D020106082A8648CE3D03010303320004";
	private static final String brainpoolP192r1 = "304A301406072A8648CE3D020106092B240303020801010303320004";
	private static final String brainpoolP256r1 = "305A301406072A8648CE3D020106092B240303020801010703420004";
	private static final String brainpoolP384r1 = "307A301406072A8648CE3D020106092B240303020801010B03620004";
	private static final String brainpoolP512r1 = "30819B301406072A8648CE3D020106092B240303020801010D0381820004";
	private static final String Curve25519Ed25519 = "302A300506032B6570032100";
	private static final String Curve25519X25519 = "302A300506032B656E032100";
	private static final String Curve448Ed448 = "3043300506032B6571033A00";
	private static final String Curve448X448 = "3042300506032B656F033900";
	private static final String frp256v1 = "305B301506072A8648CE3D0201060A2A817A01815F6582000103420004";

	/**
	 * Built once in a static anonymous-subclass initializer and only read afterwards.
	 * ECC_CURVE_TYPE_P256 (0x19f) and ECC_CURVE_TYPE_P256R1 (0x3a0) are not put here, but they
	 * equal SECP256R1 and BRAINPOOLP256R1, so looking them up returns those two headers.
	 */
	private static final Map<Integer, String> curveHeaders = new HashMap<Integer, String>() {
		{
			put(TACryptConst.ECC_CURVE_TYPE_SM2, SM2);
			put(TACryptConst.ECC_CURVE_TYPE_SECP192K1, secp192k1);
			put(TACryptConst.ECC_CURVE_TYPE_SECP256K1, secp256k1);
			put(TACryptConst.ECC_CURVE_TYPE_SECP224R1, secp224r1);
			put(TACryptConst.ECC_CURVE_TYPE_SECP256R1, secp256r1);
			put(TACryptConst.ECC_CURVE_TYPE_SECP384R1, secp384r1);
			put(TACryptConst.ECC_CURVE_TYPE_SECP512R1, secp521r1);
			put(TACryptConst.ECC_CURVE_TYPE_SECT233K1, sect233k1);
			put(TACryptConst.ECC_CURVE_TYPE_SECT283K1, sect283k1);
			put(TACryptConst.ECC_CURVE_TYPE_SECT409K1, sect409k1);
			put(TACryptConst.ECC_CURVE_TYPE_SECT571K1, sect571k1);
			put(TACryptConst.ECC_CURVE_TYPE_SECT233R1, sect233r1);
			put(TACryptConst.ECC_CURVE_TYPE_SECT283R1, sect283r1);
			put(TACryptConst.ECC_CURVE_TYPE_SECT409R1, sect409r1);
			put(TACryptConst.ECC_CURVE_TYPE_SECT571R1, sect571r1);
			put(TACryptConst.ECC_CURVE_TYPE_PRIME192V1, prime192v1);
			put(TACryptConst.ECC_CURVE_TYPE_PRIME192V2, prime192v2);
			put(TACryptConst.ECC_CURVE_TYPE_PRIME192V3, prime192v3);
			put(TACryptConst.ECC_CURVE_TYPE_BRAINPOOLP192R1, brainpoolP192r1);
			put(TACryptConst.ECC_CURVE_TYPE_BRAINPOOLP256R1, brainpoolP256r1);
			put(TACryptConst.ECC_CURVE_TYPE_BRAINPOOLP384R1, brainpoolP384r1);
			put(TACryptConst.ECC_CURVE_TYPE_BRAINPOOLP512R1, brainpoolP512r1);
			put(TACryptConst.ECC_CURVE_TYPE_CURVE25519_ED25519, Curve25519Ed25519);
			put(TACryptConst.ECC_CURVE_TYPE_CURVE25519_X25519, Curve25519X25519);
			put(TACryptConst.ECC_CURVE_TYPE_CURVE448_ED448, Curve448Ed448);
			put(TACryptConst.ECC_CURVE_TYPE_CURVE448_X448, Curve448X448);
			put(TACryptConst.ECC_CURVE_TYPE_FRP256V1, frp256v1);
		}
	};

	/**
	 *
	 * @param codingType 编码或解码(1:编码 2:解码)
	 * @param curveId
	 * @param publicKey
	 * @return 编码返回: 曲线Id 对应的公钥编码+公钥=ASN1 DER 解码返回: 公钥
	 * @throws TAException
	 */
	public static byte[] eccPublicKeyDerCodingOrDecoding(Integer codingType, Integer curveId, byte[] publicKey)
			throws TAException {
		// codingType is not checked here, so a null value fails with NullPointerException when it
		// is unboxed for the comparisons below.
		if (null == curveId || null == publicKey) {
			throw new TAException("Invalid parameter !!!");
		}
		// A curve ID missing from the map is rejected before any work is done, in both directions.
		String curveDer = curveHeaders.get(curveId);
		if (null == curveDer) {
			throw new TAException("Parameter does not exist curveId !!!");
		}
		// 入参(哪个曲线Id + 公钥) 编码
		if (codingType == 1) {
			// Encoding is plain concatenation, prefix bytes followed by publicKey, with no check
			// that the key length fits the curve.
			Bytes ret = new Bytes();
			ret.writeBytes(Forms.hexStringToByte(curveDer));
			ret.writeBytes(publicKey);
			return ret.getBytes();
		} else if (codingType == 2) {
			// Decoding works on hex text, so the match below is case-sensitive and relies on this
			// conversion giving the same letter case as the uppercase headers.
			String publicKeyDer = Forms.byteToHexString(publicKey);
			// split takes a regular expression, but the headers hold only hex digits, so they
			// match literally. For an input of header followed by K, the result is ["", K] and
			// split[1] is K; any bytes before the header are dropped.
			String[] split = publicKeyDer.split(curveDer);
			// Length is 1 when the header is absent, and also when it is present with nothing
			// after it, because String.split drops trailing empty strings.
			if (split.length < 2) {
				throw new TAException("Public key does not match curveId !!!");
			}
			// Only the segment after the first header is returned; if the header text appears
			// again inside the key, everything from that second occurrence on is cut off.
			return Forms.hexStringToByte(split[1]);
		}
		// Any codingType other than 1 or 2 falls through to a null result rather than an
		// exception.
		return null;
	}

}
