package cn.torbenia.SJJ1507.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Packs each command message, swaps it with the device through comm, and turns any status other
 * than Ok into a logged TAException.
 */
@SuppressWarnings("PMD")
public class HardLib extends BaseHardLib {
	/**
	 * 从文件中指定偏移读取指定长度的数据
	 * 
	 * @param fileName
	 *            文件名
	 * @param offest
	 *            读取的偏移
	 * @param len
	 *            读取的数据长度
	 * @return 读取的数据
	 * @throws TAException
	 */
	public byte[] readFile(String fileName, int offest, int len) throws TAException {

		// This limit counts characters, not encoded bytes. Unlike the byte[] overload, len and
		// offset are not bounded here.
		if (fileName.length() > 128) {
			Logger.appendError("the Length of fileName Faile.<%d>", fileName.length());

			throw new TAException("the Length of fileName Faile.<%d>", fileName.length());

		}

		Bytes bytes = null;
		// 长度前缀取文件名编码后的字节数
		byte[] name = fileName.getBytes();
		// 设置Message
		bytes = Driver.Commands.ReadFile.packageBuffer(Forms.bytes_Bits32(name.length));
		bytes.appendBuffer(name);
		bytes.write32Bit(offest);
		bytes.write32Bit(len);

		// 发送并接收
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查错误
		int rv = 0;

		rv = Driver.Commands.ReadFile.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		// Parsing starts after the first four bytes of the response. The next 32-bit field is read
		// and discarded. The content is everything that remains, so its length is not checked
		// against len.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		bytes.Read32Bits();
		byte[] context = bytes.ReadByteArray();

		return context;

	}

	/**
	 * 创建指定长度文件
	 * 
	 * @param fileName
	 *            文件名
	 * @param fileLen
	 *            指定文件长度
	 * @return 成功时返回true
	 * @throws TAException
	 */
	public  boolean createFile(byte[] fileName, int fileLen) throws TAException {

		if (fileName == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
		}

		// 128 + 3 allows names of up to 131 bytes. A length of exactly 131 passes.
		if (fileName.length > 128 + 3) {
			Logger.appendError("The Length of fileName Faile.<%d>", fileName.length);

			throw new TAException("The Length of fileName Faile.<%d>", fileName.length);

		}

		// The bound is inclusive, so 8192 is accepted.
		if (fileLen > 8192) {
			Logger.appendError("The parameter of fileLen Faile.<%d>", fileLen);

			throw new TAException("The parameter of fileLen Faile.<%d>", fileLen);

		}

		Bytes bytes = null;

		// 设置Message
		bytes = Driver.Commands.CreateFile.packageBuffer(Forms.bytes_Bits32(fileName.length));
		bytes.writeBytes(fileName);
		bytes.write32Bit(fileLen);

		// 发送并接收
		byte[] msg = bytes.getBytes();

		// The result holds one Ret per device that was addressed. Reads use buffSwap instead and
		// talk to a single device.
		ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

		int rspsSize = rets.size();

		// put Error response
		ArrayList<String> socketError = new ArrayList<String>();

		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();

			// A one-byte response holding 100 marks a device that could not be reached. It is
			// recorded, and the other devices are still checked.
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
				continue;
			}
			// 检查错误
			int rv = 0;

