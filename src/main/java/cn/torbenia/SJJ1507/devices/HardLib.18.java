package cn.torbenia.SJJ1507.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import java.util.ArrayList;

/**
 * Builds command buffers for the hardware device and sends them through comm. Each field is
 * written positionally, and some fields appear only under a flag, so the write order must stay
 * exactly as shown for every command.
 */
public class HardLib extends BaseHardLib {

	/**
	 * 主机明文传输RSA密钥并同步所有节点
	 *
	 * @param RSAType      RSA密钥的类型
	 * @param keyIndex     密钥索引值
	 * @param keyLabel     密钥标签
	 * @param publicN      密钥N
	 * @param publicE      密钥E
	 * @param privateD     密钥D
	 * @param privateP     密钥P
	 * @param privateQ     密钥Q
	 * @param privateDP    密钥dp
	 * @param privateDQ    密钥dq
	 * @param privateQINV  密钥Qinv
	 * @return 成功返回true
	 * @throws TAException 任一节点失败时抛出
	 */
	@Deprecated
	public boolean ImportRSAPlaintextSyncAll(int RSAType, int keyIndex, byte[] keyLabel, byte[] publicN,
	                                         byte[] publicE, byte[] privateD, byte[] privateP, byte[] privateQ,
	                                         byte[] privateDP, byte[] privateDQ, byte[] privateQINV) throws TAException {
		// Each key part is written as a 32-bit length followed by its bytes. Any null array throws
		// NullPointerException here, before anything is sent.
		Bytes bytes = Driver.Commands.ImportRSAPlaintext.packageBuffer();
		bytes.write32Bit(RSAType);
		bytes.write32Bit(keyIndex);
		bytes.write32Bit(keyLabel.length);
		bytes.writeBytes(keyLabel);
		bytes.write32Bit(publicN.length);
		bytes.writeBytes(publicN);
		bytes.write32Bit(publicE.length);
		bytes.writeBytes(publicE);
		bytes.write32Bit(privateD.length);
		bytes.writeBytes(privateD);
		bytes.write32Bit(privateP.length);
		bytes.writeBytes(privateP);
		bytes.write32Bit(privateQ.length);
		bytes.writeBytes(privateQ);
		bytes.write32Bit(privateDP.length);
		bytes.writeBytes(privateDP);
		bytes.write32Bit(privateDQ.length);
		bytes.writeBytes(privateDQ);
		bytes.write32Bit(privateQINV.length);
		bytes.writeBytes(privateQINV);
		byte[] msg = bytes.getBytes();
		// The message goes to every node. The replies are checked in list order, and the method
		// stops at the first failing node. Replies after that node are never examined.
		ArrayList<Communication.Ret> rets = this.comm.bufferSwapAll(msg);
		int rspsSize = rets.size();
		String[] check = new String[rspsSize];
		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();
			// A one-byte reply of 100 is treated as a transport failure for that node. It is
			// tested before checkResponse so that it is not read as a device reply.
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + " Key synchronization failed.");
				throw new TAException(ret.getName() + " Key synchronization failed.");
			}
			int rc = Driver.Commands.ImportRSAPlaintext.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
		}

		return true;
	}

	/**
	 * 跨境字符串经主机加密传输生成AFK，使用AFK或主机密钥对称密钥数据(密钥或密钥Key Component)加密导入,返回加密数据
	 * 及密钥校验值
	 *
	 * @param 	inputType 			输入密钥的类型0：AFK密钥加密数据；1：非AFK密钥加密数据
	 * @param	encFlag 			是否对导入的密钥进行加密保护0：不加密1：加密
	 * @param 	macFlag 			是否对接口数据进行MAC校验以保证数据的完整性0：不进行MAC校验1：进行MAC校验
	 * @param 	macMethodValue 		MAC计算方法的标识符
	 * @param 	proKeyIndex			0：AFK密钥以密文形式传入；其它：AFK由内部索引指定
	 * @param		proKeyAlgFlag 		密钥算法标识，proKeyIndex=0时有效
	 * @param	proKeyCiphertext	proKeyIndex=0时存放AFK密钥密文，不能为空
	 * @param 	proKeyDispersionFactor 分散因子
	 *									分散级数=分散因子长度/8
	 *									最大支持8级分散，当分散因子长度不是8的整数倍或超过64时，直接返回出错。
	 *									为null时，不进行密钥分散。
	 * @param		importKeyAlgFlag	导入密钥的算法标识
	 * @param		importKeyIndex		0:密钥为外部密钥；其它:密钥由内部密钥存储区索引值指定
	 * @param	importKeyLabel 			importKeyIndex不为0时的密钥存储区标签，不能为null
	 * @param 	macKeyModel	 			inputType =1 时有效，1：MAC密钥为内部密钥
	 * @param 	macKeyIndex 			inputType =1 且 macKeyModel=1 时写入的MAC密钥索引值；为1时还写入MAC密钥密文
	 * @param	macKeyAlgMark 			MAC密钥算法标识，macKeyIndex=1时有效
	 * @param 	macKeyCiphertext 		MAC密钥密文，macKeyIndex=1时有效
	 * @param	macKeyDispersionFactor	用于对macKeyCiphertext进行密钥分散的分散因子 分散级数=分散因子长度/16
	 *									当分散因子长度不是8的整数倍或分散级数超过8时，直接返回出错。为null时，不进行密钥分散
	 * @param	keyHeader 				KEY头
	 * @param 	keyTail 				KEY尾
	 * @param 	commandHeader 			inputType =1 时有效，MAC计算过程中使用的命令头部
	 * @param 	randomNum 				inputType =1 时有效，随机附加数据
	 * @param 	ciphertextIV 			encFlag=1 时有效，加密所用IV的初始值
	 * @param 	macIV 					inputType =1 时有效，MAC计算中初始向量IV的初始值
	 * @param	ciphertextData 			密文对称密钥数据，不能为空
	 * @param 	ciphertextMAC 			inputType =1 时有效，对称密钥密文数据的MAC值
	 * @return  ArrayList[0]=密钥密文，ArrayList[1]=密钥校验值
	 * @throws TAException TAException
	 */

	public ArrayList<byte[]> proImportSymmetricKey(int inputType, int encFlag, int macFlag,
				int macMethodValue, int proKeyIndex, int proKeyAlgFlag, byte[] proKeyCiphertext,
				String proKeyDispersionFactor, int importKeyAlgFlag, int importKeyIndex,
				String importKeyLabel, int macKeyModel, int macKeyIndex, int macKeyAlgMark,
				byte[] macKeyCiphertext, String macKeyDispersionFactor, byte[] keyHeader, byte[] keyTail,
				byte[] commandHeader, byte[] randomNum,byte[] ciphertextIV,byte[] macIV,byte[] ciphertextData,
				byte[] ciphertextMAC) throws TAException {
		// The fields after proKeyIndex depend on proKeyIndex, inputType, macKeyModel, macKeyIndex
		// and encFlag. These flags decide which optional fields are present in the buffer.
		Bytes bytes = Driver.Commands.ProImportSymmetricKey.packageBuffer();
		bytes.write32Bit(inputType);
		bytes.write32Bit(encFlag);
		bytes.write32Bit(macFlag);
		bytes.write32Bit(macMethodValue);
		bytes.write32Bit(proKeyIndex);
		// Only an external AFK (proKeyIndex 0) carries an algorithm flag and a ciphertext. An
		// internal index sends neither.
		if(proKeyIndex == 0){
			bytes.write32Bit(proKeyAlgFlag);
			if(proKeyCiphertext == null || proKeyCiphertext.length == 0){
				Logger.appendError("The proKeyCiphertext parameter is invalid");
				throw new TAException("The proKeyCiphertext parameter is invalid.");
			}
			bytes.write32Bit(proKeyCiphertext.length);
			bytes.writeBytes(proKeyCiphertext);
		}
		// The rank is the factor length divided by 8. For example, 16 characters gives rank 2 and
		// 64 gives rank 8. A length of 72 gives rank 9 and is rejected, and a length of 12 fails
		// the multiple-of-8 test.
		int proKeyDispersionRank = 0;
		if(proKeyDispersionFactor != null ){
			proKeyDispersionRank = proKeyDispersionFactor.length()/8;
			if(proKeyDispersionFactor.length()%8 != 0 || proKeyDispersionRank >8){
				Logger.appendError("The proKeyDispersionFactor parameter is invalid");
				throw new TAException("The proKeyDispersionFactor parameter is invalid.");
			}
		}else {
			// A null factor is sent as rank 0 with an empty string, so the field is still present
			// in the buffer.
			proKeyDispersionFactor ="";
		}
		bytes.write32Bit(proKeyDispersionRank);
		bytes.writeString(proKeyDispersionFactor);

		bytes.write32Bit(importKeyAlgFlag);
		bytes.write32Bit(importKeyIndex);
		if(importKeyIndex != 0){
			if(importKeyLabel == null){
				Logger.appendError("When importKeyIndex is not equal to 0, importKeyLabel cannot be null !");
				throw new TAException("When importKeyIndex is not equal to 0, importKeyLabel cannot be null !");
			}
			bytes.write32Bit(importKeyLabel.length());
			bytes.writeString(importKeyLabel);
		}
		if(inputType == 1){
			bytes.write32Bit(macKeyModel);
			if(macKeyModel == 1){
				bytes.write32Bit(macKeyIndex);
			}
		}
		if(macKeyIndex == 1){
			bytes.write32Bit(macKeyAlgMark);
			bytes.write32Bit(macKeyCiphertext.length);
			bytes.writeBytes(macKeyCiphertext);
			int macKeyDispersionRank = 0;
			if(macKeyDispersionFactor != null){
				// Here the rank is the length divided by 16, while the length is tested against a
				// multiple of 8. For example, 32 characters gives rank 2.
				macKeyDispersionRank = macKeyDispersionFactor.length()/16;
				if(macKeyDispersionFactor.length()%8 != 0 || macKeyDispersionRank >8){
					Logger.appendError("The macKeyDispersionFactor parameter is invalid");
					throw new TAException("The macKeyDispersionFactor parameter is invalid.");
				}
			}else {
				macKeyDispersionFactor ="";
			}
			bytes.write32Bit(macKeyDispersionRank);
			bytes.writeString(macKeyDispersionFactor);
		}
		bytes.write32Bit(keyHeader.length);
		bytes.writeBytes(keyHeader);
		bytes.write32Bit(keyTail.length);
		bytes.writeBytes(keyTail);

		if(inputType == 1){
			bytes.write32Bit(commandHeader.length);
			bytes.writeBytes(commandHeader);
			bytes.write32Bit(randomNum.length);
			bytes.writeBytes(randomNum);
		}
		if(encFlag == 1){
			// The IV is written without a length prefix, so its size must be what the device
			// expects.
			bytes.writeBytes(ciphertextIV);
		}
		if(inputType == 1){
			bytes.writeBytes(macIV);
		}
		if(ciphertextData == null || ciphertextData.length ==0){
			Logger.appendError("The 'ciphertextData' parameter is invalid");
			throw new TAException("The 'ciphertextData' parameter is invalid.");
		}
		bytes.write32Bit(ciphertextData.length);
		bytes.writeBytes(ciphertextData);
		if(inputType == 1){
			// The MAC is appended raw with no length field, as the last item in the buffer.
			bytes.writeBytes(ciphertextMAC);
		}


		byte[] msg = bytes.getBytes();
		// All replies are collected before anything is thrown. The resulting exception message
		// then lists every node that failed, not only the first one.
		ArrayList<Communication.Ret> rets = this.comm.buffSwapToAllOrPrimary(msg);
		int retsLength = rets.size();
		ArrayList<String> socketError = new ArrayList<>();
		ArrayList<byte[]> result = new ArrayList<>();
		for(int i=0;i<retsLength;i++){
			Communication.Ret ret = rets.get(i);
			if (ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == 100) {
				Logger.appendError(ret.getName() + ": Socket error.");
				socketError.add(ret.getName() + ": Socket error.");
			}else {
				int rc = Driver.Commands.ProImportSymmetricKey.checkResponse(ret.getHsmReturn());
				if (rc != 0) {
					Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
					socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
				}
			}
		}
		if(socketError.size() != 0){
			throw new TAException(socketError.toString());
		}
		else {
			// The returned key data is read only from the first reply.
			bytes = new Bytes(rets.get(0).getHsmReturn());
			// The payload read starts at byte 4.
			bytes.setOffset(4);
			// The ciphertext is length-prefixed. The check value takes the rest of the reply.
			int lmkCiphertext = bytes.Read32Bits();
			byte[] ciphertext = bytes.ReadByteArray(lmkCiphertext);
			byte[] checkValue = bytes.ReadByteArray();
			result.add(ciphertext);
			result.add(checkValue);
			return result;
		}
	}
	/**
	 * 跨境字符串经主机加密传输生成AFK，使用AFK或主机密钥对称密钥数据(密钥或密钥Key Component)加密导入并同步所有节点,返回加密数据
	 * 及密钥校验值
	 *
	 * @param 	inputType 			输入密钥的类型0：AFK密钥加密数据；1：非AFK密钥加密数据
	 * @param	encFlag 			是否对导入的密钥进行加密保护0：不加密1：加密
	 * @param 	macFlag 			是否对接口数据进行MAC校验以保证数据的完整性0：不进行MAC校验1：进行MAC校验
	 * @param 	macMethodValue 		MAC计算方法的标识符
	 * @param 	proKeyIndex			0：AFK密钥以密文形式传入；其它：AFK由内部索引指定
	 * @param		proKeyAlgFlag 		密钥算法标识，proKeyIndex=0时有效
	 * @param	proKeyCiphertext	proKeyIndex=0时存放AFK密钥密文，不能为空
	 * @param 	proKeyDispersionFactor 分散因子
	 *									分散级数=分散因子长度/8
	 *									最大支持8级分散，当分散因子长度不是8的整数倍或超过64时，直接返回出错。
	 *									为null时，不进行密钥分散。
	 * @param		importKeyAlgFlag	导入密钥的算法标识
	 * @param		importKeyIndex		0:密钥为外部密钥；其它:密钥由内部密钥存储区索引值指定
	 * @param	importKeyLabel 			importKeyIndex不为0时的密钥存储区标签，不能为null
	 * @param 	macKeyModel	 			inputType =1 时有效，1：MAC密钥为内部密钥
	 * @param 	macKeyIndex 			inputType =1 且 macKeyModel=1 时写入的MAC密钥索引值；为1时还写入MAC密钥密文
	 * @param	macKeyAlgMark 			MAC密钥算法标识，macKeyIndex=1时有效
	 * @param 	macKeyCiphertext 		MAC密钥密文，macKeyIndex=1时有效
	 * @param	macKeyDispersionFactor	用于对macKeyCiphertext进行密钥分散的分散因子 分散级数=分散因子长度/16
	 *									当分散因子长度不是8的整数倍或分散级数超过8时，直接返回出错。为null时，不进行密钥分散
	 * @param	keyHeader 				KEY头
	 * @param 	keyTail 				KEY尾
	 * @param 	commandHeader 			inputType =1 时有效，MAC计算过程中使用的命令头部
	 * @param 	randomNum 				inputType =1 时有效，随机附加数据
	 * @param 	ciphertextIV 			encFlag=1 时有效，加密所用IV的初始值
	 * @param 	macIV 					inputType =1 时有效，MAC计算中初始向量IV的初始值
	 * @param	ciphertextData 			密文对称密钥数据，不能为空
	 * @param 	ciphertextMAC 			inputType =1 时有效，对称密钥密文数据的MAC值
	 * @return  每个节点依次添加 密钥密文、密钥校验值
	 * @throws TAException TAException
	 */

	@Deprecated
	public ArrayList<byte[]> proImportSymmetricKeySyncAll(int inputType, int encFlag, int macFlag,
				int macMethodValue, int proKeyIndex, int proKeyAlgFlag, byte[] proKeyCiphertext,
				String proKeyDispersionFactor, int importKeyAlgFlag, int importKeyIndex,
				String importKeyLabel, int macKeyModel, int macKeyIndex, int macKeyAlgMark,
				byte[] macKeyCiphertext, String macKeyDispersionFactor, byte[] keyHeader, byte[] keyTail,
				byte[] commandHeader, byte[] randomNum,byte[] ciphertextIV,byte[] macIV,byte[] ciphertextData,
				byte[] ciphertextMAC) throws TAException {
		// The buffer layout is identical to proImportSymmetricKey. Only the sending and the reply
		// handling differ.
		Bytes bytes = Driver.Commands.ProImportSymmetricKey.packageBuffer();
		bytes.write32Bit(inputType);
		bytes.write32Bit(encFlag);
		bytes.write32Bit(macFlag);
		bytes.write32Bit(macMethodValue);
		bytes.write32Bit(proKeyIndex);
		if(proKeyIndex == 0){
			bytes.write32Bit(proKeyAlgFlag);
			if(proKeyCiphertext == null || proKeyCiphertext.length == 0){
				Logger.appendError("The proKeyCiphertext parameter is invalid");
				throw new TAException("The proKeyCiphertext parameter is invalid.");
			}
			bytes.write32Bit(proKeyCiphertext.length);
			bytes.writeBytes(proKeyCiphertext);
		}
		int proKeyDispersionRank = 0;
		if(proKeyDispersionFactor != null ){
			proKeyDispersionRank = proKeyDispersionFactor.length()/8;
			if(proKeyDispersionFactor.length()%8 != 0 || proKeyDispersionRank >8){
				Logger.appendError("The proKeyDispersionFactor parameter is invalid");
				throw new TAException("The proKeyDispersionFactor parameter is invalid.");
			}
		}else {
			proKeyDispersionFactor ="";
		}
		bytes.write32Bit(proKeyDispersionRank);
		bytes.writeString(proKeyDispersionFactor);

		bytes.write32Bit(importKeyAlgFlag);
		bytes.write32Bit(importKeyIndex);
		if(importKeyIndex != 0){
			if(importKeyLabel == null){
				Logger.appendError("When importKeyIndex is not equal to 0, importKeyLabel cannot be null !");
				throw new TAException("When importKeyIndex is not equal to 0, importKeyLabel cannot be null !");
			}
			bytes.write32Bit(importKeyLabel.length());
			bytes.writeString(importKeyLabel);
		}
		if(inputType == 1){
			bytes.write32Bit(macKeyModel);
			if(macKeyModel == 1){
				bytes.write32Bit(macKeyIndex);
			}
		}
		if(macKeyIndex == 1){
			bytes.write32Bit(macKeyAlgMark);
			bytes.write32Bit(macKeyCiphertext.length);
			bytes.writeBytes(macKeyCiphertext);
			int macKeyDispersionRank = 0;
			if(macKeyDispersionFactor != null){
				macKeyDispersionRank = macKeyDispersionFactor.length()/16;
				if(macKeyDispersionFactor.length()%8 != 0 || macKeyDispersionRank >8){
					Logger.appendError("The macKeyDispersionFactor parameter is invalid");
					throw new TAException("The macKeyDispersionFactor parameter is invalid.");
				}
			}else {
				macKeyDispersionFactor ="";
			}
			bytes.write32Bit(macKeyDispersionRank);
			bytes.writeString(macKeyDispersionFactor);
		}
		bytes.write32Bit(keyHeader.length);
		bytes.writeBytes(keyHeader);
		bytes.write32Bit(keyTail.length);
		bytes.writeBytes(keyTail);

		if(inputType == 1){
			bytes.write32Bit(commandHeader.length);
			bytes.writeBytes(commandHeader);
			bytes.write32Bit(randomNum.length);
			bytes.writeBytes(randomNum);
		}
		if(encFlag == 1){
			bytes.writeBytes(ciphertextIV);
		}
		if(inputType == 1){
			bytes.writeBytes(macIV);
		}
		if(ciphertextData == null || ciphertextData.length ==0){
			Logger.appendError("The 'ciphertextData' parameter is invalid");
			throw new TAException("The 'ciphertextData' parameter is invalid.");
		}
		bytes.write32Bit(ciphertextData.length);
		bytes.writeBytes(ciphertextData);
		if(inputType == 1){
			bytes.writeBytes(ciphertextMAC);
		}


		byte[] msg = bytes.getBytes();
		// The message is sent to every node. A failure at any node throws, and no partial result
		// is returned.
		ArrayList<Communication.Ret> rets = this.comm.bufferSwapAll(msg);
		int rspsSize = rets.size();
		ArrayList<byte[]> result = new ArrayList<>();
		for (int i = 0; i < rspsSize; i++) {
			Communication.Ret ret = rets.get(i);
			byte[] rsp = ret.getHsmReturn();
			if (rsp.length == 1 && rsp[0] == 100) {
				Logger.appendError(ret.getName() + " Key synchronization failed.");
				throw new TAException(ret.getName() + " Key synchronization failed.");
			}
			int rc = Driver.Commands.ProImportSymmetricKey.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			int lmkCiphertext = bytes.Read32Bits();
			byte[] ciphertext = bytes.ReadByteArray(lmkCiphertext);
			byte[] checkValue = bytes.ReadByteArray();
			// Entries are added in pairs per node, in reply order. Index 2i holds the ciphertext
			// of node i and index 2i+1 holds its check value.
			result.add(ciphertext);
			result.add(checkValue);
		}
		return result;

	}

	/**
	 * 计算数据的mac值
	 * @param macFlag 		是否对接口数据进行MAC校验以保证数据的完整性0：不进行MAC校验1：进行MAC校验
	 * @param macMethodValue MAC计算方法的标识符
	 * @param keyIndex 		0：密钥为外部密钥，需传入keyAlgFlag与keyCiphertext；其它：密钥为内部密钥
	 * @param keyAlgFlag 	密钥算法标识，keyIndex=0时有效
	 * @param keyCiphertext		密钥密文，keyIndex=0时有效
	 * @param keyDispersionModel	分散模式，仅支持0或1，keyDispersionFactor为空时不写入
	 * @param keyDispersionFactor	用于对密钥进行分散的分散因子
	 *                              keyDispersionModel为 0 时，分散级数=分散因子长度/8，长度需为8的整数倍且级数不超过8。
	 *                              keyDispersionModel为 1 时，分散级数=分散因子长度/16，长度需为16的整数倍且级数不超过8。
	 *                              为空时，不进行密钥分散。
	 * @param sessionKeyModel 		会话密钥生成模式
	 * @param sessionKeyFactor 		会话密钥因子，sessionKeyModel 为 1、2或5时有效
	 * @param paddingModel 			补齐模式
	 * @param macData 		待计算MAC的数据
	 * @param IV MAC计算中初始向量IV的初始值
	 * @return 计算完成的mac值
	 * @throws TAException TAException
	 */

	public byte[] countDataMAC(int macFlag, int macMethodValue, int keyIndex, int keyAlgFlag,
								byte[] keyCiphertext, int keyDispersionModel, String keyDispersionFactor,
								int sessionKeyModel, String sessionKeyFactor, int paddingModel,
								byte[] macData, byte[] IV) throws TAException{
		Bytes bytes = Driver.Commands.CountDataMAC.packageBuffer();
		bytes.write32Bit(macFlag);
		bytes.write32Bit(macMethodValue);
		bytes.write32Bit(keyIndex);
		// An internal key (keyIndex not 0) sends neither the algorithm flag nor the ciphertext. An
		// external key needs a non-null keyCiphertext.
		if(keyIndex == 0){
			bytes.write32Bit(keyAlgFlag);
			bytes.write32Bit(keyCiphertext.length);
			bytes.writeBytes(keyCiphertext);
		}
		int keyDispersionRank = 0;
		// Dispersion fields are written only for a non-empty factor. In that case the rank comes
		// before the mode.
		if(keyDispersionFactor != null && keyDispersionFactor.length()>0){
			if(keyDispersionModel == 0){
				// In mode 0 the rank is length divided by 8. For example, 24 characters gives rank
				// 3, and the maximum is 64 characters for rank 8.
				keyDispersionRank = keyDispersionFactor.length()/8;
				if(keyDispersionFactor.length()%8 != 0 || keyDispersionRank >8){
					Logger.appendError("The keyDispersionFactor parameter is invalid");
					throw new TAException("The keyDispersionFactor parameter is invalid.");
				}
				bytes.write32Bit(keyDispersionRank);
				bytes.write32Bit(keyDispersionModel);
				bytes.writeString(keyDispersionFactor);
			}else if(keyDispersionModel == 1){
				// In mode 1 the rank is length divided by 16. For example, 32 characters gives
				// rank 2 and 128 gives rank 8. A length of 24 is rejected.
				keyDispersionRank = keyDispersionFactor.length()/16;
				if(keyDispersionFactor.length()%16 != 0 || keyDispersionRank >8){
					Logger.appendError("The keyDispersionFactor parameter is invalid");
					throw new TAException("The keyDispersionFactor parameter is invalid.");
				}
				bytes.write32Bit(keyDispersionRank);
				bytes.write32Bit(keyDispersionModel);
				bytes.writeString(keyDispersionFactor);
			}
			else {
				Logger.appendError("The proKeyDispersionFactor parameter is invalid");
				throw new TAException("The proKeyDispersionFactor parameter is invalid.");
			}

		}else {
			keyDispersionFactor="";
			// Without a factor, only a rank of 0 is sent. keyDispersionModel is then not written
			// at all.
			bytes.write32Bit(0);
		}

		bytes.write32Bit(sessionKeyModel);
		// The session key factor is present only for session modes 1, 2 and 5.
		if(sessionKeyModel == 1 || sessionKeyModel == 2 || sessionKeyModel == 5){
			bytes.writeString(sessionKeyFactor);
		}
		bytes.write32Bit(paddingModel);
		bytes.write32Bit(macData.length);
		bytes.writeBytes(macData);
		// The IV is always written, raw, with no length prefix.
		bytes.writeBytes(IV);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		ArrayList<String> socketError = new ArrayList<>();
		int rc = Driver.Commands.CountDataMAC.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}else {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			byte[] mac = bytes.ReadByteArray();
			return mac;
		}
	}

	/**
	 * ECIES加密
	 * @return ArrayList[0]=R，ArrayList[1]=C，hmacMark为1时ArrayList[2]=D
	 * @throws TAException TAException
	 */
	public ArrayList<byte[]> eciesEnc(int curveFlag, int KDF, int hash, int encAlgFlag,
								int encModel, int peerECCIndex,byte[] peerPublicKey, int ephemeralPrivateMark,
								byte[] iv, int sharedInfoOrder, byte[] sharedInfo, byte[] info, int hmacMark,
								int hashALgFlag, byte[] sharedInfoHMAC, int paddingModel, byte[] inData)
								throws TAException{
		// encAlgFlag 99 drops both the encryption mode and the IV from the buffer.
		Bytes bytes = Driver.Commands.EciesEnc.packageBuffer();
		bytes.write32Bit(curveFlag);
		bytes.write32Bit(KDF);
		bytes.write32Bit(hash);
		bytes.write32Bit(encAlgFlag);
		if(encAlgFlag != 99){
			bytes.write32Bit(encModel);
		}
		bytes.write32Bit(peerECCIndex);
		if(peerECCIndex == 0){
			if(peerPublicKey == null ){
				Logger.appendError("The peerPublicKey parameter is invalid");
				throw new TAException("The peerPublicKey parameter is invalid.");
			}
			bytes.write32Bit(peerPublicKey.length);
			bytes.writeBytes(peerPublicKey);
		}
		bytes.write32Bit(ephemeralPrivateMark);
		// The IV is sent only when encAlgFlag is not 99 and encModel is not 0. It has no length
		// prefix.
		if (encAlgFlag != 99 && encModel != 0) {
			bytes.writeBytes(iv);
		}
		// sharedInfoOrder is sent only for KDF 0 or 1.
		if(KDF == 0 || KDF ==1){
			bytes.write32Bit(sharedInfoOrder);
		}
		// A null sharedInfo is sent as a zero-length field, because this field is always present.
		if(sharedInfo == null){
			sharedInfo = new byte[0];
		}
		bytes.write32Bit(sharedInfo.length);
		bytes.writeBytes(sharedInfo);
		// The info field exists only for KDF 3. A null value becomes zero length.
		if(KDF == 3){
			if(info == null){
				info = new byte[0];
			}
			bytes.write32Bit(info.length);
			bytes.writeBytes(info);
		}
		bytes.write32Bit(hmacMark);
		// The hash algorithm and the HMAC shared info are sent only when hmacMark is 1. The same
		// flag decides whether the reply carries D.
		if(hmacMark == 1){
			bytes.write32Bit(hashALgFlag);
			if(sharedInfoHMAC == null){
				sharedInfoHMAC = new byte[0];
			}
			bytes.write32Bit(sharedInfoHMAC.length);
			bytes.writeBytes(sharedInfoHMAC);
		}

		bytes.write32Bit(paddingModel);
		// A null input is rejected. An empty array is still sent, with length 0.
		if(inData == null){
			Logger.appendError("The inData parameter is invalid");
			throw new TAException("The inData parameter is invalid.");
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		ArrayList<byte[]> result = new ArrayList<>();
		int rc = Driver.Commands.EciesEnc.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}else {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// R and C each come as a 32-bit length followed by their bytes, in that order,
			// starting at byte 4.
			int Rlen = bytes.Read32Bits();
			byte[] R = bytes.ReadByteArray(Rlen);
			int Clen = bytes.Read32Bits();
			byte[] C = bytes.ReadByteArray(Clen);
			result.add(R);
			result.add(C);
			// D is read only when hmacMark is 1, so the returned list has 2 or 3 entries.
			if(hmacMark == 1){
				int Dlen = bytes.Read32Bits();
				byte[] D = bytes.ReadByteArray(Dlen);
				result.add(D);
			}
			return result;
		}
	}
}
