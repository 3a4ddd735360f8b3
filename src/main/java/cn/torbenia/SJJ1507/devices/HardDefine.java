/*
 * Adapts the common HSM HardDefine operations to the SJJ1507 device: each operation packs a
 * request into a Driver.Commands buffer, exchanges it through comm.buffSwap and unpacks the reply.
 * Methods that reach the device follow one path: check the arguments, build the command with
 * packageBuffer plus appended length-prefixed fields, swap, compare checkResponse with
 * Driver.ErrorCodes.Ok, and on failure log the request and reply at debug level and throw
 * TAException carrying the driver code. Successful replies are read from offset 4, usually as a
 * length field followed by the data. Keys are given either as an Integer slot, range-checked
 * against the slot constants, or as byte[] material sent inline after a zero slot. getInstance
 * keeps one shared object and re-initializes it on every call, and multi-step hashing runs
 * hashInit, then hashUpdate, then hashFinal.
 */
package cn.torbenia.SJJ1507.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.ConfigurationException;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.util.BigIntegers;

/**
 * Subclass of the common HSM HardDefine; comm, driverModel and log are used here without being
 * declared, so they come from that parent. Each call builds a fresh Bytes buffer, so methods share
 * no request state beyond the comm channel and the singleton.
 */
public class HardDefine extends cn.torbenia.common.hsm.HardDefine {

	/**
	 * Shared object created lazily by getInstance; it is only read and written inside that
	 * synchronized static method, so creation is not raced, but every later call re-initializes
	 * this same object.
	 */
	private static HardDefine instance = null;
	/**
	 * Stored RSA key slots run from 1 to 64 inclusive; 0 lies outside the range and is the value
	 * the byte[] key branches write to signal that the key follows inline.
	 */
	private static final int MAX_RSAKEYINDEX = 64;
	private static final int MIN_RSAKEYINDEX = 1;
	/**
	 * SM2 slots use the same 1 to 64 range, checked by getSM2PublicKey, genSM2Signature,
	 * genEccSignature and verifyEccSignature.
	 */
	private static final int MAX_SM2KEYINDEX = 64;
	private static final int MIN_SM2KEYINDEX = 1;
	private static final int MAX_RSAKEYLENGTH = 2048;
	private static final int MIN_RSAKEYLENGTH = 1024;

	/**
	 * Needed by getInstance: Class.newInstance calls this accessible no-argument constructor, so
	 * removing it or making it non-public makes engine creation fail through the reflective
	 * exceptions caught there.
	 */
	public HardDefine() {
	}

	@SuppressWarnings("unused")
	protected HardDefine(String conf) throws TAException {
	}

	/**
	 * Fixes the inherited driverModel to the SJJ1507 model string.
	 */
	@Override
	protected void setDriverModel() {
		this.driverModel = "SJJ1507";
	}

	/**
	 * 设备驱动封装类的类名
	 */
	private static String ENGINEPACKAGE = "cn.torbenia.SJJ1507.devices.HardDefine";

	/**
	 * 获得动态算法库引擎的单例类
	 * 
	 * @param configure
	 *            配置元素名称
	 * @return 算法库引擎单例类
	 * @throws TAException
	 */
	public synchronized static HardDefine getInstance(String configure)
			throws TAException, ConfigurationException {
		// Only the first call creates the object; because the method is synchronized and static,
		// two threads cannot both see null and create two instances.
		if (instance == null) {
			try {
				// The engine class is loaded by name and must be a subclass of this HardDefine;
				// otherwise the cast throws ClassCastException, which is not caught. The three
				// reflective exceptions are thrown as TAException.
				instance = (HardDefine) Class.forName(ENGINEPACKAGE)
						.newInstance();
			} catch (InstantiationException e) {
				Logger.appendError("Engine %s Faild.<%s>", ENGINEPACKAGE, e);
				throw new TAException("Engine " + ENGINEPACKAGE + " Faild.", e);
			} catch (IllegalAccessException e) {
				Logger.appendError("Engine %s Faild.<%s>", ENGINEPACKAGE, e);
				throw new TAException("Engine " + ENGINEPACKAGE + " Faild.", e);
			} catch (ClassNotFoundException e) {
				Logger.appendError("Engine %s Faild.<%s>", ENGINEPACKAGE, e);
				throw new TAException("Engine " + ENGINEPACKAGE + " Faild.", e);
			}
		}
		// Runs on every call, not only the first, so the shared instance is re-initialized with
		// whichever configuration element the latest caller named; callers passing different names
		// reconfigure the same object.
		if (instance != null) {
			Configuration con = Configuration.getInstance(configure);
			instance.initialize(con);
			// finalize is called on the Configuration directly after initialize returns rather
			// than being left to the garbage collector, so initialize must take what it needs from
			// con before this point.
			con.finalize();
		}
		Logger.appendDebug("Instance: " + instance.toString());
		return instance;
	}

	/**
	 * 摘要计算方法
	 * 
	 * @param hashAlgFlag
	 *            摘要算法标识
	 * @param sm2X
	 *            计算ECC类算法摘要时，公钥的x值，其他算法值为null
	 * @param sm2Y
	 *            计算ECC类算法摘要时，公钥的y值，其他算法值为null
	 * @param userId
	 *            计算ECC类算法摘要时，用户标识，其他算法值为null
	 * @param data
	 *            待计算摘要的数据
	 * @return 摘要值
	 * @throws TAException
	 */
	public byte[] hash(int hashAlgFlag, byte[] sm2X, byte[] sm2Y,
			byte[] userId, byte[] data) throws TAException {
		// Chooses one of three request layouts from the flag and the ECC inputs that are present,
		// then reads the digest from the reply after the 4-byte header and a length field. data is
		// checked first so a null never reaches the length fields.
		Bytes bytes = null;

		// 如果数据为空，抛出异常
		if (data == null) {
			Logger.appendError("Value of Parameter data must't null");
			throw new TAException("Value of Parameter data must't null");
		}

		// 判断是否ECC类算法，公钥和用户标识是否为空，非空加密机计算Z值
		if (hashAlgFlag == 20
				&& (sm2X != null && sm2Y != null) && (userId != null)) {

			// A userId longer than 32 bytes is rejected with FRMERR_PARAMETER_LENGTH before any
			// device call; a 16-byte id passes.
			if (userId.length > 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of userId Faild.<%d>", userId.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of userId Faild.<%d>", userId.length);
			}

			// Full-key layout for flag 20: the flag, then x, y, userId and data, each preceded by
			// its own length field, so the device can take the fields in that fixed order.
			bytes = Driver.Commands.hash.packageBuffer(
					Forms.bytes_Bits32(20),
					Forms.bytes_Bits32(sm2X.length));
			bytes.writeBytes(sm2X);
			bytes.writeBytes(Forms.bytes_Bits32(sm2Y.length));
			bytes.writeBytes(sm2Y);
			bytes.writeBytes(Forms.bytes_Bits32(userId.length));
			bytes.writeBytes(userId);
			bytes.writeBytes(Forms.bytes_Bits32(data.length));
			bytes.writeBytes(data);

			// 不需要加密机计算Z值，只需传入hash标识和数据
		} else if (hashAlgFlag == 20
				&& (sm2X == null && sm2Y == null) && (userId == null)) {
			// The three zero fields give empty lengths for x, y and userId, so this request keeps
			// the same field order as the full-key layout with no key bytes in between.
			bytes = Driver.Commands.hash.packageBuffer(
					Forms.bytes_Bits32(20),
					Forms.bytes_Bits32(0x00), Forms.bytes_Bits32(0x00),
					Forms.bytes_Bits32(0x00));
			bytes.writeBytes(Forms.bytes_Bits32(data.length));
			bytes.writeBytes(data);
			// 不是ECC类算法
		} else {
			// Also reached for flag 20 when only some of x, y and userId are given, for example x
			// and y without userId; such a request carries no key fields at all, only the flag and
			// the length-prefixed data.
			bytes = Driver.Commands.hash.packageBuffer(
					Forms.bytes_Bits32(hashAlgFlag),
					Forms.bytes_Bits32(data.length), data);
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.hash.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Hash  Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Hash  Failed.");
		}

