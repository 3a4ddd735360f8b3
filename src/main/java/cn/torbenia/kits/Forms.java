/*
 * Converts between ints and big-endian bytes, between bytes and uppercase hex, and between an SM2
 * public key's X and Y coordinates and its DER encoding.
 */
package cn.torbenia.kits;

import cn.torbenia.exceptions.TAException;

import java.util.Arrays;

/**
 * 数据格式转换: 整数与大端字节、十六进制字符串、ECC 公钥 DER
 */
public class Forms {

	/** SM2 公钥 SubjectPublicKeyInfo DER 头, 其后为 X 与 Y */
	private static final String SM2_PUBLIC_KEY_HEAD = "3059301306072A8648CE3D020106082A811CCF5501822D03420004";

	/**
	 * Keeps the low 16 bits: 0x12345 gives 23 45.
	 */
	public static byte[] bytes_Bits16(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] bytes_Bits32(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static byte[] bytes_bits32(int value) {
		return bytes_Bits32(value);
	}

	/**
	 * Reads at most the first four bytes as big-endian: {01, 00} gives 256, and an empty array
	 * gives 0.
	 */
	public static int integer_bits32(byte[] data) {
		int value = 0;
		for (int i = 0; i < data.length && i < 4; i++)
			value = (value << 8) | (data[i] & 0xFF);
		return value;
	}

	public static int integer_Bits16(byte[] data) {
		return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
	}

	/**
	 * 整数的最短大端字节, 如 65537 为 01 00 01
	 */
	public static byte[] int2bytes(int value) {
		// Zero gives the single byte 00 because the scan stops at the last byte; negative values
		// keep all four bytes.
		byte[] bytes = bytes_Bits32(value);
		int i = 0;
		while (i < 3 && bytes[i] == 0)
			i++;
		return Arrays.copyOfRange(bytes, i, 4);
	}

	public static String byteToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	public static byte[] hexStringToByte(String hex) {
		// An odd final character is ignored; non-hex characters throw NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	public static byte[] hexStringToByteArray(String hex) {
		return hexStringToByte(hex);
	}

	public static byte[] eccPublicKeyDerEncod(byte[] x, byte[] y) {
		// Prepends the fixed DER header in hex to X and Y, so the result is the header bytes
		// followed by the raw coordinates.
		return hexStringToByte(SM2_PUBLIC_KEY_HEAD + byteToHexString(x) + byteToHexString(y));
	}

	/**
	 * 公钥 DER 解码为 X||Y: DER 末尾的 04 点之后的坐标
	 */
	public static byte[] parseEccPublicKeyDer(byte[] der) throws TAException {
		// Accepts any DER whose 65th byte from the end is 04 and returns the 64 bytes that follow
		// it.
		if (der == null || der.length < 65 || der[der.length - 65] != 0x04)
			throw new TAException("ECC public key DER invalid.");
		return Arrays.copyOfRange(der, der.length - 64, der.length);
	}
}
