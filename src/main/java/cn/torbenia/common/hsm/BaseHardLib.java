/*
 * Base for device interfaces. The constructor records the keystore password, lets the subclass
 * pick its driver model, and then builds the device link from configuration text. updateConfigure
 * parses that text, switches logging according to the [LOGGER] section, and builds a new
 * Communication for the configured hosts before it closes the old one; it can be called again
 * later to move to other hosts. Subclasses implement the device operations, and finalize closes
 * the link.
 */
package cn.torbenia.common.hsm;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;

import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.ShortBufferException;

/**
 * 设备接口基类: 解析配置, 按 [LOGGER] 设置日志, 按型号的驱动建立通讯
 */
public abstract class BaseHardLib {

	/**
	 * Link to the configured hosts; each updateConfigure replaces it as a whole, and finalize
	 * closes it.
	 */
	protected Communication comm;

	/**
	 * setDriverModel must set this before updateConfigure runs, because Communication loads the
	 * class cn.torbenia.<driverModel>.devices.Driver; an unset model fails with "Driver of null
	 * not found."
	 */
	protected String driverModel;

	/**
	 * Keystore password handed to every Communication this object builds; it is used for hosts
	 * that have a [TLS] section.
	 */
	private final String pwd;

	/**
	 * Without a password, TLS keystores are loaded with a null password.
	 */
	protected BaseHardLib(String conf) throws TAException {
		this(conf, null);
	}

	protected BaseHardLib(String conf, String pwd) throws TAException {
		this.pwd = pwd;
		// setDriverModel runs from the base constructor, before the subclass's own field
		// initializers, so it must not rely on them; it has to come before updateConfigure, which
		// reads driverModel.
		setDriverModel();
		updateConfigure(conf);
	}

	protected abstract void setDriverModel();

	/**
	 * 重新读取配置, 在新的主机上重建通讯
	 */
	public boolean updateConfigure(String conf) throws TAException {
		// Malformed text throws here, before logging or the link are touched, so the previous
		// settings stay in effect.
		Configuration con = Configuration.getInstance(conf);
		Logger.configure(con.getLogger().get("logsw"), con.getLogger().get("logPath"));
		Communication old = comm;
		// comm is reassigned only if the new Communication is built without error; a missing
		// driver, a bad port or a TLS failure leaves the old link in use.
		comm = new Communication(driverModel, con, pwd);
		// The Links have already copied their host settings, so clearing the configuration here
		// does not affect them.
		con.finalize();
		// On first construction there is no previous link to close.
		if (old != null)
			old.close();
		return true;
	}

	/**
	 * 释放链路
	 */
	@Override
	public void finalize() {
		// comm is null only when construction threw before the first link was built.
		if (comm != null)
			comm.close();
	}

	/**
	 * Concrete subclasses must implement every operation below; this class supplies only
	 * configuration, logging and the link.
	 */
	public abstract ArrayList<byte[]> importSessionKey(byte[] keyvalue) throws TAException, ShortBufferException;

	public abstract ArrayList<byte[]> importSessionKey(byte[] keyvalue, String keyAlgName, int storeIndex) throws TAException, ShortBufferException;

	public abstract byte[] RSAPublicKeyOperation(int publicKeyIndex, byte[] inData) throws TAException;

	public abstract byte[] RSAPrivateKeyOperation(byte[] privateKeyCipher, byte[] inData) throws TAException;

	public abstract byte[] SM2PublicKeyEncrypt(byte[] publicKeyDer, byte[] inData) throws TAException;

	public abstract byte[] SM2PrivateKeyDecrypt(byte[] privateKeyCipher, byte[] inData) throws TAException;

	public abstract byte[] SM2PrivateKeyCalculateSign(byte[] privateKeyCipher, byte[] publicKeyDer, byte[] userId, byte[] inData) throws TAException;

	public abstract boolean SM2PublicKeySignVerify(byte[] publicKeyDer, byte[] userId, byte[] inData, byte[] signature) throws TAException;

	public abstract boolean importSymmKeyWithIndex(int storeIndex, String keyAlgName, byte[] cipherByLMK, byte[] keyCV) throws TAException;

	public abstract byte[] decrypt(Object Key, int keyType, String patterns, byte[] INData, byte[] INOutIV) throws TAException;

	public abstract boolean importSymmKeyWithPlaintext(int KeyIndex, String keyInfo, String label, int KeyLength, byte[] INKey) throws TAException;

	public abstract byte[] decryptByOriSessionKey(byte[] inSessionKey, String pattern, byte[] INData, byte[] INOutIV) throws TAException;

	public abstract ArrayList<byte[]> ExportEncPublicKey(int index, int keytype) throws TAException;

	public abstract ArrayList<byte[]> exportRSAPublicKey(int index, int keytype) throws TAException, IOException;

	public abstract byte[] SM2PrivateKeySignCalculate(int index, byte[] data) throws TAException;

	public abstract byte[] SM2PublicKeyEnc(byte[] Publickey, byte[] data) throws TAException;

	public abstract byte[] CalculateMAC(int MACalgorithm, int keyIndex, int keyType, byte[] key, int EncAlgorithm, byte[] data, byte[] IV) throws TAException;

	public abstract String getStatus() throws TAException;

	public abstract byte[] RSApriSign(int padding, int hash, int MFG, int MFGalgorithm, int saltLen, byte[] data, int keyIndex, byte[] privateKey) throws TAException;

	public abstract boolean RSApubvliaSign(int padding, int hash, int MFG, int MFGalgorithm, int saltLen, byte[] sign, byte[] data, int keyIndex, byte[] n, byte[] e) throws TAException;

	public abstract byte[] RSApridecdata(int privateKeyIndex, byte[] inData) throws TAException;

	public abstract ArrayList<byte[]> RSAexportSym(int keyindex, int index) throws TAException;

	public abstract ArrayList<byte[]> Cmd_Generate_session_key_KEK(int index, int alg, byte[] LMK_ciphertext, byte[] KEK_MAC, int session_KEK_Alg, int session_KEK_PAD, byte[] IV, int Encryption_derived_Alg, int Encryption_derived_IV_len, byte[] Encryption_derived_IV, int Encryption_attestation_len, byte[] Encryption_attestation) throws TAException;

	public abstract ArrayList<byte[]> Cmd_Generate_asymmetric_session_key_KEK(int Index, int Alg, byte[] LMK_ciphertext, byte[] KEK_MAC, int asymmetric_Alg, int asymmetric_Alg_len, int asymmetric_exponent_or_curve, int asymmetric_PAD, byte[] IV, int Encryption_derived_Alg, int Encryption_derived_IV_len, byte[] Encryption_derived_IV, int Encryption_attestation_len, byte[] Encryption_attestation) throws TAException;
}