		// Reply layout: a 4-byte header, a length field that is read to move past it, then the
		// digest bytes taken by ReadByteArray.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int resplen = bytes.Read32Bits();
		return bytes.ReadByteArray();
	}

	/**
	 * HASH过程初始化,非ECC类算法，publicKey 和UserID设置为null;
	 * 
	 * @param hashAlgFlag
	 *            :算法标识
	 * @param userId
	 *            :Ecc类算法计算Z值所需的用户标识
	 * @param publicKey
	 *            :Ecc类算法公钥，64个字节，x,y格式
	 * @return :hash对象句柄
	 * @throws TAException
	 */
	public byte[] hashInit(int hashAlgFlag, byte[] userId, byte[] publicKey)
			throws TAException {
		// Builds the init request, sends it, and returns the hash context bytes from the reply;
		// that context is what hashUpdate and hashFinal take afterwards.
		Bytes bytes = null;

		// 判断是否ECC类算法
		if (hashAlgFlag == 20) {
			// Flag 20 starts with only the flag; the optional public key and userId fields are
			// appended below.
			bytes = Driver.Commands.hashInit.packageBuffer(Forms.bytes_Bits32(hashAlgFlag));

			// 使用外部密钥
			if (publicKey != null && userId != null) {
				// publicKey is split as x = bytes 0 to 31 and y = bytes 32 to 63; a key shorter
				// than 64 bytes makes System.arraycopy throw IndexOutOfBoundsException, and bytes
				// beyond 64 are not sent.
				byte[] sm2X = new byte[32];
				byte[] sm2Y = new byte[32];
				System.arraycopy(publicKey, 0, sm2X, 0, sm2X.length);
				System.arraycopy(publicKey, sm2X.length, sm2Y, 0, sm2Y.length);
				bytes.writeBytes(Forms.bytes_Bits32(sm2X.length));
				bytes.writeBytes(sm2X);
				bytes.writeBytes(Forms.bytes_Bits32(sm2Y.length));
				bytes.writeBytes(sm2Y);
				bytes.writeBytes(Forms.bytes_Bits32(userId.length));
				bytes.writeBytes(userId);

				// 不使用外部密钥
			} else if(publicKey == null && userId == null) {
				// Three zero lengths stand for no x, y or userId. If exactly one of publicKey and
				// userId is null, neither branch runs and only the flag is sent.
				bytes.write32Bit(0);
				bytes.write32Bit(0);
				bytes.write32Bit(0);
			}

			// 非ECC类算法
		} else {
			bytes = Driver.Commands.hashInit.packageBuffer(Forms.bytes_Bits32(hashAlgFlag));
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.hashInit.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Hash Init Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"Hash Init Failed.");
		}

		// The bytes returned here are the context to pass as hashContext to hashUpdate and
		// hashFinal; hashInit must run first to obtain it.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int resplen = bytes.Read32Bits();
		return bytes.ReadByteArray();
	}

	/**
	 * HASH计算过程，分步计算补位数据。
	 * 
	 * @param hashContext
	 *            :HASH计算句柄
	 * @param data
	 *            :需要计算摘要的数据分段数据
	 * @return 中间Hash参数
	 * @throws TAException
	 */
	public byte[] hashUpdate(byte[] hashContext, byte[] data)
			throws TAException {
		// Both arguments are checked before the request is built, so neither null can reach the
		// length fields written below.
		if (hashContext == null) {
			Logger.appendError("Value of Parameter hashContext Fald.");
			throw new TAException("Value of Parameter hashContext Fald.");
		}
		if (data == null) {
			Logger.appendError("Value of Parameter data Faild");
			throw new TAException("Value of Parameter data Faild");
		}

		Bytes bytes = null;
		// packageBuffer is called with no initial fields; the context and the data chunk then
		// follow, each as a length field plus bytes.
		bytes = Driver.Commands.hashUpdate.packageBuffer();
		bytes.write32Bit(hashContext.length);
		bytes.writeBytes(hashContext);
		bytes.write32Bit(data.length);
		bytes.writeBytes(data);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.hashUpdate.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"Hash Update Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"Hash Update Failed.");
		}

		// The reply is read like the other hash replies: skip the 4-byte header and the length
		// field, then take the bytes.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int resplen = bytes.Read32Bits();
		return bytes.ReadByteArray();
	}

	/**
	 * Hash计算最终过程
	 * 
	 * @param hashContext
	 *            :HASH计算句柄
	 * @throws TAException
	 * @return 摘要值
	 */
	public byte[] hashFinal(byte[] hashContext) throws TAException {
		if (hashContext == null) {
			Logger.appendError("Value of Parameter hashContext Fald.");
			throw new TAException("Value of Parameter hashContext Fald.");
		}

		Bytes bytes = null;
		// The context length is placed in the initial packageBuffer field with the context bytes
		// right after it, the same length-then-bytes pairing that hashUpdate appends.
		bytes = Driver.Commands.hashFinal.packageBuffer(Forms.bytes_Bits32(hashContext.length));
		bytes.writeBytes(hashContext);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.hashFinal.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"Hash Final Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"Hash Final Failed.");
		}

		// The digest is the reply data after the header and its length field.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int resplen = bytes.Read32Bits();
		return bytes.ReadByteArray();
	}

	/**
	 * 产生RSA密钥对
	 * 
	 * @param storeIndex
	 *            密钥索引
	 * @return 0：公钥，1：指数，2：私钥
	 * @throws TAException
	 */
	@Override
	public ArrayList<byte[]> genRSAKeyPair(int keyUsage, int keyLen,
			int encodeType, int exponent, int storeIndex, String keyLabel)
			throws TAException {
		// Generates the pair on the device, returns its parts, and then stores the private key in
		// storeIndex with a second command; both steps must succeed for a result.
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		Bytes bytes = null;

		// The slot is checked before generation, so an out-of-range storeIndex such as 0 or 65
		// fails without the device creating a key.
		if (storeIndex < HardDefine.MIN_RSAKEYINDEX
				|| storeIndex > HardDefine.MAX_RSAKEYINDEX) {
			Logger.appendError("Value of Parameter keyIndex Faild.<%d>",
					storeIndex);
			throw new TAException("Value of Parameter keyIndex Faild.<%d>",
					storeIndex);
		}

		// Only the pair type, exponent and modulus length are sent, and keyLen goes as given, for
		// example 2048; keyUsage and keyLabel are used only in the storing step below.
		bytes = Driver.Commands.GenAsymmKeyPair.packageBuffer(Forms.bytes_Bits32(0x01),	// 0x01=产生RSA密钥对
				Forms.bytes_Bits32(exponent),
				Forms.bytes_Bits32(keyLen));	// 模长
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GenAsymmKeyPair.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"get Rsa Public key Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"get Rsa Public key Failed.");
		}

		// After the header the reply holds three length-prefixed fields in order: public key,
		// exponent, private key; result keeps that order at indexes 0, 1 and 2.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int pubLen = bytes.Read32Bits();
		byte[] publicKey = bytes.ReadByteArray(pubLen);

		int LengthE = bytes.Read32Bits();
		byte[] E = bytes.ReadByteArray(LengthE);

		int LengthPriv = bytes.Read32Bits();
		byte[] privateKey = bytes.ReadByteArray(LengthPriv);

		result.add(publicKey);
		result.add(E);
		result.add(privateKey);

		// The pair is stored at storeIndex as HardLib imports an RSA private key under the LMK
		// (ImportKey2, key type 1): cipher, index, usage, label, and an empty id.
		byte[] label = keyLabel == null ? new byte[0] : keyLabel.getBytes();
		// String.getBytes() uses the platform default charset, so a non-ASCII label can be stored
		// as different bytes on different hosts; a null label is sent as a zero length with no
		// bytes.
		bytes = Driver.Commands.ImportKey2.packageBuffer(Forms.bytes_Bits32(1),
				Forms.bytes_Bits32(privateKey.length), privateKey,
				Forms.bytes_Bits32(storeIndex), Forms.bytes_Bits32(keyUsage),
				Forms.bytes_Bits32(label.length), label, Forms.bytes_Bits32(0));
		msg = bytes.getBytes();
		rsp = comm.buffSwap(msg);
		rv = Driver.Commands.ImportKey2.checkResponse(rsp);
		// If storing fails, the device has already produced the pair, but this throws and the
		// caller never receives result.
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"store Rsa key pair Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"store Rsa key pair Failed.");
		}
		return result;
	}

	/**
	 * 获取RSA公钥，返回DER格式
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @return 公钥
	 * @throws TAException
	 */
	public byte[] getRsaPublicKey(int keyIndex) throws TAException {
		Bytes bytes = null;
		byte[] result = null;
		// The slot range 1 to 64 is checked before any device call.
		if (keyIndex < HardDefine.MIN_RSAKEYINDEX
				|| keyIndex > HardDefine.MAX_RSAKEYINDEX) {
			Logger.appendError("Value of Parameter keyIndex Faild.<%d>",
					keyIndex);
			throw new TAException("Value of Parameter keyIndex Faild.<%d>",
					keyIndex);
		}

		// Requests the stored public key by slot, with a second field set to zero;
		// getRsaPublicKeyComponent sends the identical request.
		bytes = Driver.Commands.GetRsaPublicKey.packageBuffer(Forms.bytes_Bits32(keyIndex),
				Forms.bytes_Bits32(0x00));
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GetRsaPublicKey.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"get Rsa Public key Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"get Rsa Public key Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Reply fields are the modulus N then the exponent E, each preceded by its length.
		int lengthN = bytes.Read32Bits();
		byte[] N = bytes.ReadByteArray(lengthN);
		int LengthE = bytes.Read32Bits();
		byte[] E = bytes.ReadByteArray(LengthE);
		result = new byte[N.length + E.length];
		System.arraycopy(N, 0, result, 0, N.length);
		System.arraycopy(E, 0, result, N.length, E.length);

		// 转换加密机公钥为DER格式，供软件使用
		String der = pureKeyToDERKey(Forms.byteToHexString(N),
				Forms.byteToHexString(E));
		// N and E travel through hex strings: pureKeyToDERKey builds the DER SEQUENCE as hex and
		// hexStringToByte turns it back into bytes, and that DER is the value returned.
		result = Forms.hexStringToByte(der);

		return result;
	}

	/**
	 * 获取RSA公钥分量
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @return 0：模数N，1：指数E
	 * @throws TAException
	 */
	public ArrayList<byte[]> getRsaPublicKeyComponent(int keyIndex)
			throws TAException {
		Bytes bytes = null;
		ArrayList<byte[]> result = new ArrayList<byte[]>();

		if (keyIndex < HardDefine.MIN_RSAKEYINDEX
				|| keyIndex > HardDefine.MAX_RSAKEYINDEX) {
			Logger.appendError("Value of Parameter keyIndex Faild.<%d>",
					keyIndex);
			throw new TAException("Value of Parameter keyIndex Faild.<%d>",
					keyIndex);
		}

		bytes = Driver.Commands.GetRsaPublicKey.packageBuffer(Forms.bytes_Bits32(keyIndex),
				Forms.bytes_Bits32(0x00));
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GetRsaPublicKey.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"get RSA Public key Component Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"get RSA Public key Component Failed.");
		}

		// Same request and reply as getRsaPublicKey, but the raw components are returned without
		// any DER wrapping or added sign byte.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int lengthN = bytes.Read32Bits();
		byte[] N = bytes.ReadByteArray(lengthN);
		int LengthE = bytes.Read32Bits();
		byte[] E = bytes.ReadByteArray(LengthE);

		// N goes at index 0 and E at index 1, matching the order documented for callers.
		result.add(0, N);
		result.add(1, E);

		return result;
	}

	@Override
	public ArrayList<byte[]> generateSm2KeyPair(int curveFlag, int storeIndex,
			String storeLabel) throws TAException {
		return null;
	}

	/**
	 * 生成数字签名
	 * 
	 * @param rsaKey
	 *            密钥句柄
	 * @param paddingMode
	 *            填充模式 1表示PKCS#1v1.5PAD;2表示OAEP；
	 * @param hashFlag
	 *            Hash算法
	 * @param data
	 *            待签名数据
	 * @return 签名值
	 */
	public byte[] rsaGenerateSignature(Object rsaKey, int paddingMode,
			int hashFlag, byte[] data) throws TAException {
		Bytes bytes = null;
		byte[] result = null;

		// An Integer selects a stored key in slots 1 to 64, a byte[] is a DER PKCS#1
		// RSAPrivateKey, and any other type, null included, falls to the exception below.
		if (rsaKey instanceof Integer) {
			int keyIndex = (int) rsaKey;

			if (keyIndex < HardDefine.MIN_RSAKEYINDEX
					|| keyIndex > HardDefine.MAX_RSAKEYINDEX) {
				Logger.appendError("Parameter rsaKey is Invalid.<%d>",
						keyIndex);
				throw new TAException("Parameter rsaKey is Invalid.<%d>",
						keyIndex);
			}

			// Both layouts start with the zero field given to packageBuffer; the next field is the
			// slot here, then the data with its length. data must not be null because its length
			// is read.
			bytes = Driver.Commands.SignRsaPrivateKey.packageBuffer(Forms.bytes_Bits32(0));
			bytes.write32Bit(keyIndex);
			bytes.write32Bit(data.length);
			bytes.writeBytes(data);
		} else if (rsaKey instanceof byte[]) {
			// BouncyCastle parses the DER sequence; bytes that are not an RSAPrivateKey structure
			// fail with an unchecked exception from the parser rather than TAException.
			RSAPrivateKey key = RSAPrivateKey.getInstance(rsaKey);
			// asUnsignedByteArray drops the sign byte, so a 2048-bit modulus is sent as 256 bytes
			// rather than the 257 a signed BigInteger encoding can give.
			byte[] N = BigIntegers.asUnsignedByteArray(key.getModulus());
			byte[] E = BigIntegers.asUnsignedByteArray(key.getPublicExponent());
			byte[] D = BigIntegers.asUnsignedByteArray(key.getPrivateExponent());
			byte[] P = BigIntegers.asUnsignedByteArray(key.getPrime1());
			byte[] Q = BigIntegers.asUnsignedByteArray(key.getPrime2());
			byte[] DP = BigIntegers.asUnsignedByteArray(key.getExponent1());
			byte[] DQ = BigIntegers.asUnsignedByteArray(key.getExponent2());
			byte[] QINV = BigIntegers.asUnsignedByteArray(key.getCoefficient());

			bytes = Driver.Commands.SignRsaPrivateKey.packageBuffer(Forms.bytes_Bits32(0));
			// Slot 0 marks inline key material: the eight components follow in PKCS#1 order, N, E,
			// D, P, Q, DP, DQ, QINV, each length-prefixed, then the data.
			bytes.write32Bit(0);
			bytes.write32Bit(N.length);
			bytes.writeBytes(N);
			bytes.write32Bit(E.length);
			bytes.writeBytes(E);
			bytes.write32Bit(D.length);
			bytes.writeBytes(D);
			bytes.write32Bit(P.length);
			bytes.writeBytes(P);
			bytes.write32Bit(Q.length);
			bytes.writeBytes(Q);
			bytes.write32Bit(DP.length);
			bytes.writeBytes(DP);
			bytes.write32Bit(DQ.length);
			bytes.writeBytes(DQ);
			bytes.write32Bit(QINV.length);
			bytes.writeBytes(QINV);
			bytes.write32Bit(data.length);
			bytes.writeBytes(data);
		} else {
			Logger.appendError("Parameter rsaKey is Invalid");
			throw new TAException("Parameter rsaKey is Invalid");
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.SignRsaPrivateKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"RSA PrivateKey Sign Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"RSA PrivateKey Sign Failed.");
		}
		// The signature is taken after the header and its length field.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int resplen = bytes.Read32Bits();
		result = bytes.ReadByteArray();
		return result;
	}

	/**
	 * 生成数字签名
	 * 
	 * @param hashFlag
	 *            Hash算法
	 * @param MGFHashFlag
	 *            PKCS#1v2填充,OAEP编码时指定MGF掩码的哈希算法
	 * @param OAEPdata
	 *            采用PKCS#1 V1.5编码和PKCS#1 V2.0编码时均适用，但是含义不同。PKCS#1
	 *            V1.5时，该数据直接与签名和私钥相关；PKCS#1 V2.0时，该数据是M应用定义的私有数据。null时，则表示次参数无效
	 * @param data
	 *            待签名 的数据
	 * @param keyIndexFlag
	 *            密钥标识-0；私钥数据追加-1
	 * @param rsaKey
	 *            私钥标识
	 * @return 签名值
	 */
	@Override
	public byte[] rsaGenerateSignature(int hashFlag, int paddingMode,
			int MGFHashFlag, byte[] OAEPdata, byte[] data, char keyIndexFlag,
			Object rsaKey) throws TAException {
		return null;
	}

	/**
	 * 验证数字签名
	 * 
	 * @param rsaKey
	 *            密钥句柄
	 * @param paddingMode
	 *            填充模式 1表示PKCS#1v1.5PAD;2表示OAEP；
	 * @param hashFlag
	 *            Hash算法
	 * @param data
	 *            待签名 的数据
	 * @param signature
	 *            签名值
	 * @return 签名结果
	 */
	public boolean rsaVerifySignature(Object rsaKey, int paddingMode,
			int hashFlag, byte[] data, byte[] signature) throws TAException {
		Bytes bytes = null;

		// Key forms match rsaGenerateSignature: an Integer slot from 1 to 64, or DER bytes, here
		// an RSAPublicKey; anything else throws.
		if (rsaKey instanceof Integer) {
			int keyIndex = (int) rsaKey;

			if (keyIndex < HardDefine.MIN_RSAKEYINDEX
					|| keyIndex > HardDefine.MAX_RSAKEYINDEX) {
				Logger.appendError("Parameter rsaKey is Invalid.<%d>",
						keyIndex);
				throw new TAException("Parameter rsaKey is Invalid.<%d>",
						keyIndex);
			}

			// The slot layout sends only the slot and the signature; data stays local and is
			// compared with the block the device recovers.
			bytes = Driver.Commands.VerifyRsaPublic.packageBuffer(Forms.bytes_Bits32(keyIndex));
			bytes.writeBytes(Forms.bytes_Bits32(signature.length));
			bytes.writeBytes(signature);
		} else if (rsaKey instanceof byte[]) {
			// Only the modulus and public exponent are taken from the parsed key, both as unsigned
			// bytes, and sent after slot 0.
			RSAPublicKey key = RSAPublicKey.getInstance(rsaKey);
			byte[] N = BigIntegers.asUnsignedByteArray(key.getModulus());
			byte[] E = BigIntegers.asUnsignedByteArray(key.getPublicExponent());

			bytes = Driver.Commands.VerifyRsaPublic.packageBuffer(Forms.bytes_Bits32(0));
			bytes.write32Bit(N.length);
			bytes.writeBytes(N);
			bytes.write32Bit(E.length);
			bytes.writeBytes(E);
			bytes.write32Bit(signature.length);
			bytes.writeBytes(signature);

		} else {
			Logger.appendError("Parameter rsaKey is Invalid");
			throw new TAException("Parameter rsaKey is Invalid");
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.VerifyRsaPublic.checkResponse(rsp);
		// Every non-Ok code throws, so a false return from this method only means the recovered
		// block did not match.
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"RSA PublicKey Verify Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"RSA PublicKey Verify Failed.");
		}
		// The public-key operation on the signature gives back the block that was signed: the
		// PKCS#1 v1.5 type-1 block 00 01 FF..FF 00 ending in data.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The recovered block is read with its own length field, so expected below is sized to the
		// same length.
		byte[] block = bytes.ReadByteArray(bytes.Read32Bits());
		byte[] expected = new byte[block.length];
		Arrays.fill(expected, (byte) 0xFF);
		expected[0] = 0;
		expected[1] = 1;
		// For a 2048-bit key the block is 256 bytes; with 35 bytes of data, start is 221, byte 220
		// becomes the 00 separator, bytes 2 to 219 stay FF and the data fills 221 to 255.
		int start = expected.length - data.length;
		// Eleven is the least room for 00 01, eight FF bytes and the 00 separator (2 + 8 + 1);
		// data too long for that returns false instead of throwing.
		if (start < 11) {
			return false;
		}
		expected[start - 1] = 0;
		System.arraycopy(data, 0, expected, start, data.length);
		// Arrays.equals needs an exact byte-for-byte match, so the block length and every padding
		// byte have to agree with the rebuilt block.
		return Arrays.equals(block, expected);
	}

	/**
	 * 验证数字签名
	 * 
	 * @param hashFlag
	 *            Hash算法
	 * @param MGFHashFlag
	 *            PKCS#1v2填充,OAEP编码时指定MGF掩码的哈希算法
	 * @param OAEPdata
	 *            采用PKCS#1 V1.5编码和PKCS#1 V2.0编码时均适用，但是含义不同。PKCS#1
	 *            V1.5时，该数据直接与签名和私钥相关；PKCS#1 V2.0时，该数据是M应用定义的私有数据。null时，则表示次参数无效
	 * @param signature
	 *            签名值
	 * @param data
	 *            待签名 的数据
	 * @param keyIndexFlag
	 *            密钥标识-0；公钥数据追加-1
	 * @param rsaKey
	 *            密钥句柄
	 */
	@Override
	public boolean rsaVerifySignature(int hashFlag, int paddingMode,
			int MGFHashFlag, byte[] OAEPdata, byte[] signature, byte[] data,
			char keyIndexFlag, Object rsaKey) throws TAException {
		return false;
	}

	/**
	 * 获取SM2公钥
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @return 公钥 X||Y
	 * @throws TAException
	 */
	@Override
	public byte[] getSM2PublicKey(int keyIndex) throws TAException {
		Bytes bytes = null;
		byte[] result = null;

		// The slot range 1 to 64 is checked before any device call.
		if (keyIndex < HardDefine.MIN_SM2KEYINDEX
				|| keyIndex > HardDefine.MAX_SM2KEYINDEX) {
			Logger.appendError("Value of Parameter keyIndex Faild.<%d>",
					keyIndex);
			throw new TAException("Value of Parameter keyIndex Faild.<%d>",
					keyIndex);
		}

		bytes = Driver.Commands.GetSm2PublicKey.packageBuffer(Forms.bytes_Bits32(keyIndex),
				Forms.bytes_Bits32(0x00));
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GetSm2PublicKey.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"get Sm2 PublicKey Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"get Sm2 PublicKey Failed.");
		}

		// Reply fields are X then Y, each with its own length field.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int lengthX = bytes.Read32Bits();
		byte[] X = bytes.ReadByteArray(lengthX);
		int LengthY = bytes.Read32Bits();
		byte[] Y = bytes.ReadByteArray(LengthY);
		// The result is X followed by Y, for example 32 + 32 = 64 bytes, the layout hashInit
		// splits at 32 and verifyEccSignature splits in half.
		result = new byte[X.length + Y.length];
		System.arraycopy(X, 0, result, 0, X.length);
		System.arraycopy(Y, 0, result, X.length, Y.length);

		return result;
	}

	/**
	 * 携带私钥生成SM2签名
	 * 
	 * @param data
	 *            待签名数据
	 * @param privateKey
	 *            SM2 私钥
	 * @return SM2Signaturte
	 * @throws TAException
	 */
	private byte[] genSM2SignatureOutKey(byte[] data, byte[] privateKey)
			throws TAException {

		if (data == null) {
			Logger.appendError("Value of parameter data=<null> Invalid");
			throw new TAException("Value of parameter data=<null> Invalid");
		}
		// The input must be exactly 32 bytes, digest-sized; other lengths fail before any device
		// call.
		if (data.length != 32) {
			Logger.appendError("Length of parameter data=<%d> Invalid",
					data.length);
			throw new TAException("Length of parameter data=<%d> Invalid",
					data.length);
		}

		byte[] result = null;
		Bytes bytes = null;

		if (privateKey != null) {
			// The curve field is a fixed 0x07 written through bytes_Bits16, a different width
			// helper from the write32Bit fields after it.
			bytes = Driver.Commands.SignSm2PrivateWithOutPrivateKey.packageBuffer(Forms.bytes_Bits16(0x07));
			bytes.write32Bit(privateKey.length);
			bytes.writeBytes(privateKey);
			bytes.write32Bit(data.length);
			bytes.writeBytes(data);

			byte[] msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);

			int rv = Driver.Commands.SignSm2PrivateWithOutPrivateKey.checkResponse(rsp);
			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rv), "SM2 sign Failed.");
				Logger.appendDebug("Message %s", msg);
				Logger.appendDebug("Response %s", rsp);
				throw new TAException(Driver.ErrorCodes.getInstance(rv), "SM2 sign Failed.");
			}

			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			int resplen = bytes.Read32Bits();
			result = bytes.ReadByteArray();
			return result;
		} else {
			Logger.appendError("Parameter eccPrivateKey is Invalid");
			throw new TAException("Parameter eccPrivateKey is Invalid");
		}
	}

	/**
	 * 生成SM2签名
	 * 
	 * @param userId
	 *            用户标识
	 * @param data
	 *            待签名数据
	 * @param SM2Index
	 *            SM2密钥索引
	 * @param SM2PublicKey
	 *            SM2 公钥
	 * @param privateKey
	 *            SM2 私钥
	 * @param codeFormat
	 *            签名格式 0：ECDSA/HEX格式签名 1：ECDSA ASN.1格式签名 2：签名原格式
	 * @return SM2Signaturte
	 * @throws TAException
	 */
	@Override
	public byte[] genSM2Signature(byte[] userId, byte[] data, int SM2Index,
			byte[] SM2PublicKey, byte[] privateKey, int codeFormat)
			throws TAException {
		// 判断原文不得为空，并且长度为32字节
		if (data == null) {
			Logger.appendError("Value of parameter data=<null> Invalid");
			throw new TAException("Value of parameter data=<null> Invalid");
		}
		// Exactly 32 bytes are required, as in the other SM2 signing paths.
		if (data.length != 32) {
			Logger.appendError("Length of parameter data=<%d> Invalid",
					data.length);
			throw new TAException("Length of parameter data=<%d> Invalid",
					data.length);
		}

		byte[] result = null;
		Bytes bytes = null;

		// 检查输入私钥密钥标识是否合理
		if (SM2Index >= HardDefine.MIN_SM2KEYINDEX
				&& SM2Index <= HardDefine.MAX_SM2KEYINDEX) {

			// Only the fixed 0x07 curve field, the slot, the data length and the data are sent;
			// the range check above decides between this request and the exception below.
			bytes = Driver.Commands.SignSm2Private.packageBuffer(Forms.bytes_Bits16(0x07));
			bytes.write32Bit(SM2Index);
			bytes.write32Bit(data.length);
			bytes.writeBytes(data);

			byte[] msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);

			int rv = Driver.Commands.SignSm2Private.checkResponse(rsp);
			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rv), "SM2 sign Failed.");
				Logger.appendDebug("Message %s", msg);
				Logger.appendDebug("Response %s", rsp);
				throw new TAException(Driver.ErrorCodes.getInstance(rv), "SM2 sign Failed.");
			}

			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			int resplen = bytes.Read32Bits();
			result = bytes.ReadByteArray();
			return result;

		} else {
			// An SM2Index outside 1 to 64, including 0, ends here, since this method has no
			// inline-key path.
			Logger.appendError("Parameter eccPrivateKey is Invalid");
			throw new TAException("Parameter eccPrivateKey is Invalid");
		}
	}

	/**
	 * 验证SM2签名
	 * 
	 * @param userId
	 *            用户标识
	 * @param signCodeFormat
	 *            签名格式 0：ECDSA/HEX格式签名 1：ECDSA ASN.1格式签名 2：签名原格式
	 * @param signature
	 *            签名值
	 * @param srcData
	 *            原文数据
	 * @param SM2PublicKey
	 *            SM2 公钥 SM2Index为0时，公钥必须提供，其他情况下为null
	 * @return 验证结果
	 * @throws TAException
	 */
	@Override
	public int verifySM2Signature(byte[] userId, int signCodeFormat,
			byte[] signature, byte[] srcData, int SM2Index, byte[] SM2PublicKey)
			throws TAException {
		return 0;
	}

	/**
	 * 生成ECC签名
	 * 
	 * @param data
	 *            待签名数据
	 * @param eccPrivateKey
	 *            SM2 私钥 (byte[]|Integer)
	 * @param codeFormat
	 *            签名格式 0：ECDSA/HEX格式签名 1：ECDSA ASN.1格式签名 2：签名原格式
	 * @return eccsign
	 * @throws TAException
	 */
	public byte[] genEccSignature(int curveFlag, byte[] data,
			Object eccPrivateKey, int codeFormat) throws TAException {
		// data is used as the hash and must be exactly 32 bytes, checked before the key type is
		// examined.
		byte[] hash = data;

		// 判断原文不得为空，并且长度为32字节
		if (hash == null) {
			Logger.appendError("Value of parameter hash=<null> Invalid");
			throw new TAException("Value of parameter hash=<null> Invalid");
		}
		if (hash.length != 32) {
			Logger.appendError("Length of parameter hash=<%d> Invalid",
					hash.length);
			throw new TAException("Length of parameter hash=<%d> Invalid",
					hash.length);
		}

		Bytes bytes = null;
		// rv starts at -1 and msg and rsp at null; an Integer slot outside 1 to 64 skips the inner
		// block and reaches the shared check below with these values unchanged.
		int rv = -1;
		byte[] rsp = null;
		byte[] msg = null;

		// 检查输入私钥密钥标识是否合理
		if (eccPrivateKey instanceof Integer) {
			int SM2Index = (int) eccPrivateKey;
			if (SM2Index >= HardDefine.MIN_SM2KEYINDEX
					&& SM2Index <= HardDefine.MAX_SM2KEYINDEX) {
				// Unlike genSM2Signature, the caller's curveFlag fills the 16-bit curve field.
				bytes = Driver.Commands.SignSm2Private.packageBuffer(Forms.bytes_Bits16(curveFlag));
				bytes.write32Bit(SM2Index);
				bytes.write32Bit(hash.length);
				bytes.writeBytes(hash);

				msg = bytes.getBytes();
				rsp = comm.buffSwap(msg);

				rv = Driver.Commands.SignSm2Private.checkResponse(rsp);

			}
			// 不带私钥标识去生成签名
		} else if (eccPrivateKey instanceof byte[]) {
			// Inline key: the whole array is sent as the private key with its length, with no
			// length check on it here.
			byte[] privateKey = (byte[]) eccPrivateKey;
			bytes = Driver.Commands.SignSm2PrivateWithOutPrivateKey.packageBuffer(Forms.bytes_Bits16(curveFlag));
			bytes.write32Bit(privateKey.length);
			bytes.writeBytes(privateKey);
			bytes.write32Bit(hash.length);
			bytes.writeBytes(hash);

			msg = bytes.getBytes();
			rsp = comm.buffSwap(msg);

			rv = Driver.Commands.SignSm2PrivateWithOutPrivateKey.checkResponse(rsp);
		} else {
			Logger.appendError("Parameter eccPrivateKey is Invalid");
			throw new TAException("Parameter eccPrivateKey is Invalid");
		}

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "ECC sign Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "ECC sign Failed.");
		}

		// The signature follows the header and a length field, as in the SM2 signing replies.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int resplen = bytes.Read32Bits();
		return bytes.ReadByteArray();
	}

	/**
	 * ECC验证操作
	 * 
	 * @param curveFlag
	 *            ECC算法标识
	 * @param signCodeFormat
	 *            ECC签名格式
	 * @param signature
	 *            签名值
	 * @param srcData
	 *            待验证数据，32字节
	 * @param eccPublicKey
	 *            ECC公钥
	 * @return 验证结果
	 * @throws TAException
	 */
	@Override
	public boolean verifyEccSignature(int curveFlag, int signCodeFormat,
			byte[] signature, byte[] srcData, Object eccPublicKey)
			throws TAException {
		// srcData must be present and exactly 32 bytes before the key form is examined.
		if (srcData == null) {
			Logger.appendError("Value of Parameter srcData Faild.");
			throw new TAException("Value of Parameter srcData Faild.");
		}
		if (srcData.length != 32) {
			Logger.appendError("Length of parameter srcData=<%d> Invalid",
					srcData.length);
			throw new TAException("Length of parameter srcData=<%d> Invalid",
					srcData.length);
		}

		Bytes bytes = null;
		// 检查输入公钥密钥标识是否合理
		if (eccPublicKey instanceof Integer) {
			int SM2Index = (int) eccPublicKey;
			if (SM2Index >= HardDefine.MIN_SM2KEYINDEX
					&& SM2Index <= HardDefine.MAX_SM2KEYINDEX) {
				// Slot layout: curve, slot, then data and signature each length-prefixed;
				// signature must not be null because its length is read.
				bytes = Driver.Commands.VerifyEccPublic.packageBuffer(Forms.bytes_Bits16(curveFlag), Forms.bytes_Bits32(SM2Index));
				bytes.write32Bit(srcData.length);
				bytes.writeBytes(srcData);
				bytes.write32Bit(signature.length);
				bytes.writeBytes(signature);
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter eccPublicKey Faild.<%d>", SM2Index);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter eccPublicKey Faild.<%d>", SM2Index);
			}
		} else if (eccPublicKey instanceof byte[]) {
			// The array is cut in half: 64 bytes give a 32-byte X and Y, while an odd length such
			// as 65 also gives 32-byte halves and its last byte is not sent.
			byte[] key = (byte[]) eccPublicKey;
			byte[] X = new byte[key.length / 2];
			byte[] Y = new byte[key.length / 2];
			System.arraycopy(key, 0, X, 0, X.length);
			System.arraycopy(key, X.length, Y, 0, Y.length);
			// 不带公钥标识去验签
			bytes = Driver.Commands.VerifyEccPublic.packageBuffer(Forms.bytes_Bits16(curveFlag), Forms.bytes_Bits32(0x00));
			// Slot 0 was placed in the header so that X and Y follow inline, ahead of the data and
			// the signature.
			bytes.write32Bit(X.length);
			bytes.writeBytes(X);
			bytes.write32Bit(Y.length);
			bytes.writeBytes(Y);
			bytes.write32Bit(srcData.length);
			bytes.writeBytes(srcData);
			bytes.write32Bit(signature.length);
			bytes.writeBytes(signature);
		} else {
			Logger.appendError("Parameter eccPublicKey is Invalid");
			throw new TAException("Parameter eccPublicKey is Invalid");
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.VerifyEccPublic.checkResponse(rsp);
		boolean result = false;
		// Any non-Ok code throws, so the method returns true or throws and never returns false.
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Ecc verify Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Ecc verify Failed.");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 产生外部SM2密钥对
	 * 
	 * @return 外部密钥对
	 */
	@Override
	public ArrayList<byte[]> genOutSM2KeyPair() throws TAException {
		return null;
	}

	/**
	 * 产生外部RSA密钥对
	 * 
	 * @return 外部密钥对
	 */
	@Override
	public ArrayList<byte[]> genOutRSAKeyPair(int keyLen, int exponent)
			throws TAException {
		return null;
	}

	/**
	 * Pure格式的公钥（N, E）转为DER格式
	 * 
	 * @param rsa
	 *            模数
	 * @param HexExponent
	 *            指数
	 * @return DER格式公钥的十六进制字符串
	 */
	public static String pureKeyToDERKey(String rsa, String HexExponent) {
		// Builds, as a hex string, a DER SEQUENCE of the INTEGER modulus followed by the INTEGER
		// exponent; the exponent TLV is built first into sb and appended after the modulus.
		String result = "";
		// 封装指数
		StringBuilder sb = new StringBuilder();
		String exponentLen = "";
		// The exponent length is written with %02d; for 65537 given as 010001 it is 3 bytes and
		// becomes 03, giving the TLV 0203010001.
		exponentLen = String.format("%02d", HexExponent.length() / 2);
		sb.append("02").append(exponentLen).append(HexExponent);

		// 封装秘钥信息
		String secKeyStr = "";
		String newRsa = "";

		// 模数最高位为1时前补0x00
		String tag = rsa.substring(0, 2);
		byte[] tmp = Forms.hexStringToByte(tag);
		// A top byte of 0x80 or more reads as negative in Java's signed byte, so 00 is prefixed to
		// keep the DER INTEGER positive; a top byte of 0x7F or less is left as is.
		if (tmp[0] < 0) {
			newRsa = "00" + rsa;
		} else {
			newRsa = rsa;
		}
		// 计算公钥长度并转换
		String pureKeyLen = String.format("%04X", newRsa.length() / 2);

		// Example: a 2048-bit modulus starting with C3 becomes 257 bytes, above 256, so it is
		// tagged 0282 0101; a 1024-bit one becomes 129 bytes and takes 0281 81.
		int HexPurKeyLen = Integer.parseInt(pureKeyLen, 16);
		if (HexPurKeyLen <= 256) {
			pureKeyLen = String.format("%02X", newRsa.length() / 2);
			secKeyStr = "0281" + pureKeyLen + newRsa + sb;
		} else if (HexPurKeyLen > 256) {
			pureKeyLen = String.format("%04X", newRsa.length() / 2);
			secKeyStr = "0282" + pureKeyLen + newRsa + sb;
		}

		// secKeyStr now holds both INTEGER TLVs; it is wrapped below in a 30 SEQUENCE header with
		// long-form length marker 81 or 82.
		String secKeyLen = String.format("%04X", secKeyStr.length() / 2);

		int HexSecKeyLen = Integer.parseInt(pureKeyLen, 16);
		if (HexSecKeyLen <= 256) {
			secKeyLen = String.format("%02X", secKeyStr.length() / 2);
			result = "3081" + secKeyLen + secKeyStr;
		} else if (HexSecKeyLen > 256) {
			secKeyLen = String.format("%04X", secKeyStr.length() / 2);
			result = "3082" + secKeyLen + secKeyStr;
		}

		return result;

	}

	/**
	 * DER格式的模数转为pure格式(N)
	 * 
	 * @param rsa
	 * @return
	 */
	public static String rsaDER2pureKey(String rsa) {
		// Reads the length markers at fixed hex-string offsets, parsing the two digits after a tag
		// as a decimal number so 81 and 82 compare directly, and returns the modulus hex without a
		// leading 00 byte; a layout that matches no branch returns an empty string.
		String result = "";
		int firstLenFlag = Integer.parseInt(rsa.substring(2, 4));
		// Outer marker 81 means one outer length byte, so the INTEGER tag sits at offset 6 and its
		// length marker at offset 8.
		if (firstLenFlag == 81) {
			int secLenByte = Integer.parseInt(rsa.substring(8, 10));
			if (secLenByte == 81) {
				if (rsa.substring(12, 14).equals("00")) {
					int purKeyLen = Integer.parseInt(rsa.substring(10, 12), 16) * 2 - 2;
					result = rsa.substring(14, purKeyLen + 14);
				} else {
					int purKeyLen = Integer.parseInt(rsa.substring(10, 12), 16) * 2;
					result = rsa.substring(12, purKeyLen + 12);
				}

			} else if (secLenByte > 81) {
				if (rsa.substring(14, 16).equals("00")) {
					int purKeyLen = Integer.parseInt(rsa.substring(10, 14), 16) * 2 - 2;
					result = rsa.substring(16, purKeyLen + 16);
				} else {
					int purKeyLen = Integer.parseInt(rsa.substring(10, 14), 16) * 2;
					result = rsa.substring(14, purKeyLen + 14);
				}

			}
		} else if (firstLenFlag > 81) {
			// Example: for 3082010A 0282 0101 00..., both markers are 82, the length 0101 is 257
			// bytes, the leading 00 is dropped, and 512 hex digits from offset 18 are returned, a
			// 256-byte modulus.
			int secLenByte = Integer.parseInt(rsa.substring(10, 12));
			if (secLenByte == 81) {
				if (rsa.substring(14, 16).equals("00")) {
					int purKeyLen = Integer.parseInt(rsa.substring(12, 14), 16) * 2 - 2;
					result = rsa.substring(16, purKeyLen + 16);
				} else {
					int purKeyLen = Integer.parseInt(rsa.substring(12, 14), 16) * 2;
					result = rsa.substring(14, purKeyLen + 14);
				}

			} else if (secLenByte > 81) {
				if (rsa.substring(16, 18).equals("00")) {
					int purKeyLen = Integer.parseInt(rsa.substring(12, 16), 16) * 2 - 2;
					result = rsa.substring(18, purKeyLen + 18);
				} else {
					int purKeyLen = Integer.parseInt(rsa.substring(12, 16), 16) * 2;
					result = rsa.substring(16, purKeyLen + 16);
				}

			}
		}

		return result;
	}

	/**
	 * 获取管理员权限
	 * 
	 * @param password
	 *            管理员密码
	 */
	@Override
	public void getManagerRight(String password) throws TAException {
	}

	/**
	 * 放弃管理员权限
	 */
	@Override
	public void releaseManaerRight() throws TAException {
	}

	/**
	 * 枚举加密机内部的密钥索引（密钥句柄）
	 * 
	 * @return 密钥索引
	 */
	@Override
	public Object[] enumInternalKeys() throws TAException {
		return null;
	}

	/**
	 * 获取自定义索引密钥密文
	 * 
	 * @param keyIndex
	 *            自定义索引
	 * @param keyType
	 *            密钥类型
	 * @return ArrayList[cipher|CV] 0：密文，1：检查值
	 */
	@Override
	public ArrayList<byte[]> getKey(int keyIndex, int keyType)
			throws TAException {
		return null;
	}

	/**
	 * 对称密钥分散
	 * 
	 * @param keyIndex
	 *            密钥索引（int）或密钥密文（byte[]）
	 * @param keyType
	 *            所分散密钥 参见（<code>HsmKeyUsage</code>）
	 * @param algFlag
	 *            算法类型 参见（<code>HsmAlgrithmField</code>）
	 * @param deriveTimes
	 *            分散次数(以明文形式输入)
	 * @param disperFactor
	 *            分散因子
	 * @return ArrayList[cipher|CV] 0：密文，1：检查值
	 */
	@Override
	public ArrayList<byte[]> dispersalKey(Object keyIndex, int keyType,
			int algFlag, int deriveTimes, String disperFactor)
			throws TAException {
		Bytes bytes = null;
		ArrayList<byte[]> result = new ArrayList<byte[]>();

		// The parent key is either a slot or inline key bytes; any other type, null included,
		// throws.
		if (keyIndex instanceof Integer) {
			if ((int) keyIndex >= HardDefine.MIN_RSAKEYINDEX
					&& (int) keyIndex <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes = Driver.Commands.GenWorkKey.packageBuffer(Forms
						.bytes_Bits32((int) keyIndex));
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter keyIndex Faild.<%d>", keyIndex);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter keyIndex Faild.<%d>", keyIndex);
			}
		} else if (keyIndex instanceof byte[]) {
			// Inline parent key: slot 0, then the key bytes with their length.
			bytes = Driver.Commands.GenWorkKey.packageBuffer(Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(((byte[]) keyIndex).length));
			bytes.writeBytes((byte[]) keyIndex);
		} else {
			Logger.appendError(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
		
		// A null factor becomes an empty one, so writeString is never given null.
		if(disperFactor == null) {
			disperFactor = "";
		}

		bytes.writeBytes(Forms.bytes_Bits32(keyType));
		bytes.writeBytes(Forms.bytes_Bits32(algFlag));
		// deriveTimes is sent as two hex text characters via %02X, for example 3 gives 03 and 26
		// gives 1A, not as a binary field like keyType and algFlag.
		bytes.writeString("%02X", deriveTimes);
		bytes.writeString(disperFactor);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GenWorkKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"gen Work key Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"gen Work key Failed.");
		}

		// The reply gives the derived key's ciphertext and then its check value, each
		// length-prefixed; they become indexes 0 and 1 of the result.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int cipherLen = bytes.Read32Bits();
		byte[] cipher = bytes.ReadByteArray(cipherLen);
		result.add(cipher);
		int checkLen = bytes.Read32Bits();
		byte[] check = bytes.ReadByteArray(checkLen);
		result.add(check);

		return result;
	}

	/**
	 * 导入密钥
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @param keyType
	 *            密钥类型 参见（<code>HsmKeyUsage</code>）
	 * @param key
	 *            由密钥密文和校验值组成 0：密文。1：校验值
	 * @return 导入结果
	 */
	@Override
	public boolean importKey(int keyIndex, int keyType, ArrayList<byte[]> key)
			throws TAException {
		return false;
	}

	/**
	 * 生成对称密钥
	 * 
	 * @param keyLength
	 *            密钥长度
	 * @param keyIndex
	 *            密钥索引
	 * @param label
	 *            密钥标签
	 * @return 由密钥密文和校验值组成 0：密文。1：校验值
	 */
	@Override
	public Object generateSymmKey(int keyLength, int keyIndex, String label)
			throws TAException {
		return null;
	}

	/**
	 * 对称加密
	 * 
	 * @param key
	 *            密钥索引(int)或密钥密文(byte[])
	 * @param algorithmName
	 *            算法描述符,{算法标志}/{密钥形式}/{算法类型}
	 * @param ivParameter
	 *            向量数据
	 * @param inData
	 *            待加密数据 DES算法和3DES算法长度必修为8的倍数
	 * @return 密文
	 * @throws TAException
	 */
	@Override
	public byte[] symmEncrypt(Object key, String algorithmName,
			byte[] ivParameter, byte[] inData) throws TAException {
		Bytes bytes = null;
		// algorithmName is MODE/KEYFORM/ALGORITHM and is upper-cased first, so "cbc/密文/sm4" gives
		// algFlag 1, keyType 1, algType 7. Parts beyond the third are ignored.
		String[] algs = algorithmName.toUpperCase().split("/");
		// All three parts are needed, so a descriptor like CBC/密文 without an algorithm is rejected
		// before any device call.
		if (algs.length < 3) {
			Logger.appendError("Not enough argument in parame algorithmName<%s>", algorithmName);
			throw new TAException("Not enough argument in parame algorithmName<%s>", algorithmName);
		}

		int algType = -1;
		int algFlag = -1;
		int keyType = -1;

		// Mode codes: ECB 0, CBC 1, CFB 2, OFB 3, STREAM 4, EEA3 5; the mode decides below whether
		// an IV is appended.
		if (algs[0].trim().toUpperCase().equals("ECB")) {
			algFlag = 0x00;
		} else if (algs[0].trim().toUpperCase().equals("CBC")) {
			algFlag = 0x01;
		} else if (algs[0].trim().toUpperCase().equals("CFB")) {
			algFlag = 0x02;
		} else if (algs[0].trim().toUpperCase().equals("OFB")) {
			algFlag = 0x03;
		} else if (algs[0].trim().toUpperCase().equals("STREAM")) {
			algFlag = 0x04;
		} else if (algs[0].trim().toUpperCase().equals("EEA3")) {
			algFlag = 0x05;
		} else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of Farameter algorithmName[0] Faild.<%s>", algs[0]);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of Farameter algorithmName[0] Faild.<%s>", algs[0]);
		}

		// 密文 (under the LMK) gives key form 1 and 明文 gives 2, as HardLib sends them. The key form
		// is written only for byte[] keys.
		if (algs[1].trim().toUpperCase().equals("明文")) {
			keyType = 0x02;
		} else if (algs[1].trim().toUpperCase().equals("密文")) {
			keyType = 0x01;
		} else {
			Logger.appendError(
					"Value of Farameter algorithmName[1] Faild.<%s>",
					algs[1]);
			throw new TAException(
					"Value of Farameter algorithmName[1] Faild.<%s>",
					algs[1]);
		}

		// Algorithm codes run from DES64 as 0 to ZUC as 0x0A; the length check below groups them
		// by block size.
		if (algs[2].trim().toUpperCase().equals("DES64")) {
			algType = 0x00;
		} else if (algs[2].trim().toUpperCase().equals("DES128")) {
			algType = 0x01;
		} else if (algs[2].trim().toUpperCase().equals("DES192")) {
			algType = 0x02;
		} else if (algs[2].trim().toUpperCase().equals("AES128")) {
			algType = 0x03;
		} else if (algs[2].trim().toUpperCase().equals("AES192")) {
			algType = 0x04;
		} else if (algs[2].trim().toUpperCase().equals("AES256")) {
			algType = 0x05;
		} else if (algs[2].trim().toUpperCase().equals("SM1")) {
			algType = 0x06;
		} else if (algs[2].trim().toUpperCase().equals("SM4")) {
			algType = 0x07;
		} else if (algs[2].trim().toUpperCase().equals("SSF33")) {
			algType = 0x08;
		} else if (algs[2].trim().toUpperCase().equals("RC4")) {
			algType = 0x09;
		} else if (algs[2].trim().toUpperCase().equals("ZUC")) {
			algType = 0x0A;
		} else {
			Logger.appendError(
					"Value of Farameter algorithmName[2] keyType Faild.<%s>",
					algs[2]);
			throw new TAException(
					"Value of Farameter algorithmName[2] keyType Faild.<%s>",
					algs[2]);
		}

		// The DES types need multiples of 8 bytes and AES, SM1, SM4 and SSF33 multiples of 16,
		// while RC4 and ZUC are not checked; for example 20 bytes with SM4 fail and 24 bytes with
		// DES128 pass. inData must not be null.
		switch (algType) {
		case 0x00:
		case 0x01:
		case 0x02:
			if (inData.length % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
			}
			break;
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
			if (inData.length % 16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
			}
			break;
		default:
			break;

		}

		// Request order: mode, key (the slot alone, or 0, key form, length and bytes), algorithm,
		// data length, data, then the IV when the mode needs one.
		bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(algFlag));

		if (key instanceof Integer) {
			if ((int) key >= HardDefine.MIN_RSAKEYINDEX
					&& (int) key <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.write32Bit((int) key);
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
			}
		} else if (key instanceof byte[]) {
			bytes.write32Bit(0);
			bytes.write32Bit(keyType);
			bytes.write32Bit(((byte[]) key).length);
			bytes.writeBytes((byte[]) key);
		} else {
			Logger.appendError(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
		bytes.write32Bit(algType);
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		// CBC, CFB, OFB and EEA3 append the IV, which must be a multiple of 8 bytes, so 8 and 16
		// both pass; it must not be null for these modes. ECB and STREAM send no IV and ignore
		// ivParameter.
		switch (algFlag) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x05:
			if (ivParameter.length % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of ivParameter Faild.<%d>",
						ivParameter.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of ivParameter Faild.<%d>",
						ivParameter.length);
			}
			bytes.writeBytes(ivParameter);
			break;

		default:
			break;
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.SymmEncrypt.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Decrypt Faild.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Decrypt Faild.");
		}

		// The ciphertext is one length-prefixed field after the header.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);

		return out;
	}

	/**
	 * Sends the same request as the string form, but with key form, mode and algorithm codes given
	 * directly, for example keyType 1, algFlag 1, algType 7 for what cbc/密文/sm4 selects; the codes
	 * are not range-checked, and an algType outside 0 to 8 skips the length check.
	 */
	public byte[] symmEncrypt(Object key, int keyType, int algFlag, int algType,
			byte[] ivParameter, byte[] inData) throws TAException {
		Bytes bytes = null;
		
		switch (algType) {
		case 0x00:
		case 0x01:
		case 0x02:
			if (inData.length % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
			}
			break;
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
			if (inData.length % 16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
			}
			break;
		default:
			break;

		}

		bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(algFlag));

		if (key instanceof Integer) {
			if ((int) key >= HardDefine.MIN_RSAKEYINDEX
					&& (int) key <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.write32Bit((int) key);
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
			}
		} else if (key instanceof byte[]) {
			bytes.write32Bit(0);
			bytes.write32Bit(keyType);
			bytes.write32Bit(((byte[]) key).length);
			bytes.writeBytes((byte[]) key);
		} else {
			Logger.appendError(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
		bytes.write32Bit(algType);
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		switch (algFlag) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x05:
			if (ivParameter.length % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of ivParameter Faild.<%d>",
						ivParameter.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of ivParameter Faild.<%d>",
						ivParameter.length);
			}
			bytes.writeBytes(ivParameter);
			break;

		default:
			break;
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.SymmEncrypt.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Encrypt Faild.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Encrypt Faild.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);

		return out;
	}

	/**
	 * 对称解密 参数解析见 symmEncrypt
	 */
	@Override
	public byte[] symmDecrypt(Object key, String algorithmName,
			byte[] ivParameter, byte[] inData) throws TAException {
		Bytes bytes = null;
		
		// Parses algorithmName exactly as symmEncrypt does and builds the same layout under the
		// SymmDecrypt command, so both methods must change together.
		String[] algs = algorithmName.toUpperCase().split("/");
		if (algs.length < 3) {
			Logger.appendError("Not enough argument in parame algorithmName<%s>", algorithmName);
			throw new TAException("Not enough argument in parame algorithmName<%s>", algorithmName);
		}

		int algType = -1;
		int algFlag = -1;
		int keyType = -1;

		if (algs[0].trim().toUpperCase().equals("ECB")) {
			algFlag = 0x00;
		} else if (algs[0].trim().toUpperCase().equals("CBC")) {
			algFlag = 0x01;
		} else if (algs[0].trim().toUpperCase().equals("CFB")) {
			algFlag = 0x02;
		} else if (algs[0].trim().toUpperCase().equals("OFB")) {
			algFlag = 0x03;
		} else if (algs[0].trim().toUpperCase().equals("STREAM")) {
			algFlag = 0x04;
		} else if (algs[0].trim().toUpperCase().equals("EEA3")) {
			algFlag = 0x05;
		} else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of Farameter algorithmName[0] Faild.<%s>", algs[0]);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of Farameter algorithmName[0] Faild.<%s>", algs[0]);
		}

		if (algs[1].trim().toUpperCase().equals("明文")) {
			keyType = 0x02;
		} else if (algs[1].trim().toUpperCase().equals("密文")) {
			keyType = 0x01;
		} else {
			Logger.appendError(
					"Value of Farameter algorithmName[1] Faild.<%s>",
					algs[1]);
			throw new TAException(
					"Value of Farameter algorithmName[1] Faild.<%s>",
					algs[1]);
		}

		if (algs[2].trim().toUpperCase().equals("DES64")) {
			algType = 0x00;
		} else if (algs[2].trim().toUpperCase().equals("DES128")) {
			algType = 0x01;
		} else if (algs[2].trim().toUpperCase().equals("DES192")) {
			algType = 0x02;
		} else if (algs[2].trim().toUpperCase().equals("AES128")) {
			algType = 0x03;
		} else if (algs[2].trim().toUpperCase().equals("AES192")) {
			algType = 0x04;
		} else if (algs[2].trim().toUpperCase().equals("AES256")) {
			algType = 0x05;
		} else if (algs[2].trim().toUpperCase().equals("SM1")) {
			algType = 0x06;
		} else if (algs[2].trim().toUpperCase().equals("SM4")) {
			algType = 0x07;
		} else if (algs[2].trim().toUpperCase().equals("SSF33")) {
			algType = 0x08;
		} else if (algs[2].trim().toUpperCase().equals("RC4")) {
			algType = 0x09;
		} else if (algs[2].trim().toUpperCase().equals("ZUC")) {
			algType = 0x0A;
		} else {
			Logger.appendError(
					"Value of Farameter algorithmName[2] keyType Faild.<%s>",
					algs[2]);
			throw new TAException(
					"Value of Farameter algorithmName[2] keyType Faild.<%s>",
					algs[2]);
		}

		// Ciphertext length rules match encryption: multiples of 8 for the DES types and 16 for
		// codes 3 to 8.
		switch (algType) {
		case 0x00:
		case 0x01:
		case 0x02:
			if (inData.length % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
			}
			break;
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
			if (inData.length % 16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
			}
			break;
		default:
			break;

		}

		// Field order after the mode is the same as for encryption: key, algorithm, length and
		// data, then the IV if the mode uses one.
		bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(algFlag));

		if (key instanceof Integer) {
			if ((int) key >= HardDefine.MIN_RSAKEYINDEX
					&& (int) key <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.write32Bit((int) key);
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
			}
		} else if (key instanceof byte[]) {
			bytes.write32Bit(0);
			bytes.write32Bit(keyType);
			bytes.write32Bit(((byte[]) key).length);
			bytes.writeBytes((byte[]) key);
		} else {
			Logger.appendError(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
		bytes.write32Bit(algType);
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		switch (algFlag) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x05:
			if (ivParameter.length % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of ivParameter Faild.<%d>",
						ivParameter.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of ivParameter Faild.<%d>",
						ivParameter.length);
			}
			bytes.writeBytes(ivParameter);
			break;
		default:
			break;
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.SymmDecrypt.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Decrypt Faild.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Decrypt Faild.");
		}

		// The plaintext is one length-prefixed field after the header.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);

		return out;
	}

	/**
	 * 计算ZMK加密的对称密钥
	 * 
	 * @param srcKey
	 *            原始密钥
	 * @param keyIndex
	 *            自定义密钥索引（byte[]|Integer）
	 * @param algFlag
	 *            对称密钥类型
	 * @param algType
	 *            对称算法类型
	 * @return 密钥密文
	 * @throws TAException
	 */
	@Override
	public byte[] zmkExportSymmKey(byte[] srcKey, Object keyIndex, int algFlag,
			int algType) throws TAException {
		Bytes bytes = null;
		// srcKey goes first with its length and must not be null; the slot or inline key follows,
		// then algFlag and algType as 32-bit fields.
		bytes = Driver.Commands.ZmkExportSymmKey.packageBuffer(Forms.bytes_Bits32(srcKey.length), srcKey);
		if (keyIndex instanceof Integer) {
			if ((int) keyIndex >= HardDefine.MIN_RSAKEYINDEX
					&& (int) keyIndex <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.writeBytes(Forms.bytes_Bits32((int) keyIndex));
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter keyIndex Faild.<%d>", keyIndex);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter keyIndex Faild.<%d>", keyIndex);
			}
		} else if (keyIndex instanceof byte[]) {
			bytes.writeBytes(Forms.bytes_Bits32(0));
			bytes.writeBytes(Forms.bytes_Bits32(((byte[]) keyIndex).length));
			bytes.writeBytes((byte[]) keyIndex);
		} else {
			Logger.appendError("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
		bytes.writeBytes(Forms.bytes_Bits32(algFlag));
		bytes.writeBytes(Forms.bytes_Bits32(algType));

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.ZmkExportSymmKey.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),
					"ZMK export SymmKey Failed.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),
					"ZMK export SymmKey Failed.");
		}

		// Only the ciphertext field is read from the reply.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int cipherLen = bytes.Read32Bits();
		byte[] cipher = bytes.ReadByteArray(cipherLen);

		return cipher;
	}

	/**
	 * 对称解密，直接指定密钥形式、算法标志和算法类型
	 */
	public byte[] symmDecrypt(Object key, int keyType, int algFlag, int algType,
			byte[] ivParameter, byte[] inData) throws TAException {
		// Same layout as the string-based symmDecrypt, with the mode, key form and algorithm
		// supplied as codes by the caller.
		Bytes bytes = null;

		switch (algType) {
		case 0x00:
		case 0x01:
		case 0x02:
			if (inData.length % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
			}
			break;
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
			if (inData.length % 16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of inData Faild.<%d>", inData.length);
			}
			break;
		default:
			break;

		}

		bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(algFlag));

		if (key instanceof Integer) {
			if ((int) key >= HardDefine.MIN_RSAKEYINDEX
					&& (int) key <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.write32Bit((int) key);
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
			}
		} else if (key instanceof byte[]) {
			bytes.write32Bit(0);
			bytes.write32Bit(keyType);
			bytes.write32Bit(((byte[]) key).length);
			bytes.writeBytes((byte[]) key);
		} else {
			Logger.appendError(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
		bytes.write32Bit(algType);
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		switch (algFlag) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x05:
			// Only this overload checks the IV for null, reporting FRMERR_UNINITIALIZED, before
			// the multiple-of-8 rule.
			if (ivParameter == null) {
				Logger.appendError(ErrorCodes.FRMERR_UNINITIALIZED,
						"Value of ivParameter Faild. Mustn't null");
				throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED,
						"Value of ivParameter Faild. Mustn't null");
			}
			if (ivParameter.length % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of ivParameter Faild.<%d>",
						ivParameter.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of ivParameter Faild.<%d>",
						ivParameter.length);
			}
			bytes.writeBytes(ivParameter);
			break;
		default:
			break;
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.SymmDecrypt.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Decrypt Faild.");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Decrypt Faild.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);

		return out;
	}

	/**
	 * 非对称加密
	 * 
	 * @param key
	 *            密钥（Integer 索引|byte[] DER格式公钥）
	 * @param algorithmName
	 *            算法描述符 {RSA}/{填充方式}
	 *            <P>
	 *            {SM2}
	 * @param inData
	 *            待加密数据
	 * @return 密文
	 * @throws TAException
	 */
	@Override
	public byte[] asymmEncrypt(Object key, String algorithmName, byte[] inData)
			throws TAException {
		// Upper-casing first lets rsa/oaep and RSA/OAEP match alike; two parts are required, so a
		// bare SM2 fails here, and SM2 with a second part reaches the branch that always throws.
		String[] algs = algorithmName.toUpperCase().split("/");
		if (algs.length < 2) {
			Logger.appendError("Not enough argument in parame algorithmName<%s>", algorithmName);
			throw new TAException("Not enough argument in parame algorithmName<%s>", algorithmName);
		}

		String flag = algs[0];
		if (!(flag.equals("RSA") || flag.equals("SM2"))) {
			Logger.appendError("Value of Parameter algorithmName faild.<%s>", flag);
			throw new TAException("Value of Parameter algorithmName faild.<%s>", flag);
		}

		int padding = 0x00;
		Bytes bytes = null;

		if (flag.equals("RSA")) {
			// Padding codes: PKCS#1V1.5 is 1, OAEP 2 and NOPADDING 0.
			if (algs[1].equals("PKCS#1V1.5")) {
				padding = 0x01;
			} else if (algs[1].equals("OAEP")) {
				padding = 0x02;
			} else if (algs[1].equals("NOPADDING")) {
				padding = 0x00;
			} else {
				Logger.appendError("Value of Parameter algorithmName faild.<%s>", algs[1]);
				throw new TAException("Value of Parameter algorithmName faild.<%s>", algs[1]);
			}

			// A slot index is sent as given, with no range check, followed by the padding, the
			// data length and the data.
			if (key instanceof Integer) {
				bytes = Driver.Commands.RSAEncrypt.packageBuffer(Forms.bytes_Bits32(
						(int) key), Forms.bytes_Bits32(padding),Forms.bytes_Bits32(inData.length));
				bytes.writeBytes(inData);
			} else if (key instanceof byte[]) {
				ArrayList<byte[]> pubkey = null;
				try {
					// The DER public key is decoded into a list whose entries 0 and 1 are used as
					// n and e.
					pubkey = RasKeyUtils.loadDerRsaPublicKey((byte[]) key);
				} catch (IOException e) {
					e.printStackTrace();
				}
				byte[] n = pubkey.get(0);
				//去掉首字节的0x00
				if(n[0] == 0x00 && n.length % 2 != 0) {
					byte[] tmp = n.clone();
					n = new byte[n.length - 1];
					System.arraycopy(tmp, 1, n, 0, n.length);
				}
				
				byte[] e = pubkey.get(1);
				// Inline layout: slot 0, n and e each length-prefixed, then the padding and the
				// length-prefixed data.
				bytes = Driver.Commands.RSAEncrypt.packageBuffer(Forms.bytes_Bits32(0),
						Forms.bytes_Bits32(n.length), n,
						Forms.bytes_Bits32(e.length), e,
						Forms.bytes_Bits32(padding),Forms.bytes_Bits32(inData.length), inData);
			}

			byte[] msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);

			int rv = Driver.Commands.RSAEncrypt.checkResponse(rsp);
			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed RSA Encrypt.");
				Logger.appendDebug("Message %s", msg);
				Logger.appendDebug("Response %s", rsp);
				throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed RSA Encrypt.");
			}

			// The ciphertext is read as one length-prefixed field.
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			int outlen = bytes.Read32Bits();
			byte[] out = bytes.ReadByteArray(outlen);
			return out;
		} else if (flag.equals("SM2")) {
			Logger.appendError("Algorithm is not supported temporarily");
			throw new TAException("Algorithm is not supported temporarily");
		} else {
			Logger.appendError("Algorithm is not supported temporarily");
			throw new TAException("Algorithm is not supported temporarily");
		}
	}

	/**
	 * 非对称解密
	 * 
	 * @param key
	 *            密钥（Integer 索引|byte[]）
	 * @param algorithmName
	 *            算法描述符 {RSA}/{填充方式}
	 *            <P>
	 *            {SM2}
	 * @param inData
	 *            待解密数据
	 * @return 明文
	 * @throws TAException
	 */
	@Override
	public byte[] asymmDecrypt(Object key, String algorithmName, byte[] inData)
			throws TAException {
		// Descriptor parsing and padding codes match asymmEncrypt.
		String[] algs = algorithmName.toUpperCase().split("/");
		if (algs.length < 2) {
			Logger.appendError("Not enough argument in parame algorithmName<%s>", algorithmName);
			throw new TAException("Not enough argument in parame algorithmName<%s>", algorithmName);
		}

		String flag = algs[0];
		if (!(flag.equals("RSA") || flag.equals("SM2"))) {
			Logger.appendError("Value of Parameter algorithmName faild.<%s>", flag);
			throw new TAException("Value of Parameter algorithmName faild.<%s>", flag);
		}

		int padding = 0x00;
		Bytes bytes = null;

		if (flag.equals("RSA")) {
			if (algs[1].equals("PKCS#1V1.5")) {
				padding = 0x01;
			} else if (algs[1].equals("OAEP")) {
				padding = 0x02;
			} else if (algs[1].equals("NOPADDING")) {
				padding = 0x00;
			} else {
				log.error("Value of Parameter algorithmName faild.<%s>", algs[1]);
				throw new TAException("Value of Parameter algorithmName faild.<%s>", algs[1]);
			}

			if (key instanceof Integer) {
				bytes = Driver.Commands.RSADecrypt.packageBuffer(Forms.bytes_Bits32((int) key), 
						Forms.bytes_Bits32(padding), Forms.bytes_Bits32(inData.length));
				bytes.writeBytes(inData);
			} else if (key instanceof byte[]) {
				// Unlike asymmEncrypt, a byte[] key is not decoded here: the whole array goes
				// after slot 0 with its length.
				bytes = Driver.Commands.RSADecrypt.packageBuffer(Forms.bytes_Bits32(0),
						Forms.bytes_Bits32(((byte[]) key).length),
						(byte[]) key, 
						Forms.bytes_Bits32(padding),Forms.bytes_Bits32(inData.length), inData);
			}

			byte[] msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);

			int rv = Driver.Commands.RSADecrypt.checkResponse(rsp);
			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				log.error(Driver.ErrorCodes.getInstance(rv), "Failed RSA Decrypt");
				log.debug("Message %s", msg);
				log.debug("Response %s", rsp);
				throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed RSA Decrypt");
			}

			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			int outlen = bytes.Read32Bits();
			byte[] out = bytes.ReadByteArray(outlen);
			return out;
		} else if (flag.equals("SM2")) {

			// SM2 throws here without a log entry, unlike the RSA failure paths.
			throw new TAException("Algorithm is not supported temporarily");
		} else {
			throw new TAException("Algorithm is not supported temporarily");
		}
	}

	/**
	 * 生成CMAC MAC值
	 * 
	 * @param CMACFlag
	 *            CMAC密钥类型 1=自定义密钥索引，2=使用密钥密文计算,,3=自定义密钥索引使用ZMK的ZEK加密 的密钥密文计算<br>
	 *            0 将密钥密文保存到密码机的自定义区域中，供用户进行调试时使用
	 * @param key
	 *            密钥（byte[] | Integer）
	 * @param keyType
	 *            密钥类型
	 * @param inData
	 *            待计算数据
	 * @return CMAC Value
	 * @throws TAException
	 */
	@Override
	public byte[] generateCmac(int CMACFlag, Object key, int keyType,
			byte[] inData) throws TAException {
		Bytes bytes = null;

		// A null inData is reported as FRMERR_PARAMETER_NULL before the command is built.
		if (inData == null) {
			log.error(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of Parameter inData Faild.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of Parameter inData Faild.");
		}

		// 拼命令包
		bytes = Driver.Commands.CMAC.packageBuffer(Forms.bytes_Bits32(CMACFlag));

		// A slot key sends just the index; an inline key sends 0, keyType, its length and bytes;
		// the data then follows with its length.
		if (key instanceof Integer) {
			if ((int) key >= HardDefine.MIN_RSAKEYINDEX
					&& (int) key <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.write32Bit((int) key);
			} else {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
			}
		} else if (key instanceof byte[]) {
			bytes.write32Bit(0);
			bytes.write32Bit(keyType);
			bytes.write32Bit(((byte[]) key).length);
			bytes.writeBytes((byte[]) key);
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);

		// 获取返回数据
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 检查命令包
		int rv = Driver.Commands.CMAC.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			log.error(Driver.ErrorCodes.getInstance(rv), "CMAC Faild.");
			log.debug("Message %s", msg);
			log.debug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "CMAC Faild.");
		}

		// The MAC is read as one length-prefixed field.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int macLen = bytes.Read32Bits();
		byte[] MAC = bytes.ReadByteArray(macLen);

		return MAC;
	}

	@Override
	public byte[] generateRandom(int dataLength) throws TAException {
		Bytes bytes = null;

		// dataLength is passed to the device without a check on its value.
		bytes = Driver.Commands.GenRandom.packageBuffer(Forms.bytes_Bits32(dataLength));

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.GenRandom.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			log.error(Driver.ErrorCodes.getInstance(rv), "Generate Random Faild.");
			log.debug("Message %s", msg);
			log.debug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Generate Random Faild.");
		}

		// Unlike most replies, no length field is read first: ReadByteArray is called directly at
		// offset 4.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		byte[] random = bytes.ReadByteArray();

		return random;
	}

	/**
	 * 删除密钥
	 */
	@Override
	public boolean removeKey(int keyType, int index) throws TAException {
		return false;
	}

	/**
	 * 工厂恢复
	 * 
	 * @return
	 * @throws TAException
	 */
	@Override
	public boolean ResumeFactory() throws TAException {
		return false;
	}

	/**
	 * 设置启动管理员
	 * 
	 * @param password
	 * 
	 * @return 返回结果
	 * @throws TAException
	 */
	@Override
	public boolean makeBootUp(String password) throws TAException {
		return false;
	}

	/**
	 * 设置普通管理员
	 * 
	 * @param password
	 * @return 返回结果
	 * @throws TAException
	 */
	@Override
	public boolean makeAdministrators(String password) throws TAException {
		return false;
	}

	/**
	 * 设置管理员结束
	 * 
	 * @return 返回结果
	 * @throws TAException
	 */
	@Override
	public boolean makeAdministratorsFinish() throws TAException {
		return false;
	}

	/**
	 * * MAC计算,常规算法
	 * 
	 * @param MacFlag
	 *            0 将密钥密文保存到密码机的自定义区域中，供用户进行调试时使用<br>
	 *            1 自定义密钥索引<br>
	 *            2 使用密钥密文计算MAC<br>
	 *            3 自定义密钥索引使用ZMK的ZEK加密 的密钥密文计算<br>
	 *            4 自定义密钥索引使用ZMK的ZAK加密 的密钥密文计<br>
	 * @param key
	 *            密钥
	 * @param keyType
	 *            密钥类型
	 * @param algFlag
	 *            0 RAW_DATA最后加8字节0补位计算CBC-MAC <br>
	 *            1 ANSI_X99_9，8字节明文<br>
	 *            2 ANSI_X99_19,4~16字节<br>
	 *            3 ISO_16609,8字节以上<br>
	 * @param inData
	 *            待计算数据 算法标志=3时数据长度必须是8的整数倍 最小长度为8字节
	 * @param IV
	 *            初始向量
	 * @return MAC值
	 * @throws TAException
	 */
	@Override
	public byte[] mac(int MacFlag, Object key, int keyType, int algFlag,
			byte[] inData, byte[] IV) throws TAException {
		Bytes bytes = null;

		// inData null is checked first; the IV must not be null and must be a multiple of 8 bytes,
		// since its length is read whatever algFlag is.
		if (inData == null) {
			log.error(ErrorCodes.FRMERR_PARAMETER_NULL,"Value of Parameter inData Faild.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of Parameter inData Faild.");
		} else if (IV.length % 8 != 0) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter IV Faild.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter IV Faild.");
		}

		// 拼命令包
		bytes = Driver.Commands.MAC.packageBuffer(Forms.bytes_Bits32(MacFlag));

		if (key instanceof Integer) {
			if ((int) key >= HardDefine.MIN_RSAKEYINDEX
					&& (int) key <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.write32Bit((int) key);
			} else {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter key Faild.<%d>", key);
			}
		} else if (key instanceof byte[]) {
			bytes.write32Bit(0);
			bytes.write32Bit(keyType);
			bytes.write32Bit(((byte[]) key).length);
			bytes.writeBytes((byte[]) key);
		}
		// After the key come algFlag, the data with its length, and the IV with no length prefix,
		// unlike the data.
		bytes.write32Bit(algFlag);
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		bytes.writeBytes(IV);

		// 获取返回数据
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 检查命令包
		int rv = Driver.Commands.MAC.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			log.error(Driver.ErrorCodes.getInstance(rv), "CMAC Faild.");
			log.debug("Message %s", msg);
			log.debug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"CMAC Faild.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int macLen = bytes.Read32Bits();
		byte[] MAC = bytes.ReadByteArray(macLen);

		return MAC;
	}

	/**
	 * *修改管理员密码
	 * 
	 * @param password
	 *            老密码
	 * @param newPassword
	 *            新密码
	 * @return 修改结果
	 * @throws TAException
	 */
	@Override
	public boolean modifyPassword(String password, String newPassword)
			throws TAException {
		return false;
	}

	/**
	 * RSA签名（哈希结果）
	 * 
	 * @param rsaKey
	 *            密钥
	 * @param hashFlag
	 *            散列算法标志
	 * @param data
	 *            散列摘要
	 * @return 签名结果
	 * @throws TAException
	 */
	@Override
	public byte[] rsaSignWithHashResult(Object rsaKey, int hashFlag,
			byte[] data) throws TAException {
		return null;
	}

	/**
	 * RSA验签（哈希结果）
	 * 
	 * @param rsaKey
	 *            密钥
	 * @param hashFlag
	 *            散列算法标志
	 * @param data
	 *            散列摘要
	 * @param signature
	 *            签名值
	 * @return 验签结果
	 * @throws TAException
	 */
	@Override
	public boolean rsaVerifyWithHashResult(Object rsaKey, int hashFlag,
			byte[] data, byte[] signature) throws TAException {
		return false;
	}

	/**
	 * 生成OPC
	 * 
	 * 
	 * @param TK
	 * @param cacipher
	 * @param OPK
	 * @return 返回OPC
	 * @throws TAException
	 */
	@Override
	public byte[] generateOPC(Object TK, byte[] cacipher, Object OPK)
			throws TAException {
		Bytes bytes = null;
		// cacipher must be exactly 16 bytes, since it is written below with no length prefix.
		if (cacipher.length != 16) {
			log.error("Length of cacipher Faild.<%d>", cacipher.length);
			throw new TAException("Length of cacipher Faild.<%d>", cacipher.length);
		}
		
		bytes = Driver.Commands.OPC.packageBuffer();

		if (TK instanceof Integer) {
			if ((int) TK >= HardDefine.MIN_RSAKEYINDEX
					&& (int) TK <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.write32Bit((int) TK);
			} else {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter TK Faild.<%d>", TK);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter TK Faild.<%d>", TK);
			}
		} else if (TK instanceof byte[]) {
			// An inline TK uses key form 2, the code the symmetric methods send for 明文 keys.
			bytes.write32Bit(0);
			bytes.write32Bit(2);
			bytes.write32Bit(((byte[]) TK).length);
			bytes.writeBytes((byte[]) TK);
		}else {
			log.error("Type of parameter TK Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter TK Invalid, 'int' or 'byte[]'.");
		}
		// cacipher sits raw between the two key fields.
		bytes.writeBytes(cacipher);
		if (OPK instanceof Integer) {
			if ((int) OPK >= HardDefine.MIN_RSAKEYINDEX
					&& (int) OPK <= HardDefine.MAX_RSAKEYLENGTH) {
				bytes.write32Bit((int) OPK);
			} else {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter OPK Faild.<%d>", OPK);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter OPK Faild.<%d>", OPK);
			}
		} else if (OPK instanceof byte[]) {
			// An inline OPK is encoded the same way as TK: slot 0, key form 2, length and bytes.
			bytes.write32Bit(0);
			bytes.write32Bit(2);
			bytes.write32Bit(((byte[]) OPK).length);
			bytes.writeBytes((byte[]) OPK);
		} else {
			log.error("Type of parameter OPK Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter OPK Invalid, 'int' or 'byte[]'.");
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.OPC.checkResponse(rsp);
		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			log.error(Driver.ErrorCodes.getInstance(rv), "OPC Faild.");
			log.debug("Message %s", msg);
			log.debug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "OPC Faild.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// As in generateRandom, no length field is read; ReadByteArray is called directly after
		// the header.
		byte[] OPC = bytes.ReadByteArray();

		return OPC;
	}
}
