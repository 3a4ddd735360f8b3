/*
 * File logger shared by the whole process. configure sets or clears one static log file, and every
 * append method, static or instance, goes through one synchronized writer. That writer opens the
 * file, appends a timestamped line with the level and an optional error code, and closes the file
 * again.
 */
package cn.torbenia.logger;

import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.kits.Forms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志: 由配置 [LOGGER] 的 logsw(ON/OFF) 打开或关闭, 追加写入 logPath 目录下的 hsm.log。
 * 消息按 printf 格式化(仅在有参数时), byte[] 参数以大写十六进制输出; 记录日志从不抛出异常。
 */
public class Logger {

	private static final String FILE_NAME = "hsm.log";

	/**
	 * Null means logging is off; the last configure call decides for every caller.
	 */
	private static volatile File logFile = null;

	/**
	 * 按配置打开或关闭日志: logsw 为 ON 时写入 logPath 目录(不存在则创建), 否则关闭
	 */
	public static synchronized void configure(String logsw, String logPath) {
		// Cleared first, so a switch-off or a directory that cannot be made leaves logging off.
		logFile = null;
		if (!"ON".equalsIgnoreCase(logsw) || logPath == null)
			return;
		File dir = new File(logPath);
		if (dir.isDirectory() || dir.mkdirs())
			logFile = new File(dir, FILE_NAME);
	}

	public static void appendDebug(String format, Object... args) {
		append("DEBUG", null, format, args);
	}

	public static void appendWarn(String format, Object... args) {
		append("WARN", null, format, args);
	}

	public static void appendProperties(String format, Object... args) {
		append("PROPERTIES", null, format, args);
	}

	public static void appendError(String format, Object... args) {
		append("ERROR", null, format, args);
	}

	public static void appendError(ErrorCodesInf code, String format, Object... args) {
		append("ERROR", code, format, args);
	}

	/**
	 * Instance methods only forward to the static ones, so every Logger writes to the same file.
	 */
	public void debug(String format, Object... args) {
		appendDebug(format, args);
	}

	public void error(String format, Object... args) {
		appendError(format, args);
	}

	public void error(ErrorCodesInf code, String format, Object... args) {
		appendError(code, format, args);
	}

	private static synchronized void append(String level, ErrorCodesInf code, String format, Object... args) {
		File file = logFile;
		if (file == null)
			return;
		// The file is opened for each line, so no handle is kept between calls; an IO or format
		// error drops only that line.
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			String text = format;
			if (args != null && args.length > 0) {
				// The copy is changed, not the caller's array; byte[] {0x01, 0xAB} is shown as
				// 01AB.
				Object[] shown = args.clone();
				for (int i = 0; i < shown.length; i++) {
					if (shown[i] instanceof byte[])
						shown[i] = Forms.byteToHexString((byte[]) shown[i]);
				}
				text = String.format(format, shown);
			}
			String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] "
					+ (code == null ? "" : code + " ") + text + System.lineSeparator();
			out.write(line.getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			// 日志失败不影响调用者
		}
	}
}
