/*
 * Byte buffer that appends big-endian writes at the end and reads from a separate cursor, so a
 * reply can be parsed field by field once it has been filled.
 */
package cn.torbenia.kits.structures;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 字节缓冲: 写入追加在末尾(大端), 读取从游标处开始
 */
public class Bytes {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Read cursor; writes never move it, so bytes appended later become readable.
	 */
	private int offset = 0;

	public Bytes() {
	}

	public Bytes(byte[] data) {
		writeBytes(data);
	}

	public void writeBytes(byte[] data) {
		buffer.write(data, 0, data.length);
	}

	public void appendBuffer(byte[] data) {
		writeBytes(data);
	}

	public void write32Bit(int value) {
		writeBytes(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	public void write16Bit(int value) {
		writeBytes(new byte[] { (byte) (value >> 8), (byte) value });
	}

	/**
	 * 写入格式化后的文本; 无参数时原样写入
	 */
	public void writeString(String format, Object... args) {
		// Text is encoded with the platform default charset.
		String text = (args == null || args.length == 0) ? format : String.format(format, args);
		writeBytes(text.getBytes());
	}

	public byte[] getBytes() {
		return buffer.toByteArray();
	}

	/**
	 * Not checked here; a bad offset fails only on the next read.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int remainLength() {
		return buffer.size() - offset;
	}

	public byte ReadByte() {
		return ReadByteArray(1)[0];
	}

	public int Read16Bits() {
		byte[] b = ReadByteArray(2);
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	public int Read32Bits() {
		byte[] b = ReadByteArray(4);
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public byte[] ReadByteArray(int length) {
		// Each read copies the whole buffer; if too few bytes remain it throws before the cursor
		// moves.
		byte[] data = buffer.toByteArray();
		if (length < 0 || offset + length > data.length)
			throw new ArrayIndexOutOfBoundsException("Read " + length + " bytes at " + offset + " of " + data.length);
		offset += length;
		return Arrays.copyOfRange(data, offset - length, offset);
	}

	/**
	 * 读取剩余的全部字节, 不读长度域
	 */
	public byte[] ReadByteArray() {
		return ReadByteArray(remainLength());
	}

	public String ReadString(int length) {
		return new String(ReadByteArray(length));
	}

	/**
	 * 读取 length 位十进制数字文本
	 */
	public int ReadInteger(int length) {
		// Surrounding spaces are trimmed, so "0042" and " 42" both read as 42; any other text
		// throws NumberFormatException.
		return Integer.parseInt(ReadString(length).trim());
	}

	/**
	 * 游标处 DER 元素的总长度(标签、长度域与内容), 游标不动
	 */
	public int calcDerBuffLength() {
		byte[] data = buffer.toByteArray();
		// Short form: 30 59 gives 2 + 0x59 = 91 bytes. Long form: 30 82 01 0A gives 2 + 2 + 266 =
		// 270 bytes.
		int first = data[offset + 1] & 0xFF;
		if (first < 0x80)
			return 2 + first;
		int n = first & 0x7F;
		int len = 0;
		for (int i = 0; i < n; i++)
			len = (len << 8) | (data[offset + 2 + i] & 0xFF);
		return 2 + n + len;
	}
}
