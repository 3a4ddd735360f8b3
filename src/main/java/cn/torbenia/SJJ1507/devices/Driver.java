/*
 * Frames and unframes messages for a hardware security module and supplies its command codes,
 * status texts and key type codes. An outgoing command is wrapped by packageSendMsg as a two-byte
 * big-endian length, the inherited message head, the command bytes and the message tail.
 * parseRspMsg checks the same parts on a reply and returns the payload, which starts with the
 * two-byte reply code and two-byte status that Commands.checkResponse reads. The heartbeat, serial
 * and cluster-list hooks each pair a package method that builds a Commands buffer with a parse
 * method that treats the exchange as successful only when the status equals ErrorCodes.Ok.
 */
package cn.torbenia.SJJ1507.devices;

import cn.torbenia.common.HsmCommonResponse;
import cn.torbenia.common.inf.CommandsInf;
import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import cn.torbenia.net.HsmDriver;

import java.util.Arrays;

/**
 * The framing methods below depend on msgHead, msgHeadLength, msgTail, msgTailLength and
 * totalLinkNum, which come from HsmDriver; a change to those values changes every frame built or
 * accepted here.
 */
public class Driver extends HsmDriver {

	public final static int MININDEX_SYMMKEY = 1;
	public final static int MAXINDEX_SYMMKEY = 2048;

	public Driver() {
		super("SJJ1507", null, (short) 0x0002);
	}

	/**
	 * Reads the first two bytes as one unsigned big-endian length, so {0x01, 0x2C} gives 256 + 44
	 * = 300. Each byte is masked with 0xFF so that bytes above 0x7F are not sign-extended. A null
	 * header, or one shorter than two bytes, throws TAException, and any bytes after the first two
	 * are ignored.
	 */
	protected int parseRspLength(byte[] lengthHead) throws TAException {
		if (lengthHead == null || lengthHead.length < 2) {
			throw new TAException("length Head Invalid.");
		}
		return ((lengthHead[0] & 0xFF) << 8) + ((lengthHead[1] & 0xFF) << 0);
	}

	/**
	 * The length written here counts the head, the command and the tail but not the two length
	 * bytes themselves, which is what parseRspMsg expects when it compares this value with
	 * response.length - 2. For example, a 4-byte head, a 20-byte command and no tail give 24,
	 * written as {0x00, 0x18}. Only the low 16 bits of the sum are kept.
	 */
	protected byte[] calcLengthHead(int cmdLength) {
		byte[] head = new byte[2];
		int l = msgHeadLength + cmdLength + msgTailLength;
		head[1] = (byte) (l >> 0 & 0xFF);
		head[0] = (byte) (l >> 8 & 0xFF);
		return head;
	}

	protected byte[] packageGetSerial() {
		return null;
	}

	@Override
	protected byte[] packageGetClusterList() {
		// The request is the getClusterList command code followed by totalLinkNum written through
		// Bytes.write32Bit.
		Bytes bytes = Commands.getClusterList.packageBuffer();
		bytes.write32Bit(totalLinkNum); // 总链路数
		return bytes.getBytes();

	}

	/**
	 * The check succeeds only if the reply carries the getClusterList reply code and an Ok status
	 * of 0. A malformed or mismatched reply makes checkResponse throw, and that case is reported
	 * as false rather than passed on.
	 */
	@Override
	protected boolean parseGetClusterList(byte[] response) {
		int rv;
		try {
			rv = Commands.getClusterList.checkResponse(response);
		} catch (TAException e) {
			return false;
		}
		if (rv != ErrorCodes.Ok.getCode()) {
			return false;
		}
		return true;
	}

	/**
	 * Offset 4 skips the two-byte reply code and the two-byte status, and Bytes.ReadByteArray
	 * reads the rest. The response is not checked here, so call this only after
	 * parseGetClusterList has returned true for the same bytes.
	 */
	@Override
	protected byte[] getClusterListInfo(byte[] response) {
		Bytes bytes = new Bytes(response);
		bytes.setOffset(4);
		return bytes.ReadByteArray();
	}

	/**
	 * Uses the random-number command as a heartbeat and asks for 4 bytes. parseHeartbeat relies on
	 * that count, because it accepts only a reply whose body is exactly 4 bytes long.
	 */
	protected byte[] packageHeartbeat() {
		Bytes bytes = Commands.GenRandom.packageBuffer();
		bytes.write32Bit(4); //固定返回4byte
		return bytes.getBytes();
	}

	/**
	 * The reply must carry the GetDeviceInfo reply code and an Ok status. After the 4-byte code
	 * and status comes a 32-bit length field, and a value below 52 gives null. Any other failure,
	 * including an exception from checkResponse, also gives null.
	 */
	protected String parseGetSerial(byte[] response) {
		int rv;
		try {
			rv = Commands.GetDeviceInfo.checkResponse(response);
		} catch (TAException e) {
			return null;
		}
		if (rv != ErrorCodes.Ok.getCode())
			return null;
		Bytes rsp = new Bytes(response);
		rsp.setOffset(4);
		int length = rsp.Read32Bits();
		if (length < 52)
			return null;
		// Java evaluates arguments left to right, so the six reads take consecutive fields in
		// order: four bytes as hex pairs, then two 32-bit values padded to 3 and 5 decimal digits.
		// For example, 0x12 0x34 0x56 0x78 followed by 7 and 42 gives "1234567800700042". Padding
		// only sets a minimum width, so larger numbers make the string longer.
		return String.format("%02X%02X%02X%02X%03d%05d", rsp.ReadByte(), rsp.ReadByte(), rsp.ReadByte(), rsp.ReadByte(),
				rsp.Read32Bits(), rsp.Read32Bits());
	}

	/**
	 * A heartbeat passes only when three conditions hold: checkResponse accepts the GenRandom
	 * reply code, the status is Ok, and exactly 4 bytes follow the code and status, matching the
	 * count that packageHeartbeat requested. Any other reply gives false and never an exception.
	 */
	protected boolean parseHeartbeat(byte[] response) {
		int rv;
		try {
			rv = Commands.GenRandom.checkResponse(response);
		} catch (TAException e) {
			return false;
		}
		if (rv != ErrorCodes.Ok.getCode())
			return false;
		Bytes rsp = new Bytes(response);
		rsp.setOffset(4);
		int length = rsp.remainLength();
		if (length != 4)
			return false;
		return true;
	}

