package cn.torbenia.SJJ1507.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

/**
 * Each method builds a positional request, sends it with comm, and parses the reply by reading
 * fields in a fixed order. A field written or skipped here must match what the device expects, so
 * the conditional writes must stay in step with the flags that control them.
 */
public class HardLib extends BaseHardLib {  
	/**
	 * ECIES decryption on the device. It returns the plaintext. Inline key material is sent only
	 * when the matching index is 0.
	 */
	public byte[] eciesDec(int curveFlag,int KDF,int hash,int encAlgFlag,int encModel,int ephemeralECCIndex,
			byte[] ephemeralPublicKey, int privateKeyIndex, int privateKeyMark, byte[] privateKey, byte[] iv, int sharedInfoOrder,
			byte[] sharedInfo, int hmacMark, int hashALgFlag, byte[] sharedInfHMAC, byte[] D,int paddingModel,byte[] ciphertext) throws TAException{
		Bytes bytes = Driver.Commands.EciesDec.packageBuffer();
		bytes.write32Bit(curveFlag);
		bytes.write32Bit(KDF);
		bytes.write32Bit(hash);
		bytes.write32Bit(encAlgFlag);
		// With encAlgFlag 99, neither encModel nor the IV is sent.
		if (encAlgFlag!=99) {
			bytes.write32Bit(encModel);
		}
		bytes.write32Bit(ephemeralECCIndex);
		// Index 0 means the ephemeral public key travels in the request, prefixed by its length.
		// Any other index sends no key bytes.
		if(ephemeralECCIndex==0){
			if (ephemeralPublicKey==null) {
				Logger.appendError("The ephemeralPublicKey parameter is invalid");
				throw new TAException("The ephemeralPublicKey parameter is invalid.");
			}
			bytes.write32Bit(ephemeralPublicKey.length);
			bytes.writeBytes(ephemeralPublicKey);
		}
		bytes.write32Bit(privateKeyIndex);
		// privateKeyMark and the length-prefixed key are sent only for index 0.
		if(privateKeyIndex==0){
			bytes.write32Bit(privateKeyMark);
			if (privateKey==null) {
				Logger.appendError("The privateKey parameter is invalid");
				throw new TAException("The privateKey parameter is invalid.");
			}
			bytes.write32Bit(privateKey.length);
			bytes.writeBytes(privateKey);
		}
		if (encAlgFlag!=99) {
			if (encModel!=0) {
				// The IV has no length prefix, so its length must be exactly what the device
				// expects for the mode.
				bytes.writeBytes(iv);
			}
		}
		// sharedInfoOrder is part of the request only for KDF 0 and 1.
		if (KDF==0||KDF==1) {
			bytes.write32Bit(sharedInfoOrder);
		}
		// A null sharedInfo is sent as a zero length with no bytes, so null and empty give the
		// same request.
		if (sharedInfo==null) {
			sharedInfo=new byte[0];
		}
		bytes.write32Bit(sharedInfo.length);
		bytes.writeBytes(sharedInfo);
		bytes.write32Bit(hmacMark);
		// The hash flag, HMAC shared info and D are sent only when hmacMark is 1. D is required
		// then, while a null sharedInfHMAC becomes empty.
		if (hmacMark==1) {
			bytes.write32Bit(hashALgFlag);
			if (sharedInfHMAC==null) {
				sharedInfHMAC=new byte[0];
			}
			bytes.write32Bit(sharedInfHMAC.length);
			bytes.writeBytes(sharedInfHMAC);
			if (D==null) {
				Logger.appendError("The D parameter is invalid");
				throw new TAException("The D parameter is invalid.");
			}
			bytes.write32Bit(D.length);
			bytes.writeBytes(D);
		}
		bytes.write32Bit(paddingModel);
		if (ciphertext==null) {
			Logger.appendError("The ciphertext parameter is invalid");
			throw new TAException("The ciphertext parameter is invalid.");
		}
		bytes.write32Bit(ciphertext.length);
		bytes.writeBytes(ciphertext);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		ArrayList<byte[]> retList = new ArrayList<>();
		int rc = Driver.Commands.EciesDec.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes=new Bytes(rsp);
		// Reading starts at byte 4. The first four bytes of the reply are not part of the returned
		// data.
		bytes.setOffset(4);
		int inDataLen=bytes.Read32Bits();
		byte[] inData=bytes.ReadByteArray(inDataLen);
		return inData;
	}
	/**
	 * One-shot CCM encryption. The result holds the ciphertext at index 0 and the tag at index 1.
	 */
	public ArrayList<byte[]> CCMEnc(int encAlg, int symmKeyIndex, int symmKeyType, byte[] symmKey, int encAlgFlag, 
			byte[] inData, int FIPS, int randomGenerationMethod, byte[] randomNumber, byte[] certificationData, int tagsLength) throws TAException{
		Bytes bytes = Driver.Commands.CCMENC.packageBuffer();
		bytes.write32Bit(encAlg);
		bytes.write32Bit(symmKeyIndex);
		if(symmKeyIndex==0){
			if (symmKey==null) {
				Logger.appendError("The symmKeyData parameter is invalid");
				throw new TAException("The symmKeyData parameter is invalid.");
			}
			bytes.write32Bit(symmKeyType);
			bytes.write32Bit(symmKey.length);
			bytes.writeBytes(symmKey);
		}
		bytes.write32Bit(encAlgFlag);
		if (inData==null) {
			Logger.appendError("The inData parameter is invalid");
			throw new TAException("The inData parameter is invalid.");
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		if (FIPS!=0) {
			// In FIPS mode the generation method goes out through writeString, not as a 32-bit
			// field.
			bytes.writeString(randomGenerationMethod+"");
		}
		if (randomNumber==null) {
			Logger.appendError("The randomNumber parameter is invalid");
			throw new TAException("The randomNumber parameter is invalid.");
		}
		bytes.write32Bit(randomNumber.length);
		bytes.writeBytes(randomNumber);
		if (certificationData==null) {
			Logger.appendError("The certificationData parameter is invalid");
			throw new TAException("The certificationData parameter is invalid.");
		}
		// certificationData may be at most 256 bytes when FIPS is non-zero and 8192 bytes
		// otherwise. An empty array passes both limits.
		if (FIPS!=0) {
			if (certificationData.length>256) {
				Logger.appendError("The certificationData parameter is invalid,value range 0-256");
				throw new TAException("The certificationData parameter is invalid,value range 0-256");
			}
		}
		if (certificationData.length>8192) {
			Logger.appendError("The certificationData parameter is invalid,value range 0-8192");
			throw new TAException("The certificationData parameter is invalid,value range 0-8192");
		}
		bytes.write32Bit(certificationData.length);
		bytes.writeBytes(certificationData);
		bytes.write32Bit(tagsLength);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		ArrayList<byte[]> result=new ArrayList<>();
		int rc = Driver.Commands.CCMENC.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int ciphertextLength=bytes.Read32Bits();
		byte[] ciphertext=bytes.ReadByteArray(ciphertextLength);
		result.add(ciphertext);
		
		// The tag has no length prefix in the reply. It is read using the caller's tagsLength, so
		// that value must equal the tag size the device returns.
		byte[] tags=bytes.ReadByteArray(tagsLength);
		result.add(tags);
		if (FIPS!=0) {
			if (randomGenerationMethod==1) {
				int randomLemgth=bytes.Read32Bits();
				byte[] randomNum=bytes.ReadByteArray(randomLemgth);
			}
		}
		return result;

	}
	/**
	 * One-shot CCM decryption. It returns the plaintext.
	 */
	public byte[] CCMDec(int encAlg, int symmKeyIndex, int symmKeyType, byte[] symmKey, int encAlgFlag, 
			byte[] inData, byte[] randomNumber, byte[] certificationData, int tagsLength,byte[] tags) throws TAException{
		Bytes bytes = Driver.Commands.CCMDEC.packageBuffer();
		bytes.write32Bit(encAlg);
		bytes.write32Bit(symmKeyIndex);
		if(symmKeyIndex==0){
			bytes.write32Bit(symmKeyType);
			if (symmKey==null) {
				Logger.appendError("The symmKey parameter is invalid");
				throw new TAException("The symmKey parameter is invalid.");
			}
			bytes.write32Bit(symmKey.length);
			bytes.writeBytes(symmKey);
		}
		bytes.write32Bit(encAlgFlag);
		if (inData==null) {
			Logger.appendError("The inData parameter is invalid");
			throw new TAException("The inData parameter is invalid.");
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		if (randomNumber==null) {
			Logger.appendError("The randomNumber parameter is invalid");
			throw new TAException("The randomNumber parameter is invalid.");
		}
		bytes.write32Bit(randomNumber.length);
		bytes.writeBytes(randomNumber);
		if (certificationData==null) {
			Logger.appendError("The certificationData parameter is invalid");
			throw new TAException("The certificationData parameter is invalid.");
		}
		bytes.write32Bit(certificationData.length);
		bytes.writeBytes(certificationData);
		// tagsLength is written separately from tags, and the tag bytes follow with no length of
		// their own. The two must agree, or the device misreads the request.
		bytes.write32Bit(tagsLength);
		bytes.writeBytes(tags);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CCMDEC.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int resultDataLength=bytes.Read32Bits();
		byte[] resultData=bytes.ReadByteArray(resultDataLength);
		return resultData;
	}
	/**
	 * Starts a multi-part CCM operation. Index 0 of the result is the context to pass to
	 * CCMUpdate.
	 */
	public ArrayList<byte[]> CCMInit(int encAlg, int encAlgMode, int symmKeyIndex, int symmKeyType, byte[] symmKey, 
			int encAlgFlag, int FIPS, int randomGenerationMethod, byte[] randomNumber, byte[] certificationData, int tagsLength, int dataTotalLength) throws TAException{
		Bytes bytes = Driver.Commands.CCMInit.packageBuffer();
		bytes.write32Bit(encAlg);
		bytes.write32Bit(encAlgMode);
		bytes.write32Bit(symmKeyIndex);
		if(symmKeyIndex==0){
			bytes.write32Bit(symmKeyType);
			if (symmKey==null) {
				Logger.appendError("The symmKey parameter is invalid");
				throw new TAException("The symmKey parameter is invalid.");
			}
			bytes.write32Bit(symmKey.length);
			bytes.writeBytes(symmKey);
		}
		bytes.write32Bit(encAlgFlag);
		if (FIPS!=0) {
			bytes.writeString(randomGenerationMethod+"");
		}
		if (randomNumber==null) {
			Logger.appendError("The randomNumber parameter is invalid");
			throw new TAException("The randomNumber parameter is invalid.");
		}
		bytes.write32Bit(randomNumber.length);
		bytes.writeBytes(randomNumber);
		if (certificationData==null) {
			Logger.appendError("The certificationData parameter is invalid");
			throw new TAException("The certificationData parameter is invalid.");
		}
		// The certificationData limits are the same as in CCMEnc: 256 bytes in FIPS mode, 8192
		// otherwise.
		if (FIPS!=0) {
			if (certificationData.length>256) {
				Logger.appendError("The certificationData parameter is invalid,value range 0-256");
				throw new TAException("The certificationData parameter is invalid,value range 0-256");
			}
		}
		if (certificationData.length>8192) {
			Logger.appendError("The certificationData parameter is invalid,value range 0-8192");
			throw new TAException("The certificationData parameter is invalid,value range 0-8192");
		}
		bytes.write32Bit(certificationData.length);
		bytes.writeBytes(certificationData);
		bytes.write32Bit(tagsLength);
		// dataTotalLength is sent up front. It gives the total length of the data the later
		// updates will feed.
		bytes.write32Bit(dataTotalLength);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		ArrayList<byte[]> result=new ArrayList<>();
		int rc = Driver.Commands.CCMInit.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int CCMContext=bytes.Read32Bits();
		byte[] context=bytes.ReadByteArray(CCMContext);
		result.add(context);
		if (FIPS!=0) {
			if (randomGenerationMethod==1) {
				int randomLemgth=bytes.Read32Bits();
				byte[] random=bytes.ReadByteArray(randomLemgth);

			}
		}
		return result;
	}
	/**
	 * Processes one chunk. Index 0 of the result is the output data and index 1 is the updated
	 * context. The next call must use that updated context, not the one passed in.
	 */
	public ArrayList<byte[]> CCMUpdate(byte[] CCMContext, int encAlgMode, byte[] inData) throws TAException{
		if (CCMContext==null) {
			Logger.appendError("The CCMContext parameter is invalid");
			throw new TAException("The CCMContext parameter is invalid.");
		}
		Bytes bytes = Driver.Commands.CCMUpdate.packageBuffer();
		bytes.write32Bit(CCMContext.length);
		bytes.writeBytes(CCMContext);
		bytes.write32Bit(encAlgMode);
		if (inData==null) {
			Logger.appendError("The inData parameter is invalid");
			throw new TAException("The inData parameter is invalid.");
		}
		bytes.write32Bit(inData.length);
		bytes.writeBytes(inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		ArrayList<byte[]> result=new ArrayList<>();
		int rc = Driver.Commands.CCMUpdate.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int CCMDataLength=bytes.Read32Bits();
		byte[] CCMData=bytes.ReadByteArray(CCMDataLength);
		result.add(CCMData);
		int CCMContextLength=bytes.Read32Bits();
		byte[] updataCCMContext=bytes.ReadByteArray(CCMContextLength);
		result.add(updataCCMContext);
		return result;
	}
	/**
	 * Ends a multi-part CCM operation. With encAlgMode 2 the caller supplies the tag, which must
	 * be non-null. With encAlgMode 1 the device returns the tag. Any other mode returns an empty
	 * array.
	 */
	public byte[] CCMFinal(byte[] CCMContext, int encAlgMode, byte[] tags) throws TAException{
		if (CCMContext==null) {
			Logger.appendError("The CCMContext parameter is invalid");
			throw new TAException("The CCMContext parameter is invalid.");
		}
		Bytes bytes = Driver.Commands.CCMFinal.packageBuffer();
		bytes.write32Bit(CCMContext.length);
		bytes.writeBytes(CCMContext);
		bytes.write32Bit(encAlgMode);
		if (encAlgMode==2) {
			bytes.write32Bit(tags.length);
			bytes.writeBytes(tags);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CCMFinal.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		if (encAlgMode==1) {
			int tagsLength=bytes.Read32Bits();
			byte[] encTags=bytes.ReadByteArray(tagsLength);
			return encTags;
		}
		return new byte[0];
	}
	/**
	 * Valid input is keyType 0 to 2 and keyIndex 0 or above. Anything else throws before a request
	 * is sent.
	 */
	public boolean deleteKey(int keyType,int keyIndex) throws TAException{
		if (keyType>=0&&keyType<=2) {
			if (keyIndex<0) {
				Logger.appendError("The KeyIndex parameter is invalid");
				throw new TAException("The KeyIndex parameter is invalid.");
			}
			Bytes bytes = Driver.Commands.DeleteKey.packageBuffer();
			bytes.write32Bit(keyType);
			bytes.write32Bit(keyIndex);
			byte[] msg = bytes.getBytes();
			// The request may go to several devices, and each reply is checked on its own. One
			// device failing does not stop the loop, so the key may already be gone on others when
			// the exception is thrown.
			ArrayList< cn.torbenia.net.Communication.Ret> rets = comm.buffSwapToAllOrPrimary(msg);
			int retsLength=rets.size();
		    ArrayList<String> socketError = new ArrayList<String>();
			for (int i = 0; i < retsLength; i++) {
				cn.torbenia.net.Communication.Ret ret = rets.get(i);
				// A one-byte reply of 100 marks a connection failure for that device. It is
				// recorded and not parsed as a device reply.
				if (ret.getHsmReturn().length == 1 && ret.getHsmReturn()[0] == (byte) 100) {
					Logger.appendError(ret.getName() + ": Socket error.");
					socketError.add(ret.getName() + ": Socket error.");
					continue;
				}
				int rc = Driver.Commands.DeleteKey.checkResponse(ret.getHsmReturn());
				if (rc != 0) {
					socketError.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
					Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
				}
			}
			// All per-device errors are reported together in one exception.
			if (socketError.size() != 0) {
				throw new TAException(socketError.toString());
			}
			return true;
		}else{
			Logger.appendError("The keyType parameter is invalid");
			throw new TAException("The keyType parameter is invalid.");
		}
	}
	/**
	 * Same request as deleteKey, but sent through bufferSwapAll. Errors from every device are
	 * collected and thrown together after the loop.
	 */
	public boolean deleteKeySyncAll(int keyType,int keyIndex) throws TAException{
		if (keyType>=0&&keyType<=2) {
			if (keyIndex<0) {
				Logger.appendError("The KeyIndex parameter is invalid");
				throw new TAException("The KeyIndex parameter is invalid.");
			}
			Bytes bytes = Driver.Commands.DeleteKey.packageBuffer();
			bytes.write32Bit(keyType);
			bytes.write32Bit(keyIndex);
			byte[] msg = bytes.getBytes();
			ArrayList<cn.torbenia.net.Communication.Ret> rets = comm.bufferSwapAll(msg);
			int rspsSize=rets.size();
			ArrayList<String> errorList=new ArrayList<String>();
			for (int i = 0; i < rspsSize; i++) {
				cn.torbenia.net.Communication.Ret ret = rets.get(i);
				byte[] rsp = ret.getHsmReturn();
				if (rsp.length == 1 && rsp[0] == (byte) 100) {
					Logger.appendError(ret.getName() + " socket Error.");
					errorList.add(ret.getName() + " socket Error.");
				}
				int rc = Driver.Commands.DeleteKey.checkResponse(rsp);
				if (rc != 0) {
					Logger.appendError(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
					errorList.add(ret.getName() + " " + Driver.ErrorCodes.getInstance(rc).toString());
				}
			}
			if (errorList.size()!=0) {
				throw new TAException(errorList.toString());
			}
			return true;
		}else{
			Logger.appendError("The keyType parameter is invalid");
			throw new TAException("The keyType parameter is invalid.");
		}
	}
	/**
	 * Starts a multi-part GCM operation. Index 0 of the result is the context. When FIPS is
	 * non-zero and IVGenerationMethod is 1, index 1 holds the IV the device returned.
	 */
	public ArrayList<byte[]> GCMInit(int encAlg,int encAlgMode, int symmKeyIndex, int symmKeyType, byte[] symmKey, 
			int encAlgFlag, int FIPS, int IVGenerationMethod, byte[] IV, byte[] certificationData) throws TAException{
		Bytes bytes = Driver.Commands.GCMInit.packageBuffer();
		bytes.write32Bit(encAlg);
		bytes.write32Bit(encAlgMode);
		bytes.write32Bit(symmKeyIndex);
		if(symmKeyIndex==0){
			bytes.write32Bit(symmKeyType);
			if (symmKey==null) {
				Logger.appendError("The symmKey parameter is invalid");
				throw new TAException("The symmKey parameter is invalid.");
			}

			bytes.write32Bit(symmKey.length);
			bytes.writeBytes(symmKey);
		}
		bytes.write32Bit(encAlgFlag);
		if (FIPS!=0) {
			bytes.writeString(IVGenerationMethod+"");
		}
		if (IV==null) {
			Logger.appendError("The IV parameter is invalid");
			throw new TAException("The IV parameter is invalid.");
		}
		// The IV length is always sent, even when the IV bytes themselves are left out.
		bytes.write32Bit(IV.length);
		// the device generates the IV itself in FIPS mode with method 1
		if (FIPS!=1||IVGenerationMethod!=1) {
			bytes.writeBytes(IV);
		}
		if (certificationData==null) {
			Logger.appendError("The certificationData parameter is invalid");
			throw new TAException("The certificationData parameter is invalid.");
		}
		bytes.write32Bit(certificationData.length);
		bytes.writeBytes(certificationData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		ArrayList<byte[]> result=new ArrayList<>();
		int rc = Driver.Commands.GCMInit.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int GCMContext=bytes.Read32Bits();
		byte[] context=bytes.ReadByteArray(GCMContext);
		result.add(context);
		if (FIPS!=0) {
			if (IVGenerationMethod==1) {
				int IVLemgth=bytes.Read32Bits();
				byte[] resultIv=bytes.ReadByteArray(IVLemgth);
				result.add(resultIv);
			}
		}
		return result;
	}
}
