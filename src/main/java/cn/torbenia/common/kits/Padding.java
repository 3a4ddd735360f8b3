/*
 * Pads byte arrays to a multiple of blockSize and strips the padding again; the unpad methods look
 * only at the data and ignore blockSize.
 */
package cn.torbenia.common.kits;

import java.util.Arrays;

/**
 * 数据填充: PKCS#5/7、ANSI X9.23、ISO 9797-1 方法1(补零)与方法2(0x80 后补零); blockSize 为分组长度
 */
public class Padding {

	public static byte[] PKCS5Padding(byte[] data, int blockSize) {
		// n runs from 1 to blockSize: 13 bytes with block 8 get 03 03 03, and 16 bytes get a full
		// block of 08.
		int n = blockSize - data.length % blockSize;
		byte[] out = Arrays.copyOf(data, data.length + n);
		Arrays.fill(out, data.length, out.length, (byte) n);
		return out;
	}

	public static byte[] PKCS5UnPadding(byte[] data, int blockSize) {
		// Drops as many bytes as the unsigned value of the last byte.
		return Arrays.copyOf(data, data.length - (data[data.length - 1] & 0xFF));
	}

	public static byte[] ANSIX923Padding(byte[] data, int blockSize) {
		// Zeros, then the count in the last byte: 5 bytes with block 8 get 00 00 03.
		int n = blockSize - data.length % blockSize;
		byte[] out = Arrays.copyOf(data, data.length + n);
		out[out.length - 1] = (byte) n;
		return out;
	}

	public static byte[] ANSIX923UnPadding(byte[] data, int blockSize) {
		return PKCS5UnPadding(data, blockSize);
	}

	public static byte[] ISO9797PaddingMethod1(byte[] data, int blockSize) {
		int n = data.length % blockSize;
		// Aligned non-empty input is returned as a copy; empty input becomes one zero block.
		if (n == 0 && data.length > 0)
			return data.clone();
		return Arrays.copyOf(data, data.length + blockSize - n);
	}

	public static byte[] ISO9797UnPaddingMethod1(byte[] data, int blockSize) {
		int end = data.length;
		// Every trailing zero byte is removed.
		while (end > 0 && data[end - 1] == 0)
			end--;
		return Arrays.copyOf(data, end);
	}

	public static byte[] ISO9797PaddingMethod2(byte[] data, int blockSize) {
		// Always adds 1 to blockSize bytes: 8 bytes with block 8 become 16, with 0x80 at index 8.
		byte[] out = Arrays.copyOf(data, data.length + blockSize - data.length % blockSize);
		out[data.length] = (byte) 0x80;
		return out;
	}

	public static byte[] ISO9797UnPaddingMethod2(byte[] data, int blockSize) {
		int end = data.length - 1;
		// Cuts before the last nonzero byte, which is the 0x80 marker in padded input.
		while (end > 0 && data[end] == 0)
			end--;
		return Arrays.copyOf(data, end);
	}
}