	/**
	 * Builds one buffer laid out as [length(2)][msgHead][command][msgTail]. The length prefix
	 * comes from calcLengthHead, so it counts everything except itself. A null command gives null,
	 * and no frame is built.
	 */
	protected byte[] packageSendMsg(byte[] command) {
		if (command == null)
			return null;
		byte[] lengthHead = calcLengthHead(command.length);
		byte[] msg = new byte[lengthHead.length + msgHeadLength + command.length + msgTailLength];
		int offset = 0;
		System.arraycopy(lengthHead, 0, msg, offset, lengthHead.length);
		offset += lengthHead.length;
		System.arraycopy(msgHead, 0, msg, offset, msgHeadLength);
		offset += msgHeadLength;
		System.arraycopy(command, 0, msg, offset, command.length);
		offset += command.length;
		System.arraycopy(msgTail, 0, msg, offset, msgTailLength);
		offset += msgTailLength;
		return msg;
	}

	/**
	 * Checks the frame in a fixed order: total length, then head, then tail. Each failure is
	 * logged and thrown as TAException. On success it returns only the bytes between the head and
	 * the tail.
	 */
	protected byte[] parseRspMsg(byte[] response) throws TAException {
		int offset = 0;
		int len = ((response[0] & 0xFF) << 8) + ((response[1] & 0xFF));
		offset += 2;
		// The prefix must equal the byte count after it. Because || short-circuits, len is reduced
		// to the payload size only when that first check passes. The payload must be at least 4
		// bytes so that checkResponse can read a reply code and a status. Example: a 4-byte head,
		// no tail, 12 bytes received with prefix 0x000A gives 10 == 10 and a 6-byte payload.
		if ((len != response.length - 2) || ((len = len - msgHeadLength - msgTailLength) < 4)) {
			Logger.appendError("Response Length Error.");
			throw new TAException("Response Length Error.");
		}

		byte[] tmpMsg = new byte[msgHeadLength];
		System.arraycopy(response, offset, tmpMsg, 0, msgHeadLength);
		offset += msgHeadLength;
		// The head must match msgHead byte for byte. A mismatch is shown by turning the received
		// bytes into a String with the platform charset.
		if (!Arrays.equals(msgHead, tmpMsg)) {
			Logger.appendError("Response msgHead [%s] Error.", new String(tmpMsg));
			throw new TAException("Response msgHead [" + new String(tmpMsg) + "] Error.");
		}

		// The tail is taken from the last msgTailLength bytes of the whole response, not from just
		// after the payload. The earlier length check makes these two positions the same.
		tmpMsg = new byte[msgTailLength];
		System.arraycopy(response, response.length - msgTailLength, tmpMsg, 0, msgTailLength);
		if (!Arrays.equals(msgTail, tmpMsg)) {
			Logger.appendError("Response msgTail [%s] Error.", new String(tmpMsg));
			throw new TAException("Response msgTail [" + new String(tmpMsg) + "] Error.");
		}

		// The payload starts right after the head and runs for the reduced len, so it ends just
		// before the tail.
		tmpMsg = new byte[len];
		System.arraycopy(response, offset, tmpMsg, 0, len);
		return tmpMsg;
	}

