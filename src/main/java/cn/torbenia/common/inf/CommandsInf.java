/*
 * Declares how a device command is packed into a Bytes buffer, either from byte arrays or from a
 * format string with arguments.
 */
package cn.torbenia.common.inf;

import cn.torbenia.kits.structures.Bytes;

/**
 * 设备指令接口: 指令码后接参数
 */
public interface CommandsInf {

	Bytes packageBuffer(byte[]... parameters);

	Bytes packageBuffer(String format, Object... args);
}
