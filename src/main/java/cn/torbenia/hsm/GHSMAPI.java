/*
 * Exposes the operations of a hardware security module through one class that holds a HardLib
 * handle and mostly forwards calls to it. Each getInstance call either formats or takes a
 * configuration string, builds a new HardLib-backed instance and stores it in the static hsm
 * field, which updateConfigure and the file-encryption tasks read. Many methods accept a key as an
 * Integer storage index or a byte[] ciphertext, turn it into the index-and-cipher pair the device
 * commands expect, replace null optional arrays with empty ones and fill in fixed selector values.
 * A few methods chain several calls: client-chained block encryption of large arrays, batch
 * padding and splitting of many small values into 8192-byte device requests, GCM and CCM
 * init-update-final sequences, and file encryption that splits a file into slices for worker
 * tasks, with _check variants that run the reverse operation and compare SHA-256 digests.
 */
package cn.torbenia.hsm;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import cn.torbenia.SJJ1507.devices.HardLib;
import cn.torbenia.SJJ1507.devices.RasKeyUtils;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.Util.FileUtils;
import cn.torbenia.hsm.entity.SplitInfo;
import cn.torbenia.hsm.entity.ThreadDecOfBigData;
import cn.torbenia.hsm.entity.ThreadEncOfBigData;
import cn.torbenia.kits.Forms;
import cn.torbenia.common.kits.Padding;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.ConfigurationException;

/**
 * Instances come only from the static getInstance methods, since every constructor is private;
 * each instance owns one HardLib handle and every cryptographic method goes through it.
 */
public class GHSMAPI {
	
	/**
	 * Most recently created instance. Every getInstance call replaces it and updateConfigure reads
	 * it. The file-thread methods pass it, not this, to their worker tasks, so those tasks use
	 * whichever instance was built last.
	 */
	private static GHSMAPI hsm = null;
	/**
	 * Device handle set once by the constructor; instance methods delegate to it, and finalize
	 * passes its own finalize call on to it.
	 */
	private HardLib hardLib = null;

	/**
	 * Serialises the logger settings and host list into the bracketed key=value string that
	 * HardLib.getInstance parses. For one host the result has the shape
	 * {[LOGGER];logsw=..;logPath=..;[HOST 1];hsmModel=..;host=..;linkNum=..;port=..;timeout=..;}.
	 * An empty host list yields only the logger section.
	 */
	private GHSMAPI(List<Host> hosts, LogConfig logConfig)
			throws ConfigurationException, TAException {
		StringBuffer sb = new StringBuffer();
		sb.append("{[LOGGER];logsw=");
		sb.append(logConfig.getLogsw());
		sb.append(";logPath=");
		sb.append(logConfig.getLogPath());
		sb.append(";");
		// Hosts keep their list order and are numbered from 1, so the first entry becomes [HOST
		// 1]; reordering the list changes which host each number names.
		for (int i = 0; i < hosts.size(); i++) {
			sb.append("[HOST ");
			sb.append(i + 1);
			sb.append("];hsmModel=");
			sb.append(hosts.get(i).getHsmModel());
			sb.append(";host=");
			sb.append(hosts.get(i).getHost());
			sb.append(";linkNum=");
			sb.append(hosts.get(i).getLinkNum());
			sb.append(";port=");
			sb.append(hosts.get(i).getPort());
			sb.append(";timeout=");
			sb.append(hosts.get(i).getTimeout());
			sb.append(";");
		}
		sb.append("}");
		hardLib = HardLib.getInstance(sb.toString());
	}

	/**
	 * Builds the same string as the two-argument constructor. A host with a non-empty
	 * socketProtocol also gets that protocol and a [TLS] section naming its keystore file, and pwd
	 * is handed to HardLib along with the string.
	 */
	private GHSMAPI(List<Host> hosts, LogConfig logConfig, String pwd)
			throws ConfigurationException, TAException {
		StringBuffer sb = new StringBuffer();
		sb.append("{[LOGGER];logsw=");
		sb.append(logConfig.getLogsw());
		sb.append(";logPath=");
		sb.append(logConfig.getLogPath());
		sb.append(";");
		for (int i = 0; i < hosts.size(); i++) {
			sb.append("[HOST ");
			sb.append(i + 1);
			sb.append("];hsmModel=");
			sb.append(hosts.get(i).getHsmModel());
			sb.append(";host=");
			sb.append(hosts.get(i).getHost());
			sb.append(";linkNum=");
			sb.append(hosts.get(i).getLinkNum());
			sb.append(";port=");
			sb.append(hosts.get(i).getPort());
			sb.append(";timeout=");
			sb.append(hosts.get(i).getTimeout());
			// Null and empty protocol both leave the host as a plain entry; only in that case is
			// getKeystorefile not called.
			if (hosts.get(i).getSocketProtocol() != null && !"".equals(hosts.get(i).getSocketProtocol())) {
				sb.append(";socketProtocol=");
				sb.append(hosts.get(i).getSocketProtocol());
				sb.append(";[TLS];keystorefile=");
				sb.append(hosts.get(i).getKeystorefile());
			}
			sb.append(";");
		}
		sb.append("}");
		hardLib = HardLib.getInstance(sb.toString(),pwd);
	}

	/**
	 * Takes a ready-made configuration string in the same format the list-based constructors
	 * build.
	 */
	private GHSMAPI(String config) throws TAException,
			ConfigurationException {
		hardLib = HardLib.getInstance(config);
	}
	
	private GHSMAPI(String config, String pwd) throws TAException,
			ConfigurationException {
		hardLib = HardLib.getInstance(config, pwd);
	}

	/**
	 * Not a cached singleton: each call builds a new instance and device handle and overwrites
	 * hsm. The class-level lock only keeps concurrent calls from interleaving the construction and
	 * the assignment.
	 */
	public static synchronized GHSMAPI getInstance(List<Host> hosts,
			LogConfig logConfig) throws ConfigurationException, TAException {
		
		hsm = new GHSMAPI(hosts, logConfig);
		Logger.appendProperties("GHSMAPI-2.3.0.M", new Object[0]);
		return hsm;
		
	}

	/**
	 * Variant that carries pwd through to HardLib; hosts with a socketProtocol get the TLS section
	 * described at the matching constructor.
	 */
	public static synchronized GHSMAPI getInstance(List<Host> hosts,
			LogConfig logConfig, String pwd) throws ConfigurationException,
			TAException {
		hsm = new GHSMAPI(hosts, logConfig, pwd);
		Logger.appendProperties("GHSMAPI-2.3.0.M", new Object[0]);
		return hsm;
	}
	
	/**
	 * Builds from a raw configuration string plus pwd; like every overload it replaces hsm.
	 */
	public static synchronized GHSMAPI getInstance(String config, String pwd)
			throws TAException, ConfigurationException {
		hsm = new GHSMAPI(config, pwd);
		Logger.appendProperties("GHSMAPI-2.3.0.M", new Object[0]);
		return hsm;
	}

	public static synchronized GHSMAPI getInstance(String config)
			throws ConfigurationException, TAException {
		hsm = new GHSMAPI(config);
		Logger.appendProperties("GHSMAPI-2.3.0.M", new Object[0]);
		return hsm;
	}

	/**
	 * Applies a new configuration to the device handle of the most recently created instance.
	 * Before any getInstance call there is no such instance, so it throws.
	 */
	public static synchronized boolean updateConfigure(String config) throws TAException {
		if (hsm != null) {
			return hsm.hardLib.updateConfigure(config);
		}
		throw new TAException("GVSM is not initialized !!!");
	}

	/**
	 * Passes finalization on to the device handle. Any Throwable, checked or not, is rethrown
	 * through sneakyThrow, because this finalize declares no exception.
	 */
	@Override
	public void finalize() {
		try {
			hardLib.finalize();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Device-generated symmetric key for keyType. generateSymmKey sends element 0 as cipherByLMK
	 * and element 1 as keyCV to importSymmKey, and enveopEnc uses element 0 as the data key.
	 */
	public ArrayList<byte[]> genSymmKey(int keyType) throws TAException {
		return hardLib.generateSesionKey(keyType);
	}

	/**
	 * The protecting key arrives as an Integer storage index or a byte[] ciphertext; the unused
	 * one stays 0 or null, and any other type is rejected. A null proKeyAlg becomes 0. The fixed 4
	 * and the IV and AAD lengths computed below go to the key-generation command with the caller's
	 * values.
	 */
	public ArrayList<byte[]> proGenSymmKey(Object proKey, Integer proKeyAlg, byte[] proKeyCV, int destKeyAlg,
			byte[] destKeyIV, int encDerivedAlg, byte[] encDerivedIV, byte[] encDerivedADD) throws TAException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		int GCMIVLength = 0;
		byte[] GCMIV = null;
		byte[] AAD = null;
		int AADLength = 0;
		// Only algorithm codes 1 and 6 carry an IV, and only 6 also carries AAD. With code 6 both
		// arrays must be non-null because their lengths are read; with 1 only the IV must be. Any
		// other code sends two empty arrays with length 0, whatever the caller passed.
		if (encDerivedAlg == 1 || encDerivedAlg == 6) {
			GCMIV = encDerivedIV;
			GCMIVLength = GCMIV.length;
		} else {
			GCMIV = new byte[0];
		}
		if (encDerivedAlg == 6) {
			AAD = encDerivedADD;
			AADLength = encDerivedADD.length;
		} else {
			AAD = new byte[0];
		}
		return hardLib.Cmd_Generate_session_key_KEK(proKeyIndex, (proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher,
				proKeyCV, destKeyAlg, 4, destKeyIV, encDerivedAlg, GCMIVLength, GCMIV, AADLength, AAD);

	}

	/**
	 * Forwards to HardLib.encrypt, which takes encFlag first and key second, unlike this method's
	 * parameter order.
	 */
	public byte[] symmKeyDataEnc(Object key, int encFlag, int keyType, int algFlag, byte[] inData, byte[] IV)
			throws TAException {
		return hardLib.encrypt(encFlag, key, keyType, algFlag, inData, IV);
	}

	/**
	 * Encrypts inData (direction flag 1) with a session key that the device first unwraps under
	 * the protecting key. proKeyEncIV and encIV must be non-null because their lengths are read
	 * directly. ADD and tag arrays may be null only when their algorithm or mode is not 6; they
	 * are then sent empty. The encryption tag slot is null here, while proKeyDecData passes the
	 * caller's tags.
	 */
	public ArrayList<byte[]> proKeyEncData(Object proKey, Integer proKeyAlg, byte[] proKeyCV, byte[] sessionKeyCipher,
			byte[] sessionKeyIV, byte[] sessionKeyMAC, int proKeyEncAlg, byte[] proKeyEncIV, byte[] proKeyEncADD,
			byte[] proKeyEncTags, int sessionKeyAlg, int sessionKeyDisperseLevel, Integer sessionKeyDisperseAlg,
			byte[] sessionKeyDisperseFactor, int subKeyType, int encryptionMode, byte[] inData,
			byte[] encIV, byte[] encADD) throws TAException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		// Algorithm or mode 6 needs real AAD and tags, so nulls are replaced only outside that
		// case; a null with 6 reaches the device as null.
		if (proKeyEncAlg != 6 && null == proKeyEncADD) {
			proKeyEncADD = new byte[0];
		}
		if (proKeyEncAlg != 6 && null == proKeyEncTags) {
			proKeyEncTags = new byte[0];
		}
		if (encryptionMode != 6 && null == encADD) {
			encADD = new byte[0];
		}
		return hardLib.Cmd_Import_KEK_session_key_encryption_and_decryption_GCM(proKeyIndex,
				(proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher, proKeyCV, 4,
				sessionKeyCipher, sessionKeyIV, sessionKeyMAC, proKeyEncAlg, proKeyEncIV.length, proKeyEncIV, proKeyEncADD,
				proKeyEncTags, sessionKeyAlg, sessionKeyDisperseLevel,
				(sessionKeyDisperseAlg == null ? 0 : sessionKeyDisperseAlg), sessionKeyDisperseFactor, subKeyType, 1,
				encryptionMode, inData, 4, encIV.length, encIV, encADD, null);

	}

	public byte[] generalDataDec(Object decKey, int decAlg, int decKeyType, int decKeyAlg, byte[] inData, byte[] decIV)
			throws TAException {
		return hardLib.decrypt(decAlg, decKey, decKeyType, decKeyAlg, inData, decIV);
	}

	/**
	 * Decryption twin of proKeyEncData: the same device command with direction flag 0 and the
	 * caller's encTags, returning only the first list element. Unlike the encrypt path, a null
	 * proKeyEncIV is accepted here for algorithms other than 1 and 6 and is sent as an empty
	 * array.
	 */
	public byte[] proKeyDecData(Object proKey, Integer proKeyAlg, byte[] proKeyCV, byte[] sessionKeyCipher,
			byte[] sessionKeyIV, byte[] sessionKeyMAC, int proKeyEncAlg, byte[] proKeyEncIV, byte[] proKeyEncADD,
			byte[] proKeyEncTags, int sessionKeyAlg, int sessionKeyDisperseLevel, Integer sessionKeyDisperseAlg,
			byte[] sessionKeyDisperseFactor, int subKeyType, int encryptionMode, byte[] inData,
			byte[] encIV, byte[] encADD, byte[] encTags) throws TAException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		// Algorithms 1 and 6 need a real IV; for every other algorithm a null becomes empty so its
		// length of 0 can be taken.
		if (proKeyEncAlg != 1 && proKeyEncAlg != 6 && null == proKeyEncIV) {
			proKeyEncIV = new byte[0];
		}
		if (proKeyEncAlg != 6 && null == proKeyEncADD) {
			proKeyEncADD = new byte[0];
		}
		if (proKeyEncAlg != 6 && null == proKeyEncTags) {
			proKeyEncTags = new byte[0];
		}
		if (encryptionMode != 6 && null == encADD) {
			encADD = new byte[0];
		}
		ArrayList<byte[]> bytes = hardLib.Cmd_Import_KEK_session_key_encryption_and_decryption_GCM(proKeyIndex,
				(proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher, proKeyCV, 4,
				sessionKeyCipher, sessionKeyIV, sessionKeyMAC, proKeyEncAlg, proKeyEncIV.length, proKeyEncIV, proKeyEncADD,
				proKeyEncTags, sessionKeyAlg, sessionKeyDisperseLevel,
				(sessionKeyDisperseAlg == null ? 0 : sessionKeyDisperseAlg), sessionKeyDisperseFactor, subKeyType, 0,
				encryptionMode, inData, 4, encIV.length, encIV, encADD, encTags);
		// Only element 0 of the device result is returned; any further elements are dropped.
		return bytes.get(0);
	}

	/**
	 * Same command as RSAConversionEncryption but with 0 in the slot where that method passes 1.
	 * sourceDecodeIV must be non-null here because its length is read without a check.
	 */
	@Deprecated
	public ArrayList<byte[]> symmetryConversionEncryption(int sourceKEkIndex, int sourceKEkCiphertextAlg,
			byte[] sourceKEkCiphertext, byte[] sourceKEkCiphertextMAC, int sourceAlg, byte[] sourceCiphertext,
			byte[] sourceIV, byte[] sourceMAC, int sourceDecodeAlg, byte[] sourceDecodeIV, byte[] sourceDecodeAttestation,
			byte[] sourceDecodeTags, int purposeKEkIndex, int purposeKEkAlg, byte[] purposeKEkCiphertext,
			byte[] purposeKEkMac, byte[] purposeKEkIv, int purposeKEkEncryptionAlg,
			byte[] purposeKEkEncryptionIv, byte[] purposeKEkEncryptionAAD) throws TAException {
		return hardLib.Cmd_CMK_Cipher_text_conversionEx(sourceKEkIndex, sourceKEkCiphertextAlg,
				sourceKEkCiphertext, sourceKEkCiphertextMAC, sourceAlg, sourceCiphertext, sourceIV, sourceMAC,
				sourceDecodeAlg, 0, sourceDecodeIV.length, sourceDecodeIV, sourceDecodeAttestation,
				sourceDecodeTags, purposeKEkIndex, purposeKEkAlg, purposeKEkCiphertext, purposeKEkMac,
				purposeKEkIv, purposeKEkEncryptionAlg, purposeKEkEncryptionIv, purposeKEkEncryptionAAD);
	}

	/**
	 * Request size for bigDataEnc and bigDataDec. As a public static field it is shared by every
	 * instance, and those methods read it again on each loop pass.
	 */
	public static int maxBlockSize = 1024 * 4;

	/**
	 * Encrypts large input in device requests of maxBlockSize bytes and carries the chaining value
	 * between requests on the client. The second '/'-separated part of pattern must name ECB, CBC,
	 * CFB or OFB; anything else is logged and rejected. Each request before the last uses the
	 * NOPadding form, and the last uses pattern as given, so padding is applied once at the end.
	 * Example with 10000 bytes and the default size: requests of 4096, 4096 and 1808 bytes.
	 */
	public byte[] bigDataEnc(byte[] sessionKey, String pattern, byte[] inData, byte[] IV) throws TAException {
		byte[] inBlock = null;
		byte[] outBlock = null;
		byte[] initVector = new byte[0];
		// A null IV means an empty chaining value, which suits ECB. A caller's array is used
		// directly, not copied, so CBC, CFB and OFB chaining writes into it whenever more than one
		// request is made.
		if (IV != null) {
			initVector = IV;
		}
		int offset = 0;
		// The first block is the whole input when it fits, otherwise exactly maxBlockSize bytes.
		if (maxBlockSize < inData.length) {
			inBlock = new byte[maxBlockSize];
		} else {
			inBlock = new byte[inData.length];
		}

		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		// Room for the full input, one IV and 16 more bytes, enough for the padding the final
		// request may add; the result is trimmed below to the bytes actually written.
		byte[] outData = new byte[inData.length + initVector.length + 16];

		String[] params = pattern.split("/");

		int algType = -1;
		if (params[1].equalsIgnoreCase("ECB")) {
			algType = 0;
		} else if (params[1].equalsIgnoreCase("CBC")) {
			algType = 1;
		} else if (params[1].equalsIgnoreCase("CFB")) {
			algType = 2;
		} else if (params[1].equalsIgnoreCase("OFB")) {
			algType = 3;
		} else {
			Logger.appendError("pattern=<%s> not supported", new Object[] { pattern });
			throw new TAException("pattern=<%s> not supported", new Object[] { pattern });
		}

		// Strictly greater, so between 1 and maxBlockSize bytes are left for the final, padded
		// request. For 8192 bytes of input: one 4096-byte request here, then the last 4096 bytes
		// go to the final request.
		while (inData.length - offset > maxBlockSize) {
			if (algType != 4) {
				// Middle requests force NOPadding so each returns exactly as many bytes as it
				// received, which keeps offset aligned between input and output.
				outBlock = hardLib.encryptBySessionKey(sessionKey, params[0] + "/" + params[1] + "/NOPadding", inBlock,
						initVector);
			}

			switch (algType) {
			case 1:
			case 2:
				// CBC and CFB continue from the last IV-length bytes of the ciphertext just
				// produced.
				System.arraycopy(outBlock, outBlock.length - initVector.length, initVector, 0, initVector.length);
				break;
			case 3:
				// For OFB the next value is the XOR of the last IV-length bytes of plaintext and
				// ciphertext, which gives back the keystream block; control then reaches default,
				// which adds nothing.
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++) {
					initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xFF);
				}
			default:
				break;
			}

			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;

			// Only the tail shrinks the buffer; while a full block still remains, the same array
			// is refilled.
			if (maxBlockSize > inData.length - offset) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);

		} // end while