	/**
	 * Maps the numeric status of a reply to a description. The parse methods treat only Ok (0) as
	 * success. Some codes appear twice, and 0x3D repeats the text of 0x2D, so a description does
	 * not identify a single code.
	 */
	public enum ErrorCodes implements ErrorCodesInf {
		/**
		 * 没有错误
		 */
		Ok("没有错误", 0x00000000),
		/**
		 * 验证错误或导入密钥奇偶校验错误
		 */
		errorCode_1("验证错误或导入密钥奇偶校验错误", 0x00000001),
		/**
		 * 算法的密钥长度不符合/pfx内证书和密钥对验证失败
		 */
		errorCode_2("算法的密钥长度不符合/pfx内证书和密钥对验证失败", 0x00000002),
		/**
		 * 不支持的密钥算法
		 */
		errorCode_3("不支持的密钥算法", 0x00000003),
		/**
		 * 无效的密钥类型代码
		 */
		errorCode_4("无效的密钥类型代码", 0x00000004),
		/**
		 * 无效的密钥长度标识
		 */
		errorCode_5("无效的密钥长度标识", 0x00000005),
		/**
		 * 无效的密钥合成成分个数或非法的偏移量
		 */
		errorCode_6("无效的密钥合成成分个数或非法的偏移量", 0x00000006),
		/**
		 * 密钥校验值错误
		 */
		errorCode_7("密钥校验值错误", 0x00000007),
		/**
		 * 密钥导出个数
		 */
		errorCode_9("密钥导出个数", 0x00000009),
		/**
		 * 源密钥奇偶校验错误/指令无效
		 */
		errorCode_A("源密钥奇偶校验错误/指令无效", 0x0000000A),
		/**
		 * 文件大小无效
		 */
		errorCode_B("文件大小无效", 0x0000000B),
		/**
		 * 用户存储区内容无效。复位、重启或覆盖
		 */
		errorCode_C("用户存储区内容无效。复位、重启或覆盖", 0x0000000C),
		/**
		 * LMK错误
		 */
		errorCode_D("LMK错误", 0x0000000D),
		/**
		 * 无效的输入数据（无效的格式、无效的字符或输入的数据长度不够）
		 */
		errorCode_F("无效的输入数据（无效的格式、无效的字符或输入的数据长度不够）", 0x0000000F),
		/**
		 * 控制台和打印机没有准备好或没有连接
		 */
		errorCode_10("控制台和打印机没有准备好或没有连接", 0x00000010),
		/**
		 * 加密机没有在授权状态，或不允许输出明文PIN
		 */
		errorCode_11("加密机没有在授权状态，或不允许输出明文PIN", 0x00000011),
		/**
		 * 文档格式定义没有加载
		 */
		errorCode_12("文档格式定义没有加载", 0x00000012),
		/**
		 * 指定的 Diebold 表无效
		 */
		errorCode_13("指定的 Diebold 表无效", 0x00000013),
		/**
		 * PIN数据块没有包含有效的值
		 */
		errorCode_14("PIN数据块没有包含有效的值", 0x00000014),
		/**
		 * 无效的索引值，或索引/块数溢出
		 */
		errorCode_15("无效的索引值，或索引/块数溢出", 0x00000015),
		/**
		 * 无效的密钥算法/无效的账号
		 */
		errorCode_16("无效的密钥算法/无效的账号", 0x00000016),
		/**
		 * 无效的PIN数据块格式代码/无效的密钥标签
		 */
		errorCode_17("无效的PIN数据块格式代码/无效的密钥标签", 0x00000017),
		/**
		 * PIN的长度不到4位或超过12位
		 */
		errorCode_18("PIN的长度不到4位或超过12位", 0x00000018),
		/**
		 * 十进制转换表或Offset/PIN校验数据非法
		 */
		errorCode_19("十进制转换表或Offset/PIN校验数据非法", 0x00000019),
		/**
		 * 密钥标识错/密钥更新没有授权
		 */
		errorCode_1A("密钥标识错/密钥更新没有授权", 0x0000001A),
		/**
		 * 密钥长度错
		 */
		errorCode_1B("密钥长度错", 0x0000001B),
		/**
		 * 无效的密钥类型
		 */
		errorCode_1C("无效的密钥类型", 0x0000001C),
		/**
		 * 密钥功能不允许/无效的密钥用法，签名密钥或加密密钥
		 */
		errorCode_1D("密钥功能不允许/无效的密钥用法，签名密钥或加密密钥", 0x0000001D),
		/**
		 * 无效的用户参考号/密钥无效或非法
		 */
		errorCode_1E("无效的用户参考号/密钥无效或非法", 0x0000001E),
		/**
		 * 没有足够的请求入口以提供批量处理/无效的hash算法
		 */
		errorCode_1F("没有足够的请求入口以提供批量处理/无效的hash算法", 0x0000001F),
		/**
		 * ADD输入类型，RSA算法标识、掩码生成函数MGF、MAC报文块模式（密钥保护入），ICV使用模式，交易模式/无效的用户标识符
		 */
		errorCode_20("ADD输入类型，RSA算法标识、掩码生成函数MGF、MAC报文块模式（密钥保护入），ICV使用模式，交易模式/无效的用户标识符", 0x00000020),
		/**
		 * LMK密钥交换存储区有故障/无效的密钥索引标识符
		 */
		errorCode_21("LMK密钥交换存储区有故障/无效的密钥索引标识符", 0x00000021),
		/**
		 * ADDmac算法模式/无效的分隔符
		 */
		errorCode_22("ADDmac算法模式/无效的分隔符", 0x00000022),
		/**
		 * ADDmac取值方式/无效的签名编码格式
		 */
		errorCode_23("ADDmac取值方式/无效的签名编码格式", 0x00000023),
		/**
		 * ADD密钥分散级数
		 */
		errorCode_24("ADD密钥分散级数", 0x00000024),
		/**
		 * ADD会话密钥产生类型
		 */
		errorCode_25("ADD会话密钥产生类型", 0x00000025),
		/**
		 * ADD会话密钥算法类型错误
		 */
		errorCode_26("ADD会话密钥算法类型错误", 0x00000026),
		/**
		 * ADD数据padding类型
		 */
		errorCode_27("ADD数据padding类型", 0x00000027),
		/**
		 * 无效的固件校验值
		 */
		errorCode_28("无效的固件校验值", 0x00000028),
		/**
		 * SM2曲线标识/内部的硬件/软件错：RAM已坏，无效的错误代码，等等。
		 */
		errorCode_29("SM2曲线标识/内部的硬件/软件错：RAM已坏，无效的错误代码，等等。", 0x00000029),
		/**
		 * 密码运算失败
		 */
		errorCode_2A("密码运算失败", 0x0000002A),
		/**
		 * 解DER编码
		 */
		errorCode_2B("解DER编码", 0x0000002B),
		/**
		 * 无DMK
		 */
		errorCode_2C("无DMK", 0x0000002C),
		/**
		 * 密钥不存在
		 */
		errorCode_2D("密钥不存在", 0x0000002D),
		/**
		 * 密钥存储区错误，写密钥失败
		 */
		errorCode_2E("密钥存储区错误，写密钥失败", 0x0000002E),
		/**
		 * 密钥错误,报告给管理员
		 */
		errorCode_31("密钥错误,报告给管理员", 0x00000031),

		/**
		 * 无效的消息头
		 */
		errorCode_33("无效的消息头", 0x00000033),
		/**
		 * ADD非对称密钥密钥用法（签名、加密）
		 */
		errorCode_34("ADD非对称密钥密钥用法（签名、加密）", 0x00000034),
		/**
		 * 密钥模长无效/ADD非对称密钥长度（RSA512-2048.ECC256）
		 */
		errorCode_35("密钥模长无效/ADD非对称密钥长度（RSA512-2048.ECC256）", 0x00000035),
		/**
		 * 密钥指数无效/ADD非对称密钥DER编码类型（01整数2的补码、02整数无符号）
		 */
		errorCode_36("密钥指数无效/ADD非对称密钥DER编码类型（01整数2的补码、02整数无符号）", 0x00000036),
		/**
		 * ADD非对称密钥密钥索引（01-64）
		 */
		errorCode_37("ADD非对称密钥密钥索引（01-64）", 0x00000037),
		/**
		 * 非对称密钥指数非法
		 */
		errorCode_38("非对称密钥指数非法", 0x00000038),
		/**
		 * 非对称密钥数据非法
		 */
		errorCode_39("非对称密钥数据非法", 0x00000039),
		/**
		 * ECC密钥曲线标识错误
		 */
		errorCode_3A("ECC密钥曲线标识错误", 0x0000003A),
		/**
		 * 密钥不存在
		 */
		errorCode_3D("密钥不存在", 0x0000003D),
		/**
		 * 私钥权限码无效
		 */
		errorCode_3E("私钥权限码无效", 0x0000003E),
		/**
		 * 私钥权限码长度无效
		 */
		errorCode_3F("私钥权限码长度无效", 0x0000003F),
		/**
		 * 交易密钥标识设置为NULL
		 */
		errorCode_41("交易密钥标识设置为NULL", 0x00000041),
		/**
		 * 命令码没有授权
		 */
		errorCode_43("命令码没有授权", 0x00000043),
		/**
		 * 命令码禁用
		 */
		errorCode_44("命令码禁用", 0x00000044),
		/**
		 * PINBLOCK禁用
		 */
		errorCode_45("PINBLOCK禁用", 0x00000045),
		/**
		 * 无效的密文数据，数据解密去padding/无效文件长度
		 */
		errorCode_46("无效的密文数据，数据解密去padding/无效文件长度", 0x00000046),
		/**
		 * 文件已经存在
		 */
		errorCode_47("文件已经存在", 0x00000047),
		/**
		 * 创建文件失败
		 */
		errorCode_48("创建文件失败", 0x00000048),
		/**
		 * 文件不存在
		 */
		errorCode_49("文件不存在", 0x00000049),
		/**
		 * 摘要信息的语法无效(hash模式不支持)/文件无效
		 */
		errorCode_4A("摘要信息的语法无效(hash模式不支持)/文件无效", 0x0000004A),
		/**
		 * 单长度的密钥用作双长度或三长度/写配置文件错误
		 */
		errorCode_4B("单长度的密钥用作双长度或三长度/写配置文件错误", 0x0000004B),
		/**
		 * 公钥长度/设置rtctime失败
		 */
		errorCode_4C("公钥长度/设置rtctime失败", 0x0000004C),
		/**
		 * 明文数据块
		 */
		errorCode_4D("明文数据块", 0x0000004D),
		/**
		 * Secretkeylength
		 */
		errorCode_4E("Secretkeylength", 0x0000004E),
		/**
		 * 哈希算法对象标识符错误
		 */
		errorCode_4F("哈希算法对象标识符错误", 0x0000004F),
		/**
		 * 无效的输入数据长度/MAC数据（或其他数据）的总数量大或小于预期的数量
		 */
		errorCode_50("无效的输入数据长度/MAC数据（或其他数据）的总数量大或小于预期的数量", 0x00000050),
		/**
		 * Invalidcertificateheader
		 */
		errorCode_51("Invalidcertificateheader", 0x00000051),
		/**
		 * 无效的校验值长度/无效的输入数据无效
		 */
		errorCode_52("无效的校验值长度/无效的输入数据无效", 0x00000052),
		/**
		 * 数据去padding错误
		 */
		errorCode_53("数据去padding错误", 0x00000053),
		/**
		 * 数据padding错误/Keyblockcheckvalueerror
		 */
		errorCode_54("数据padding错误/Keyblockcheckvalueerror", 0x00000054),
		/**
		 * 无效的变种密钥类型/InvalidOAEPMaskGenerationFunction
		 */
		errorCode_55("无效的变种密钥类型/InvalidOAEPMaskGenerationFunction", 0x00000055),
		/**
		 * InvalidOAEPMGFHashFunction/无效的变种密文类型
		 */
		errorCode_56("InvalidOAEPMGFHashFunction/无效的变种密文类型", 0x00000056),
		/**
		 * OAEPParameterError
		 */
		errorCode_57("OAEPParameterError", 0x00000057),
		/**
		 * 密码机接受的请求数据校验错误
		 */
		errorCode_5A("密码机接受的请求数据校验错误", 0x0000005A),

