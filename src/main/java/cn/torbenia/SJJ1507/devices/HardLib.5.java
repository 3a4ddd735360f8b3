package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.common.kits.Padding;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Symmetric encrypt and decrypt calls to the device. Each method builds a request in field order,
 * sends it with comm.buffSwap, stops on any non-Ok status, then reads a length-prefixed output.
 */
public class HardLib extends BaseHardLib {

	/*
	 * Symmetric encryption with a pattern of the form ALGORITHM/MODE/PADDING.
	 * For modes other than ECB the IV is sent to the device and the IV it
	 * returns is copied back into the caller's array.
	 */
	public byte[] encrypt(Object key, int keyType, String pattern, byte[] data, byte[] iv) throws TAException {
		// Despite its name, len holds the algorithm flag sent to the device. It uses the numbering
		// in the encryptEx algFlag list, e.g. DES192 is 2 and SM4 is 7.
		int len;
		int blockSize;
		// The pattern is upper-cased and split on "/". Parts after the third are ignored.
		String[] algs = pattern.toUpperCase().split("/");

		if (algs.length < 3){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Not enough Algument in pattern=<%s>",pattern));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Not enough Algument in pattern=<%s>",pattern));
		}

		if (algs[0].equalsIgnoreCase("SM4")) {
			len = 7;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("DES") || algs[0].equalsIgnoreCase("DES64")) {
			len = 0;
			blockSize = 8;
		} else if (algs[0].equalsIgnoreCase("DES128")) {
			len = 1;
			blockSize = 8;
		} else if (algs[0].equalsIgnoreCase("DES192")) {
			len = 2;
			blockSize = 8;
		} else if (algs[0].equalsIgnoreCase("AES") || algs[0].equalsIgnoreCase("AES128")) {
			len = 3;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("AES192")) {
			len = 4;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("AES256")) {
			len = 5;
			blockSize = 16;
		} else if (algs[0].equalsIgnoreCase("SM1")) {
			len = 6;
			blockSize = 16;
		} else {
			Logger.appendError("pattern=<%s> not supported",pattern);
			throw new TAException("pattern=<%s> not supported",pattern);
		}

		// Mode flags 0 to 3 are ECB, CBC, CFB and OFB. Only 0 (ECB) sends no IV and reads none
		// back.
		int modeFlag = 0;
		if (algs[1].equalsIgnoreCase("ECB")) {
			modeFlag = 0x00;
		} else if (algs[1].equalsIgnoreCase("CBC")) {
			modeFlag = 0x01;
		} else if (algs[1].equalsIgnoreCase("CFB")) {
			modeFlag = 0x02;
		} else if (algs[1].equalsIgnoreCase("OFB")) {
			modeFlag = 0x03;
		} else {
			Logger.appendError("pattern=<%s> not supported",pattern);
			throw new TAException("pattern=<%s> not supported",pattern);
		}

		byte indata[] = null;
		if (algs[2].equalsIgnoreCase("NOPADDING")) {
			// The data is cloned so the array sent is never the caller's.
			indata=(byte[]) data.clone();
		} else if (algs[2].equalsIgnoreCase("PKCS5Padding") || algs[2].equalsIgnoreCase("PKCS5")) {
			indata=Padding.PKCS5Padding(data,blockSize);
		} else if (algs[2].equalsIgnoreCase("ANSIX923Padding") || algs[2].equalsIgnoreCase("ANSIX923")) {
			indata=Padding.ANSIX923Padding(data,blockSize);
		} else if (algs[2].equalsIgnoreCase("ISO9797-1") || algs[2].equalsIgnoreCase("ISO9797-1Padding")) {
			indata=Padding.ISO9797PaddingMethod1(data,blockSize);
		} else if (algs[2].equalsIgnoreCase("ISO9797-2") || algs[2].equalsIgnoreCase("ISO9797-2Padding")) {
			indata=Padding.ISO9797PaddingMethod2(data,blockSize);
		}

		Bytes bytes=null;
		// An Integer key is a key index held by the device. A byte[] key is sent by value, marked
		// by an index of 0 and followed by keyType and its length.
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(len),
					Forms.bytes_Bits32(indata.length),
					indata,
                    modeFlag == 0 ? new byte[0] : iv);
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(len),
					Forms.bytes_Bits32(indata.length),
					indata,
                    modeFlag == 0 ? new byte[0] : iv);
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmEncrypt.checkResponse(rsp);
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}

		bytes=new Bytes(rsp);
		// Skips the 4-byte field ahead of the output length.
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();
		byte[] out=bytes.ReadByteArray(outlen);
		// In modes other than ECB the device returns the updated IV after the output. It must
		// match the caller's IV length and is written back into that array, so the caller's IV
		// changes after each call.
		if(modeFlag != 0){
			int ivlen=bytes.Read32Bits();
			byte[] riv=bytes.ReadByteArray(ivlen);
			if(riv.length!=iv.length){
				Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,String.format("Length of new IV is <%d> no equal to input length=<%d>",ivlen,iv.length));
				throw new TAException(ErrorCodes.FRMERR_UNKNOWN,String.format("Length of new IV is <%d> no equal to input length=<%d>",ivlen,iv.length));
			}
			System.arraycopy(riv,0,iv,0,ivlen);
		}
		return out;
	}

	/**
	 * Lower-level form: the mode and algorithm flags are passed as numbers and no padding is
	 * applied. For modes 1, 2, 3 and 5 the IV is appended after the data.
	 */
	public byte[] encrypt(int modeFlag, Object key, int keyType,int len, byte[] data,byte[] iv) throws TAException{
		
		Bytes bytes=null;
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(len),
					Forms.bytes_Bits32(data.length),
					data);
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(len),
					Forms.bytes_Bits32(data.length),
					data);
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

		// The IV goes last and has no length prefix, so the device gets exactly as many bytes as
		// the caller passes.
		if(modeFlag==1||modeFlag==2||modeFlag==3||modeFlag==5){
			if(iv==null){
				Logger.appendError("Value of Parameter iv Faild. Must Not Null");
				throw new TAException("Value of Parameter iv Faild. Must Not Null");
			}
			bytes.writeBytes(iv);
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmEncrypt.checkResponse(rsp);
		byte[] ret = null;
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}

		bytes=new Bytes(rsp);
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();
		ret=bytes.ReadByteArray(outlen);
		return ret;
	}

	/**
	 * 对称加密，支持多模式、多算法
	 * @param encode         加解密模式：0 :ECB模式 1:CBC模式 2:CFB模式 3:OFB模式 4:STREAM模式 5:EEA3模式 9：XTS模式
	 * @param key            密钥或密钥索引编号
	 * @param keyType        密钥类型，仅在 key 传入密钥值时使用
	 * @param algFlag        算法标识
     *                       0：DES 1: DES128 2: DES192 3: AES128 4: AES192 5：AES256 6：SM1 7：SM4 9：RC4 10：ZUC
	 *                       12：RC5 13：RC6
	 * @param inputData      数据源
	 * @param iv             初始化向量
	 */
	public byte[] encryptEx(int encode, Object key, int keyType ,int algFlag, Object sessionKey,int sessionKeyType,int sessionAlgFlag,int rotationsNumber,byte[] inputData, byte[] iv) throws TAException{
		
		// Mode and algorithm must match: STREAM (4) only with RC4 (9), EEA3 (5) only with ZUC
		// (10), XTS (9) only with AES128 (3) or AES256 (5).
		if(encode==4 && algFlag != 9){
			Logger.appendError("STREAM模式仅适用于 RC4 算法");
			throw new TAException("STREAM模式仅适用于 RC4 算法");
		}
		if(encode==5 && algFlag != 10){
			Logger.appendError("EEA3模式仅适用于 ZUC 算法");
			throw new TAException("EEA3模式仅适用于 ZUC 算法");
		}

        if(encode==9 && (algFlag != 3 && algFlag != 5)){
            Logger.appendError("XTS模式仅适用于 AES128 和 AES256");
            throw new TAException("XTS模式仅适用于 AES128 和 AES256");
        }
		
		Bytes bytes=null;

		// An indexed key sends only the index before algFlag. A key given by value adds the 0
		// marker, keyType, its length and its bytes.
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(encode),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(algFlag));
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmEncrypt.packageBuffer(Forms.bytes_Bits32(encode),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(algFlag));
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

        // XTS needs a second key. It is written right after the first key, using the same
        // index-or-value layout. A session key given by value also carries its own algorithm flag.
        if(encode==9){
        	if(sessionKey instanceof Integer){
                bytes.write32Bit((Integer) sessionKey);
            }else if(sessionKey instanceof byte[]){
                bytes.write32Bit(0);
                bytes.write32Bit(sessionKeyType);
                byte[] tempKey = (byte[]) sessionKey;
                bytes.write32Bit(tempKey.length);
                bytes.writeBytes(tempKey);
                bytes.write32Bit(sessionAlgFlag);
            }else{
                Logger.appendError("Value of Parameter key Faild");
                throw new TAException("Value of Parameter key Faild");
            }
        }

		// Flags 12 to 15 take a rounds field, written after the keys and before the data length.
		// Only modes 0 to 3 are accepted for them.
		if(algFlag>=12 && algFlag<=15){
			if(encode>3){
				Logger.appendError("RC5、RC6 目前仅支持 ECB/CBC/CFB/OFB 模式");
				throw new TAException("RC5、RC6 目前仅支持 ECB/CBC/CFB/OFB 模式");
			}
			if(algFlag==12){
				// RC5 accepts 8, 12 or 16 rounds; every other value is rejected. Flags 13 to 15
				// accept only 20.
				if(rotationsNumber==8 || rotationsNumber==12 || rotationsNumber==16){
					bytes.write32Bit(rotationsNumber);
				}else{
					Logger.appendError("当为 RC5 时，rotationsNumber取值：8、12、16");
					throw new TAException("当为 RC5 时，rotationsNumber取值：8、12、16");
				}
			}else{
				if(rotationsNumber==20){
					bytes.write32Bit(rotationsNumber);
				}else{
					Logger.appendError("当为 RC6 时，rotationsNumber取值：20");
					throw new TAException("当为 RC6 时，rotationsNumber取值：20");
				}
			}
		}

		// Fields are written in sequence, so moving this write changes the message layout.
		bytes.write32Bit(inputData.length);
		bytes.writeBytes(inputData);

		// Modes 1, 2, 3, 5, 8 and 9 need an IV, appended last with no length prefix. Other modes
		// ignore iv, even if it is null.
		if(encode==1||encode==2||encode==3||encode==5||encode==8||encode==9){
			if(iv==null){
				Logger.appendError("Value of Parameter iv Faild. Must Not Null");
				throw new TAException("Value of Parameter iv Faild. Must Not Null");
			}
			bytes.writeBytes(iv);
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmEncrypt.checkResponse(rsp);
		byte[] ret = null;
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}
		
		bytes=new Bytes(rsp);
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();		
		ret=bytes.ReadByteArray(outlen);	
		return ret;
	}

	/**
	 * Mirror of the lower-level encrypt overload, sent as SymmDecrypt. It has the same field
	 * order, and the IV is required for modes 1, 2, 3 and 5.
	 */
	public byte[] decrypt(int modeFlag,Object key, int keyType,int len, byte[] data,byte[] iv) throws TAException{
		Bytes bytes=null;
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(len),
					Forms.bytes_Bits32(data.length),
					data);
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(modeFlag),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(len),
					Forms.bytes_Bits32(data.length),
					data);
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

		if(modeFlag==1||modeFlag==2||modeFlag==3||modeFlag==5){
			if(iv==null){
				Logger.appendError("Value of Parameter iv Faild. Must Not Null");
				throw new TAException("Value of Parameter iv Faild. Must Not Null");
			}
			bytes.writeBytes(iv);
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmDecrypt.checkResponse(rsp);
		byte[] ret = null;
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}

		bytes=new Bytes(rsp);
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();
		ret=bytes.ReadByteArray(outlen);
		return ret;
	}
	
	/**
	 * 对称解密，支持多模式、多算法
	 * @param encode         加解密模式：0 :ECB模式 1:CBC模式 2:CFB模式 3:OFB模式 4:STREAM模式 5:EEA3模式 9：XTS模式
	 * @param key            密钥或密钥索引编号
	 * @param keyType        密钥类型，仅在 key 传入密钥值时使用
	 * @param algFlag        算法标识
     *                       0：DES 1: DES128 2: DES192 3: AES128 4: AES192 5：AES256 6：SM1 7：SM4 9：RC4 10：ZUC
	 *                       12：RC5 13：RC6
	 * @param inputData      数据源
	 * @param iv             初始化向量
	 */
	public byte[] decryptEx(int encode, Object key,int keyType, int algFlag, Object sessionKey,int sessionKeyType,int sessionAlgFlag,int rotationsNumber, byte[] inputData,byte[] iv) throws TAException{
		
		// Uses the same mode and algorithm pairing rules as encryptEx. Both methods must be kept
		// in step, because the request layouts are identical apart from the command.
		if(encode==4 && algFlag != 9){
			Logger.appendError("STREAM模式仅适用于 RC4 算法");
			throw new TAException("STREAM模式仅适用于 RC4 算法");
		}

		if(encode==5 && algFlag != 10){
			Logger.appendError("EEA3模式仅适用于 ZUC 算法");
			throw new TAException("EEA3模式仅适用于 ZUC 算法");
		}

		if(encode==9 && (algFlag != 3 && algFlag != 5)){
			Logger.appendError("XTS模式仅适用于 AES128 和 AES256");
			throw new TAException("XTS模式仅适用于 AES128 和 AES256");
		}
		
		Bytes bytes=null;
		if(key instanceof Integer){
			bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(encode),
					Forms.bytes_Bits32(((Integer)key).intValue()),
					Forms.bytes_Bits32(algFlag));
		}else if(key instanceof byte[]){
			bytes = Driver.Commands.SymmDecrypt.packageBuffer(Forms.bytes_Bits32(encode),
					Forms.bytes_Bits32(0),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(((byte[])key).length),
					(byte[])key,
					Forms.bytes_Bits32(algFlag));
		}else{
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

        // XTS second key, with the same layout as in encryptEx.
        if(encode==9){
            if(sessionKey instanceof Integer){
				bytes.write32Bit((Integer) sessionKey);
			}else if(sessionKey instanceof byte[]){
				bytes.write32Bit(0);
				bytes.write32Bit(sessionKeyType);
				byte[] tempKey = (byte[]) sessionKey;
				bytes.write32Bit(tempKey.length);
				bytes.writeBytes(tempKey);
				bytes.write32Bit(sessionAlgFlag);
			}else{
				Logger.appendError("Value of Parameter key Faild");
				throw new TAException("Value of Parameter key Faild");
			}
        }


		if(algFlag>=12 && algFlag<=15){
			if(encode>3){
				Logger.appendError("RC5、RC6 目前仅支持 ECB/CBC/CFB/OFB 模式");
				throw new TAException("RC5、RC6 目前仅支持 ECB/CBC/CFB/OFB 模式");
			}
			if(algFlag==12){
				if(rotationsNumber==8 || rotationsNumber==12 || rotationsNumber==16){
					bytes.write32Bit(rotationsNumber);
				}else{
					Logger.appendError("当为 RC5 时，rotationsNumber取值：8、12、16");
					throw new TAException("当为 RC5 时，rotationsNumber取值：8、12、16");
				}
			}else{
				if(rotationsNumber==20){
					bytes.write32Bit(rotationsNumber);
				}else{
					Logger.appendError("当为 RC6 时，rotationsNumber取值：20");
					throw new TAException("当为 RC6 时，rotationsNumber取值：20");
				}
			}
		}

		bytes.write32Bit(inputData.length);
		bytes.writeBytes(inputData);

		// This IV rule matches encryptEx. No updated IV is read back, so the caller's array is
		// left unchanged.
		if(encode==1||encode==2||encode==3||encode==5||encode==8||encode==9){
			if(iv==null){
				Logger.appendError("Value of Parameter iv Faild. Must Not Null");
				throw new TAException("Value of Parameter iv Faild. Must Not Null");
			}
			bytes.writeBytes(iv);
		}

		byte[] msg=bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rv=Driver.Commands.SymmDecrypt.checkResponse(rsp);
		byte[] ret = null;
		if (rv!=Driver.ErrorCodes.Ok.getCode()){
			Logger.appendError(Driver.ErrorCodes.getInstance(rv),"Failed");
			Logger.appendDebug("Message %s",msg);
			Logger.appendDebug("Response %s",rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv),"Failed");
		}
		
		bytes=new Bytes(rsp);
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();		
		ret=bytes.ReadByteArray(outlen);	
		return ret;
	}

}
