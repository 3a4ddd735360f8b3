/*
 * Exception for interface errors; it can carry an error code whose text prefixes the message.
 */
package cn.torbenia.exceptions;

import cn.torbenia.common.inf.ErrorCodesInf;

/**
 * 接口异常: 消息按 printf 格式化(仅在有参数时), 可带错误码
 */
public class TAException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCodesInf errorCode;

	public TAException(String format, Object... args) {
		// A message without arguments is used as given, so text containing '%' is not parsed as a
		// format.
		super(format(format, args));
		this.errorCode = null;
	}

	public TAException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = null;
	}

	public TAException(ErrorCodesInf code, String format, Object... args) {
		// The message starts with the code's text, for example "Error [0X1000003] " followed by
		// its description.
		super(code + " " + format(format, args));
		this.errorCode = code;
	}

	public ErrorCodesInf getErrorCode() {
		return errorCode;
	}

	private static String format(String format, Object... args) {
		if (args == null || args.length == 0 || format == null)
			return format;
		return String.format(format, args);
	}
}