		/**
		 * 纵向冗余校验(LRC)字符和通过输入数据计算的值不匹配。(当加密机已经接受到一个透明异步包时)
		 */
		errorCode_5B("纵向冗余校验(LRC)字符和通过输入数据计算的值不匹配。(当加密机已经接受到一个透明异步包时)", 0x0000005B),

		/**
		 * 命令/数据域中的计数值不正确或不在规定的范围内(当加密机已经接受到一个透明异步包时)
		 */
		errorCode_5C("命令/数据域中的计数值不正确或不在规定的范围内(当加密机已经接受到一个透明异步包时)", 0x0000005C),

		/**
		 * 中国移动远程发卡时使用的公钥，在导入或者使用时标签对对应不上
		 */
		errorCode_5D("中国移动远程发卡时使用的公钥，在导入或者使用时标签对对应不上", 0x0000005D),

		/**
		 * 中国移动远程发卡时使用的公钥,在导入或者使用时hash对应不上
		 */
		errorCode_5E("中国移动远程发卡时使用的公钥,在导入或者使用时hash对应不上", 0x0000005E),

		/**
		 * 密钥标签错误
		 */
		errorCode_60("密钥标签错误", 0x00000060),

		/**
		 * 内部参数错误
		 */
		errorCode_61("内部参数错误", 0x00000061),

		/**
		 * 报文封装错误
		 */
		errorCode_62("报文封装错误", 0x00000062),

		/**
		 * 设备错误
		 */
		errorCode_63("设备错误", 0x00000063),

		/**
		 * 初始化向量iv错误
		 */
		errorCode_64("初始化向量iv错误", 0x00000064),

		/**
		 * NONCE错误
		 */
		errorCode_65("NONCE错误", 0x00000065),

		/**
		 * MACTYPE错误
		 */
		errorCode_66("MACTYPE错误", 0x00000066),

		/**
		 * CTX长度错误
		 */
		errorCode_67("CTX长度错误", 0x00000067),

		/**
		 * 比较失败
		 */
		errorCode_68("比较失败", 0x00000068),

		/**
		 * malloc失败
		 */
		errorCode_6E("malloc失败", 0x0000006E),

		/**
		 * 密钥存在
		 */
		errorCode_6F("密钥存在", 0x0000006F),

		/**
		 * 标签重复
		 */
		errorCode_70("标签重复", 0x00000070),

		/**
		 * SSL通讯模式不符
		 */
		errorCode_71("SSL通讯模式不符", 0x00000071),

		/**
		 * 读取文件失败
		 */
		errorCode_72("读取文件失败", 0x00000072),

		/**
		 * 标签重复
		 */
		errorCode_206("标签重复", 0x00000206),

		/**
		 * 未知指令类
		 */
		UnknownCmd("未知指令类", 0x11110000),
		/**
		 * 传输校验失败
		 */
		TranseCheck("传输校验失败", 0x11110001),
		/**
		 * 输入参数错误
		 */
		Prameter("输入参数错误", 0x11110002),
		/**
		 * 未知运算指令
		 */
		UnknownCalcCmd("未知运算指令", 0x11110003),
		/**
		 * 运算失败
		 */
		CalcFailed("运算失败", 0xFFFFFFFF),

		/**
		 * Head[0]错误
		 */
		Head0("Head[0]错误", 0x11110004),
		/**
		 * 其他错误
		 */
		OtherError("其他错误", 0xFFFFFFFF);

		/**
		 * The status value that getInstance compares with; several constants use 0xFFFFFFFF.
		 */
		private int errorCode;
		private String describe;

		/**
		 * The description comes before the code here, the opposite of the order that getCode and
		 * getDescribe suggest.
		 */
		ErrorCodes(String describe, int errorCode) {
			this.describe = describe;
			this.errorCode = errorCode;
		}

