/*
 * Lists the interface-layer error codes, each pairing a description with an int code; TAException
 * and Logger print a code through its toString.
 */
package cn.torbenia.common;

import cn.torbenia.common.inf.ErrorCodesInf;

/**
 * 接口层错误码
 */
public enum ErrorCodes implements ErrorCodesInf {
	FRMERR_UNKNOWN("未知错误", 0x01000001),
	FRMERR_PARAMETER("参数错误", 0x01000002),
	FRMERR_PARAMETER_NULL("参数为空", 0x01000003),
	FRMERR_PARAMETER_LENGTH("参数长度错误", 0x01000004),
	FRMERR_PARAMETER_VALUE("参数值错误", 0x01000005),
	FRMERR_ALGORITHM_INVALID("算法无效", 0x01000006),
	FRMERR_MEM_NULL("对象为空", 0x01000007),
	FRMERR_UNINITIALIZED("未初始化", 0x01000008);

	private int errorCode;
	private String describe;

	ErrorCodes(String describe, int errorCode) {
		this.describe = describe;
		this.errorCode = errorCode;
	}

	public String toString() {
		// %#X prints the code in hex with a 0X prefix, so FRMERR_PARAMETER_NULL becomes "Error
		// [0X1000003] " followed by its description.
		return String.format("Error [%#X] %s", errorCode, describe);
	}

	public int getCode() {
		return errorCode;
	}

	public String getDescribe() {
		return describe;
	}
}
