/*
 * Base for algorithm engines. The caller passes a parsed Configuration to initialize, which picks
 * the driver model, switches logging according to [LOGGER], and replaces the link to the
 * configured hosts, closing the old link afterwards. Unlike BaseHardLib, it passes no keystore
 * password, does not release the configuration itself, and keeps a Logger instance. The abstract
 * methods are the key-management and cryptographic operations that a subclass provides.
 */
package cn.torbenia.common.hsm;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;

import java.util.ArrayList;

/**
 * 算法库引擎基类: 由配置设置日志并按型号的驱动建立通讯
 */
public abstract class HardDefine {

	/**
	 * Null until initialize runs; each later call swaps in a new link.
	 */
	protected Communication comm;

	/**
	 * Its methods forward to Logger's static methods, so it writes wherever the last
	 * Logger.configure call pointed.
	 */
	protected Logger log;

	protected String driverModel;

	/**
	 * Leaves comm null, so nothing reaches a device until initialize has run.
	 */
	protected HardDefine() {
	}

	protected abstract void setDriverModel();

	/**
	 * 按配置初始化; 调用返回后配置即被释放, 所需内容在此取出
	 */
	protected void initialize(Configuration con) throws TAException {
		// Set again on every call, just before Communication reads it to choose the driver class.
		setDriverModel();
		// Logging is switched for the whole process: Logger keeps one static target, so this also
		// changes logging for every other user.
		Logger.configure(con.getLogger().get("logsw"), con.getLogger().get("logPath"));
		log = new Logger();
		Communication old = comm;
		// A null password means TLS keystores are loaded without an integrity check.
		comm = new Communication(driverModel, con, null);
		// The old link is closed only after its replacement has been built, so a failed build
		// leaves the old link in place.
		if (old != null)
			old.close();
	}

	/**
	 * Concrete subclasses must implement every operation below.
	 */
	public abstract ArrayList<byte[]> genRSAKeyPair(int keyUsage, int keyLen, int encodeType, int exponent, int storeIndex, String keyLabel) throws TAException;

	public abstract ArrayList<byte[]> generateSm2KeyPair(int curveFlag, int storeIndex, String storeLabel) throws TAException;

	public abstract byte[] rsaGenerateSignature(int hashFlag, int paddingMode, int MGFHashFlag, byte[] OAEPdata, byte[] data, char keyIndexFlag, Object rsaKey) throws TAException;

	public abstract boolean rsaVerifySignature(int hashFlag, int paddingMode, int MGFHashFlag, byte[] OAEPdata, byte[] signature, byte[] data, char keyIndexFlag, Object rsaKey) throws TAException;

	public abstract byte[] getSM2PublicKey(int keyIndex) throws TAException;

	public abstract byte[] genSM2Signature(byte[] userId, byte[] data, int SM2Index, byte[] SM2PublicKey, byte[] privateKey, int codeFormat) throws TAException;

	public abstract int verifySM2Signature(byte[] userId, int signCodeFormat, byte[] signature, byte[] srcData, int SM2Index, byte[] SM2PublicKey) throws TAException;

	public abstract boolean verifyEccSignature(int curveFlag, int signCodeFormat, byte[] signature, byte[] srcData, Object eccPublicKey) throws TAException;

	public abstract ArrayList<byte[]> genOutSM2KeyPair() throws TAException;

	public abstract ArrayList<byte[]> genOutRSAKeyPair(int keyLen, int exponent) throws TAException;

	public abstract void getManagerRight(String password) throws TAException;

	public abstract void releaseManaerRight() throws TAException;

	public abstract Object[] enumInternalKeys() throws TAException;

	public abstract ArrayList<byte[]> getKey(int keyIndex, int keyType) throws TAException;

	public abstract ArrayList<byte[]> dispersalKey(Object keyIndex, int keyType, int algFlag, int deriveTimes, String disperFactor) throws TAException;

	public abstract boolean importKey(int keyIndex, int keyType, ArrayList<byte[]> key) throws TAException;

	public abstract Object generateSymmKey(int keyLength, int keyIndex, String label) throws TAException;

	public abstract byte[] symmEncrypt(Object key, String algorithmName, byte[] ivParameter, byte[] inData) throws TAException;

	public abstract byte[] symmDecrypt(Object key, String algorithmName, byte[] ivParameter, byte[] inData) throws TAException;

	public abstract byte[] zmkExportSymmKey(byte[] srcKey, Object keyIndex, int algFlag, int algType) throws TAException;

	public abstract byte[] asymmEncrypt(Object key, String algorithmName, byte[] inData) throws TAException;

	public abstract byte[] asymmDecrypt(Object key, String algorithmName, byte[] inData) throws TAException;

	public abstract byte[] generateCmac(int CMACFlag, Object key, int keyType, byte[] inData) throws TAException;

	public abstract byte[] generateRandom(int dataLength) throws TAException;

	public abstract boolean removeKey(int keyType, int index) throws TAException;

	public abstract boolean ResumeFactory() throws TAException;

	public abstract boolean makeBootUp(String password) throws TAException;

	public abstract boolean makeAdministrators(String password) throws TAException;

	public abstract boolean makeAdministratorsFinish() throws TAException;

	public abstract byte[] mac(int MacFlag, Object key, int keyType, int algFlag, byte[] inData, byte[] IV) throws TAException;

	public abstract boolean modifyPassword(String password, String newPassword) throws TAException;

	public abstract byte[] rsaSignWithHashResult(Object rsaKey, int hashFlag, byte[] data) throws TAException;

	public abstract boolean rsaVerifyWithHashResult(Object rsaKey, int hashFlag, byte[] data, byte[] signature) throws TAException;

	public abstract byte[] generateOPC(Object TK, byte[] cacipher, Object OPK) throws TAException;
}