		/**
		 * The search runs in declaration order, so a value shared by two constants resolves to the
		 * first one: 0xFFFFFFFF always gives CalcFailed, never OtherError. A code not in the list
		 * gets an object of its own that carries that code with OtherError's description, so the
		 * shared constants are never changed.
		 */
		public static ErrorCodesInf getInstance(final int errorcode) {
			for (ErrorCodes er : ErrorCodes.values()) {
				if (er.errorCode == errorcode)
					return er;
			}
			return new ErrorCodesInf() {
				public int getCode() {
					return errorcode;
				}

				public String getDescribe() {
					return OtherError.describe;
				}

				public String toString() {
					return String.format("Error [%#X] %s", errorcode, OtherError.describe);
				}
			};
		}

		/**
		 * %#X prints the code in upper-case hex with a 0X prefix, so errorCode_2D prints as "Error
		 * [0X2D] " followed by its description.
		 */
		public String toString() {
			return String.format("Error [%#X] %s", errorCode, describe);
		}

		public int getCode() {
			return errorCode;
		}

		public String getDescribe() {
			return describe;
		}
	}

	/**
	 * Each constant holds a printable name, the request code that starts every buffer it packs,
	 * and a reply code that checkResponse expects at the start of the reply. Some constants share
	 * a request code: importKeyByData and ImportSymmetricKey both use 0x803, and RSADecrypt and
	 * RSApridecdata both use 0x879. A code therefore does not identify a single constant.
	 */
	public enum Commands implements CommandsInf {

		GetDeviceInfo("Get DeviceInfo", Forms.bytes_Bits16(0x0101), Forms.bytes_Bits16(0x0102)),
		GenRandom("Generate Random", Forms.bytes_Bits16(0x0102), Forms.bytes_Bits16(0x0103 << 16)),
		
		GetRsaPublicKey("Get Rsapublic key", Forms.bytes_Bits16(0x201), Forms.bytes_Bits16(0x202)),
		GetSm2PublicKey("Get Sm2public key", Forms.bytes_Bits16(0x207), Forms.bytes_Bits16(0x208)),
		
		ImportCipherSessionKey("Import sessionkey encrypted by zmk", Forms.bytes_Bits16(0x215),
				Forms.bytes_Bits16(0x216)),

		VerifyRsaPublic("Verify with Rsa PublicKey", Forms.bytes_Bits16(0x301), Forms.bytes_Bits16(0x302)),
		RSAEncrypt("RSA Rncrypt Data", Forms.bytes_Bits16(0x878), Forms.bytes_Bits16(0x879)),
		RSADecrypt("RSA Decrypt Data", Forms.bytes_Bits16(0x879), Forms.bytes_Bits16(0x880)),
		OPC("Generate OPC ", Forms.bytes_Bits16(0x877), Forms.bytes_Bits16(0x878)),
		ZmkExportSymmKey("ZMK Export SymmKey", Forms.bytes_Bits16(0x814), Forms.bytes_Bits16(0x815)),
		SignRsa("Sign with Rsa", Forms.bytes_Bits16(0x302), Forms.bytes_Bits16(0x303)),
		SignSm2Private("Sign with Sm2 PrivateKey", Forms.bytes_Bits16(0x303), Forms.bytes_Bits16(0x304)),
		VerifyEccPublic("Verify with Ecc PublicKey", Forms.bytes_Bits16(0x304), Forms.bytes_Bits16(0x305)),
		EncryptEccPublic("Encrypt with ECC PublicKey", Forms.bytes_Bits16(0x305), Forms.bytes_Bits16(0x306)),

		SM22P7Sign("SM2 P7 Sign", Forms.bytes_Bits16(0x308), Forms.bytes_Bits16(0x309)),
		SM22P7Verify("SM2 P7 Verify", Forms.bytes_Bits16(0x309), Forms.bytes_Bits16(0x30A)),

		SymmEncrypt("Symmetrical Encrypt", Forms.bytes_Bits16(0x401), Forms.bytes_Bits16(0x402)),
		SymmDecrypt("Symmetrical Decrypt", Forms.bytes_Bits16(0x402), Forms.bytes_Bits16(0x403)),

		hashInit("Hash Init ", Forms.bytes_Bits16(0x501), Forms.bytes_Bits16(0x502)),
		hashUpdate("Hash Update", Forms.bytes_Bits16(0x502), Forms.bytes_Bits16(0x503)),
		hashFinal("Hash Final", Forms.bytes_Bits16(0x503), Forms.bytes_Bits16(0x504)),

		hash("Hash ", Forms.bytes_Bits16(0x504), Forms.bytes_Bits16(0x505)),

		multiHash("Multi Hash", Forms.bytes_Bits16(0x507), Forms.bytes_Bits16(0x508)),

		SignRsaPrivateKey("Sign with Rsa Private Key", Forms.bytes_Bits16(0x811), Forms.bytes_Bits16(0x812)),
		SignSm2PrivateWithOutPrivateKey("Sign with Sm2 PrivateKey", Forms.bytes_Bits16(0x812), Forms.bytes_Bits16(0x813)),
		DecSm2Private("Decrypt with SM2 Private key", Forms.bytes_Bits16(0x813), Forms.bytes_Bits16(0x814)),

		GenSessionKey("Generate SessionKey by random", Forms.bytes_Bits16(0x816), Forms.bytes_Bits16(0x817)),
		GenWorkKey("Generate SessionKey by random", Forms.bytes_Bits16(0x817), Forms.bytes_Bits16(0x818)),

		AsymmPrivateKeyOperation("Asymmetric PrivateKey operation", Forms.bytes_Bits16(0x831), Forms.bytes_Bits16(0x832)),
		AsymmPrivateKeyOperationEx("Asymmetric PrivateKey operation", Forms.bytes_Bits16(0x829), Forms.bytes_Bits16(0x830)),
		GenAsymmKeyPair("Generate Asymmetric keypair", Forms.bytes_Bits16(0x830), Forms.bytes_Bits16(0x831)),

		CMAC("Generate CMAC", Forms.bytes_Bits16(0x851), Forms.bytes_Bits16(0x852)),
		MAC("Generate MAC", Forms.bytes_Bits16(0x403), Forms.bytes_Bits16(0x404)),

		importKeyByData("Import Key By cacipherData", Forms.bytes_Bits16(0x803), Forms.bytes_Bits16(0x804)),

		ImportKey("Import Key", Forms.bytes_Bits16(0x833), Forms.bytes_Bits16(0x834)),

		SignWithSM2PrivateKey("Calculate signature with SM2PrivateKey", "E5".getBytes(), "E6".getBytes()),
		VeiryfyWithSM2PublicKey("Verify signature with SM2PublicKey", "E6".getBytes(), "E7".getBytes()),

