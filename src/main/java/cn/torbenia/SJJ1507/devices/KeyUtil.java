/*
 * Provides lookup tables and string formatting for key parameters. keyAlg maps an algorithm flag
 * character to a key length. KeyType maps type names to numeric codes, and several names share one
 * code. getKey turns either a key ciphertext string or an integer key index into a key field.
 * getKeyType accepts a type given as a code or a name and returns a three-character code. Every
 * failed check is logged through Logger and then thrown as a TAException with the same error code
 * and message.
 */
package cn.torbenia.SJJ1507.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Validator;
import cn.torbenia.logger.Logger;

public class KeyUtil {
	/**
	 * 设备文件密钥算法类型
	 */
	public static enum keyAlg {
		/**
		 * Each constant pairs a flag character with a key length, and lookups go by that flag
		 * rather than by constant name; for example, 'Y' gives 24.
		 */
		Z('Z', 8), X('X', 16), U('U', 16), Y('Y', 24), T('T', 24), P('P', 16), R('R', 16), L('L', 16), M('M', 24), N(
				'N', 32);

		private char algFlag;
		private int keyLength;

		keyAlg(char flag, int len) {
			this.algFlag = flag;
			this.keyLength = len;
		}

		/**
		 * 根据标识获取加密算法的密钥长度
		 */
		public static int getKeyLength(char flag) {
			// Scans every constant in turn; an unknown flag such as 'A' returns -1 instead of
			// throwing, so callers must test for it.
			for (keyAlg alg : values()) {
				if (alg.algFlag == flag) {
					return alg.keyLength;
				}
			}
			return -1;
		}
	}

	public static enum KeyType {
		/**
		 * Several constants share a value (ZMK, KEK and ZMK_KEK all hold 0x000), so lookups by
		 * value return whichever of them is declared first.
		 */
		ZMK("ZMK", 0x000), KEK("KEK", 0x000), ZPK("ZPK", 0x001), PVK("PVK", 0x002),
		TPK("TPK", 0x002), TMK("TMK", 0x002), TAK("TAK", 0x003), BDK("BDK", 0x009),
		MK_AC("MK_AC", 0x109), MDK("MDK", 0x109), MK_SMI("MK-SMI", 0x209), MK_SMC("MK-SMC", 0x309), CVK("CVK", 0x402),
		MK_DAK("MK-DAK", 0x409), MK_DN("MK-DN", 0x509), ZEK("ZEK", 0x00A), HMAC("HMAC", 0x10C), DEK("DEK", 0x00A),
		KMC("KMC", 0x011), ZAK("ZAK", 0x008), TEK("TEK", 0x00B), EDK("EDK", 0x007),

		/**
		 * From here on each constant's lookup name is its three-digit code, so a code string such
		 * as "00A" also resolves by name to 0x00A.
		 */
		ZMK_KEK("000",0x000),
		ZPK1("001", 0x001),
		PVK_TPK_TMK("002", 0x002),
		TAK1("003",0x003),
		BDK1("009",0x009),
		MK_AC1_MDK1("109",0x109),
		MK_SMI1("209",0x209),
		MK_SMC1("309",0x309),
		CVK1("402",0x402),
		MK_DAK1("409",0x409),
		MK_DN1("509",0x509),
		ZEK_DEK("00A",0x00A),
		HMAC1("10C", 0x10C), 
		KMC1("011", 0x011),
		ZAK1("008", 0x008), 
		TEK1("00B", 0x00B), 
		EDK1("007", 0x007);

		/**
		 * The lookup name can differ from the constant name: MK_SMI carries "MK-SMI", so string
		 * lookups need the hyphenated form.
		 */
		private String name;// 名字
		private int value;// 值

		private KeyType(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		public static boolean hasValue(int value) {
			for (KeyType keytype : KeyType.values()) {
				if (keytype.value == value) {
					return true;
				}
			}
			return false;
		}

		public static boolean hasValue(String name) {
			if (name == null) {
				return false;
			}
			for (KeyType keytype : KeyType.values()) {
				// Both sides are upper-cased before comparing, so "tak" and "TAK" both match TAK.
				if (keytype.name.toUpperCase().equals(name.toUpperCase())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * 根据KeyType的int值获取指定的KeyType的名
		 */
		public static String getName(int value) throws TAException {
			// With duplicate values the first declared constant wins; for example, 0x002 gives
			// "PVK", never "TPK" or "TMK".
			for (KeyType keytype : KeyType.values()) {
				if (keytype.value == value) {
					return keytype.name;
				}
			}
			// The unknown value is formatted as at least three upper-case hex digits; for example,
			// 0x7FF shows as <7FF>.
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%03X>.", value);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%03X>.", value);
		}

		/**
		 * 根据指定的KeyType的名获取该值
		 */
		public static int getValue(String name) throws TAException {
			// A null name is reported with the null-memory code, unlike an unknown name, which
			// uses the invalid-value code.
			if (name == null) {
				Logger.appendError(ErrorCodes.FRMERR_MEM_NULL, "KeyType name is null.");
				throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "KeyType name is null.");
			}
			for (KeyType keytype : KeyType.values()) {
				if (keytype.name.toUpperCase().equals(name.toUpperCase())) {
					return keytype.value;
				}
			}
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%s>.", name);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%s>.", name);
		}

		/**
		 * 根据KeyType的int值获取指定的KeyType
		 */
		public static KeyType getObject(int value) throws TAException {
			// Follows the same first-match rule as getName(int), so 0x109 returns MK_AC and not
			// MDK.
			for (KeyType keytype : KeyType.values()) {
				if (keytype.value == value) {
					return keytype;
				}
			}
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%03X>.", value);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%03X>.", value);
		}