		if (algType != 4) {
			// The final request uses the caller's full pattern, including its padding part.
			outBlock = hardLib.encryptBySessionKey(sessionKey, pattern, inBlock, initVector);
		}

		System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
		offset += outBlock.length;

		byte[] ret = new byte[offset];
		System.arraycopy(outData, 0, ret, 0, offset);
		
		return ret;
	}

	/**
	 * Decrypts in maxBlockSize requests, mirroring bigDataEnc: the same mode check, NOPadding on
	 * every request but the last, and client-side chaining. The final request uses pattern as
	 * given, so its output may be shorter than its input once padding is removed, and the result
	 * is trimmed to the bytes produced.
	 */
	public byte[] bigDataDec(byte[] sessionKey, String pattern, byte[] inData, byte[] IV) throws TAException {
		byte[] inBlock = null;
		byte[] outBlock = null;
		byte[] initVector = new byte[0];
		if (IV != null) {
			initVector = IV;
		}
		int offset = 0;
		if (maxBlockSize < inData.length) {
			inBlock = new byte[maxBlockSize];
		} else {
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);

		byte[] outData = new byte[inData.length + initVector.length + 16];

		String[] params = pattern.split("/");

		int algType = -1;
		if (params[1].equalsIgnoreCase("ECB")) {
			algType = 0;
		} else if (params[1].equalsIgnoreCase("CBC")) {
			algType = 1;
		} else if (params[1].equalsIgnoreCase("CFB")) {
			algType = 2;
		} else if (params[1].equalsIgnoreCase("OFB")) {
			algType = 3;
		} else {
			Logger.appendError("pattern=<%s> not supported", new Object[] { pattern });
			throw new TAException("pattern=<%s> not supported", new Object[] { pattern });
		}

		while (inData.length - offset > maxBlockSize) {
			if (algType != 4) {
				outBlock = hardLib.decryptBySessionKey(sessionKey, params[0] + "/" + params[1] + "/NOPadding", inBlock,
						initVector);
			}
			switch (algType) {
			case 1:
				// For CBC and CFB decryption the next chaining value is ciphertext, which here is
				// the input block, not the output.
				System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
				break;
			case 2:
				System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
				break;
			case 3:
				// OFB takes the XOR of the input and output tails, the same keystream value that
				// the encrypt side computes.
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++) {
					initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xFF);

				}
			default:
				break;
			}

			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;

			if (maxBlockSize > inData.length - offset) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);

		} // end while

		if (algType != 4) {
			outBlock = hardLib.decryptBySessionKey(sessionKey, pattern, inBlock, initVector);
		}

		if (outBlock != null) {
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
		}
		
		byte[] ret = new byte[offset];
		System.arraycopy(outData, 0, ret, 0, offset);
		
		return ret;
	}

	/**
	 * Forwards keyIndex and key together; which of them the device uses is decided inside HardLib.
	 */
	public byte[] calMac(int MACalgorithm, int keyIndex, int keyType, byte[] key, int encAlgorithm, byte[] data,
			byte[] IV) throws TAException {
		return hardLib.CalculateMAC(MACalgorithm, keyIndex, keyType, key, encAlgorithm, data, IV);
	}

	/**
	 * Recomputes the MAC over data with the same parameters and compares whole arrays, so a mac of
	 * a different length gives false rather than an exception.
	 */
	public boolean verifyMAC(int MACalgorithm, int keyIndex, int keyType, byte[] key, int encAlgorithm, byte[] data,
			byte[] IV, byte[] mac) throws TAException {
		byte[] rmac = hardLib.CalculateMAC(MACalgorithm, keyIndex, keyType, key, encAlgorithm, data, IV);
		return Arrays.equals(mac, rmac);
	}
	
	
	public ArrayList<byte[]> hmac(int hashMode, int keyIndex, int keyType, byte[] key, byte[] chainingVector,
			byte[] data) throws TAException {
		return hardLib.Hmac(hashMode, keyIndex, keyType, key, chainingVector, data);
	}

	/**
	 * Generates an RSA pair under the LMK (selector 1) and returns two elements: the public key
	 * built by RasKeyUtils.encodeRsaPublicKey from the first two device elements, then the third
	 * device element unchanged. The four-argument generateRSAKey imports that second element.
	 */
	public ArrayList<byte[]> genRSAKey(int rsaModulusLen, int rsaExponent) throws TAException, IOException {
		ArrayList<byte[]> bytes = hardLib
				.Cmd_Generate_asymmetric_session_key_LMK(1, rsaModulusLen, rsaExponent);
		byte[] publicKeyDer = RasKeyUtils.encodeRsaPublicKey(bytes.get(0), bytes.get(1));
		ArrayList<byte[]> result = new ArrayList<>();
		result.add(publicKeyDer);
		result.add(bytes.get(2));
		return result;
	}

	/**
	 * Generates an RSA pair protected by a caller-chosen key. Returns the encoded public key
	 * followed by device elements 2, 3 and 4, plus element 5 only when proKeyEncMode is 6, so
	 * callers get four or five entries. proKeyEncAAD must be non-null because its length is read
	 * unguarded; modes 1 and 6 also need a non-null proKeyEncIV.
	 */
	public ArrayList<byte[]> proGenRSAKey(Object proKey, Integer proKeyAlg, byte[] proKeyCV, int rsaModulusLen,
			int rsaExponent, byte[] rsaIV4MAC, int proKeyEncMode, byte[] proKeyEncIV, byte[] proKeyEncAAD)
			throws TAException, IOException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		// Only modes 1 and 6 require an IV; for the others a null IV becomes empty so that its
		// length can be taken.
		if (proKeyEncMode != 1 && proKeyEncMode != 6 && null == proKeyEncIV) {
			proKeyEncIV = new byte[0];
		}
		if (proKeyEncMode != 6 && null == proKeyEncAAD) {
			proKeyEncAAD = new byte[0];
		}
		ArrayList<byte[]> bytes = hardLib
				.Cmd_Generate_asymmetric_session_key_KEK(proKeyIndex, (proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher,
						proKeyCV, 1, rsaModulusLen, rsaExponent, 4,
						rsaIV4MAC, proKeyEncMode, proKeyEncIV.length , proKeyEncIV, proKeyEncAAD.length, proKeyEncAAD);
		byte[] publicKeyDer = RasKeyUtils.encodeRsaPublicKey(bytes.get(0), bytes.get(1));
		ArrayList<byte[]> result = new ArrayList<>();
		result.add(publicKeyDer);
		result.add(bytes.get(2));
		result.add(bytes.get(3));
		result.add(bytes.get(4));
		// Mode 6 yields one extra device element, appended last.
		if (proKeyEncMode == 6) {
			result.add(bytes.get(5));
		}
		return result;
	}

	/**
	 * An Integer key signs with the stored key at that index and a null cipher; a byte[] key signs
	 * with that ciphertext and index 0. Null MGF or MGFAlg become 0 before the call.
	 */
	public byte[] RSAPriKeySign(Object priKey, int paddingMode, int hashAlg, Integer MGF, Integer MGFAlg,
			int saltLen, byte[] inData) throws TAException {
		int proKeyIndex = 0;
		byte[] privateKey = null;
		if (priKey instanceof Integer) {
			proKeyIndex = (int) priKey;
		} else if (priKey instanceof byte[]) {
			privateKey = (byte[]) priKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		return hardLib.RSApriSign(paddingMode, hashAlg, MGF == null ? 0 : MGF, MGFAlg == null ? 0 : MGFAlg, saltLen,
				inData, proKeyIndex, privateKey);
	}

	/**
	 * A byte[] key is parsed with RasKeyUtils.loadDerRsaPublicKey and its first two parts are
	 * sent; an Integer key sends the index with two empty arrays. A parse failure becomes a
	 * TAException.
	 */
	public boolean RSAPubVerify(Object pubKey, int paddingMode, int hashAlg, Integer MGF, Integer MGFHashAlg,
			int saltLen, byte[] sign, byte[] data) throws TAException {
		ArrayList<byte[]> bytes = null;
		int proKeyIndex = 0;
		byte[] publicKey = null;
		if (pubKey instanceof Integer) {
			proKeyIndex = (int) pubKey;
		} else if (pubKey instanceof byte[]) {
			publicKey = (byte[]) pubKey;
			try {
				bytes = RasKeyUtils.loadDerRsaPublicKey(publicKey);
			} catch (IOException e) {
				throw new TAException("公钥DER编码解析失败！");
			}
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		return hardLib.RSApubvliaSign(paddingMode, hashAlg, MGF == null ? 0 : MGF, MGFHashAlg == null ? 0 : MGFHashAlg,
				saltLen, sign, data, proKeyIndex, bytes == null ? new byte[0] : bytes.get(0), bytes == null ? new byte[0] : bytes.get(1));
	}

	/**
	 * The key Object is forwarded without conversion; only a null MGFHashAlg is replaced, by 0.
	 */
	public byte[] RSAPubEncData(Object publicKey, int paddingMode, Integer MGFHashAlg, byte[] OAEP, byte[] inData)
			throws TAException {
		return hardLib.RSAencdataEx(publicKey, paddingMode, MGFHashAlg == null ? 0 : MGFHashAlg, OAEP, inData);
	}

	public byte[] RSAPriDecData(Object privateKey, int paddingMode, Integer MGFHashAlg, byte[] OAEP, byte[] inData)
			throws TAException {
		return hardLib.RSApridecdataEx(privateKey, paddingMode, MGFHashAlg == null ? 0 : MGFHashAlg, OAEP, inData);
	}

	/**
	 * Decrypts inData with an RSA private key that the device first unwraps under the protecting
	 * key. The 1 before RSAEncPaddingMode is the selector the RSA generation methods use;
	 * proPriKeyDec passes 2 there, with zeros for the RSA-only fields. A null proKeyEncIV is sent
	 * with length 0.
	 */
	public byte[] proRSAPriKeyDec(Object proKey, Integer proKeyAlg, byte[] proKeyCV, byte[] RSAPriKeyCipher,
			byte[] RSAPriKeyIV, byte[] RSAPriKeyMAC, int proKeyEncMode, byte[] proKeyEncIV, byte[] proKeyEncAAD,
			byte[] proKeyEncTags, int RSAEncPaddingMode, int MGF, Integer MGFAlg, byte[] OAEP, byte[] inData)
			throws TAException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}

		return hardLib.Cmd_Import_KEK_asymmetricalsecret_key_data(proKeyIndex,
				(proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher, proKeyCV,
				RSAPriKeyCipher, RSAPriKeyIV, RSAPriKeyMAC, 4, proKeyEncMode,
				null==proKeyEncIV ? 0:proKeyEncIV.length, proKeyEncIV, proKeyEncAAD, proKeyEncTags, 1, RSAEncPaddingMode, MGF, (MGFAlg == null ? 0 : MGFAlg), OAEP, inData);
	}

	/**
	 * Signs inData with an RSA private key unwrapped under the protecting key, using selector 1,
	 * the caller's hash and padding values, and a fixed sixteen-byte ASCII constant in the slot
	 * where proPriKeySign sends an empty array.
	 */
	public byte[] proRSAPriKeyDecSign(Object proKey, Integer proKeyAlg, byte[] proKeyCV, byte[] RSAPriKeyCipher,
			byte[] RSAPriKeyIV, byte[] RSAPriKeyMAC, int proKeyEncMode, byte[] proKeyEncIV, byte[] proKeyEncAAD,
			byte[] proKeyEncTags, int hashAlg, byte[] inData, int paddingMode, int MGF, Integer MGFAlg, int saltLen)
			throws TAException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		return hardLib.Cmd_Import_KEK_asymmetricalsecret_key_data_signatureEx(proKeyIndex,
				(proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher, proKeyCV, RSAPriKeyCipher, RSAPriKeyIV,
				RSAPriKeyMAC, 4, proKeyEncMode, null==proKeyEncIV ? 0:proKeyEncIV.length, proKeyEncIV, proKeyEncAAD, proKeyEncTags, 1, hashAlg,
				"1234567812345678".getBytes(), inData, paddingMode, MGF, (MGFAlg == null ? 0 : MGFAlg), saltLen);
	}

	/**
	 * Converts a ciphertext from the source protection to the destination protection. It puts 1 in
	 * the selector slot that symmetryConversionEncryption fills with 0 and conversionEncryption
	 * fills with sessionKeyAlg, and a null sourceDecodeIV is sent with length 0.
	 */
	public ArrayList<byte[]> RSAConversionEncryption(int sourceKEkIndex, int sourceKEkCiphertextAlg,
			byte[] sourceKEkCiphertext, byte[] sourceKEkCiphertextMAC, int sourceAlg, byte[] sourceCiphertext,
			byte[] sourceIV, byte[] sourceMAC, int sourceDecodeAlg, byte[] sourceDecodeIV,
			byte[] sourceDecodeAttestation, byte[] sourceDecodeTags, int purposeKEkIndex, int purposeKEkAlg,
			byte[] purposeKEkCiphertext, byte[] purposeKEkMac, byte[] purposeKEkIv, int purposeKEkEncryptionAlg,
			byte[] purposeKEkEncryptionIv, byte[] purposeKEkEncryptionAAD) throws TAException {
		return hardLib.Cmd_CMK_Cipher_text_conversionEx(sourceKEkIndex, sourceKEkCiphertextAlg,
				sourceKEkCiphertext, sourceKEkCiphertextMAC, sourceAlg, sourceCiphertext, sourceIV, sourceMAC,
				sourceDecodeAlg, 1, null == sourceDecodeIV?0:sourceDecodeIV.length, sourceDecodeIV, sourceDecodeAttestation,
				sourceDecodeTags, purposeKEkIndex, purposeKEkAlg, purposeKEkCiphertext, purposeKEkMac,
				purposeKEkIv, purposeKEkEncryptionAlg, purposeKEkEncryptionIv, purposeKEkEncryptionAAD);
	}

	/**
	 * Imports a symmetric key wrapped under an RSA key, selector 1; SM2ImplKEK calls the same
	 * HardLib method with 2 and fixed padding arguments.
	 */
	public ArrayList<byte[]> RSAProImplSymm(Object RSAKey, int paddingMode, Integer MGFHashAlg, byte[] OAEP,
			int symmKeyIndex, int symmKeyAlg, byte[] symmKeyCipher, byte[] symmKeyLabel) throws TAException {
		return hardLib.AsymmetricImportSymmetryKey(1, RSAKey, paddingMode,
				MGFHashAlg == null ? 0 : MGFHashAlg, OAEP, symmKeyIndex, symmKeyAlg, symmKeyCipher, symmKeyLabel);
	}



	/**
	 * Calls lmkToTargetKeyEncryption with protection type 0, usage 1, MGF 1, hash 0, no OAEP label
	 * and target usage 1 fixed. A null destKeyStoreIndex becomes 0.
	 */
	public ArrayList<byte[]> LMKToKEK(int proKeyAlg, int proKeyEncMode, byte[] IV, byte[] encAAD,
			int proKeyIndex, byte[] proKeyCipher, byte[] proKeyLabel, byte[] proKeyID,
			int encPadMode, int isProduceMAC, int destKeyIsStore, Integer destKeyStoreIndex, int destKeyAlg,
			byte[] destKeyCipher, byte[] macIV) throws TAException {
		//isProduceMAC 0:不产生MAC,1:非GCM模式产生MAC，2:GCM模式产生MAC
		if(isProduceMAC== 1){
			// Value 1 is sent as 20; 0, 2 and any other value are sent unchanged.
			isProduceMAC=20;
		}
		return hardLib.lmkToTargetKeyEncryption(0, proKeyAlg, proKeyEncMode, IV, encAAD,
				proKeyIndex, 1, proKeyCipher, proKeyLabel, proKeyID, encPadMode, 1, 0, new byte[0],
				isProduceMAC, destKeyIsStore, 1,
				destKeyStoreIndex == null ? 0 : destKeyStoreIndex, destKeyAlg, destKeyCipher, macIV);
	}

	/**
	 * Forwards with a fixed 1 after proKeyIndex and empty MAC IV and MAC arrays;
	 * otherEncKeyToLMLEncKeyEx differs only in passing the caller's MACIV and MAC.
	 */
	public ArrayList<byte[]> otherEncKeyToLMLEncKey(int proKeyType, int proKeyAlg, int proKeyEncMode, byte[] proKeyIV,
			byte[] authADD, byte[] tags, int proKeyIndex, byte[] proKeyCipher, byte[] proKeyLabel, byte[] proKeyId,
			int proKeyPaddingType, int mgfHashAlg, int hashAlg, byte[] OAEPCoding, int targetKeyType, int targetKeyAlg,
			byte[] targetKey) throws TAException {
		return hardLib.otherEncKeyToLMLEncKey(proKeyType, proKeyAlg, proKeyEncMode, proKeyIV, authADD, tags, proKeyIndex,
				1, proKeyCipher, proKeyLabel, proKeyId, proKeyPaddingType, mgfHashAlg, hashAlg, OAEPCoding, targetKeyType,
				targetKeyAlg, targetKey, new byte[0], new byte[0]);
	}
	
	public ArrayList<byte[]> otherEncKeyToLMLEncKeyEx(int proKeyType, int proKeyAlg, int proKeyEncMode, byte[] proKeyIV,
			byte[] authADD, byte[] tags, int proKeyIndex, byte[] proKeyCipher, byte[] proKeyLabel, byte[] proKeyId,
			int proKeyPaddingType, int mgfHashAlg, int hashAlg, byte[] OAEPCoding, int targetKeyType, int targetKeyAlg,
			byte[] targetKey,byte[] MACIV, byte[] MAC) throws TAException {
		return hardLib.otherEncKeyToLMLEncKey(proKeyType, proKeyAlg, proKeyEncMode, proKeyIV, authADD, tags, proKeyIndex,
				1, proKeyCipher, proKeyLabel, proKeyId, proKeyPaddingType, mgfHashAlg, hashAlg, OAEPCoding, targetKeyType,
				targetKeyAlg, targetKey, MACIV, MAC);
	}

	/**
	 * General form of LMKToKEK in which every selector comes from the caller. A null destKeyCipher
	 * is sent as an empty array and a null destKeyStoreIndex as 0.
	 */
	public ArrayList<byte[]> LMKToOther(int protectionKeyType, int proKeyAlg, int proKeyEncMode, byte[] IV,
										byte[] encAAD, int proKeyIndex, int asymmetricProtectedKeyUsage, byte[] proKeyCipher,
										byte[] proKeyLabel, byte[] proKeyID, int encPadMode, int MGF, int hashFlag, byte[] oaep,
										int targetKeyType, int destKeyIsStore, int targetAsymmetricKeyUsage,
										Integer destKeyStoreIndex, int destKeyAlg, byte[] destKeyCipher, byte[] macIV)
			throws TAException {
		if (destKeyCipher == null)
			destKeyCipher = new byte[0];
		return hardLib.lmkToTargetKeyEncryption(protectionKeyType, proKeyAlg, proKeyEncMode, IV, encAAD,
				proKeyIndex, asymmetricProtectedKeyUsage, proKeyCipher, proKeyLabel, proKeyID, encPadMode, MGF, hashFlag, oaep,
				targetKeyType, destKeyIsStore, targetAsymmetricKeyUsage, destKeyStoreIndex == null ? 0 : destKeyStoreIndex,
				destKeyAlg, destKeyCipher, macIV);
	}

	/**
	 * Runs three hardLib steps in fixed order, each taking the first element of the previous
	 * result. Step one converts the source ciphertext found under szCMKDMKLabel. Step two loads
	 * that result under the LMK. Step three encrypts it under the key found for szDMKLabel, using the
	 * key type from getKeyInfo. That key type is parsed with Integer.valueOf, so a non-numeric
	 * value throws NumberFormatException before step three is sent.
	 */
	public ArrayList<byte[]> importCMKByCMK(byte[] szCMKDMKLabel, int nCMKAlg, int nCMKEncMode, byte[] pucCMKEncCnxt,
											byte[] pucCMKAuthCnxt, byte[] pucCMKGCMMac, byte[] pucCMKEncryption, byte[] pucCMKTags,
											int nProtectKeyEnPattern, byte[] pucProtectEncCnxt, byte[] pucProtectAuthCnxt,
											byte[] puProtectTags, int nProtectKeyPaddingType, int nTargetKeyType, int nAlg,
											byte[] pucPriEnKey, byte[] szDMKLabel, int nEncMode, byte[] pucEncCnxt,
											byte[] pucAuthCnxt) throws TAException {
		//需要转换的主密钥的存储索引
		int sourceKeyindex= hardLib.findIndex(0,szCMKDMKLabel);
		// Source protection-key algorithm -1 with null cipher and MAC leaves the stored index
		// found above as the only source key reference; that same index also fills the
		// destination-key slot.
		ArrayList<byte[]> bytes = hardLib.Cmd_CMK_Cipher_text_conversionEx(sourceKeyindex, -1,
				null, null, nCMKAlg, pucCMKEncryption, pucProtectEncCnxt,
				pucCMKGCMMac, nCMKEncMode, 0, null == pucCMKEncCnxt?0:pucCMKEncCnxt.length, pucCMKEncCnxt,
				pucCMKAuthCnxt, pucCMKTags, sourceKeyindex, nCMKAlg, null, null, pucProtectEncCnxt, nProtectKeyEnPattern, pucProtectEncCnxt, pucProtectAuthCnxt);
		//密钥加载解密
		ArrayList<byte[]> bytes2 = hardLib.otherEncKeyToLMLEncKey(0, nCMKAlg,
				nProtectKeyEnPattern, pucProtectEncCnxt, pucProtectAuthCnxt, puProtectTags, 0,
				1, bytes.get(0), new byte[0], new byte[0], nProtectKeyPaddingType, 0, 0, new byte[0], nTargetKeyType,
				nAlg, pucPriEnKey, new byte[0], new byte[0]);
		//获取存储目标主密钥的索引
		int destKeyindex = hardLib.findIndex(0, szDMKLabel);
		//获取目标主密钥信息（密钥类型）
		String[] destKeyInfo = hardLib.getKeyInfo(destKeyindex);
		//存储目标主密钥
		return hardLib.lmkToTargetKeyEncryption(0, Integer.valueOf(destKeyInfo[0]), nEncMode, pucEncCnxt, pucAuthCnxt, destKeyindex, 1, new byte[0],
				new byte[0], new byte[0], nProtectKeyPaddingType, 1, 0, new byte[0], 20, 1, 1,
				destKeyindex, nAlg, bytes2.get(0), new byte[16]);
	}

	public int findIndex(int keyType,byte[] keyLabel) throws TAException{
		return hardLib.findIndex(keyType,keyLabel);
	}

	/**
	 * importCMKByCMK parses element 0 of this array as a number, so a change to its contents
	 * affects that method.
	 */
	public String[] getKeyInfo(int keyIndex) throws TAException{
		return hardLib.getKeyInfo(keyIndex);
	}

	/**
	 * Generates a key pair under a protecting key with selector 2 and length 256, then encodes the
	 * public key by curve. For P256, Brainpool P256r1 and secp256k1 a fixed prefix is written
	 * before the two coordinate arrays; SM2 uses Forms.eccPublicKeyDerEncod; any other curve value
	 * gets neither. proKeyEncAAD must be non-null because its length is read unguarded, while a
	 * null IV is sent with length 0.
	 */
	public ArrayList<byte[]> proGenSM2OrECCKey(Object proKey, Integer proKeyAlg, byte[] proKeyCV, int asymmetricCurve,
			byte[] IV, int proKeyEncMode, byte[] proKeyEncIV, byte[] proKeyEncAAD) throws TAException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		ArrayList<byte[]> bytes = hardLib.Cmd_Generate_asymmetric_session_key_KEK(proKeyIndex,
				(proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher, proKeyCV, 2, 256,
				asymmetricCurve, 4, IV, proKeyEncMode, null == proKeyEncIV ? 0 : proKeyEncIV.length, proKeyEncIV, proKeyEncAAD.length, proKeyEncAAD);
		Bytes ret = new Bytes();
		// Prefix, then the first and second device elements; only the prefix depends on the curve
		// constant.
		if (asymmetricCurve == TACryptConst.ECC_CURVE_TYPE_P256) {
			ret.writeBytes(Forms.hexStringToByte(NISTP256));
			ret.writeBytes(bytes.get(0));
			ret.writeBytes(bytes.get(1));
		} else if (asymmetricCurve == TACryptConst.ECC_CURVE_TYPE_BRAINPOOLP256R1) {
			ret.writeBytes(Forms.hexStringToByte(BrainpoolP256r1));
			ret.writeBytes(bytes.get(0));
			ret.writeBytes(bytes.get(1));
		} else if (asymmetricCurve == TACryptConst.ECC_CURVE_TYPE_SECP256K1) {
			ret.writeBytes(Forms.hexStringToByte(NIST_SECP256K1));
			ret.writeBytes(bytes.get(0));
			ret.writeBytes(bytes.get(1));
		} else if(asymmetricCurve == TACryptConst.ECC_CURVE_TYPE_SM2) {
			ret = new Bytes(Forms.eccPublicKeyDerEncod(bytes.get(0), bytes.get(1)));
		}
		ArrayList<byte[]> result = new ArrayList<>();
		result.add(ret.getBytes());
		result.add(bytes.get(2));
		result.add(bytes.get(3));
		result.add(bytes.get(4));
		// Mode 6 adds a fifth entry, as in proGenRSAKey.
		if (proKeyEncMode == 6) {
			result.add(bytes.get(5));
		}
		return result;
	}

	/**
	 * LMK-protected pair with selector 2, length 256 and the SM2 curve. Returns the encoded public
	 * key and device element 2.
	 */
	public ArrayList<byte[]> genSM2Key() throws TAException {
		ArrayList<byte[]> bytes = hardLib.Cmd_Generate_asymmetric_session_key_LMK(2, 256, TACryptConst.ECC_CURVE_TYPE_SM2);
		byte[] publicKeyDer = Forms.eccPublicKeyDerEncod(bytes.get(0), bytes.get(1));
		ArrayList<byte[]> result = new ArrayList<>();
		result.add(publicKeyDer);
		result.add(bytes.get(2));
		return result;
	}

	/**
	 * Fixed hex prefixes written before the two coordinate arrays when genECCKey and
	 * proGenSM2OrECCKey encode P256, Brainpool P256r1 and secp256k1 public keys.
	 */
	private static String NISTP256 = "3059301306072A8648CE3D020106082A8648CE3D03010703420004";
	private static String BrainpoolP256r1 = "305A301406072A8648CE3D020106092B240303020801010703420004";
	private static String NIST_SECP256K1 = "3056301006072A8648CE3D020106052B8104000A03420004";

	/**
	 * Same encoding as proGenSM2OrECCKey for an LMK-generated pair; a curve id not listed leaves
	 * the first element empty. Returns the public encoding and device element 2.
	 */
	public ArrayList<byte[]> genECCKey(int nCurveId) throws TAException {
		ArrayList<byte[]> bytes = hardLib.Cmd_Generate_asymmetric_session_key_LMK(2, 256, nCurveId);
		Bytes ret = new Bytes();
		if(nCurveId == TACryptConst.ECC_CURVE_TYPE_P256){
			ret.writeBytes(Forms.hexStringToByte(NISTP256));
			ret.writeBytes(bytes.get(0));
			ret.writeBytes(bytes.get(1));
		} else if (nCurveId == TACryptConst.ECC_CURVE_TYPE_BRAINPOOLP256R1) {
			ret.writeBytes(Forms.hexStringToByte(BrainpoolP256r1));
			ret.writeBytes(bytes.get(0));
			ret.writeBytes(bytes.get(1));
		} else if (nCurveId == TACryptConst.ECC_CURVE_TYPE_SECP256K1) {
			ret.writeBytes(Forms.hexStringToByte(NIST_SECP256K1));
			ret.writeBytes(bytes.get(0));
			ret.writeBytes(bytes.get(1));
		} else if(nCurveId == TACryptConst.ECC_CURVE_TYPE_SM2) {
			ret = new Bytes(Forms.eccPublicKeyDerEncod(bytes.get(0), bytes.get(1)));
		}
		ArrayList<byte[]> result = new ArrayList<>();
		result.add(ret.getBytes());
		result.add(bytes.get(2));
		return result;
	}

	//ECC用
	public byte[] priKeySign(int curve, Object key, byte[] inData) throws TAException{
		// An Integer signs with the stored key at that index. Any other value is cast to byte[]
		// and signed through outKeyCalculationEx with selector 2, so a key of another type fails
		// with ClassCastException.
		if(key instanceof Integer){
			return hardLib.ECCPrivateKeySign(curve, (int)key, inData);
		}else{
			return hardLib.outKeyCalculationEx(2,curve, 0, (byte[])key,inData);
		}
		
	}
	//ECC用
	public boolean pubKeyVerify(int curve, Object publicKey, byte[] inData, byte[] sign) throws TAException{
		// publicKey is forwarded unconverted.
		return hardLib.ECCPublicKeySignEx(curve, publicKey, inData, sign);
	}

	public byte[] SM2PubKeyEnc(Object SM2PublicKey, byte[] inData) throws TAException {
		return hardLib.SM2PublicKeyEncryptEx(SM2PublicKey, inData);
	}

	/**
	 * An Integer selects the stored key through DecSm2PrivateEx with type 1; any other value is
	 * cast to byte[] and decrypted through outKeyCalculation.
	 */
	public byte[] SM2PriKeyDec(Object SM2PrivateKey, byte[] data) throws TAException {
		if(SM2PrivateKey instanceof Integer){
			return hardLib.DecSm2PrivateEx(1, SM2PrivateKey, data);
		}
		return hardLib.outKeyCalculation(2,1,(byte[]) SM2PrivateKey, data);
	}

	/**
	 * Decrypts pucInData with a private key unwrapped under the protecting key, using selector 2,
	 * the value the SM2 and ECC generation methods use, with the RSA padding, MGF and OAEP slots
	 * fixed at 0 and empty.
	 */
	public byte[] proPriKeyDec(Object proKey, Integer proKeyAlg, byte[] proKeyCV, byte[] priKeyCipher,
			byte[] priKeyIV, byte[] priKeyMAC, int proKeyEncMode, byte[] proKeyEncIV, byte[] proKeyEncAAD,
			byte[] proKeyEncTags, byte[] pucInData) throws TAException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		return hardLib.Cmd_Import_KEK_asymmetricalsecret_key_data(proKeyIndex,
				(proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher, proKeyCV, priKeyCipher, priKeyIV, priKeyMAC, 4,
				proKeyEncMode, null == proKeyEncIV ? 0:proKeyEncIV.length, proKeyEncIV, proKeyEncAAD, proKeyEncTags, 2, 0, 0, 0, new byte[0], pucInData);
	}

	/**
	 * Signs with an unwrapped private key under selector 2, hash 0 and an empty constant array,
	 * with -1 in all four RSA-only padding, MGF, MGF-hash and salt slots.
	 */
	public byte[] proPriKeySign(Object proKey, Integer proKeyAlg, byte[] proKeyCV, byte[] priKeyCipher, byte[] priKeyIV,
			byte[] priKeyMAC, int proKeyEncMode, byte[] proKeyEncIV, byte[] proKeyEncAAD, byte[] proKeyEncTags,
			byte[] inData) throws TAException {
		int proKeyIndex = 0;
		byte[] proKeyCipher = null;
		if (proKey instanceof Integer) {
			proKeyIndex = (int) proKey;
		} else if (proKey instanceof byte[]) {
			proKeyCipher = (byte[]) proKey;
		} else {
			throw new TAException("The parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		return hardLib.Cmd_Import_KEK_asymmetricalsecret_key_data_signatureEx(proKeyIndex,
				(proKeyAlg == null ? 0 : proKeyAlg), proKeyCipher, proKeyCV, priKeyCipher, priKeyIV, priKeyMAC, 4,
				proKeyEncMode, null==proKeyEncIV ? 0:proKeyEncIV.length, proKeyEncIV, proKeyEncAAD, proKeyEncTags, 2, 0,
				new byte[0], inData, -1, -1, -1, -1);
	}

	//SM2
	public ArrayList<byte[]> SM2ImplKEK(Object SM2PrivateKey, int symmKeyIndex, int symmKeyAlg, byte[] symmKeyCipher, byte[] symmKeyLabel) throws TAException {
		// Imports a symmetric key wrapped under an asymmetric key with selector 2, padding and MGF
		// fixed at 1 and no OAEP label.
		return hardLib.AsymmetricImportSymmetryKey(2,SM2PrivateKey,1,1,new byte[0],symmKeyIndex, symmKeyAlg, symmKeyCipher, symmKeyLabel);
	}

	/**
	 * Conversion call in which sessionKeyAlg fills the selector slot that RSAConversionEncryption
	 * sets to 1. A null sourceProKeyAlg becomes 0 and a null sourceProEncIV is sent with length 0.
	 */
	public ArrayList<byte[]> conversionEncryption(int sourceProKeyIndex, Integer sourceProKeyAlg,
			byte[] sourceProKeyCipher, byte[] sourceProKeyCV, int sessionKeyAlg, int sourceAlg,
			byte[] sessionKeyCipher, byte[] sessionKeyIV, byte[] sessionKeyMAC, int sourceProEncAlg,
			byte[] sourceProEncIV, byte[] sourceProEncADD, byte[] sourceProEncTags, int destProKeyIndex,
			int destProKeyAlg, byte[] destProKeyCipher, byte[] destProKeyCV,
			byte[] sessionKeyIV4MAC, int destProKeyEncAlg, byte[] destProKeyEncIV, byte[] destProKeyEncAAD)
			throws TAException {
		return hardLib.Cmd_CMK_Cipher_text_conversionEx(sourceProKeyIndex,
				(sourceProKeyAlg == null ? 0 : sourceProKeyAlg), sourceProKeyCipher, sourceProKeyCV, sourceAlg,
				sessionKeyCipher, sessionKeyIV, sessionKeyMAC, sourceProEncAlg, sessionKeyAlg, null==sourceProEncIV?0:sourceProEncIV.length, sourceProEncIV, sourceProEncADD, sourceProEncTags,
				destProKeyIndex, destProKeyAlg, destProKeyCipher, destProKeyCV, sessionKeyIV4MAC,
				destProKeyEncAlg, destProKeyEncIV, destProKeyEncAAD);
	}

	/**
	 * Returns the context bytes that HashUpdate and HashFinalize take as their first argument, so
	 * calls go init, then updates, then finalize.
	 */
	public byte[] HashInit(String algorithm, byte[] userId, byte[] publicKeyDer)
			throws TAException {
		return hardLib.HashInit(algorithm, userId, publicKeyDer);
	}

	public byte[] HashUpdate(byte[] context, byte[] data) throws TAException {
		return hardLib.HashUpdate(context, data);
	}

	public byte[] HashFinalize(byte[] context) throws TAException {
		return hardLib.HashFinalize(context);
	}

	/**
	 * Device random bytes returned as a hexadecimal string through Forms.byteToHexString;
	 * genRandomToEx returns raw bytes and splits larger requests.
	 */
	public String genRandom(int length) throws TAException {
		return Forms.byteToHexString(hardLib.generateRandom(length));
	}

	public String getHSMstatus() throws TAException {
		return hardLib.getStatus();
	}

	/**
	 * Exports a symmetric key under an asymmetric key with selector 1, the value the RSA methods
	 * pass.
	 */
	public byte[] AsymmetricExoprtSymmetryKey(Object key, int rsaPadFlag, int mgfHash, byte[] oaep, Object symmKey,
			int kekFlag, byte[] symmKeyCheck) throws TAException {
		return hardLib.AsymmetricExoprtSymmetryKey(1, key, rsaPadFlag, mgfHash, oaep, symmKey, kekFlag, symmKeyCheck);
	}

	/**
	 * Generates a type-7 symmetric key and encrypts its element 0 with the SM2 public key. It then
	 * encrypts inData with that same element as the key (encFlag 0, keyType 1, algFlag 7 and
	 * sixteen zero bytes as IV) and returns the wrapped key followed by the data ciphertext.
	 * enveopDec splits at a fixed 112 bytes, so the wrapped key must be exactly that long to be
	 * reversed.
	 */
	public byte[] enveopEnc(byte[] pubKey, byte[] inData) throws TAException {
		ArrayList<byte[]> sm4 = genSymmKey(7);
		byte[] sm2PubKeyEnc = SM2PubKeyEnc(pubKey, sm4.get(0));
		byte[] bytes = symmKeyDataEnc(sm4.get(0), 0, 1, 7, inData, new byte[16]);
		byte[] result = new byte[sm2PubKeyEnc.length + bytes.length];
		System.arraycopy(sm2PubKeyEnc, 0, result, 0, sm2PubKeyEnc.length);
		System.arraycopy(bytes, 0, result, sm2PubKeyEnc.length, bytes.length);
		return result;
	}

	/**
	 * Splits the envelope at 112 bytes: the front is the wrapped key, decrypted with SM2PriKeyDec,
	 * and the rest is decrypted with the recovered key using the same flags and zero IV as
	 * enveopEnc. Input shorter than 112 bytes fails when the data array is sized with a negative
	 * length.
	 */
	public byte[] enveopDec(byte[] priKey, byte[] inData) throws TAException {
		byte[] sm4KeyCipher = new byte[112];
		byte[] data = new byte[inData.length - sm4KeyCipher.length];
		System.arraycopy(inData, 0, sm4KeyCipher, 0, sm4KeyCipher.length);
		System.arraycopy(inData, sm4KeyCipher.length, data, 0, data.length);
		byte[] sm4Key = SM2PriKeyDec(priKey, sm4KeyCipher);
		return generalDataDec(sm4Key, 0, 1, 7,data,new byte[16]);
	}

	/**
	 * Validates before calling the device: keyIndex from 1 to 64, keyType from 1 to 3,
	 * modularLength exactly 256 and keyTag at most 16 characters. Each failure is logged and
	 * thrown as TAException, and a null keyTag fails with NullPointerException.
	 */
	public List<byte[]> generateMainKey(int keyIndex, int keyType, int modularLength, String keyTag)
			throws TAException {
		if(keyIndex>64 || keyIndex<1 ){
			Logger.appendError("Value of parameter keyIndex <%d> Invalid."
					, new Object[]{keyIndex});
			throw new TAException("Value of parameter keyIndex <%d> Invalid.", new Object[]{keyIndex});
		}
		if( keyType>3 || keyType<1){
			Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'."
					, new Object[]{keyType});
			throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", new Object[]{keyType});
		}
		if(modularLength!=256){
			Logger.appendError("Value of parameter modularLength <%d> Invalid,modularLength is 256"
					, new Object[]{modularLength});
			throw new TAException("Value of parameter modularLength <%d> Invalid,modularLength is 256", new Object[]{modularLength});
		}
		if(keyTag.length()>16|| keyTag.length() <0){
			Logger.appendError("Length of parameter keyTag <%d> Invalid, between '0' and '16' "
					, new Object[]{keyTag.length()});
			throw new TAException("Length of parameter keyTag <%d> Invalid,between '0' and '16'", new Object[]{keyTag.length()});
		}
		return hardLib.M0_generateMainKey(keyIndex, keyType, modularLength, keyTag);
	}

	public List<byte[]> generateUserPrivateKey(int keyType, int userMainPublicKeyIndex,
			int userMainSignaturePublicKeyModelLength, byte[] userSignMainPublicKey, int userEncPublicKeyModelLength,
			byte[] userEncPublicKey, int KGCEncMode, int systemMainKeyIndex, byte[] userId, int userPrivateIndex,
			String userPrivateTab) throws TAException {
		// A null userSignMainPublicKey is sent as an empty array; the other arguments pass
		// unchanged.
		if(userSignMainPublicKey == null)
			userSignMainPublicKey = new byte[0];
		return hardLib.M1_generateUserPrivateKey(keyType, userMainPublicKeyIndex,
				userMainSignaturePublicKeyModelLength, userSignMainPublicKey, userEncPublicKeyModelLength,
				userEncPublicKey, KGCEncMode, systemMainKeyIndex, userId, userPrivateIndex, userPrivateTab);
	}

	/**
	 * A KGC index above 64 is replaced by 9999, the value signPrivateEx sends when a key is given
	 * as bytes. A user private key index above 256 is logged and rejected. No lower bounds are
	 * checked.
	 */
	public int importUserPrivatKey(int keyType, int userEncMainPublicKeyIndex, byte[] signPrivateProtectionStructure,
			byte[] encPrivateProtectionStructure, int userPrivateKeyIndex, String userPrivateKeyTab,
			int KGCMainPublicKeyIndex, String KGCKeyTab) throws TAException {
		if (KGCMainPublicKeyIndex > 64) {
			KGCMainPublicKeyIndex = 9999;
		}
		if (userPrivateKeyIndex > 256) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userPrivateKeyIndex <%d> Faild. "
					,new Object[]{userPrivateKeyIndex});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userPrivateKeyIndex <%d> Faild. "
					, new Object[]{userPrivateKeyIndex});
		}
		return hardLib.M2_importUserPrivatKey(keyType, userEncMainPublicKeyIndex, signPrivateProtectionStructure,
				encPrivateProtectionStructure, userPrivateKeyIndex, userPrivateKeyTab, KGCMainPublicKeyIndex, KGCKeyTab);
	}

	public List<byte[]> exportMainPublicKey(int keyIndex, int keyType) throws TAException {
		return hardLib.M3_exportMainPublicKey(keyIndex, keyType);
	}

	public List<Object> packageKey(int KGCMainPublicKeyIndex, int KGCEncPublicMainKeyModelLength,
			byte[] KGCEncMainPublicKey, byte[] acceptId, char conversationKey) throws TAException {
		return hardLib.M4_packageKey(KGCMainPublicKeyIndex, KGCEncPublicMainKeyModelLength,
				KGCEncMainPublicKey, acceptId, conversationKey);
	}

	public String[] disassemblyKey(int userPrivateKey, byte[] acceptId, byte[] keyPackageStructure, char conversationKey)
			throws TAException {
		return hardLib.M5_disassemblyKey(userPrivateKey, acceptId, keyPackageStructure, conversationKey);
	}

	public byte[] signPrivate(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength,
			byte[] KGCSignMainPublicKey, int userSignPrivateIndex, byte[] signData) throws TAException {
		return hardLib.M6_signPrivateKey(KGCSignMainPublicKeyIndex, KGCSignMainPublicKeyLength,
				KGCSignMainPublicKey, userSignPrivateIndex, signData);
	}

	public int verifySignPrivate(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength,
			byte[] KGCSignMainPublicKey, byte[] id, byte[] signData, byte[] verifySign) throws TAException {
		return hardLib.M7_verifySignPublicKey(KGCSignMainPublicKeyIndex, KGCSignMainPublicKeyLength,
				KGCSignMainPublicKey, id, signData, verifySign);
	}

	public byte[] encPublicKey(int typeKey, int KGCEncMainPublicKeyIndex, int KGCEncMainPublicKeyLength,
			byte[] KGCEncMainPublicKey, byte[] id, byte[] encData) throws TAException {
		return hardLib.M8_encPublicKey(typeKey, KGCEncMainPublicKeyIndex, KGCEncMainPublicKeyLength,
				KGCEncMainPublicKey, id, encData);
	}

	public byte[] decPrivsteKey(int typeKey, int userPrivateKeyIndex, byte[] id, byte[] cipher) throws TAException {
		return hardLib.M9_decPrivsteKey(typeKey, userPrivateKeyIndex, id, cipher);
	}

	/**
	 * Checks that keyIndex is at most 64, ID at most 256 bytes and saveLbale at most 16
	 * characters, each rejected with a logged TAException. A saveIndex above 256 is not an error:
	 * it is replaced by 9999, which the debug log reports. Example: saveIndex 300 goes to the
	 * device as 9999, while 256 passes as it is.
	 */
	public ArrayList<byte[]> generateUserPrivateKeyWithSm9(int keyType, int keyIndex, byte[] ID, int saveIndex,
			String saveLbale) throws TAException {
		if (keyIndex > 64) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyIndex <%d> Faild. "
					,new Object[]{keyIndex});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyIndex <%d> Faild. "
					,new Object[]{keyIndex});
		}
		if (ID.length > 256) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter ID.length <%d> Faild. "
					,new Object[]{ID.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter ID.length <%d> Faild. "
					,new Object[]{ID.length});
		}
		if (saveIndex > 256) 
		{
			Logger.appendDebug("Value of Parameter saveIndex Not Saved. This Value Must Be 9999", new Object[0]);
			saveIndex = 9999;
		}
		if (saveLbale.length() > 16) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter saveLbale.length() <%d> Faild. "
					,new Object[]{saveLbale.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter saveLbale.length() <%d> Faild. "
					,new Object[]{saveLbale.length()});
		}
		return hardLib.MB(keyType, keyIndex, ID, saveIndex, saveLbale);
		 
	}

	/**
	 * Validation depends on targetKey. Above 256, ID is cleared and the key arrays that targetType
	 * needs must be present: 1 needs the signature key, 2 the encryption key and 3 both. At 256 or
	 * below, ID must be non-null and at most 256 bytes, and if either key array is null both are
	 * replaced with empty arrays, even one the caller supplied. Example: targetKey 10 with only a
	 * signature key sends two empty key arrays.
	 */
	public ArrayList<byte[]> symmExportSm9UserPrivateKey(int symmFlag, int keyType, Object protectKey,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, String IV, int targetType, int targetKey,
			byte[] ID, byte[] userSignaturePrivateKey, byte[] userEncryptPrivateKey)
					throws TAException {
		if(targetKey > 256){
			ID = new byte[0];
			if(targetType ==1 && userSignaturePrivateKey == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userSignaturePrivateKey  Faild. Must't Null"
						,new Object[]{});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userSignaturePrivateKey  Faild. Must't Null");
			}
			if(targetType ==2 && userEncryptPrivateKey == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userEncryptPrivateKey  Faild. Must't Null"
						,new Object[]{});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userEncryptPrivateKey  Faild. Must't Null");
			}
			if(targetType ==3  && (userEncryptPrivateKey == null || userSignaturePrivateKey == null)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userEncryptPrivateKey/userSignaturePrivateKey  Faild. Must't Null"
						,new Object[]{});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userEncryptPrivateKey/userSignaturePrivateKey  Faild. Must't Null");
			}
		}else if(targetKey <= 256){
			if(ID == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter ID  Faild. Must't Null"
						,new Object[]{});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter ID  Faild. Must't Null");
			}else if(ID.length > 256){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter ID.length <%d> Faild. "
						,new Object[]{ID.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter ID.length <%d> Faild. "
						,new Object[]{ID.length});
			}
			if(userEncryptPrivateKey == null || userSignaturePrivateKey == null){
				userEncryptPrivateKey = new byte[0];
				userSignaturePrivateKey =  new byte[0];
			}
		}
		return hardLib.ME(symmFlag, keyType, protectKey, deriveFactor, sessionKeyFlag, sessionKeyFactor, IV, targetType,
				targetKey, ID, userSignaturePrivateKey, userEncryptPrivateKey);
		
	}

	/**
	 * targetType 1 requires the signature key and sends an empty encryption key; 2 requires the
	 * encryption key and empties the signature key; 3 requires both. A targetKey above 256 becomes
	 * 9999 with an empty ID; otherwise ID must be non-null and at most 256 bytes. A null label is
	 * sent as an empty string.
	 */
	public ArrayList<byte[]> symmImportSm9UserPrivateKey(int symmFlag, int keyType, Object protectKey, String deriveFactor,
			int sessionKeyFlag, String sessionKeyFactor, String IV, int targetType, int targetKey, String targetKeyLabel,
			byte[] ID, byte[] userSignaturePrivateKey, byte[] userEncryptPrivateKey) throws TAException {
		if(targetType==1){
			if(userSignaturePrivateKey==null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userSignaturePrivateKey  Faild. Must't Null"
						,new Object[]{});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userSignaturePrivateKey  Faild. Must't Null");
			}
			userEncryptPrivateKey = new byte[0];
		}
		if(targetType==2){
			if(userEncryptPrivateKey==null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userEncryptPrivateKey  Faild. Must't Null"
						,new Object[]{});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userEncryptPrivateKey  Faild. Must't Null");
			}
			userSignaturePrivateKey = new byte[0];
		}
		if(targetType ==3  && (userEncryptPrivateKey == null || userSignaturePrivateKey == null)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userEncryptPrivateKey/userSignaturePrivateKey  Faild. Must't Null"
					,new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userEncryptPrivateKey/userSignaturePrivateKey  Faild. Must't Null");
		}
		if(targetKey <= 256){
			if(ID == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter ID  Faild. Must't Null"
						,new Object[]{});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter ID  Faild. Must't Null");
			}else if(ID.length > 256){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter ID.length <%d> Faild. "
						,new Object[]{ID.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter ID.length <%d> Faild. "
						,new Object[]{ID.length});
			}
		}else {
			targetKey = 9999;
			ID = new byte[0];
		}
		if(targetKeyLabel==null){
			targetKeyLabel ="";
		}
		return hardLib.MF(symmFlag, keyType, protectKey, deriveFactor,
				sessionKeyFlag, sessionKeyFactor, IV, targetType, targetKey, 
				targetKeyLabel, ID, userSignaturePrivateKey, userEncryptPrivateKey);
	}

	public ArrayList<byte[]> exportUserMainPrivateKey(int keyType, int keyIndex) throws TAException {
		return hardLib.MG(keyType, keyIndex);
	}

	public ArrayList<byte[]> exportKGCMainPrivateKey(int keyType, int keyIndex) throws TAException {
		return hardLib.MH(keyType, keyIndex);
	}

	/**
	 * Explicit form in which the caller supplies both the index and the byte form of each key.
	 */
	public byte[] signPrivateEx(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength,
			byte[] KGCSignMainPublicKey,int userSignPrivateIndex ,byte[] userSignPrivateKey,  byte[] signData) throws TAException {
		return hardLib.M6(KGCSignMainPublicKeyIndex, KGCSignMainPublicKeyLength,
				KGCSignMainPublicKey, userSignPrivateIndex,userSignPrivateKey, signData);
	}
	
	/**
	 * Each key may be an Integer index or a byte[] value. An Integer KGC key is sent with length 0
	 * and an empty array, a byte[] one with index 9999 and length 128; an Integer user key is sent
	 * with an empty array, a byte[] one with index 9999. Any other type is logged and rejected.
	 * Example: a byte[] KGC key and user key 3 call M6(9999, 128, key, 3, empty, data).
	 */
	public byte[] signPrivateEx(Object KGCSignMainPublicKey,Object userSignPrivateKey,  byte[] signData) throws TAException{
		byte[] result =null;
		if (KGCSignMainPublicKey instanceof Integer) {
			if (userSignPrivateKey instanceof Integer) {
				result = hardLib.M6((int)KGCSignMainPublicKey, 0, new byte[0],
						(int)userSignPrivateKey, new byte[0], signData);
			} else if (userSignPrivateKey instanceof byte[]) {
				result = hardLib.M6((int)KGCSignMainPublicKey, 0, new byte[0],
						9999, (byte[])userSignPrivateKey, signData);
			} else {
				Logger.appendError("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'"
						, new Object[] {});
				throw new TAException("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
			}

		} else if (KGCSignMainPublicKey instanceof byte[]) {
			if (userSignPrivateKey instanceof Integer) {
				result = hardLib.M6(9999, 128, (byte[])KGCSignMainPublicKey,
						(int)userSignPrivateKey, new byte[0], signData);
			} else if (userSignPrivateKey instanceof byte[]) {
				result = hardLib.M6(9999, 128, (byte[])KGCSignMainPublicKey,
						9999,(byte[])userSignPrivateKey, signData);
			} else {
				Logger.appendError("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'"
						, new Object[] {});
				throw new TAException("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
			}
		}else{
			Logger.appendError("Value of parameter KGCSignMainPublicKey Invalid, it must be 'int' or 'byte[]'"
					, new Object[] {});
			throw new TAException("Value of parameter KGCSignMainPublicKey Invalid, it must be 'int' or 'byte[]'");
		}
		return result;
	}

	public byte[] decPrivsteKeyEx(int typeKey, Object userPrivateKeyIndex, byte[] id, byte[] cipher)
			throws TAException {
		return hardLib.M9(typeKey, userPrivateKeyIndex, id, cipher);
	}

	public byte[] agreementKey(int curveFlag, int algFlag, Object privateKey, byte[] publicKeyDer) throws TAException {
		return hardLib.agreementKey(curveFlag, algFlag, privateKey, publicKeyDer);
	}

	/**
	 * 导入对称密钥
	 * 
	 * @param storeIndex
	 *            密钥存储位置
	 * @param keyAlgName
	 *            密钥算法
	 * @param cipherByLMK
	 *            密钥密文
	 * @param keyCV
	 *            密钥校验值
	 * @throws TAException
	 */
	public boolean importSymmKey(int storeIndex, String keyAlgName, byte[] cipherByLMK, byte[] keyCV)
			throws TAException {
		// Returns true once the device call completes without throwing; any failure comes out as
		// TAException.
		hardLib.importSymmKey(storeIndex, keyAlgName, cipherByLMK, keyCV);
		return true;
	}
	
	/**
	 * Same device call as importSymmKey.
	 */
	public boolean importSymmKeySyncAll(int storeIndex, String keyAlgName, byte[] cipherByLMK, byte[] keyCV) throws TAException {
		hardLib.importSymmKey(storeIndex, keyAlgName, cipherByLMK, keyCV);
		return true;
	}

	public ArrayList<byte[]> generateECCKeyPair(int curveflag) throws TAException {
		return hardLib.generateECCKeyPair(curveflag);
	}

	public boolean importCipherECC(int keytype, int curveFlag, int keyindex, byte[] label, byte[] x, byte[] y, byte[] d)
			throws TAException {
		return hardLib.importCipherECC(keytype, curveFlag, keyindex, label, x, y, d);
	}
	
	public boolean importCipherECCSyncAll(int keytype, int curveFlag, int keyindex, byte[] label, byte[] x, byte[] y, byte[] d)
		throws TAException {
		// Same device call as importCipherECC.
		return hardLib.importCipherECC(keytype, curveFlag, keyindex, label, x, y, d);
	}

	/**
	 * Returns plaintext RSA components; the deprecated generateRSAKey reads eight elements from
	 * the list and passes them in order to ImportRSAPlaintext as publicN through privateQINV.
	 */
	public ArrayList<byte[]> getRSAPlaintext(int rsaModulusLen, int rsaExponent) throws TAException {
		return hardLib.getRSAPlaintext(rsaModulusLen, rsaExponent);
	}

	public boolean ImportRSAPlaintext(int RSAType, int keyIndex, byte[] keyLabel, byte[] publicN, byte[] publicE,
			byte[] privateD, byte[] privateP, byte[] privateQ, byte[] privateDP, byte[] privateDQ, byte[] privateQINV)
					throws TAException {
		return hardLib.ImportRSAPlaintext(RSAType, keyIndex, keyLabel, publicN, publicE, privateD, privateP, privateQ,
				privateDP, privateDQ, privateQINV);
	}

	public boolean ImportRSAPlaintextSyncAll(int RSAType, int keyIndex, byte[] keyLabel, byte[] publicN, byte[] publicE,
			byte[] privateD, byte[] privateP, byte[] privateQ, byte[] privateDP, byte[] privateDQ, byte[] privateQINV)
					throws TAException {
		// Same device call as ImportRSAPlaintext.
		return hardLib.ImportRSAPlaintext(RSAType, keyIndex, keyLabel, publicN, publicE, privateD, privateP, privateQ,
				privateDP, privateDQ, privateQINV);
	}
	
	/**
	 * Generates a key with genSymmKey and stores it at keyIndex through importSymmKey, naming the
	 * algorithm from keyType as AES128, AES192, AES256, SM1 or SM4. Any other keyType leaves the
	 * name empty and still attempts the import. Returns the generated list, whose elements 0 and 1
	 * were passed as cipherByLMK and keyCV.
	 */
	public ArrayList<byte[]> generateSymmKey(int keyType, int keyIndex) throws TAException {
		ArrayList<byte[]> bytes = genSymmKey(keyType);
		String keyAlgName = "";
		switch (keyType) {
		case TACryptConst.KEY_ALG_AES128:
			keyAlgName = "AES128";
			break;
		case TACryptConst.KEY_ALG_AES192:
			keyAlgName = "AES192";
			break;
		case TACryptConst.KEY_ALG_AES256:
			keyAlgName = "AES256";
			break;
		case TACryptConst.KEY_ALG_SM1:
			keyAlgName = "SM1";
			break;
		case TACryptConst.KEY_ALG_SM4:
			keyAlgName = "SM4";
			break;
		}
		boolean imported = importSymmKey(keyIndex, keyAlgName, bytes.get(0), bytes.get(1));
		if (imported) {
			return bytes;
		} else {
			return null;
		}
	}
	
	/**
	 * Same steps as generateSymmKey, through importSymmKeySyncAll, which makes the same device
	 * call.
	 */
	public ArrayList<byte[]> generateSymmKeySyncAll(int keyType, int keyIndex) throws TAException {
		ArrayList<byte[]> bytes = genSymmKey(keyType);
		String keyAlgName = "";
		switch (keyType) {
		case TACryptConst.KEY_ALG_AES128:
			keyAlgName = "AES128";
			break;
		case TACryptConst.KEY_ALG_AES192:
			keyAlgName = "AES192";
			break;
		case TACryptConst.KEY_ALG_AES256:
			keyAlgName = "AES256";
			break;
		case TACryptConst.KEY_ALG_SM1:
			keyAlgName = "SM1";
			break;
		case TACryptConst.KEY_ALG_SM4:
			keyAlgName = "SM4";
			break;
		}
		boolean imported = importSymmKeySyncAll(keyIndex, keyAlgName, bytes.get(0), bytes.get(1));
		if (imported) {
			return bytes;
		} else {
			return null;
		}
	}

	/**
	 * 生成非对称密钥对。
	 * 
	 * @param rsaModulusLen
	 *            模长
	 * @param rsaExponent
	 *            指数
	 * @param keyIndex
	 *            密钥导入存储索引号，系统指定
	 * @return true:
	 * @throws TAException
	 */
	@Deprecated
	public boolean generateRSAKey(int rsaModulusLen, int rsaExponent, int keyIndex) throws TAException {
		// The label is RSA followed by the index zero-padded to seven digits, so keyIndex 5 gives
		// RSA0000005. The eight plaintext elements go in list order to publicN through
		// privateQINV, with RSA type 0.
		ArrayList<byte[]> rsaPlaintext = getRSAPlaintext(rsaModulusLen, rsaExponent);
		return ImportRSAPlaintext(0, keyIndex, ("RSA" + String.format("%07d", keyIndex)).getBytes(),
				rsaPlaintext.get(0), rsaPlaintext.get(1), rsaPlaintext.get(2), rsaPlaintext.get(3), rsaPlaintext.get(4),
				rsaPlaintext.get(5), rsaPlaintext.get(6), rsaPlaintext.get(7));

	}

	@Deprecated
	public boolean generateRSAKeySyncAll(int rsaModulusLen, int rsaExponent, int keyIndex) throws TAException {
		// Same steps as generateRSAKey, through the SyncAll import, which makes the same device
		// call.
		ArrayList<byte[]> rsaPlaintext = getRSAPlaintext(rsaModulusLen, rsaExponent);
		return ImportRSAPlaintextSyncAll(0, keyIndex, ("RSA" + String.format("%07d", keyIndex)).getBytes(),
				rsaPlaintext.get(0), rsaPlaintext.get(1), rsaPlaintext.get(2), rsaPlaintext.get(3), rsaPlaintext.get(4),
				rsaPlaintext.get(5), rsaPlaintext.get(6), rsaPlaintext.get(7));

	}
	
	/**
	 * 生成非对称密钥对。
	 * 
	 * @param rsaModulusLen 模长
	 * @param rsaExponent 指数
	 * @param keyIndex 密钥导入存储索引号，系统指定
	 * @param keyUsedType 密钥用途标志
	 * @return true:成功
	 * @throws TAException
	 */
	public boolean generateRSAKey(int rsaModulusLen, int rsaExponent, int keyIndex, int keyUsedType) throws TAException {
		ArrayList<byte[]> bytes;
		try {
			// An IOException from the public-key encoding step becomes a TAException with the same
			// message.
			bytes = genRSAKey(rsaModulusLen, rsaExponent);
		} catch (IOException e) {
			throw new TAException(e.getMessage());
		}
		// Only element 1 of genRSAKey's result is imported, as key type 1 with algorithm flag 0
		// and empty label and id; the encoded public key at element 0 is not kept.
		importASymmKey(1, 0, bytes.get(1), keyIndex, keyUsedType, new byte[0], new byte[0]);
		return true;
	}
	/**
	 * Same as the four-argument generateRSAKey, importing through importASymmKeySyncAll.
	 */
	public boolean generateRSAKeySyncAll(int rsaModulusLen, int rsaExponent, int keyIndex, int keyUsedType) throws TAException {
		ArrayList<byte[]> bytes;
		try {
			bytes = genRSAKey(rsaModulusLen, rsaExponent);
		} catch (IOException e) {
			throw new TAException(e.getMessage());
		}
		importASymmKeySyncAll(1, 0, bytes.get(1), keyIndex, keyUsedType, new byte[0], new byte[0]);
		return true;
	}

	/**
	 * 生成非对称密钥对。
	 * 
	 * @param curveflag
	 *            算法标识
	 * @param keyIndex
	 *            密钥导入存储索引号，系统指定
	 * @return true:
	 * @throws TAException
	 */
	public boolean generateECCKey(int curveflag, int keyIndex) throws TAException {
		// The label is ECC followed by the index zero-padded to seven digits, so keyIndex 12 gives
		// ECC0000012. Elements 0, 1 and 2 of the generated pair are passed as x, y and d with key
		// type 0.
		ArrayList<byte[]> eccKeyPair = generateECCKeyPair(curveflag);
		return importCipherECC(0, curveflag, keyIndex, ("ECC" + String.format("%07d", keyIndex)).getBytes(),
				eccKeyPair.get(0), eccKeyPair.get(1), eccKeyPair.get(2));
	}
	
	/**
	 * Same as generateECCKey, through importCipherECCSyncAll.
	 */
	public boolean generateECCKeySyncAll(int curveflag, int keyIndex) throws TAException {
		ArrayList<byte[]> eccKeyPair = generateECCKeyPair(curveflag);
		return importCipherECCSyncAll(0, curveflag, keyIndex, ("ECC" + String.format("%07d", keyIndex)).getBytes(),
				eccKeyPair.get(0), eccKeyPair.get(1), eccKeyPair.get(2));
	}

	public String getDeviceInfo() throws TAException {
		return hardLib.getDeviceInfo();
	}

	/**
	 * Forwards to proImportSymmetricKey with the leading selectors fixed at 0, encFlag, 1 and 1
	 * and the remaining optional fields zeroed or empty; from the caller only the key fields, the
	 * IV and the ciphertext data are filled in.
	 */
	public ArrayList<byte[]> proImportSymmetricKey(int encFlag, int proKeyIndex, int proKeyAlgFlag,
			byte[] proKeyCiphertext, String proKeyDispersionFactor, int importKeyAlgFlag, int importKeyIndex,
			String importKeyLabel, byte[] ciphertextIV, byte[] ciphertextData) throws TAException {
		return hardLib.proImportSymmetricKey(0, encFlag, 1, 1,
				proKeyIndex, proKeyAlgFlag, proKeyCiphertext, proKeyDispersionFactor, importKeyAlgFlag, importKeyIndex,
				importKeyLabel, 0, 0, 0, new byte[0], "", 
				new byte[0], new byte[0], new byte[0], new byte[0], ciphertextIV, new byte[0], ciphertextData, new byte[0]);
	}
	
	/**
	 * Same device call and arguments as proImportSymmetricKey.
	 */
	public ArrayList<byte[]> proImportSymmetricKeySyncAll(int encFlag, int proKeyIndex, int proKeyAlgFlag,
		byte[] proKeyCiphertext, String proKeyDispersionFactor, int importKeyAlgFlag, int importKeyIndex,
		String importKeyLabel, byte[] ciphertextIV, byte[] ciphertextData) throws TAException {
	return hardLib.proImportSymmetricKey(0, encFlag, 1, 1,
			proKeyIndex, proKeyAlgFlag, proKeyCiphertext, proKeyDispersionFactor, importKeyAlgFlag, importKeyIndex,
			importKeyLabel, 0, 0, 0, new byte[0], "", 
			new byte[0], new byte[0], new byte[0], new byte[0], ciphertextIV, new byte[0], ciphertextData, new byte[0]);
}

	/**
	 * Passthrough; the dispersion and session-key fields are forwarded as given.
	 */
	public byte[] countDataMAC(int macFlag, int macMethodValue, int keyIndex, int keyAlgFlag, byte[] keyCiphertext,
			int keyDispersionModel, String keyDispersionFactor, int sessionKeyModel, String sessionKeyFactor,
			int paddingModel, byte[] macData, byte[] IV) throws TAException {

		return hardLib.countDataMAC(macFlag, macMethodValue, keyIndex, keyAlgFlag, keyCiphertext, keyDispersionModel,
				keyDispersionFactor, sessionKeyModel, sessionKeyFactor, paddingModel, macData, IV);
	}

	public ArrayList<byte[]> getRSAPublicKey(int index, int keytype) throws TAException, IOException {
		return hardLib.exportRSAPublicKey(index, keytype);
	}

	public ArrayList<byte[]> getECCorSM2PublicKey(int index, int keytype) throws TAException {
		return hardLib.ExportEncPublicKey(index, keytype);
	}
	
	/**
	 * Request size, in bytes, for the block* batch methods and the GCM methods. It is a multiple
	 * of both 8 and 16, so a request boundary never falls inside a padded cipher block.
	 */
	private final int HSM_BLOCK_SIZE = 8192;
	
	/**
	 * Encrypts the name, phone and id of each record as three separate streams. Each value is
	 * turned into bytes with the platform default charset, padded to a multiple of 16 and appended
	 * to its field's stream, with its padded length recorded. Each stream is encrypted in
	 * HSM_BLOCK_SIZE requests, every one starting from the same IV. The ciphertext is then cut
	 * into per-record pieces by the recorded lengths and stored as hex strings, which assumes each
	 * request returns as many bytes as it was given.
	 */
	public List<UserInfo> blockEncrypt(List<UserInfo> userInfos,Object key,int encFlag, int keyType, int algFlag,byte[] IV) throws TAException{
		Bytes bName = new Bytes();
		Bytes bPhone = new Bytes();
		Bytes bId = new Bytes();
		int[] nameLength = new int[userInfos.size()];
		int[] phoneLength = new int[userInfos.size()];
		int[] idLength = new int[userInfos.size()];
		StringBuffer nameData = new StringBuffer();
		StringBuffer idData = new StringBuffer();
		StringBuffer phoneData = new StringBuffer();
		for (int i=0;i<userInfos.size();i++){
			byte[] name = userInfos.get(i).getName().getBytes();
			byte[] phone = userInfos.get(i).getPhone().getBytes();
			byte[] id = userInfos.get(i).getId().getBytes();
			
			// A 3-byte value becomes 16 bytes and a 16-byte value becomes 32, since PKCS5 padding
			// adds at least one byte; that padded length is what gets recorded.
			byte[] newName = Padding.PKCS5Padding(name, 16);
			byte[] newPhone = Padding.PKCS5Padding(phone, 16);
			byte[] newID = Padding.PKCS5Padding(id, 16);
			nameLength[i] = newName.length;
			phoneLength[i] = newPhone.length;
			idLength[i] = newID.length;
			
			nameData.append(Forms.byteToHexString(newName));
			phoneData.append(Forms.byteToHexString(newPhone));
			idData.append(Forms.byteToHexString(newID));
		}
		bName.writeBytes(Forms.hexStringToByte(nameData.toString()));
		bPhone.writeBytes(Forms.hexStringToByte(phoneData.toString()));
		bId.writeBytes(Forms.hexStringToByte(idData.toString()));
		
		Bytes brName = new Bytes();
		Bytes brId = new Bytes();
		Bytes brPhone = new Bytes();
		byte[] baName = null;
		byte[] baId = null;
		byte[] baPhone = null;
		StringBuffer brNameString = new StringBuffer();
		// Strictly greater: full 8192-byte requests continue while more than one request's worth
		// remains, and the last 1 to 8192 bytes go in a final request. Example: a 20000-byte
		// stream is sent as 8192, 8192 and 3616 bytes.
		while(bName.remainLength()>HSM_BLOCK_SIZE){
			baName = symmKeyDataEnc(key, encFlag, keyType, algFlag, bName.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brNameString.append(Forms.byteToHexString(baName));
		}
		if(bName.remainLength()>0){
			baName = symmKeyDataEnc(key, encFlag, keyType, algFlag,bName.ReadByteArray(), IV);
			brNameString.append(Forms.byteToHexString(baName));
		}
		brName.writeBytes(Forms.hexStringToByte(brNameString.toString()));
		
		StringBuffer brIdString = new StringBuffer();
		while(bId.remainLength()>HSM_BLOCK_SIZE){
			baId = symmKeyDataEnc(key, encFlag, keyType, algFlag,bId.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brIdString.append(Forms.byteToHexString(baId));
		}
		if(bId.remainLength()>0){
			baId = symmKeyDataEnc(key, encFlag, keyType, algFlag,bId.ReadByteArray(), IV);
			brIdString.append(Forms.byteToHexString(baId));
		}
		brId.writeBytes(Forms.hexStringToByte(brIdString.toString()));
		
		StringBuffer brPhoneString = new StringBuffer();
		while(bPhone.remainLength()>HSM_BLOCK_SIZE){
			baPhone = symmKeyDataEnc(key, encFlag, keyType, algFlag, bPhone.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brPhoneString.append(Forms.byteToHexString(baPhone));
		}
		if(bPhone.remainLength()>0){
			baPhone = symmKeyDataEnc(key, encFlag, keyType, algFlag, bPhone.ReadByteArray(), IV);
			brPhoneString.append(Forms.byteToHexString(baPhone));
		}	
		brPhone.writeBytes(Forms.hexStringToByte(brPhoneString.toString()));
		
		List<UserInfo> outData = new ArrayList<UserInfo>(nameLength.length);
		UserInfo userInfo = null;
		// Reads back in record order, so record i receives the bytes at the same position its
		// padded plaintext had.
		for (int i = 0; i < nameLength.length; i++) {
			userInfo = new UserInfo();
			int nameLen = nameLength[i];
			String name = Forms.byteToHexString(brName.ReadByteArray(nameLen));
			userInfo.setName(name);

			int idLen = idLength[i];
			String id = Forms.byteToHexString(brId.ReadByteArray(idLen));
			userInfo.setId(id);

			int phoneLen = phoneLength[i];
			String phone = Forms.byteToHexString(brPhone.ReadByteArray(phoneLen));
			userInfo.setPhone(phone);

			outData.add(userInfo);
		}
		return outData;
	}
	
	/**
	 * Reverse of blockEncrypt. Each field is hex-decoded and its byte length recorded, and the
	 * three streams are decrypted in HSM_BLOCK_SIZE requests, each starting from the same IV. Each
	 * piece is then unpadded with block size 16 and turned into a String with the platform default
	 * charset. The recorded lengths are ciphertext lengths, so each request must again return as
	 * many bytes as it was given.
	 */
	public List<UserInfo> blockDecrypt(List<UserInfo> userInfos,Object key,int encFlag, int keyType, int algFlag,byte[] IV) throws TAException{
		Bytes bName = new Bytes();
		Bytes bPhone = new Bytes();
		Bytes bId = new Bytes();
		int[] nameLength = new int[userInfos.size()];
		int[] phoneLength = new int[userInfos.size()];
		int[] idLength = new int[userInfos.size()];
		StringBuffer nameData = new StringBuffer();
		StringBuffer idData = new StringBuffer();
		StringBuffer phoneData = new StringBuffer();
		for (int i=0;i<userInfos.size();i++){
			byte[] name = Forms.hexStringToByte(userInfos.get(i).getName());
			nameLength[i] = name.length;
			byte[] phone = Forms.hexStringToByte(userInfos.get(i).getPhone());
			phoneLength[i] = phone.length;
			byte[] id = Forms.hexStringToByte(userInfos.get(i).getId());
			idLength[i] = id.length;
			
			nameData.append(Forms.byteToHexString(name));
			idData.append(Forms.byteToHexString(id));
			phoneData.append(Forms.byteToHexString(phone));
		}
		bName.writeBytes(Forms.hexStringToByte(nameData.toString()));
		bPhone.writeBytes(Forms.hexStringToByte(phoneData.toString()));
		bId.writeBytes(Forms.hexStringToByte(idData.toString()));
		
		Bytes brName = new Bytes();
		Bytes brId = new Bytes();
		Bytes brPhone = new Bytes();
		byte[] baName = null;
		byte[] baId = null;
		byte[] baPhone = null;
		StringBuffer brNameString = new StringBuffer();
		while(bName.remainLength()>HSM_BLOCK_SIZE){
			baName = generalDataDec(key, encFlag, keyType, algFlag, bName.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brNameString.append(Forms.byteToHexString(baName));
		}
		if(bName.remainLength()>0){
			baName = generalDataDec(key, encFlag, keyType, algFlag,bName.ReadByteArray(), IV);
			brNameString.append(Forms.byteToHexString(baName));
		}
		brName.writeBytes(Forms.hexStringToByte(brNameString.toString()));
		
		StringBuffer brIdString = new StringBuffer();
		while(bId.remainLength()>HSM_BLOCK_SIZE){
			baId = generalDataDec(key, encFlag, keyType, algFlag,bId.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brIdString.append(Forms.byteToHexString(baId));
		}
		if(bId.remainLength()>0){
			baId = generalDataDec(key, encFlag, keyType, algFlag,bId.ReadByteArray(), IV);
			brIdString.append(Forms.byteToHexString(baId));
		}
		brId.writeBytes(Forms.hexStringToByte(brIdString.toString()));
		
		StringBuffer brPhoneString = new StringBuffer();
		while(bPhone.remainLength()>HSM_BLOCK_SIZE){
			baPhone = generalDataDec(key, encFlag, keyType, algFlag, bPhone.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brPhoneString.append(Forms.byteToHexString(baPhone));
		}
		if(bPhone.remainLength()>0){
			baPhone = generalDataDec(key, encFlag, keyType, algFlag, bPhone.ReadByteArray(), IV);
			brPhoneString.append(Forms.byteToHexString(baPhone));
		}	
		brPhone.writeBytes(Forms.hexStringToByte(brPhoneString.toString()));
		
		List<UserInfo> outData = new ArrayList<UserInfo>(nameLength.length);
		UserInfo userInfo = null;
		for (int i = 0; i < nameLength.length; i++) {
			userInfo = new UserInfo();
			int nameLen = nameLength[i];
			// Unpadding happens per record after the split, so each value's own padding bytes are
			// removed.
			String name = new String(Padding.PKCS5UnPadding(brName.ReadByteArray(nameLen), 16));
			userInfo.setName(name);

			int idLen = idLength[i];
			String id = new String(Padding.PKCS5UnPadding(brId.ReadByteArray(idLen), 16));
			userInfo.setId(id);

			int phoneLen = phoneLength[i];
			String phone = new String(Padding.PKCS5UnPadding(brPhone.ReadByteArray(phoneLen), 16));
			userInfo.setPhone(phone);

			outData.add(userInfo);
		}
		return outData;
	}

	/**
	 * Forwards with a fixed 0 between peerPublicKey and iv.
	 */
	public ArrayList<byte[]> eciesEnc(int curveFlag, int KDF, int hash, int encAlgFlag, int encModel,
			int peerECCIndex, byte[] peerPublicKey, byte[] iv, int sharedInfoOrder, byte[] sharedInfo, byte[] info,
			int hmacMark, int hashALgFlag, byte[] sharedInfoHMAC, int paddingModel, byte[] inData) throws TAException {
		
		return hardLib.eciesEnc(curveFlag, KDF, hash, encAlgFlag, encModel, peerECCIndex, peerPublicKey, 
				0, iv, sharedInfoOrder, sharedInfo, info, hmacMark, hashALgFlag, 
				sharedInfoHMAC, paddingModel, inData);
	}
	
	public byte[] eciesDec(int curveFlag, int KDF, int hash, int encAlgFlag, int encModel,
			int ephemeralECCIndex, byte[] ephemeralPublicKey, int privateKeyIndex, int privateKeyMark,
			byte[] privateKey, byte[] iv, int sharedInfoOrder, byte[] sharedInfo, int hmacMark, int hashALgFlag,
			byte[] sharedInfoHMAC, byte[] D, int paddingModel, byte[] ciphertext) throws TAException {
		
		return hardLib.eciesDec(curveFlag, KDF, hash, encAlgFlag, encModel,
				ephemeralECCIndex, ephemeralPublicKey, privateKeyIndex, privateKeyMark,
				privateKey, iv, sharedInfoOrder, sharedInfo, hmacMark, hashALgFlag,
				sharedInfoHMAC, D, paddingModel, ciphertext);
	}
	/**
	 * The key is an Integer index or a byte[] cipher, as elsewhere. The call fixes the leading
	 * selector at 7 and two later slots at 0, and returns the device list as it is.
	 */
	public ArrayList<byte[]> CCMEnc(Object symmKey, int symmKeyType, int encAlgFlag, byte[] inData,
			byte[] randomNumber, byte[] certificationData, int tagsLength) throws TAException{
		int symmKeyIndex = 0;
		byte[] symmKeyCipher = null;
		if (symmKey instanceof Integer) {
			symmKeyIndex = (int) symmKey;
		} else if (symmKey instanceof byte[]) {
			symmKeyCipher = (byte[]) symmKey;
		} else {
			throw new TAException("The symmKey parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		return hardLib.CCMEnc(7, symmKeyIndex, symmKeyType, symmKeyCipher, encAlgFlag, inData, 
				0, 0, randomNumber, certificationData, tagsLength);
	}
	
	/**
	 * The tag length is taken from tags, so tags must be non-null.
	 */
	public byte[] CCMDec(Object symmKey, int symmKeyType, int encAlgFlag, byte[] inData,
			byte[] randomNumber, byte[] certificationData, byte[] tags) throws TAException{
		int symmKeyIndex = 0;
		byte[] symmKeyCipher = null;
		if (symmKey instanceof Integer) {
			symmKeyIndex = (int) symmKey;
		} else if (symmKey instanceof byte[]) {
			symmKeyCipher = (byte[]) symmKey;
		} else {
			throw new TAException("The symmKey parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		return hardLib.CCMDec(7, symmKeyIndex, symmKeyType, symmKeyCipher, 
				encAlgFlag, inData, randomNumber, certificationData, tags.length, tags);
	}
	
	/**
	 * Same key handling as CCMEnc, with selector 7, the caller's encAlgMode and the total data
	 * length declared up front; CCMUpdate and CCMFinal then take a context byte array and the same
	 * encAlgMode.
	 */
	public ArrayList<byte[]> CCMInit(int encAlgMode, Object symmKey, int symmKeyType, int encAlgFlag,
			 byte[] randomNumber, byte[] certificationData, int tagsLength,
			 int dataTotalLength)throws TAException{
		int symmKeyIndex = 0;
		byte[] symmKeyCipher = null;
		if (symmKey instanceof Integer) {
			symmKeyIndex = (int) symmKey;
		} else if (symmKey instanceof byte[]) {
			symmKeyCipher = (byte[]) symmKey;
		} else {
			throw new TAException("The symmKey parameter value format is wrong, only supports Integer or byte[] !!!");
		}
		return hardLib.CCMInit(7, encAlgMode, symmKeyIndex, symmKeyType, symmKeyCipher,
				encAlgFlag, 0, 0, randomNumber, certificationData, tagsLength, dataTotalLength);
	}
	
	public ArrayList<byte[]> CCMUpdate(byte[] CCMContext, int encAlgMode, byte[] inData)throws TAException{
		return hardLib.CCMUpdate(CCMContext, encAlgMode, inData); 
	}
	
	public byte[] CCMFinal(byte[] CCMContext, int encAlgMode, byte[] tags)throws TAException{
		return hardLib.CCMFinal(CCMContext, encAlgMode, tags);
	}
	
	
	/**
	 * String batch form of blockEncrypt for a single field. algFlag 2 pads to multiples of 8 and
	 * every other flag to 16, and the output pieces are hex strings. Example with algFlag 2: 'abc'
	 * pads to 8 bytes and 'abcdefgh' to 16.
	 */
	public List<String> blockEncryptStr(List<String> datas, Object key, int encFlag, int keyType, int algFlag, byte[] IV)
			throws TAException {
		Bytes bData = new Bytes();
		int[] dataLength = new int[datas.size()];
		byte[] newData;
		StringBuffer dataBuffer = new StringBuffer();
		for (int i = 0; i < datas.size(); i++) {
			byte[] data = datas.get(i).getBytes();
			if (algFlag == 2) {
				newData = Padding.PKCS5Padding(data, 8);
			} else {
				newData = Padding.PKCS5Padding(data, 16);
			}
			dataLength[i] = newData.length;
			dataBuffer.append(Forms.byteToHexString(newData));
		}
		bData.writeBytes(Forms.hexStringToByte(dataBuffer.toString()));
		Bytes brData = new Bytes();
		byte[] baData = null;
		StringBuffer brDataString = new StringBuffer();
		while (bData.remainLength() > HSM_BLOCK_SIZE) {
			baData = symmKeyDataEnc(key, encFlag, keyType, algFlag, bData.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brDataString.append(Forms.byteToHexString(baData));
		}
		if (bData.remainLength() > 0) {
			baData = symmKeyDataEnc(key, encFlag, keyType, algFlag, bData.ReadByteArray(), IV);
			brDataString.append(Forms.byteToHexString(baData));
		}
		brData.writeBytes(Forms.hexStringToByte(brDataString.toString()));
		List<String> outData = new ArrayList<>(dataLength.length);
		for (int i = 0; i < dataLength.length; i++) {
			int dataLen = dataLength[i];
			String data = Forms.byteToHexString(brData.ReadByteArray(dataLen));
			outData.add(data);
		}
		return outData;
	}

	/**
	 * Byte-array form of blockEncryptStr: inputs are not charset-converted and the ciphertext
	 * pieces come back as raw arrays.
	 */
	public List<byte[]> blockEncryptEx(List<byte[]> datas, Object key, int encFlag, int keyType, int algFlag, byte[] IV)
			throws TAException {
		Bytes bData = new Bytes();
		int[] dataLength = new int[datas.size()];
		byte[] newData;
		StringBuffer dataBuffer = new StringBuffer();
		for (int i = 0; i < datas.size(); i++) {
			byte[] data = datas.get(i);
			if (algFlag == 2) {
				newData = Padding.PKCS5Padding(data, 8);
			} else {
				newData = Padding.PKCS5Padding(data, 16);
			}
			dataLength[i] = newData.length;
			dataBuffer.append(Forms.byteToHexString(newData));
		}
		bData.writeBytes(Forms.hexStringToByte(dataBuffer.toString()));
		Bytes brData = new Bytes();
		byte[] baData = null;
		StringBuffer brDataString = new StringBuffer();
		while (bData.remainLength() > HSM_BLOCK_SIZE) {
			baData = symmKeyDataEnc(key, encFlag, keyType, algFlag, bData.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brDataString.append(Forms.byteToHexString(baData));
		}
		if (bData.remainLength() > 0) {
			baData = symmKeyDataEnc(key, encFlag, keyType, algFlag, bData.ReadByteArray(), IV);
			brDataString.append(Forms.byteToHexString(baData));
		}
		brData.writeBytes(Forms.hexStringToByte(brDataString.toString()));
		List<byte[]> outData = new ArrayList<>(dataLength.length);
		for (int i = 0; i < dataLength.length; i++) {
			int dataLen = dataLength[i];
			outData.add(brData.ReadByteArray(dataLen));
		}
		return outData;
	}

	/**
	 * Input strings are hex ciphertext. After the chunked decryption each piece is unpadded with 8
	 * for algFlag 2 and with 16 otherwise, matching blockEncryptStr, and decoded with the platform
	 * default charset.
	 */
	public List<String> blockDecryptStr(List<String> datas, Object key, int encFlag, int keyType, int algFlag,
			byte[] IV) throws TAException {
		Bytes bData = new Bytes();
		int[] dataLength = new int[datas.size()];
		StringBuffer newData = new StringBuffer();
		for (int i = 0; i < datas.size(); i++) {
			byte[] data = Forms.hexStringToByte(datas.get(i));
			dataLength[i] = data.length;
			newData.append(Forms.byteToHexString(data));
		}
		bData.writeBytes(Forms.hexStringToByte(newData.toString()));
		Bytes brData = new Bytes();
		byte[] baData = null;
		StringBuffer brDataString = new StringBuffer();
		while (bData.remainLength() > HSM_BLOCK_SIZE) {
			baData = generalDataDec(key, encFlag, keyType, algFlag, bData.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brDataString.append(Forms.byteToHexString(baData));
		}
		if (bData.remainLength() > 0) {
			baData = generalDataDec(key, encFlag, keyType, algFlag, bData.ReadByteArray(), IV);
			brDataString.append(Forms.byteToHexString(baData));
		}
		brData.writeBytes(Forms.hexStringToByte(brDataString.toString()));
		List<String> outData = new ArrayList<String>(dataLength.length);
		for (int i = 0; i < dataLength.length; i++) {
			int dataLen = dataLength[i];
			String data;
			if (algFlag == 2) {
				data = new String(Padding.PKCS5UnPadding(brData.ReadByteArray(dataLen), 8));
			} else {
				data = new String(Padding.PKCS5UnPadding(brData.ReadByteArray(dataLen), 16));
			}
			outData.add(data);
		}
		return outData;
	}

	/**
	 * Byte-array form of blockDecryptStr, returning the unpadded raw arrays.
	 */
	public List<byte[]> blockDecryptEx(List<byte[]> datas, Object key, int encFlag, int keyType, int algFlag,
			byte[] IV) throws TAException {
		Bytes bData = new Bytes();
		int[] dataLength = new int[datas.size()];
		StringBuffer newData = new StringBuffer();
		for (int i = 0; i < datas.size(); i++) {
			byte[] data = datas.get(i);
			dataLength[i] = data.length;
			newData.append(Forms.byteToHexString(data));
		}
		bData.writeBytes(Forms.hexStringToByte(newData.toString()));
		Bytes brData = new Bytes();
		byte[] baData = null;
		StringBuffer brDataString = new StringBuffer();
		while (bData.remainLength() > HSM_BLOCK_SIZE) {
			baData = generalDataDec(key, encFlag, keyType, algFlag, bData.ReadByteArray(HSM_BLOCK_SIZE), IV);
			brDataString.append(Forms.byteToHexString(baData));
		}
		if (bData.remainLength() > 0) {
			baData = generalDataDec(key, encFlag, keyType, algFlag, bData.ReadByteArray(), IV);
			brDataString.append(Forms.byteToHexString(baData));
		}
		brData.writeBytes(Forms.hexStringToByte(brDataString.toString()));
		List<byte[]> outData = new ArrayList<byte[]>(dataLength.length);
		for (int i = 0; i < dataLength.length; i++) {
			int dataLen = dataLength[i];
			byte[] data;
			if (algFlag == 2) {
				data = Padding.PKCS5UnPadding(brData.ReadByteArray(dataLen), 8);
			} else {
				data = Padding.PKCS5UnPadding(brData.ReadByteArray(dataLen), 16);
			}
			outData.add(data);
		}
		return outData;
	}
	
	/**
	 * Returns device elements 1 and 2 only; element 0 is dropped.
	 */
	public ArrayList<byte[]> SM2OrECCECDH(int curveFlag, int ECDHAlg,
			int symmAlgFlag, int privateKeyIndex, byte[] privateKey, byte[] x, byte[] y)
			throws TAException {
		ArrayList<byte[]> bytes = hardLib.SM2OrECCECDH(curveFlag, ECDHAlg, symmAlgFlag, privateKeyIndex, privateKey, x, y);
		ArrayList<byte[]> result = new ArrayList<>();
		result.add(bytes.get(1));
		result.add(bytes.get(2));
		return result;
	}

	public boolean deleteKey(int keyType, int KeyIndex) throws TAException{
		return hardLib.deleteKey(keyType, KeyIndex);
	}

	/**
	 * Runs GCM encryption as init, updates and final. Input of up to 8192 bytes goes in one
	 * update. Longer input is sent in 8192-byte pieces, with element 1 of each update passed as
	 * the context for the next, and the last 1 to 8192 bytes go in a closing update. GCMFinal
	 * receives no tag and the last context. Returns the ciphertext, then the final result. Null
	 * inData is rejected before any device call.
	 */
	public ArrayList<byte[]> GCMEnc(int symmKeyIndex,int symmKeyType, byte[] symmKey,
			int encAlgFlag, byte[] IV, byte[] certificationData, byte[] inData)
			throws TAException {
		if(inData == null){
			throw new TAException("The inData parameter is invalid.");
		}
		ArrayList<byte[]> gcmInit = hardLib.GCMInit(6, 1, symmKeyIndex, symmKeyType, symmKey, encAlgFlag, 0, 
				0, IV, certificationData);
		ArrayList<byte[]> gcmUpdate = null;
		byte[] inDataEx = null;
		byte[] outData = null;
		int offset = 0;
		// Example: 20000 bytes are sent as updates of 8192, 8192 and 3616; 16384 bytes as two
		// updates of 8192, because the loop needs strictly more than 8192 bytes remaining.
		if(inData.length > HSM_BLOCK_SIZE){
			byte[] contextEx = gcmInit.get(0);
			inDataEx = new byte[HSM_BLOCK_SIZE];
			// The output buffer has the input's size, so each update must return exactly as many
			// bytes as it was given.
			outData = new byte[inData.length];
			while(inData.length - offset > HSM_BLOCK_SIZE){
				// inDataEx is refilled in place for each piece, and each update's output is copied
				// out before the next fill.
				System.arraycopy(inData, offset, inDataEx, 0, HSM_BLOCK_SIZE);
				gcmUpdate = hardLib.GCMUpdate(1, encAlgFlag, contextEx, inDataEx);
				contextEx = gcmUpdate.get(1);
				System.arraycopy(gcmUpdate.get(0), 0, outData, offset, gcmUpdate.get(0).length);
				offset = offset + HSM_BLOCK_SIZE;
			}
			byte[] lastData = new byte[inData.length - offset];
			System.arraycopy(inData, offset, lastData, 0, lastData.length);
			gcmUpdate = hardLib.GCMUpdate(1, encAlgFlag, contextEx, lastData);
			System.arraycopy(gcmUpdate.get(0), 0, outData, offset, gcmUpdate.get(0).length);
		}else {
			gcmUpdate = hardLib.GCMUpdate(1, encAlgFlag, gcmInit.get(0), inData);
		}
		// The final step takes the context from the last update, whichever branch produced it.
		byte[] gcmFinal = hardLib.GCMFinal(1, encAlgFlag, null, gcmUpdate.get(1));
		ArrayList<byte[]> result = new ArrayList<>();
		if(inData.length > HSM_BLOCK_SIZE){
			result.add(outData);
		}else {
			result.add(gcmUpdate.get(0));
		}
		result.add(gcmFinal); 
		return result;
	}

	/**
	 * Mirror of GCMEnc with direction 2: tags go to GCMFinal, whose return value is not used, and
	 * the plaintext is returned only after GCMFinal has returned. inData must be non-null because
	 * its length is read directly.
	 */
	public byte[] GCMDec(int symmKeyIndex,int symmKeyType, byte[] symmKey,
			int encAlgFlag, byte[] IV, byte[] certificationData, byte[] inData,
			byte[] tags) throws TAException {
		ArrayList<byte[]> gcmInit = hardLib.GCMInit(6, 2, symmKeyIndex, symmKeyType, symmKey, encAlgFlag, 0, 
				0, IV, certificationData);
		ArrayList<byte[]> gcmUpdate = null;
		byte[] inDataEx = null;
		byte[] outData = null;
		int offset = 0;
		if(inData.length > HSM_BLOCK_SIZE){
			byte[] contextEx = gcmInit.get(0);
			inDataEx = new byte[HSM_BLOCK_SIZE];
			outData = new byte[inData.length];
			while(inData.length - offset > HSM_BLOCK_SIZE){
				System.arraycopy(inData, offset, inDataEx, 0, HSM_BLOCK_SIZE);
				gcmUpdate = hardLib.GCMUpdate(2, encAlgFlag, contextEx, inDataEx);
				contextEx = gcmUpdate.get(1);
				System.arraycopy(gcmUpdate.get(0), 0, outData, offset, gcmUpdate.get(0).length);
				offset = offset + HSM_BLOCK_SIZE;
			}
			byte[] lastData = new byte[inData.length - offset];
			System.arraycopy(inData, offset, lastData, 0, lastData.length);
			gcmUpdate = hardLib.GCMUpdate(2, encAlgFlag, contextEx, lastData);
			System.arraycopy(gcmUpdate.get(0), 0, outData, offset, gcmUpdate.get(0).length);
		}else {
			gcmUpdate = hardLib.GCMUpdate(2, encAlgFlag, gcmInit.get(0), inData);
		}
		hardLib.GCMFinal(2, encAlgFlag, tags, gcmUpdate.get(1));
		if(inData.length > HSM_BLOCK_SIZE){
			return outData;
		}
		return gcmUpdate.get(0);
	}
	
	public ArrayList<Integer> listKeys(int keyType,int keyIndex) throws TAException{
		return hardLib.listKeys(keyType,keyIndex);
	}

	public ArrayList<String> exportLMKKey(int keytype,int keyIndex,int AsymmKeyType) throws TAException{
		return hardLib.exportLMKKey(keytype,keyIndex,AsymmKeyType);
	}
	
	/**
	 * Forwards to E5; privateKeyCipher is passed on unconverted.
	 */
	public byte[] SM2PrivateKeySign(byte[] userId, byte[] inData, byte[] publicKeyDer,
			Object privateKeyCipher, int codeType) throws TAException {
		return hardLib.E5(userId, inData, publicKeyDer, privateKeyCipher, codeType);
	}
	
	public boolean SM2PublicKeyVerify(int encodeType, byte[] userId, byte[] inData, byte[] signature, Object publicKey) throws TAException{
		return hardLib.E6(encodeType, userId, inData, signature, publicKey);
	}
	
	/**
	 * Collects random bytes in requests of at most 2048: dataLength/2048 full requests, then one
	 * for the remainder. Example: 5000 gives two 2048-byte requests and one of 904 bytes; 0 makes
	 * no device request.
	 */
	public byte[] genRandomToEx(int dataLength) throws TAException{
		StringBuffer ranSum = new StringBuffer();
		for(int i=0;i<dataLength/2048;i++){
			ranSum.append(Forms.byteToHexString(hardLib.generateRandom(2048)));
		}
		if(dataLength%2048 != 0){
			ranSum.append(Forms.byteToHexString(hardLib.generateRandom(dataLength%2048)));
		}
		return Forms.hexStringToByte(ranSum.toString());
	}
	
	public List<byte[]> multiHash(int algHash, byte[] x, byte[] y, byte[] userId, List<byte[]> D) throws TAException{
		return hardLib.multiHash(algHash, x, y, userId, D);	
	}
	
	/**
	 * Passes a fixed 0 between sessionAlgFlag and data; the nine-argument generalDataDec mirrors
	 * it through decryptEx.
	 */
	public byte[] generalDataEnc(Object Key, int encFlag, int keyType, int algFlag, Object sessionKey,
			int sessionKeyType, int sessionAlgFlag, byte[] data, byte[] iv) throws TAException{
		return hardLib.encryptEx(encFlag, Key, keyType, algFlag, sessionKey, sessionKeyType, sessionAlgFlag, 0, data, iv);
	}
	
	public byte[] generalDataDec(Object Key, int encFlag, int keyType, int algFlag, Object sessionKey,
			int sessionKeyType, int sessionAlgFlag, byte[] data, byte[] iv) throws TAException{
		return hardLib.decryptEx(encFlag, Key, keyType, algFlag, sessionKey, sessionKeyType, sessionAlgFlag, 0, data, iv);
	}
	
	public byte[] genSM2SignatureOutKey(byte[] data, byte[] privateKey) throws TAException{
		return hardLib.genSM2SignatureOutKey(data, privateKey);
	}
	
	public byte[] DecSm2PrivateEx(int keytype,Object sm2PrivateKey,byte[] data) throws TAException{
		return hardLib.DecSm2PrivateEx(keytype, sm2PrivateKey, data);
	}
	
	/**
	 * Splits a file for encryption as FileUtils does. A padding transformation on a file of whole
	 * slices, long enough to be split again on decryption, ends with an empty slice, so that its
	 * padding goes out as a block of its own.
	 */
	private static Vector<SplitInfo> splitFileForEnc(Object path, String transformation, int blockSize) throws TAException {
		// FileUtils computes the slices; this method only decides whether to append one more.
		Vector<SplitInfo> vector = new FileUtils().splitFileByInput(path, blockSize);
		// End offset of the last slice. Example with blockSize 1024: a last slice starting at 3072
		// with length 1024 gives 4096, a whole number of slices.
		long end = vector.lastElement().getStast() + vector.lastElement().getLenth();
		// The transformation must have a third part, which callers check first. The appended slice
		// starts at end with length 0, followed by vector.size() and vector.size() + 1 as its two
		// remaining arguments.
		if (!transformation.split("/")[2].equalsIgnoreCase("NOPADDING") && end % blockSize == 0 && end >= FileUtils.maxBlockSize) {
			vector.add(new SplitInfo(end, 0, vector.size(), vector.size() + 1));
		}
		return vector;
	}

	/**
	 * Encrypts a file into a new output file using worker tasks. After validating the arguments it
	 * splits the input with splitFileForEnc, divides the slices into at most threadNum consecutive
	 * groups, and gives each group to a ThreadEncOfBigData along with the total slice count, the
	 * static hsm, the key and the paths. On any failure the pool is shut down, a partly written
	 * output file is deleted and the error is rethrown as TAException.
	 */
	public void bufferEncThread(String keyType, String symmKey, String transformation, byte[] initVector, Object inputEncFilePath,
		String outCipherFilePath, int threadNum, int blockSize) throws TAException {
		if (outCipherFilePath == null || "".equals(outCipherFilePath)) {
			Logger.appendError("The parameter outCipherFilePath is empty.", new Object[0]);
			throw new TAException("The parameter outCipherFilePath is empty.");
		}
		//加检查加密后的文件有无存在同名的文件。
		File outFile = new File(outCipherFilePath);
		// An existing output file is refused rather than overwritten or appended to.
		if (outFile.exists()) {
			Logger.appendError("There is a file with the same name as %s.", new Object[]{outCipherFilePath});
			throw new TAException("There is a file with the same name as %s.", new Object[]{outCipherFilePath});
		}
		
		// Exactly three '/'-separated parts are required, and the first must equal keyType, so
		// keyType AES requires a transformation that starts with AES/.
		if (transformation == null || transformation.split("/").length != 3) {
			Logger.appendError("The parameter transformation is malformed.", new Object[0]);
			throw new TAException("The parameter transformation is malformed.");
		}
		if(keyType == null || keyType == ""){
			Logger.appendError("The parameter keytype is empty.", new Object[0]);
			throw new TAException("The parameter keytype is empty.");
		}
		if(!keyType.equals(transformation.split("/")[0])){
			Logger.appendError("Parameter keytype error.", new Object[0]);
			throw new TAException("Parameter keytype error.");
		}
		if (symmKey == null || "" == symmKey) {
			Logger.appendError("The parameter symmKey is empty.", new Object[0]);
			throw new TAException("The parameter symmKey is empty.");
		}
		// The key string must be exactly 32 characters long.
		if(symmKey.length() != 32){
			Logger.appendError("The parameter symmKey length error.", new Object[0]);
			throw new TAException("The parameter symmKey length error.");
		}
		if (inputEncFilePath == null) {
			Logger.appendError("The parameter inputEncFilePath is empty.", new Object[0]);
			throw new TAException("The parameter inputEncFilePath is empty.");
		}

		// threadNum must be at least 1, or Executors.newFixedThreadPool throws
		// IllegalArgumentException before anything is divided by it.
		ExecutorService executor = Executors.newFixedThreadPool(threadNum);
		Vector<SplitInfo> vector = splitFileForEnc(inputEncFilePath, transformation, blockSize);
		int splitSize = vector.size();
		// Groups are consecutive runs, and the first size % threadNum groups get one extra slice.
		// Example: 10 slices and 4 threads give groups of 3, 3, 2 and 2; 3 slices and 5 threads
		// give three groups of one, and the last two iterations are skipped.
		int lump = vector.size() / threadNum;
		int area = vector.size() % threadNum;
		int vectorSize = vector.size();
		Vector<SplitInfo> temp = null;
			try {
			for (int i = 0; i < threadNum; i++) {
				if (vector.isEmpty()) {
					continue;
				} else if (vectorSize >= threadNum) {
					if (i < area) {
						temp = new Vector<SplitInfo>();
						for (int j = 0; j < lump + 1; j++) {
							temp.add(vector.remove(0));
						}
					} else {
						temp = new Vector<SplitInfo>();
						for (int j = 0; j < lump; j++) {
							temp.add(vector.remove(0));
						}
					}
				} else {
					temp = new Vector<SplitInfo>();
					temp.add(vector.remove(0));
				}

				// Each task gets splitSize, the total before any removal, alongside its own group.
				ThreadEncOfBigData encThreadBigData = new ThreadEncOfBigData(splitSize, hsm, inputEncFilePath, keyType, symmKey, transformation, initVector, outCipherFilePath, temp);
				
				Future<?> future = executor.submit(encThreadBigData);
				try {
					future.get(); // 如果Task任务没有完成,get会阻塞住直到任务完成
				} catch (InterruptedException e) {
					executor.shutdownNow();
					Logger.appendError(e.getMessage(), new Object[]{e});
					throw new TAException(e.getMessage(), e);
				} catch (ExecutionException e) {
					executor.shutdownNow();
					Logger.appendError(e.getMessage(), new Object[]{e});
					throw new TAException(e.getMessage(), e);
				}
			}
			
			executor.shutdown();
			while(!executor.isTerminated()) {
				// 空循环,直到所有的task都结束
			}
			
		} catch (Exception e) {
			executor.shutdownNow();
			outFile = new File(outCipherFilePath);
			if (outFile.exists()) {
				outFile.delete();
			}
			throw new TAException(e.getMessage(), e);
		} 
		
	}

	/**
	 * Decryption counterpart of bufferEncThread with the same checks, grouping and cleanup. The
	 * slices come from FileUtils.splitFileByInputForDec with no empty slice appended, and each
	 * group goes to a ThreadDecOfBigData.
	 */
	public void bufferDecThread(String keyType, String symmKey, String transformation, byte[] initVector, Object inputEncFilePath,
			String outCipherFilePath, int threadNum, int blockSize) throws TAException {
		if (outCipherFilePath == null || "".equals(outCipherFilePath)) {
			Logger.appendError("The parameter outCipherFilePath is empty.", new Object[0]);
			throw new TAException("The parameter outCipherFilePath is empty.");
		}
		//加检查输出文件有无存在同名的文件。
		File outFile = new File(outCipherFilePath);
		if (outFile.exists()) {
			Logger.appendError("There is a file with the same name as %s.", new Object[]{outCipherFilePath});
			throw new TAException("There is a file with the same name as %s.", new Object[]{outCipherFilePath});
		}
		
		if (transformation == null || transformation.split("/").length != 3) {
			Logger.appendError("The parameter transformation is malformed.", new Object[0]);
			throw new TAException("The parameter transformation is malformed.");
		}
		if(keyType == null || keyType == ""){
			Logger.appendError("The parameter keytype is empty.", new Object[0]);
			throw new TAException("The parameter keytype is empty.");
		}
		if(!keyType.equals(transformation.split("/")[0])){
			Logger.appendError("Parameter keytype error.", new Object[0]);
			throw new TAException("Parameter keytype error.");
		}
		if (symmKey == null || "" == symmKey) {
			Logger.appendError("The parameter symmKey is empty.", new Object[0]);
			throw new TAException("The parameter symmKey is empty.");
		}
		if(symmKey.length() != 32){
			Logger.appendError("The parameter symmKey length error.", new Object[0]);
			throw new TAException("The parameter symmKey length error.");
		}
		if (inputEncFilePath == null) {
			Logger.appendError("The parameter inputEncFilePath is empty.", new Object[0]);
			throw new TAException("The parameter inputEncFilePath is empty.");
		}
		ExecutorService executor = Executors.newFixedThreadPool(threadNum);
		FileUtils utils = new FileUtils();
		Vector<SplitInfo> vector = utils.splitFileByInputForDec(inputEncFilePath, blockSize);
		int splitSize = vector.size();
		int lump = vector.size() / threadNum;
		int area = vector.size() % threadNum;
		int vectorSize = vector.size();
		Vector<SplitInfo> temp = null;
			try {
			for (int i = 0; i < threadNum; i++) {
				if (vector.isEmpty()) {
					continue;
				} else if (vectorSize >= threadNum) {
					if (i < area) {
						temp = new Vector<SplitInfo>();
						for (int j = 0; j < lump + 1; j++) {
							temp.add(vector.remove(0));
						}
					} else {
						temp = new Vector<SplitInfo>();
						for (int j = 0; j < lump; j++) {
							temp.add(vector.remove(0));
						}
					}
				} else {
					temp = new Vector<SplitInfo>();
					temp.add(vector.remove(0));
				}
				
				ThreadDecOfBigData decThreadBigData = new ThreadDecOfBigData(splitSize, hsm, inputEncFilePath, keyType, symmKey, transformation, initVector, outCipherFilePath, temp);
				
				Future<?> future = executor.submit(decThreadBigData);
				try {
					future.get(); // 如果Task任务没有完成,get会阻塞住直到任务完成
				} catch (InterruptedException e) {
					executor.shutdownNow();
					Logger.appendError(e.getMessage(), new Object[]{e});
					throw new TAException(e.getMessage(), e);
				} catch (ExecutionException e) {
					executor.shutdownNow();
					Logger.appendError(e.getMessage(), new Object[]{e});
					throw new TAException(e.getMessage(), e);
				}
			}
			executor.shutdown();
			while(!executor.isTerminated()) {
				// 空循环,直到所有的task都结束
			}
			
		} catch (Exception e) {
			executor.shutdownNow();
			outFile = new File(outCipherFilePath);
			if (outFile.exists()) {
				outFile.delete();
			}
			throw new TAException(e.getMessage(), e);
		} 
	}
	
	
// -----------------------------check------------------

	public void bufferEncThread_check(String keyType, String symmKey, String transformation, byte[] initVector, Object inputEncFilePath,
			String outCipherFilePath, int threadNum, int blockSize) throws TAException {
		// Encrypts like bufferEncThread, then verifies the result: the new ciphertext is decrypted
		// with bufferDecThread into a temporary file, and the SHA-256 digests of the original
		// input and that file are compared. A mismatch or any error deletes the ciphertext and the
		// temporary file and throws TAException. A missing or empty ciphertext throws an unchecked
		// RuntimeException instead. Once verification starts, the temporary file is deleted
		// whether it succeeds or fails.
		if (outCipherFilePath == null || "".equals(outCipherFilePath)) {
			Logger.appendError("The parameter outCipherFilePath is empty.", new Object[0]);
			throw new TAException("The parameter outCipherFilePath is empty.");
		}
		//加检查加密后的文件有无存在同名的文件。
		File outFile = new File(outCipherFilePath);
		if (outFile.exists()) {
			Logger.appendError("There is a file with the same name as %s.", new Object[]{outCipherFilePath});
			throw new TAException("There is a file with the same name as %s.", new Object[]{outCipherFilePath});
		}
		
		if (transformation == null || transformation.split("/").length != 3) {
			Logger.appendError("The parameter transformation is malformed.", new Object[0]);
			throw new TAException("The parameter transformation is malformed.");
		}
		if(keyType == null || keyType == ""){
			Logger.appendError("The parameter keytype is empty.", new Object[0]);
			throw new TAException("The parameter keytype is empty.");
		}
		if(!keyType.equals(transformation.split("/")[0])){
			Logger.appendError("Parameter keytype error.", new Object[0]);
			throw new TAException("Parameter keytype error.");
		}
		if (symmKey == null || "" == symmKey) {
			Logger.appendError("The parameter symmKey is empty.", new Object[0]);
			throw new TAException("The parameter symmKey is empty.");
		}
		if(symmKey.length() != 32){
			Logger.appendError("The parameter symmKey length error.", new Object[0]);
			throw new TAException("The parameter symmKey length error.");
		}
		if (inputEncFilePath == null) {
			Logger.appendError("The parameter inputEncFilePath is empty.", new Object[0]);
			throw new TAException("The parameter inputEncFilePath is empty.");
		}

		ExecutorService executor = Executors.newFixedThreadPool(threadNum);
		// Same slice layout as bufferEncThread, including the optional empty final slice.
		Vector<SplitInfo> vector = splitFileForEnc(inputEncFilePath, transformation, blockSize);
		int splitSize = vector.size();
		int lump = vector.size() / threadNum;
		int area = vector.size() % threadNum;
		int vectorSize = vector.size();
		Vector<SplitInfo> temp = null;
			try {
			for (int i = 0; i < threadNum; i++) {
				if (vector.isEmpty()) {
					continue;
				} else if (vectorSize >= threadNum) {
					if (i < area) {
						temp = new Vector<SplitInfo>();
						for (int j = 0; j < lump + 1; j++) {
							temp.add(vector.remove(0));
						}
					} else {
						temp = new Vector<SplitInfo>();
						for (int j = 0; j < lump; j++) {
							temp.add(vector.remove(0));
						}
					}
				} else {
					temp = new Vector<SplitInfo>();
					temp.add(vector.remove(0));
				}

				ThreadEncOfBigData encThreadBigData = new ThreadEncOfBigData(splitSize, hsm, inputEncFilePath, keyType, symmKey, transformation, initVector, outCipherFilePath, temp);
				
				Future<?> future = executor.submit(encThreadBigData);
				try {
					future.get(); // 如果Task任务没有完成,get会阻塞住直到任务完成
				} catch (InterruptedException e) {
					executor.shutdownNow();
					Logger.appendError(e.getMessage(), new Object[]{e});
					throw new TAException(e.getMessage(), e);
				} catch (ExecutionException e) {
					executor.shutdownNow();
					Logger.appendError(e.getMessage(), new Object[]{e});
					throw new TAException(e.getMessage(), e);
				}
			}
			
			executor.shutdown();
			while(!executor.isTerminated()) {
				// 空循环,直到所有的task都结束
			}
			
		} catch (Exception e) {
			executor.shutdownNow();
			File outCipherFile = new File(outCipherFilePath);
			if (outCipherFile.exists()) {
				outCipherFile.delete();
			}
			throw new TAException(e.getMessage(), e);
		} 
		
		// Opened again by path so the check sees what the worker tasks wrote.
		File outCipherFile = new File(outCipherFilePath);
	       // 解密加密文件并比较hash,验证加密操作
		if (outCipherFile.exists() && outCipherFile.length() != 0) {
			// The temporary name is the output path followed by Temp_, the hex of 8 random device
			// bytes and the current time in milliseconds, so the file sits beside the output.
			byte[] random = hardLib.generateRandom(8);
			String tempFileName = outCipherFilePath + "Temp_" + Forms.byteToHexString(random) + System.currentTimeMillis();
			FileInputStream fileInputStream = null;
			FileInputStream fileTempStream = null;
	           try {
	        	   // Decrypts with the same key, transformation, IV, thread count and block size,
	        	   // so the check covers the slice layout as well as the cipher settings.
	        	   bufferDecThread(keyType,symmKey,transformation,initVector,outCipherFilePath, tempFileName, threadNum, blockSize);
	        	   // 获取输入原文hash
					byte[] inputFileHash = new byte[0];
					// An input that is neither a String nor a File leaves inData null; opening it
					// then throws, which is caught below and reported as a failed encryption.
					File inData = null;
					if (inputEncFilePath instanceof String){
						inData = new File(String.valueOf(inputEncFilePath));
					}
					else if(inputEncFilePath instanceof File){
						inData = (File) inputEncFilePath;
					}
					fileInputStream = new FileInputStream(inData);
					// Digest named SHA256 from a new Bouncy Castle provider, read in 100 KiB
					// chunks so the file need not fit in memory.
					MessageDigest sha256 = MessageDigest.getInstance("SHA256", new BouncyCastleProvider());
					byte[] inputFileBytes = new byte[1024*100];
					int len;
					while((len = fileInputStream.read(inputFileBytes))!=-1){
						sha256.update(inputFileBytes, 0, len);
					}
					inputFileHash=sha256.digest();

					// 获取解密文件hash
					byte[] decFileHash = new byte[0];
					File decData = new File(tempFileName);
					fileTempStream = new FileInputStream(decData);
					sha256 = MessageDigest.getInstance("SHA256", new BouncyCastleProvider());
					byte[] decFileBytes = new byte[1024*100];
					while((len = fileTempStream.read(decFileBytes))!=-1){
						sha256.update(decFileBytes, 0, len);
					}
					decFileHash=sha256.digest();
					boolean equals = Arrays.equals(inputFileHash, decFileHash);
	        	   if (!equals) {
	    			   Logger.appendError("File encryption failed.", new Object[0]);
	    			   throw new TAException("File encryption failed.");
	        	   }
	           } catch (Exception e) {
				   // The streams are closed here and again in finally; a second close of a
				   // FileInputStream has no effect.
				   try {
					   if (fileInputStream != null) {
						   fileInputStream.close();
					   }
				   } catch (IOException e1) {
					   Logger.appendError("Close IO failed."
							   , new Object[]{e1});
				   }
				   try {
					   if (fileTempStream != null) {
						   fileTempStream.close();
					   }
				   } catch (IOException e2) {
					   Logger.appendError("Close IO failed."
							   ,new Object[]{e2});
				   }
				   
				   // The ciphertext is removed only on failure; on success it stays as the
				   // method's output.
				   if (outCipherFile.exists()) {
					   outCipherFile.delete();
				   }

	        	   File outCipherFileTemp = new File(tempFileName);
	        	   if (outCipherFileTemp.exists()){
	        		   outCipherFileTemp.delete();
	        	   }
	        	   Logger.appendError("File encryption failed."
	        			   ,new Object[]{e});
	        	   throw new TAException("File encryption failed.", e);
	           } finally {
					try {
						if (fileInputStream != null) {
							fileInputStream.close();
						}
					} catch (IOException e) {
						Logger.appendError("Close IO failed."
								,new Object[]{e});
					}
					try {
						if (fileTempStream != null) {
							fileTempStream.close();
						}
					} catch (IOException e) {
						Logger.appendError("Close IO failed."
								, new Object[]{e});
					}
	        	   File outCipherFileTemp = new File(tempFileName);
	        	   if (outCipherFileTemp.exists()){
	        		   outCipherFileTemp.delete();
	        	   }
					
	           }
	       } else {
	    	   Logger.appendError("File encryption failed.", new Object[0]);
	           // Unlike the other failures, this one is not a TAException.
	           throw new RuntimeException("File encryption failed.");
	       }

	      
	}
	
	/**
	 * Decrypts like bufferDecThread, then verifies by re-encrypting the plaintext with
	 * bufferEncThread into a temporary file and comparing its SHA-256 digest with that of the
	 * input ciphertext. The check passes only when re-encryption reproduces the input byte for
	 * byte, which needs the same key, IV, transformation and block size as the original
	 * encryption. Failures delete the plaintext and the temporary file.
	 */
	public void bufferDecThread_check(String keyType, String symmKey, String transformation, byte[] initVector, Object inputEncFilePath,
			String outFilePath, int threadNum, int blockSize) throws TAException {
		if (outFilePath == null || "".equals(outFilePath)) {
			Logger.appendError("The parameter outCipherFilePath is empty.", new Object[0]);
			throw new TAException("The parameter outCipherFilePath is empty.");
		}
		//加检查输出文件有无存在同名的文件。
		File outFile = new File(outFilePath);
		if (outFile.exists()) {
			Logger.appendError("There is a file with the same name as %s.", new Object[]{outFilePath});
			throw new TAException("There is a file with the same name as %s.", new Object[]{outFilePath});
		}
		
		if (transformation == null || transformation.split("/").length != 3) {
			Logger.appendError("The parameter transformation is malformed.", new Object[0]);
			throw new TAException("The parameter transformation is malformed.");
		}
		if(keyType == null || keyType == ""){
			Logger.appendError("The parameter keytype is empty.", new Object[0]);
			throw new TAException("The parameter keytype is empty.");
		}
		if(!keyType.equals(transformation.split("/")[0])){
			Logger.appendError("Parameter keytype error.", new Object[0]);
			throw new TAException("Parameter keytype error.");
		}
		if (symmKey == null || "" == symmKey) {
			Logger.appendError("The parameter symmKey is empty.", new Object[0]);
			throw new TAException("The parameter symmKey is empty.");
		}
		if(symmKey.length() != 32){
			Logger.appendError("The parameter symmKey length error.", new Object[0]);
			throw new TAException("The parameter symmKey length error.");
		}
		if (inputEncFilePath == null) {
			Logger.appendError("The parameter inputEncFilePath is empty.", new Object[0]);
			throw new TAException("The parameter inputEncFilePath is empty.");
		}
		ExecutorService executor = Executors.newFixedThreadPool(threadNum);
		FileUtils utils = new FileUtils();
		Vector<SplitInfo> vector = utils.splitFileByInputForDec(inputEncFilePath, blockSize);
		int splitSize = vector.size();
		int lump = vector.size() / threadNum;
		int area = vector.size() % threadNum;
		int vectorSize = vector.size();
		Vector<SplitInfo> temp = null;
			try {
			for (int i = 0; i < threadNum; i++) {
				if (vector.isEmpty()) {
					continue;
				} else if (vectorSize >= threadNum) {
					if (i < area) {
						temp = new Vector<SplitInfo>();
						for (int j = 0; j < lump + 1; j++) {
							temp.add(vector.remove(0));
						}
					} else {
						temp = new Vector<SplitInfo>();
						for (int j = 0; j < lump; j++) {
							temp.add(vector.remove(0));
						}
					}
				} else {
					temp = new Vector<SplitInfo>();
					temp.add(vector.remove(0));
				}

				ThreadDecOfBigData decThreadBigData = new ThreadDecOfBigData(splitSize, hsm, inputEncFilePath, keyType, symmKey, transformation, initVector, outFilePath, temp);
				
				Future<?> future = executor.submit(decThreadBigData);
				try {
					future.get(); // 如果Task任务没有完成,get会阻塞住直到任务完成
				} catch (InterruptedException e) {
					executor.shutdownNow();
					Logger.appendError(e.getMessage(), new Object[]{e});
					throw new TAException(e.getMessage(), e);
				} catch (ExecutionException e) {
					executor.shutdownNow();
					Logger.appendError(e.getMessage(), new Object[]{e});
					throw new TAException(e.getMessage(), e);
				}
			}
			executor.shutdown();
			while(!executor.isTerminated()) {
				// 空循环,直到所有的task都结束
			}
			
		} catch (Exception e) {
			executor.shutdownNow();
			File outCipherFile = new File(outFilePath);
			if (outCipherFile.exists()) {
				outCipherFile.delete();
			}
			throw new TAException(e.getMessage(), e);
		} 
		
		// 重新加密解密文件并比较hash,验证解密操作
		outFile = new File(outFilePath);
		// Verification runs only when the plaintext exists and is non-empty; otherwise an
		// unchecked RuntimeException is thrown.
		if(outFile.exists() && outFile.length() != 0){
			byte[] random = hardLib.generateRandom(8);
			String tempFileName = outFilePath + "Temp_" + Forms.byteToHexString(random)  + System.currentTimeMillis();
			FileInputStream fileInputStream = null;
			FileInputStream fileTempStream = null;
			try {
				// The re-encryption goes through splitFileForEnc, so an empty final slice is
				// appended under the same conditions as in the original encryption.
				bufferEncThread(keyType,symmKey,transformation,initVector, outFilePath , tempFileName, threadNum,blockSize);
				// 获取输入文件hash
				byte[] inputFileHash = new byte[0];
				File inData = null;
				if (inputEncFilePath instanceof String){
					inData = new File(String.valueOf(inputEncFilePath));
				}
				else if(inputEncFilePath instanceof File){
					inData = (File) inputEncFilePath;
				}
				fileInputStream = new FileInputStream(inData);
				MessageDigest sha256 = MessageDigest.getInstance("SHA256", new BouncyCastleProvider());
				byte[] inputFileBytes = new byte[1024*100];
				int len;
				while((len = fileInputStream.read(inputFileBytes))!=-1){
					sha256.update(inputFileBytes, 0, len);
				}
				inputFileHash=sha256.digest();

				// 获取重新加密的临时文件hash
				byte[] decFileHash = new byte[0];
				File decData = new File(tempFileName);
				fileTempStream = new FileInputStream(decData);
				sha256 = MessageDigest.getInstance("SHA256", new BouncyCastleProvider());
				byte[] decFileBytes = new byte[1024*100];
				while((len = fileTempStream.read(decFileBytes))!=-1){
					sha256.update(decFileBytes, 0, len);
				}
				decFileHash = sha256.digest();

				boolean equals = Arrays.equals(inputFileHash, decFileHash);

				if (!equals) {
					Logger.appendError("File decryption failed.", new Object[0]);
					throw new TAException("File decryption failed.");
				}
			} catch(Exception e){
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e1) {
					Logger.appendError("Close IO failed."
							, new Object[]{e1});
				}
				try {
					if (fileTempStream != null) {
						fileTempStream.close();
					}
				} catch (IOException e2) {
					Logger.appendError("Close IO failed."
							, new Object[]{e2});
				}

	        	   if(outFile.exists()){
	        		   outFile.delete();
	        	   }
	        	   File outCipherFileTemp = new File(tempFileName);
	        	   if (outCipherFileTemp.exists()){
	        		   outCipherFileTemp.delete();
	        	   }
	        	   Logger.appendError("File decryption failed.", new Object[]{e});
	        	   throw new TAException("File decryption failed.", e);
			}finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
					Logger.appendError("Close IO failed."
							, new Object[]{e});
				}
				try {
					if (fileTempStream != null) {
						fileTempStream.close();
					}
				} catch (IOException e) {
					Logger.appendError("Close IO failed."
							, new Object[]{e});
				}
				File outCipherFileTemp = new File(tempFileName);
				if (outCipherFileTemp.exists()){
					outCipherFileTemp.delete();
				}
			}
		}else{
			Logger.appendError("File decryption failed.", new Object[0]);
			throw new RuntimeException("File decryption failed.");
		}
	}
	
	/**
	 * Only key types 1 and 2 pass; others are logged and rejected with FRMERR_PARAMETER_VALUE. An
	 * empty array fills HardLib's fourth argument.
	 */
	public void importASymmKey(int keyType, int algFlag, byte[] cipherByLMK, int keyIndex, int keyUsedType,
			byte[] keyLabel, byte[] keyId) throws TAException {
		if (keyType != 1 && keyType != 2) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyType=<%d> invalid.", keyType),
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyType=<%d> invalid.", keyType));
		}
		hardLib.importASymmKey(keyType, algFlag, cipherByLMK, new byte[0], keyIndex, keyUsedType, keyLabel, keyId);
	}
	
	/**
	 * Same check and device call as importASymmKey.
	 */
	public void importASymmKeySyncAll(int keyType, int algFlag, byte[] cipherByLMK, int keyIndex, int keyUsedType,
			byte[] keyLabel, byte[] keyId) throws TAException {
		if (keyType != 1 && keyType != 2) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyType=<%d> invalid.", keyType),
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("keyType=<%d> invalid.", keyType));
		}
		hardLib.importASymmKey(keyType, algFlag, cipherByLMK, new byte[0], keyIndex, keyUsedType, keyLabel, keyId);
	}

	public byte[] sm2P7Sign(int curveFlag, int index, int keyType, byte[] privateKey, int inDataFormat, byte[] inData,
			int certEncodeFormat, byte[] cert, int outSignFormat) throws TAException {
		return hardLib.sm2P7Sign(curveFlag, index, keyType, privateKey, inDataFormat, inData, certEncodeFormat, cert, outSignFormat);
	}

	public List<byte[]> sm2P7Verify(int curveFlag, int inSignFormat, int inDataFormat, byte[] inData,
			int signatureFormat, byte[] signature) throws TAException {
		return hardLib.sm2P7Verify(curveFlag, inSignFormat, inDataFormat, inData, signatureFormat, signature);
	}

	/**
	 * Device file operations forwarded as they are; offsets and lengths are not checked here.
	 */
	public boolean createFile(byte[] fileName, int fileLen) throws TAException {
		return hardLib.createFile(fileName, fileLen);
	}

	public byte[] readFile(byte[] fileName, int offset, int len) throws TAException {
		return hardLib.readFile(fileName, offset, len);
	}

	public boolean writeFile(byte[] fileName, int offset, byte[] data) throws TAException {
		return hardLib.writeFile(fileName, offset, data);
	}

	public boolean deleteFile(byte[] fileName) throws TAException {
		return hardLib.deleteFile(fileName);
	}

	public Integer getKeyStatus(int keyType, int keyIndex) throws TAException {
		return hardLib.getKeyStatus(keyType, keyIndex);
	}

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so any Throwable leaves unchecked. Declaring a
		// RuntimeException return type lets callers write throw sneakyThrow(t), which the compiler
		// accepts as the end of that path.
		throw (T) thrown;
	}

}