		exportRSA("symmetry key export rsa", "TR".getBytes(), "TS".getBytes()),
		exportECC("symmetry key export ecc", "TT".getBytes(), "TU".getBytes()),
		importRSA("symmetry key import rsa", "TS".getBytes(), "TT".getBytes()),
		importECC("symmetry key export ecc", "TU".getBytes(), "TV".getBytes()),
	
		syntheticSM4("Synthetic Symmetric SM4", Forms.bytes_Bits16(0x935), Forms.bytes_Bits16(0x936)),
		findkeyIndex("find key index", Forms.bytes_Bits16(0x861), Forms.bytes_Bits16(0x862)),
		GetEccKey("import ecc key", Forms.bytes_Bits16(0x826), Forms.bytes_Bits16(0x827)),
		GetKeyprivilege("get key privilege", Forms.bytes_Bits16(0x103), Forms.bytes_Bits16(0x104)),
		GetSymmetricKey("get symmetric key", Forms.bytes_Bits16(0x804), Forms.bytes_Bits16(0x805)),

		CreateFile("create file", Forms.bytes_Bits16(0x601), Forms.bytes_Bits16(0x602)),
		ReadFile("read file", Forms.bytes_Bits16(0x602), Forms.bytes_Bits16(0x603)),
		WriteFile("write file", Forms.bytes_Bits16(0x603), Forms.bytes_Bits16(0x604)),
		DeleteFile("delete file", Forms.bytes_Bits16(0x604), Forms.bytes_Bits16(0x605)),

		ImportSymmetricKey("Import symmetric Key", Forms.bytes_Bits16(0x803), Forms.bytes_Bits16(0x804)),

		RSAimportKey("import symmetry key", Forms.bytes_Bits16(0x859), Forms.bytes_Bits16(0x85A)),
		FindKeyIndex("find  key index", Forms.bytes_Bits16(0x807), Forms.bytes_Bits16(0x808)),
		GetKeyInfo("get key info", Forms.bytes_Bits16(0x809), Forms.bytes_Bits16(0x80A)),
		genECCkey("gen ECC key", Forms.bytes_Bits16(0x208), Forms.bytes_Bits16(0x209)),
		getStatus("get Status message", Forms.bytes_Bits16(0xA0A), Forms.bytes_Bits16(0xA0B)),
		RSApriSign("RSA pri Sign", Forms.bytes_Bits16(0x819), Forms.bytes_Bits16(0x81A)),
		RSApubvaliSign("RSA pub vali Sign", Forms.bytes_Bits16(0x820), Forms.bytes_Bits16(0x821)),
		RSApridecdata("RSA pub vali Sign", Forms.bytes_Bits16(0x879), Forms.bytes_Bits16(0x880)),
		RSAexportsym("RSA pub vali Sign", Forms.bytes_Bits16(0x857), Forms.bytes_Bits16(0x858)),
		importEcc("import Ecc Key", Forms.bytes_Bits16(0x80A), Forms.bytes_Bits16(0x803)),
	    GenSessionKey_KEK("GenSessionKey_KEK",Forms.bytes_Bits16(0x89A),Forms.bytes_Bits16(0x89B)),
	    GenaAymmetricKey_KEK("GenaAymmetricKey_KEK",Forms.bytes_Bits16(0x89B),Forms.bytes_Bits16(0x89C)),
	    KEK_session_key_encryption_and_decryption("KEK_session_key_encryption_and_decryption",Forms.bytes_Bits16(0x892),Forms.bytes_Bits16(0x893)),
	    KEK_asymmetricalsecret_key_data_signature("KEK_asymmetricalsecret_key_data_signature",Forms.bytes_Bits16(0x894),Forms.bytes_Bits16(0x895)),
	    KEK_asymmetricalsecret_key_data("KEK_asymmetricalsecret_key_data",Forms.bytes_Bits16(0x895),Forms.bytes_Bits16(0x896)),
	    Generate_asymmetric_session_key_LMK("Generate_asymmetric_session_key_LMK",Forms.bytes_Bits16(0x818),Forms.bytes_Bits16(0x819)),
	    session_key_encrypted_public_key_KEK_encryption("session_key_encrypted_public_key_KEK_encryption",Forms.bytes_Bits16(0x898),Forms.bytes_Bits16(0x899)),
	    CMK_Cipher_text_conversion("CMK_Cipher_text_conversion",Forms.bytes_Bits16(0x89C),Forms.bytes_Bits16(0x89D)),
	    Symmetric_key_Enc_and_Dec("Symmetric_key_Enc_and_Dec",Forms.bytes_Bits16(0x89D),Forms.bytes_Bits16(0x89E)),
	    import_kek_sm2(" import_kek_sm2",Forms.bytes_Bits16(0x845),Forms.bytes_Bits16(0x846)),
	    export_kek_sm2(" export_kek_sm2",Forms.bytes_Bits16(0x844),Forms.bytes_Bits16(0x845)),
	    import_sm2Cipher(" export_kek_sm2",Forms.bytes_Bits16(0x802),Forms.bytes_Bits16(0x803)),
	    export_key(" export_kek",Forms.bytes_Bits16(0x832),Forms.bytes_Bits16(0x833)),
	    lmkToTargetKeyEncrypt(" lmk To Target Key Encrypt",Forms.bytes_Bits16(0x956),Forms.bytes_Bits16(0x957)),
		generateRsaKeyPair("generate RSA keyPairs in HSM", "EI".getBytes(), "EJ".getBytes()),
		otherEncKeyToLMLEncKey("otherEncKey To LMLEncKey",Forms.bytes_Bits16(0x958),Forms.bytes_Bits16(0x959)),

		
		CommandM0("", "M0".getBytes(), "M1".getBytes()), CommandM1("", "M1".getBytes(), "M2".getBytes()),
		CommandM2("", "M2".getBytes(), "M3".getBytes()), CommandM3("", "M3".getBytes(), "M4".getBytes()),
		CommandM4("", "M4".getBytes(), "M5".getBytes()), CommandM5("", "M5".getBytes(), "M6".getBytes()),
		CommandM6("", "M6".getBytes(), "M7".getBytes()), CommandM7("", "M7".getBytes(), "M8".getBytes()),
		CommandM8("", "M8".getBytes(), "M9".getBytes()), CommandM9("", "M9".getBytes(), "M10".getBytes()),
		CommandMB("", "MB".getBytes(), "MC".getBytes()), CommandME("", "ME".getBytes(), "MF".getBytes()),
		CommandMF("", "MF".getBytes(), "MG".getBytes()), CommandMG("", "MG".getBytes(), "MH".getBytes()),
		CommandMH("", "MH".getBytes(), "MI".getBytes()),
		AgreementKey("key agreement",Forms.bytes_Bits16(0x842),Forms.bytes_Bits16(0x843)),
		 