		/**
		 * 根据指定的KeyType的名获取该KeyType
		 */
		public static KeyType getObject(String name) throws TAException {
			if (name == null) {
				Logger.appendError(ErrorCodes.FRMERR_MEM_NULL, "KeyType name is null.");
				throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "KeyType name is null.");
			}
			for (KeyType keytype : KeyType.values()) {
				if (keytype.name.toUpperCase().equals(name.toUpperCase())) {
					return keytype;
				}
			}
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%s>.", name);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%s>.", name);
		}

	}

	/**
	 * A String is returned unchanged once it passes isKeyCipher. An Integer becomes "K" followed
	 * by the index left-padded to four digits, so 7 gives "K0007". A null key fails both
	 * instanceof tests and ends in the "Invalid of Key." branch.
	 */
	public static final String getKey(Object key) throws TAException {
		if (key instanceof String) {
			if ((key == null) || (key == "")) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "null Valud of Key.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "null Valud of Key.");
			}
			String cipher = (String) key;
			if (!isKeyCipher(cipher)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Formate of KeyCipher Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Formate of KeyCipher Invalid.");
			}
			return cipher;
		} else if (key instanceof Integer) {
			try {
				// Any exception in this block is caught below and rethrown as "Value of Key
				// Invalid.", including the TAException thrown here, so callers never see the
				// KeyIndex message.
				if (!Validator.isNumStr(key + "")) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of KeyIndex Invalid.");
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of KeyIndex Invalid.");
				}
				return "K" + paddingLeft(key + "", "0", 4);
			} catch (Exception e) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Key Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Key Invalid.");
			}
		} else if ((!(key instanceof Integer)) && (!(key instanceof String))) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid of Key.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid of Key.");
		} else {
			return "";
		}
	}

	/**
	 * Follows the same rules as getKey(Object), but the index follows prefix instead of "K",
	 * e.g. (7, "T") gives "T0007".
	 */
	public static final String getKey(Object key, String prefix) throws Exception {
		if (key instanceof String) {
			if ((key == null) || (key == "")) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "null Valud of Key.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "null Valud of Key.");
			}
			String cipher = (String) key;
			if (!isKeyCipher(cipher)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Formate of KeyCipher Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Formate of KeyCipher Invalid.");
			}
			return cipher;
		} else if (key instanceof Integer) {
			try {
				if (!Validator.isNumStr(key + "")) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of KeyIndex Invalid.");
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of KeyIndex Invalid.");
				}
				// The prefix is concatenated as it is, so a null prefix puts the text "null" in
				// front of the digits.
				return prefix + paddingLeft(key + "", "0", 4);
			} catch (Exception e) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Key Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Key Invalid.");
			}
		} else if ((!(key instanceof Integer)) && (!(key instanceof String))) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid of Key.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid of Key.");
		} else {
			return "";
		}
	}

	/**
	 * 左填充
	 */
	public static String paddingLeft(String des, String padchar, int expectedLen) {
		StringBuilder sb = new StringBuilder(des);
		// A null pad string is replaced by "0".
		if ((padchar == null) || (padchar == "")) {
			padchar = "0";
		}
		// Pads only when the shortfall is a non-negative whole multiple of the pad length. For
		// example, ("7", "0", 4) inserts three zeros to give "0007", and ("5", "ab", 5) gives
		// "abab5".
		if (((expectedLen - des.length()) % padchar.length() == 0) && ((expectedLen - des.length()) / padchar.length() >= 0)) {
			while (sb.length() < expectedLen) {
				sb.insert(0, padchar);
			}
			return sb.toString();
		} else {
			return padchar + des;
		}
	}

	/**
	 * 右填充
	 */
	public static String paddingRight(String des, String padchar, int expectedLen) {
		StringBuilder sb = new StringBuilder(des);
		if ((padchar == null) || (padchar == "")) {
			padchar = "0";
		}
		// Uses the same divisibility rule as paddingLeft but appends the padding; for example,
		// ("AB", "F", 4) gives "ABFF".
		if (((expectedLen - des.length()) % padchar.length() == 0) && ((expectedLen - des.length()) / padchar.length() >= 0)) {
			while (sb.length() < expectedLen) {
				sb.append(padchar);
			}
			return sb.toString();
		} else {
			return des + padchar;
		}
	}

	public static final boolean isKeyCipher(String str) {
		// Matches at most one leading word character followed by 16 to 64 hex digits, such as "X"
		// plus 32 hex digits. Because \w also matches hex digits, a plain run of 17 hex digits
		// passes too. A null argument throws NullPointerException.
		return str.matches("^\\w{0,1}[0-9a-fA-F]{16,64}$");
	}

	public static String getKeyType(String keyType) throws TAException {
		// Strings that Validator treats as hex or numeric are taken as codes and padded to three
		// characters. Any other string must be a KeyType lookup name.
		if (Validator.isNullOrEmpty(keyType)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "KeyType Cannot be null");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "KeyType Cannot be null");
		} else if (!Validator.isHexStr(keyType) && !Validator.isNumStr(keyType)) {
			if (!KeyType.hasValue(keyType)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType.");
			} else {
				// A name is converted through its value into lower-case hex. For example, "HMAC"
				// gives 0x10C and then "10c", and "TAK" gives "3", which is padded to "003".
				return paddingLeft(Integer.toHexString(KeyType.getValue(keyType)), "0", 3);
			}
		} else {
			return paddingLeft(keyType, "0", 3);
		}
	}
}