			rv = Driver.Commands.CreateFile.checkResponse(rsp);

			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());
				Logger.appendDebug(ret.getName() + " Message %s", msg);
				Logger.appendDebug(ret.getName() + " Response %s", rsp);

				socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());

				continue;
			}

		}
		// Errors from every device are collected before throwing, so the message names each
		// failing device. Devices that answered Ok have already created the file.
		if (socketError.size() != 0) {
			throw new TAException(socketError.toString());
		}
		return true;
	}

	/**
	 * 向文件中指定偏移写入指定长度的数据
	 * 
	 * @param fileName
	 *            文件名
	 * @param offest
	 *            写入的偏移
	 * @param data
	 *            写入的数据
	 * @return 成功时返回true
	 * @throws TAException
	 */
	public  boolean writeFile(byte[] fileName, int offest, byte[] data)
			throws TAException {

		if (fileName == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
		}
		if (data == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value data=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value data=<null>");
		}
		if (fileName.length > 128 + 3) {
			Logger.appendError("The Length of fileName Faile.<%d>", fileName.length);

			throw new TAException("The Length of fileName Faile.<%d>", fileName.length);

		}

		// Both bounds are inclusive: 4096 bytes of data and an offset of 4096 are accepted.
		if (data.length > 4 * 1024) {
			Logger.appendError("The Length of data Faile.<%d>", data.length);

			throw new TAException("The Length of data Faile.<%d>", data.length);

		}
		if (offest > 4 * 1024) {

			Logger.appendError("The parameter of offest Faile.<%d>", offest);

			throw new TAException("The parameter of offest Faile.<%d>", offest);

		}
		Bytes bytes = null;

		// 设置Message
		bytes = Driver.Commands.WriteFile.packageBuffer(Forms.bytes_Bits32(fileName.length));
		bytes.writeBytes(fileName);
		bytes.write32Bit(offest);
		// The data length is written as its own 32-bit field ahead of the data. The device reads
		// the payload length from it, not from the message size.
		bytes.write32Bit(data.length);
		bytes.writeBytes(data);

		// 发送并接收
		byte[] msg = bytes.getBytes();

		ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

		int rspsSize = rets.size();

		// put Error response
		ArrayList<String> socketError = new ArrayList<String>();

		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();

			// Same single-byte socket-error marker as in createFile.
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
				continue;
			}
			// 检查错误
			int rv = 0;

			rv = Driver.Commands.WriteFile.checkResponse(rsp);

			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());
				Logger.appendDebug(ret.getName() + " Message %s", msg);
				Logger.appendDebug(ret.getName() + " Response %s", rsp);

				socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());

				continue;
			}

		}
		// A thrown exception does not undo the write on devices that reported Ok.
		if (socketError.size() != 0) {
			throw new TAException(socketError.toString());
		}
		return true;
	}

	/**
	 * 从文件中指定偏移读取指定长度的数据，可循环调用读区指定大小的数据
	 * 
	 * @param fileName
	 *            文件名
	 * @param offest
	 *            读取的偏移
	 * @param len
	 *            读取的数据长度
	 * @return 读取的数据
	 * @throws TAException
	 */
	public  byte[] readFile(byte[] fileName, int offest, int len)
			throws TAException {

		if (fileName == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
		}
		if (fileName.length > 3 + 128) {
			Logger.appendError("The Length of fileName Faile.<%d>", fileName.length);

			throw new TAException("The Length of fileName Faile.<%d>", fileName.length);

		}

		// The bounds are inclusive, 4096 each. Larger files are read by calling repeatedly with
		// advancing offsets.
		if (len > 4 * 1024) {

			Logger.appendError("The parameter of len Faile.<%d>", len);

			throw new TAException("The parameter of len Faile.<%d>", len);

		}
		if (offest > 4 * 1024) {

			Logger.appendError("The parameter of offest Faile.<%d>", offest);

			throw new TAException("The parameter of offest Faile.<%d>", offest);

		}

		Bytes bytes = null;
		// 设置Message
		bytes = Driver.Commands.ReadFile.packageBuffer(Forms.bytes_Bits32(fileName.length));

		bytes.writeBytes(fileName);
		bytes.write32Bit(offest);
		bytes.write32Bit(len);

		// 发送并接收
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查错误
		int rv = 0;

		rv = Driver.Commands.ReadFile.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		bytes.Read32Bits();
		byte[] context = bytes.ReadByteArray();

		return context;

	}

	/**
	 * 删除指定文件
	 * 
	 * @param fileName
	 *            需要删除的文件名
	 * @return 成功时返回true
	 * @throws TAException
	 */
	public  boolean deleteFile(byte[] fileName) throws TAException {
		if (fileName == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value fileName=<null>");
		}

		if (fileName.length > 128 + 3) {
			Logger.appendError("the Length of fileName Faile.<%d>", fileName.length);

			throw new TAException("the Length of fileName Faile.<%d>", fileName.length);

		}
		Bytes bytes = null;
		// 设置Message
		bytes = Driver.Commands.DeleteFile.packageBuffer(Forms.bytes_Bits32(fileName.length));
		bytes.writeBytes(fileName);

		// 发送并接收
		byte[] msg = bytes.getBytes();

		ArrayList<Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);

		int rspsSize = rets.size();

		// put Error response
		ArrayList<String> socketError = new ArrayList<String>();

		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();

			// Same single-byte socket-error marker as in createFile.
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
				continue;
			}
			// 检查错误
			int rv = 0;

			rv = Driver.Commands.DeleteFile.checkResponse(rsp);

			if (rv != Driver.ErrorCodes.Ok.getCode()) {
				Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());
				Logger.appendDebug(ret.getName() + " Message %s", msg);
				Logger.appendDebug(ret.getName() + " Response %s", rsp);

				socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rv).toString());

				continue;
			}

		}
		// Devices that reported Ok have already deleted the file when this throws.
		if (socketError.size() != 0) {
			throw new TAException(socketError.toString());
		}
		return true;

	}

	/**
	 * 将明文对称密钥写入硬件
	 * 
	 * @param index
	 *            密钥安装位置
	 * @param alg
	 *            算法
	 * @param tag
	 *            密钥标签
	 * @param key
	 *            需要安装的密钥
	 * @throws TAException
	 */
	public  void importSymmetricKey(int index, int alg, byte[] tag, byte[] key)
			throws TAException {

		// Field order is index, alg, tag length, tag, key length, key. A null tag or key fails
		// before anything is sent.
		Bytes bytes = Driver.Commands.ImportSymmetricKey.packageBuffer(Forms.bytes_Bits32(index));

		bytes.appendBuffer(Forms.bytes_Bits32(alg));
		bytes.appendBuffer(Forms.bytes_Bits32(tag.length));
		bytes.appendBuffer(tag);
		bytes.appendBuffer(Forms.bytes_Bits32(key.length));
		bytes.appendBuffer(key);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rv = Driver.Commands.ImportSymmetricKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			// 报文含明文密钥，只记录长度
			Logger.appendDebug("Message length %d", msg.length);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

	}

	/**
	 * 硬件内部SM2密钥解密
	 * 
	 * @param keytype
	 *            密钥类型
	 * @param keyindex
	 *            密钥索引
	 * @param data
	 *            待解密数据
	 * @return 解密后的数据
	 * @throws TAException
	 */
	public byte[] DecSm2Private(int keytype, int keyindex, byte[] data)
			throws TAException {

		// 解密前打包待解密数据
		Bytes bytes = Driver.Commands.DecSm2Private.packageBuffer(Forms.bytes_Bits32(7), Forms.bytes_Bits32(keytype),
				Forms.bytes_Bits32(keyindex), Forms.bytes_Bits32(data.length), data);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查加密机响应
		int rv = 0;
		rv = Driver.Commands.DecSm2Private.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// Output is length-prefixed here, unlike readFile, which takes the rest of the buffer.
		int outlen = bytes.Read32Bits();
		byte[] out = bytes.ReadByteArray(outlen);
		return out;
	}

	/**
	 * SM2私钥解密，可使用硬件密钥索引或外部密钥
	 * 
	 * @param keytype
	 *            密钥类型
	 * @param sm2PrivateKey
	 *            （integer类型 |byte[]） sm2PrivateKey 是int 时 为硬件密钥索引值
	 *            是byte[]时为外部密钥
	 * @param data
	 *            待解密数据
	 * @return 解密后的数据
	 * @throws TAException
	 */
	public byte[] DecSm2PrivateEx(int keytype, Object sm2PrivateKey, byte[] data)
			throws TAException {

		Bytes bytes = null;
		if (data == null) {
			Logger.appendError("Value of parameter data=<null> Invalid");
			throw new TAException("Value of parameter data=<null> Invalid");
		}

		// 解密前打包待解密数据
		if (sm2PrivateKey instanceof Integer) {

			// The leading constant 7 is the same in both key forms. Only the key fields differ.
			bytes = Driver.Commands.DecSm2Private.packageBuffer(Forms.bytes_Bits32(7), Forms.bytes_Bits32(keytype),
					Forms.bytes_Bits32((Integer) sm2PrivateKey), Forms.bytes_Bits32(data.length), data);

		} else if (sm2PrivateKey instanceof byte[]) {

			// 外部密钥：索引写0，随后写入密钥长度和密钥
			bytes = Driver.Commands.DecSm2Private.packageBuffer(Forms.bytes_Bits32(7), Forms.bytes_Bits32(keytype),
					Forms.bytes_Bits32(0), Forms.bytes_Bits32(((byte[]) sm2PrivateKey).length));
			// An external key carries its own 32-bit length ahead of it, and then the data length
			// and data follow.
			bytes.writeBytes((byte[]) sm2PrivateKey);
			bytes.write32Bit(data.length);
			bytes.writeBytes(data);

		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查加密机响应
		int rv = 0;
		rv = Driver.Commands.DecSm2Private.checkResponse(rsp);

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

	/**
	 * 
	 * 导出RSA密钥对密钥
	 * 
	 * @param AlgorithmModel
	 *            算法
	 * @param keyType
	 *            密钥类型
	 * @param key
	 *            加密密钥
	 * @param level
	 *            级别，非0时附加levelData
	 * @param levelData
	 *            level非0时写入的数据
	 * @param indexFlag
	 *            'K' 时以K加4位写入密钥序号，否则以2位写入
	 * @param index
	 *            密钥序号，为99或9999时附加rsakey
	 * @param rsakey
	 *            RSA密钥，为DER-hex格式，index为99或9999时写入
	 * @param extensionFlag
	 *            P代表填充扩展，若无填充代表不扩展
	 * @param PADFlag
	 *            RSA填充模式
	 * @param mode
	 *            导出模式
	 * @param iv
	 *            extensionFlag为P且AlgorithmModel为1时写入
	 * 
	 * @return mode==0 或 mode==2时，ret.get("pubKey")为DER格式的RSA公钥 mode==1时，ret.get("m")为系数
	 *         ret.get("e")为指数 mode==0 或 mode==1时含私钥分量d、p、Q、dP、dQ、qInv
	 *         mode==2时，ret.get("prikey")为私钥
	 * @throws TAException
	 */
	public Map<String, byte[]> exportRSA(int AlgorithmModel, int keyType, String key, int level, String levelData,
			char indexFlag, int index, byte[] rsakey, char extensionFlag, int PADFlag, int mode, String iv)
			throws TAException {

		Bytes bytes = null;

		// 算法和密钥类型
		bytes = Driver.Commands.exportRSA.packageBuffer("%02x%03x", AlgorithmModel, keyType);

		// 保护密钥索引
		bytes.writeString(key);

		// 级别非0时附加级别数据
		if (level == 0) {
			// Level is always written as two hex digits, for example 10 becomes "0a". levelData
			// follows only when level is nonzero.
			bytes.writeString("%02x", level);
		} else {
			bytes.writeString("%02x", level);
			bytes.writeString(levelData);

		}

		// 'K' 时写入K加4位序号，否则写入2位序号
		if (indexFlag == 'K') {
			// With 'K', index 12 becomes "K0012". Otherwise it becomes "12", and values of 100 or
			// more take three or more digits.
			bytes.writeString("%c%04d", indexFlag, index);
		} else {
			bytes.writeString("%02d", index);
		}

		// 序号为99或9999时附加RSA密钥
		if (index == 99 || index == 9999) {
			// Written whenever index is 99 or 9999, whatever indexFlag is.
			bytes.writeBytes(rsakey);
		}

		// 填充扩展：P、填充模式和mode
		if (extensionFlag == 'P') {
			// With PADFlag 1 and mode 0, this writes "P010". The PAD flag is hex and mode is
			// decimal.
			bytes.writeString("%c%02x%d", extensionFlag, PADFlag, mode);
		}

		// 填充扩展且AlgorithmModel为1时附加iv
		if (extensionFlag == 'P' && AlgorithmModel == 1) {
			// iv is only sent when extension P is used with AlgorithmModel 1. Otherwise it is
			// ignored.
			bytes.writeString(iv);

		}

		// 发送并接收
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// 检查错误
		int rv = 0;

		rv = Driver.Commands.exportRSA.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		Map<String, byte[]> ret = new HashMap<String, byte[]>();
		// 包装返回参数，返回加密机返回数据
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Response fields are read strictly in sequence. Reordering these blocks misreads every
		// later field. A mode other than 0, 1 or 2 returns an empty map.
		if (mode == 0 || mode == 2) {

			// The public key length comes from its DER header, not from a prefix.
			int pubKeyLen = bytes.calcDerBuffLength();
			byte[] pubKey = new byte[pubKeyLen];
			pubKey = bytes.ReadByteArray(pubKeyLen);
			// "length" holds the key length as decimal text, for example "270", not as binary.
			ret.put("length",(pubKeyLen+"").getBytes());
			ret.put("pubKey", pubKey);

		}
		if (mode == 1) {

			// m and e each carry a 32-bit binary length prefix.
			int mlen = bytes.Read32Bits();
			byte[] m = new byte[mlen];
			m = bytes.ReadByteArray(mlen);

			int elen = bytes.Read32Bits();
			byte[] e = new byte[elen];
			e = bytes.ReadByteArray(elen);
			ret.put("m", m);
			ret.put("e", e);

		}
		if (mode == 0 || mode == 1) {
			// 各分量前为4位十进制长度
			byte[] bl = bytes.ReadByteArray(4);
			// A prefix of "0128" gives 128 bytes. A prefix that is not decimal throws
			// NumberFormatException.
			int dlen = Integer.valueOf(new String(bl));
			byte[] d = new byte[dlen];
			d = bytes.ReadByteArray(dlen);

			int plen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] p = new byte[plen];
			p = bytes.ReadByteArray(plen);
			int Qlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] Q = new byte[Qlen];
			Q = bytes.ReadByteArray(Qlen);
			int dPlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] dP = new byte[dPlen];
			dP = bytes.ReadByteArray(dPlen);

			int dQlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] dQ = new byte[dQlen];
			dQ = bytes.ReadByteArray(dQlen);
			int qInvlen = Integer.valueOf(new String(bytes.ReadByteArray(4)));
			byte[] qInv = new byte[qInvlen];
			qInv = bytes.ReadByteArray(qInvlen);
			ret.put("d", d);
			ret.put("p", p);
			ret.put("Q", Q);
			ret.put("dP", dP);
			ret.put("dQ", dQ);
			ret.put("qInv", qInv);

		}
		if (mode == 2) {
			// In mode 2 the private key follows the public key with a 32-bit length prefix.
			int prikeyLen = bytes.Read32Bits();
			byte[] prikey = new byte[prikeyLen];
			prikey = bytes.ReadByteArray(prikeyLen);
			ret.put("prikey", prikey);

		}
		return ret;
	}

	/**
	 * 
	 * 导出椭圆密钥对
	 * 
	 * @param AlgorithmModel
	 *            算法
	 * @param keyType
	 *            密钥类型
	 * @param key
	 *            加密密钥索引
	 * @param level
	 *            级别，非0时附加levelData
	 * @param levelData
	 *            level非0时写入的数据
	 * @param curveFlag
	 *            椭圆曲线标识
	 * @param index
	 *            导出密钥的索引号，为9999时使用外部密钥
	 * @param pubkey
	 *            外部椭圆密钥时，椭圆公钥
	 * @param prikey
	 *            外部椭圆密钥时，椭圆私钥
	 * 
	 * @return ret.get("publickey")为公钥，ret.get("priKeyD")为私钥
	 * @throws TAException
	 */
	public Map<String, byte[]> exportECC(int AlgorithmModel, int keyType, String key, int level, String levelData,
			int curveFlag, int index, byte[] pubkey, byte[] prikey) throws TAException {
		Bytes bytes = null;

		// 算法和密钥类型
		bytes = Driver.Commands.exportECC.packageBuffer("%02x%03x", AlgorithmModel, keyType);

		// 保护密钥索引
		bytes.writeString(key);

		if (key.length() == 4) {
			bytes.writeString("K%04d", Integer.valueOf(key));
		}

		if (level == 0) {
			bytes.writeString("%02x", level);
		} else {
			bytes.writeString("%02x", level);
			bytes.writeString(levelData);
		}

		// curveFlag is written as two decimal digits and index as four. For example, index 7
		// becomes "0007".
		bytes.writeString("%02d", curveFlag);
		bytes.writeString("%04d", index);

		if (index == 9999) {
			// The public key has no length prefix, but the private key is preceded by its 32-bit
			// length.
			bytes.writeBytes(pubkey);
			bytes.write32Bit(prikey.length);
			bytes.writeBytes(prikey);
		}

		// 发送并接收
		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		// 检查错误
		int rv = 0;

		rv = Driver.Commands.exportECC.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		Map<String, byte[]> ret = new HashMap<String, byte[]>();

		// 包装返回参数，返回加密机返回数据
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// The public key is sized from its DER header. The private key D follows with a 32-bit
		// length prefix.
		int pubkeylen = bytes.calcDerBuffLength();
		byte[] publickey = bytes.ReadByteArray(pubkeylen);

		int prikeyDlen = bytes.Read32bits();
		byte[] priKeyD = bytes.ReadByteArray(prikeyDlen);

		ret.put("publickey", publickey);
		ret.put("priKeyD", priKeyD);

		return ret;
	}
}