		SM2OrECCECDH("ECDH",Forms.bytes_Bits16(0x942),Forms.bytes_Bits16(0x943)),
		DeleteKey("Delete Key",Forms.bytes_Bits16(0x808),Forms.bytes_Bits16(0x809)),
		GetRSAPlaintext("Get RSA Plaintext",Forms.bytes_Bits16(0x202),Forms.bytes_Bits16(0x203)),
		ImportRSAPlaintext("Import RSA Plaintext",Forms.bytes_Bits16(0x801),Forms.bytes_Bits16(0x802)),
		
		ProImportSymmetricKey("protect Import Symmetric Key",Forms.bytes_Bits16(0x8A1),Forms.bytes_Bits16(0x8A2)),
		CountDataMAC("Count Data MAC",Forms.bytes_Bits16(0x8A2),Forms.bytes_Bits16(0x8A3)),
		EciesEnc("ECIES ENC",Forms.bytes_Bits16(0x306),Forms.bytes_Bits16(0x307)),
		EciesDec("ECIES DEC",Forms.bytes_Bits16(0x307),Forms.bytes_Bits16(0x308)),
		
		
		CCMENC("CCM ENC",Forms.bytes_Bits16(0x871),Forms.bytes_Bits16(0x872)),
		CCMDEC("CCM DEC",Forms.bytes_Bits16(0x872),Forms.bytes_Bits16(0x873)),
		CCMInit("CCM Init",Forms.bytes_Bits16(0x873),Forms.bytes_Bits16(0x874)),
		CCMUpdate("CCM Update",Forms.bytes_Bits16(0x874),Forms.bytes_Bits16(0x875)),
		CCMFinal("CCM Final",Forms.bytes_Bits16(0x875),Forms.bytes_Bits16(0x876)),
		
		
		GCMInit("GCM Init",Forms.bytes_Bits16(0x923),Forms.bytes_Bits16(0x924)),
		GCMUpdate("GCM Update",Forms.bytes_Bits16(0x924),Forms.bytes_Bits16(0x925)),
		GCMFinal("GCM Final",Forms.bytes_Bits16(0x925),Forms.bytes_Bits16(0x926)),
		
		
		ListKeys("Obtain keys",Forms.bytes_Bits16(0x961),Forms.bytes_Bits16(0x962)),
		getKeyStatus("Key status",Forms.bytes_Bits16(0xC0D),Forms.bytes_Bits16(0xC0E)),
		ImportKey2("ImportKey2",Forms.bytes_Bits16(0x933),Forms.bytes_Bits16(0x934)),
		getDeviceFinger("getDeviceFinger",Forms.bytes_Bits16(0x106),Forms.bytes_Bits16(0x107)),
		getClusterList("get clusterList",Forms.bytes_Bits16(0xC0C),Forms.bytes_Bits16(0xC0D)),
		h_mac(" hmac",Forms.bytes_Bits16(0x881),Forms.bytes_Bits16(0x882));
		
	        private String Name; 
	        private byte[] Command;
		private byte[] rCommand;

		/**
		 * The stored reply code is always derived from cmd: the first byte is kept and the second
		 * byte is increased by one. For example, request bytes 0x01 0x02 give reply bytes 0x01
		 * 0x03, and "E5" gives "E6". Only the first two bytes of cmd take part, so cmd must have
		 * at least two bytes. A null cmd leaves both codes null.
		 */
		Commands(String name, byte[] cmd, byte[] rCmd) {
			Name = name;
			if (cmd != null) {
				Command = cmd;
				rCommand = new byte[2];
				rCommand[0] = cmd[0];
				// The addition is cast back to a byte, so a second byte of 0xFF wraps to 0x00 and
				// nothing carries into the first byte.
				rCommand[1] = (byte) (cmd[1] + 1);
			} else {
				rCommand = null;
				Command = null;
			}
		}

		/**
		 * Works like the byte-array constructor but takes the code as text, converted with the
		 * platform charset before the reply code is derived the same way.
		 */
		Commands(String name, String str) {
			Name = name;
			if (str != null) {
				Command = str.getBytes();
				rCommand = new byte[2];
				rCommand[0] = Command[0];
				rCommand[1] = (byte) (Command[1] + 1);
			} else {
				rCommand = null;
				Command = null;
			}
		}

		/**
		 * Turns the request code into a 32-bit value and adds the key index to the upper 16 bits.
		 * Only the low 16 bits of keyIndex survive the mask. For example, keyIndex 3 adds
		 * 0x00030000, so a code that reads as 0x0302 becomes 0x00030302.
		 */
		public Bytes setAsymmAtrribute(int keyIndex) { // 高16位为密钥索引
			return new Bytes(Forms.bytes_bits32(Forms.integer_bits32(Command) + ((keyIndex << 16) & 0xFFFF0000)));

		}

		// 高16位为密钥索引，低位为模式标志
		public Bytes setSymmAttribute(int keyIndex, int modeFlag) {
			// Only the low 16 bits of the code are kept, and the key index goes into the upper
			// half. XOR acts as OR here because those upper bits were just cleared.
			int command = Forms.integer_bits32(Command);
			command &= 0xFFFF;
			command ^= (keyIndex << 16 & 0xFFFF0000);
			// If bits 0x7000 are all set, only the low nibble is replaced, using bits 4 to 7 of
			// modeFlag. Otherwise the whole low byte is replaced by modeFlag's low byte. Example:
			// code 0x0401, keyIndex 5 and modeFlag 0x12 take the second branch and give
			// 0x00050412. Code 0x7801 with modeFlag 0x30 gives 0x7803 in the low half.
			if ((command & 0x7000) == 0x7000)
				command = command & 0xFFFFFFF0 ^ ((modeFlag >> 4) & 0xF);
			else
				command = command & 0xFFFFFF00 ^ ((modeFlag) & 0xFF);

			return new Bytes(Forms.bytes_bits32(command));
		}

		/**
		 * A null reply, or one shorter than 4 bytes, is logged and throws TAException. Otherwise
		 * the first two bytes must equal this constant's reply code. The return value is the
		 * status in bytes 2 and 3, converted by Forms.integer_Bits16, and callers compare it with
		 * ErrorCodes.Ok.
		 */
		public int checkResponse(byte[] response) throws TAException {
			if ((response == null) || (response.length < 4)) {
				Logger.appendError("Response Data Error, response = " + (response == null ? "null" : Forms.byteToHexString(response)));
				throw new TAException("Response Data Error.");
			}
			int offset = 0;
			byte[] rCmdCode = new byte[2];
			System.arraycopy(response, offset, rCmdCode, 0, 2);
			offset += 2;
			// A reply code from a different command is rejected with an exception, so a reply
			// cannot be read under the wrong command.
			if (!Arrays.equals(rCmdCode, getRCmdCode())) {
                                throw new TAException("Response Command Error [" + new String(rCmdCode) + "].");
			}

			// The two-byte buffer is reused to hold the status once the code check has passed.
			System.arraycopy(response, offset, rCmdCode, 0, 2);
			offset += 2;
			return Forms.integer_Bits16(rCmdCode);
		}

		/**
		 * Differs from checkResponse only in how it reads the status. Bytes 2 and 3 are read as
		 * decimal text, so "00" gives 0 and "17" gives 17. Text that is not a number makes
		 * Integer.parseInt throw NumberFormatException.
		 */
		public int checkResponseEx(byte[] response) throws TAException {
			if ((response == null) || (response.length < 4)) {
				Logger.appendError("Response Data Error, response = " + (response == null ? "null" : Forms.byteToHexString(response)));
				throw new TAException("Response Data Error.");
			}
			int offset = 0;
			byte[] rCmdCode = new byte[2];
			System.arraycopy(response, offset, rCmdCode, 0, 2);
			offset += 2;
			if (!Arrays.equals(rCmdCode, getRCmdCode())) {
                                throw new TAException("Response Command Error [" + new String(rCmdCode) + "].");
			}

			System.arraycopy(response, offset, rCmdCode, 0, 2);
			offset += 2;
			return Integer.parseInt(new String(rCmdCode));
		}

		public byte[] getCmdCode() {
			return Command;
		}

		public byte[] getRCmdCode() {
			return rCommand;
		}

		/**
		 * 获取命令名称
		 */
		public String getCmdName() {
			return Name;
		}

		public HsmCommonResponse sendCommand(Communication communication, Logger logger, String s, Object... objects) throws TAException {
			return null;
		}

		/**
		 * Starts the buffer with this constant's request code and appends each parameter in order.
		 * A null array adds nothing, and null elements are skipped. For example, packageBuffer(a,
		 * null, b) writes the code, then a, then b.
		 */
		@Override
		public Bytes packageBuffer(byte[]... parameters) {
			int size = 0;
			if (parameters != null)
				size = parameters.length;
			Bytes bytes = new Bytes(this.getCmdCode());
			for (int i = 0; i < size; i++) {
				if (parameters[i] != null)
					bytes.writeBytes(parameters[i]);
			}
			return bytes;
		}

		/**
		 * Starts with the request code and appends the formatted string through Bytes.writeString.
		 * A null format leaves only the code.
		 */
		@Override
		public Bytes packageBuffer(String format, Object... args) {
			Bytes bytes = new Bytes(this.getCmdCode());
			if (format != null)
				bytes.writeString(format, args);
			return bytes;
		}

	}

	/**
	 * Maps key type names to numeric codes. Several codes are shared: ZMK and KEK use 0x00, PVK,
	 * TPK and TMK use 0x02, MK_AC and MDK use 0x0109, and ZEK and DEK use 0x0A. Every lookup by
	 * value therefore returns the first declared match, so getName(0x02) gives "PVK". Some stored
	 * names use a hyphen where the constant uses an underscore, as MK-SMI does.
	 */
	public enum KeyType {
		ZMK("ZMK", 0x00),

		KEK("KEK", 0x00),

		ZPK("ZPK", 0x01),

		PVK("PVK", 0x02),

		TPK("TPK", 0x02),

		TMK("TMK", 0x02),

		TAK("TAK", 0x03),

		BDK("BDK", 0x09),

		MK_AC("MK_AC", 0x0109),

		MDK("MDK", 0x0109),

		MK_SMI("MK-SMI", 0x0209),

		MK_SMC("MK-SMC", 0x0309),

		CVK("CVK", 0x0402),

		MK_DAK("MK-DAK", 0x0409),

		MK_DN("MK-DN", 0x0509),
		
		ZEK("ZEK", 0x0A),
		
		HMAC("HMAC", 0x010C),

		DEK("DEK", 0x0A),
		
		KMC("KMC", 0x11),
		
		ZAK("ZAK", 0x08),
		
		TEK("TEK", 0x0B),
		
		EDK("EDK", 0x07);
		
		
		private String name;
		private int value;

		KeyType(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		/**
		 * True if any constant carries the value, including values shared by more than one
		 * constant.
		 */
		public static boolean hasValue(int value) {
			for (KeyType t : KeyType.values()) {
				if (t.value == value) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Names are compared upper-cased, so "zmk" matches. The comparison uses the name field,
		 * not the constant, so "MK_SMI" finds nothing while "mk-smi" matches. A null name throws
		 * NullPointerException.
		 */
		public static boolean hasValue(String name) {
			for (KeyType t : KeyType.values()) {
				if (t.name.toUpperCase().equals(name.toUpperCase())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the name of the first constant in declaration order with this value, or null if
		 * none has it.
		 */
		public static String getName(int value) {
			for (KeyType t : KeyType.values()) {
				if (t.value == value) {
					return t.name;
				}
			}
			return null;
		}

		/**
		 * Returns -1 when the name is unknown. ZMK and KEK both map to 0x00, so a result of 0
		 * means a known name, not a missing one.
		 */
		public static int getValue(String name) {
			for (KeyType t : KeyType.values()) {
				if (t.name.toUpperCase().equals(name.toUpperCase())) {
					return t.value;
				}
			}
			return -1;
		}
		
		

		/**
		 * Gives the first matching constant, so getObject(0x00) always returns ZMK, never KEK. An
		 * unknown value gives null.
		 */
		public static KeyType getObject(int value) {
			for (KeyType t : KeyType.values()) {
				if (t.value == value) {
					return t;
				}
			}
			return null;
		}

		/**
		 * Matches names case-insensitively, returns null when nothing matches, and throws
		 * NullPointerException for a null name.
		 */
		public static KeyType getObject(String name) {
			for (KeyType t : KeyType.values()) {
				if (t.name.toUpperCase().equals(name.toUpperCase())) {
					return t;
				}
			}
			return null;
		}
		
	}
	
}
