package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

/**
 * Wraps device commands: each method checks its arguments, builds the request, exchanges it
 * through comm.buffSwap and parses the reply. Every rejected argument is logged with
 * Logger.appendError and then thrown as a TAException with the same text, before anything is sent.
 */
public class HardLib extends BaseHardLib {

	/**
	 * 指令 M9：解密用户私钥接口
	 */
	public byte[] M9_decPrivsteKey(int typeKey, int userPrivateKeyIndex,
			byte[] id, byte[] cipher) throws TAException {
		if (typeKey > 3) {
			Logger.appendError("Value of parameter typeKey <%d> Invalid,'1' or '2'.",typeKey);
			throw new TAException("Value of parameter typeKey <%d> Invalid,'1' or '2'.",typeKey);
		}
		
		// The request starts with typeKey as decimal text, followed by the index, ID and cipher
		// fields.
		Bytes bytes = Driver.Commands.CommandM9.packageBuffer("%d", typeKey);
		// Index 1..256, ID length 1..256 and cipher length 96..4192 are checked in that order. The
		// first one out of range throws, and nothing is sent until all three pass.
		if (userPrivateKeyIndex >= 1 && userPrivateKeyIndex <= 256) {
			// Every number here is written as four-digit decimal text, e.g. 96 becomes "0096". The
			// largest allowed value, 4192, still fits in four digits.
			bytes.writeString("%04d", userPrivateKeyIndex);// 用户私钥索引，不足 4 字节前补“0”

			if (id.length >= 1 && id.length <= 256) {
				bytes.writeString("%04d", id.length);// 用户 ID 长度，不足 4 字节前补“0”

				bytes.writeBytes(id);// 用户 ID

				if (cipher.length >= 96 && cipher.length <= 4192) {
					bytes.writeString("%04d", cipher.length);// 私钥密文长度，不足 4 字节前补“0”

					bytes.writeBytes(cipher);// 私钥密文

					byte[] msg = bytes.getBytes();
					byte[] rsp = comm.buffSwap(msg);
					int rc = 0;
					// A nonzero code from the device is logged and thrown as that device error.
					// The reply is read only on success.
					if ((rc = Driver.Commands.CommandM9.checkResponse(rsp)) != 0) {
						Logger.appendError(Driver.ErrorCodes.getInstance(rc),
								"Failed.");
						throw new TAException(
								Driver.ErrorCodes.getInstance(rc), "Failed.");
					}
					bytes = new Bytes(rsp);
					bytes.setOffset(4);
					// The reply carries a four-byte length, and exactly that many bytes are
					// returned as the decrypted key.
					int Len = bytes.ReadInteger(4);
					byte[] ret = new byte[Len];
					ret = bytes.ReadByteArray(Len);
					return ret;
				} else {
					Logger.appendError(
							"Length of parameter cipher <%d> Invalid,between '96' and '4192'.",
							cipher.length);
					throw new TAException(
							"Length of parameter cipher <%d> Invalid,between '96' and '4192'.",
							cipher.length);
				}
			} else {
				Logger.appendError(
						"Length of parameter id <%d> Invalid,between '1' and '256'.",
						id.length);
				throw new TAException(
						"Length of parameter id <%d> Invalid,between '1' and '256'.",
						id.length);
			}
		} else {
			Logger.appendError(
					"Length of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.",
					userPrivateKeyIndex);
			throw new TAException(
					"Length of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.",
					userPrivateKeyIndex);
		}
	}
	
	/**
	 * 指令 ME：用户私钥加密导出接口
	 */
	public ArrayList<byte[]> ME(int symmFlag, int keyType, Object protectKey, String deriveFactor, 
			int sessionKeyFlag,String sessionKeyFactor, String IV, int targetType, int targetKey, 
			byte[] ID, byte[] userSignaturePrivateKey, byte[] userEncryptPrivateKey) throws TAException{
		
		Bytes bytes = null; 
		String keyStr = null;
		//发送类型为整形
		if(protectKey instanceof Integer){
			
			if(((Integer)protectKey).intValue() > 2048 || ((Integer)protectKey).intValue() < 1 ){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter protectKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter protectKey Invalid, between '1' and '2048'");
			}
			// The index is sent as a 32-bit field; e.g. 7 formats as "0007" and parses back to 7.
			keyStr = String.format("%04d",((Integer)protectKey).intValue());//如果长度不足4字节，在其前补'0'。
			bytes = Driver.Commands.CommandME.packageBuffer(
					Forms.bytes_Bits32(symmFlag),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(Integer.valueOf(keyStr).intValue())
					);
		}
		//发送类型为字符串
		else if(protectKey instanceof String){
			
			keyStr = (String)protectKey;
			// Index 9999 tells the device the protect key is given inline. Its byte length is half
			// the hex length, e.g. 32 hex characters give 16 bytes.
			bytes = Driver.Commands.CommandME.packageBuffer(
					Forms.bytes_Bits32(symmFlag),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(9999),
					Forms.bytes_Bits32(keyStr.length()/2),
					Forms.hexStringToByte(keyStr)
					);
		}
		else {
			Logger.appendError("Type of parameter protectKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter protectKey Invalid, 'int' or 'String'.");
		}
		
		int deriveTimes = 0;
		if(deriveFactor != null){
			// Each derivation step takes 32 hex characters (16 bytes), with at most 8 steps. For
			// example, 96 characters give 3 steps. A null factor means 0 steps and an empty
			// factor.
			deriveTimes = deriveFactor.length()/32;
			if(deriveFactor.length()%32 != 0 || deriveTimes > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
			}
		} else deriveFactor = "";
		
		// Flags 0, 3 and 4 carry no factor, so any given factor is dropped. Flag 1 needs 16 hex
		// characters (8 bytes), flags 2 and 5 need 32 (16 bytes), and every other flag is
		// rejected.
		switch(sessionKeyFlag){
		case 0:
			sessionKeyFactor = "";
			break;
			
		case 1:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		case 2:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		case 3:
			sessionKeyFactor = "";
			break;
			
		case 4:
			sessionKeyFactor = "";
			break;
			
		case 5:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
		}
		
		//派生次数
		bytes.writeString("%02d",deriveTimes);
		bytes.writeBytes(Forms.hexStringToByteArray(deriveFactor));
		//会话密钥生成方式
		bytes.writeString("%02d",sessionKeyFlag);
		bytes.writeBytes(Forms.hexStringToByteArray(sessionKeyFactor));
		// A null IV becomes empty so the hex conversion always gets a string. The IV is written
		// only when symmFlag is 1.
		if(IV == null) IV = "";
		if(symmFlag == 1) bytes.writeBytes(Forms.hexStringToByte(IV));
		
		// Any targetKey above 256 is sent as index 9999 with no ID, and in MF also with no key
		// name.
		if(targetKey > 256)	ID = new byte[]{};//不保存在设备中的密钥，不需要再指出密钥标识
		
		if(targetKey <= 256){
			
			bytes.write32Bit(targetKey);//2、保存在设备中的密钥的索引
			bytes.write32Bit(ID.length);//3、密钥标识符的长度
			bytes.writeBytes(ID);//4、密钥标识符的内容
		}else{
			targetKey = 9999;
			bytes.write32Bit(targetKey);//2、不保存在设备中，索引固定为9999
		}
		
		bytes.write32Bit(targetType);//5、目标密钥的类型
		
		// This runs after targetKey may have been replaced by 9999, so key material goes out only
		// for keys not stored in the device.
		if(targetKey == 9999){
			if(targetType == 1){
				// Type 1 sends the signature key, type 2 the encryption key, and type 3 sends both
				// in that order. Each key is preceded by its 32-bit length.
				bytes.write32Bit(userSignaturePrivateKey.length);//6、目标密钥私钥明文数据的长度 
				bytes.writeBytes(userSignaturePrivateKey);//7、目标密钥私钥明文数据
			}
			if(targetType == 2){
				bytes.write32Bit(userEncryptPrivateKey.length);
				bytes.writeBytes(userEncryptPrivateKey);
			}
			if(targetType == 3){
				bytes.write32Bit(userSignaturePrivateKey.length);
				bytes.writeBytes(userSignaturePrivateKey);
				bytes.write32Bit(userEncryptPrivateKey.length);
				bytes.writeBytes(userEncryptPrivateKey);
			}
		}
		
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = 0;
		if( (rc = Driver.Commands.CommandME.checkResponse(rsp)) != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		ArrayList<byte[]> ret = new ArrayList<byte[]>();

		bytes = new Bytes(rsp);
		// The reply payload starts after its first four bytes.
		bytes.setOffset(4);
		
		int signLen;
		int encLen;
		
		// Each returned key is a 32-bit length followed by that many bytes. For type 3 the
		// signature key comes first, then the encryption key. Any other type returns an empty
		// list.
		if(targetType == 1){
			signLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(signLen));
		}
		if(targetType == 2){
			encLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(encLen));
		}
		if(targetType == 3){
			signLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(signLen));
			encLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(encLen));
		}
		return ret;
	}
	
	/**
	 * 指令 MF：用户私钥加密导出接口（带密钥名称）
	 */
	public ArrayList<byte[]> MF(int symmFlag, int keyType, Object protectKey, String deriveFactor, 
			int sessionKeyFlag,String sessionKeyFactor, String IV, int targetType, int targetKey, 
			String targetKeyLable, byte[] ID, byte[] userSignaturePrivateKey, byte[] userEncryptPrivateKey) throws TAException{
		
		Bytes bytes = null; 
		String keyStr = null;
		
		//发送类型为整形
		if(protectKey instanceof Integer){
			
			if(((Integer)protectKey).intValue() > 2048 || ((Integer)protectKey).intValue() < 1 ){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter protectKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter protectKey Invalid, between '1' and '2048'");
			}
			// The index is sent as a 32-bit field; e.g. 7 formats as "0007" and parses back to 7.
			keyStr = String.format("%04d",((Integer)protectKey).intValue());//如果长度不足4字节，在其前补'0'。
			bytes = Driver.Commands.CommandMF.packageBuffer(
					Forms.bytes_Bits32(symmFlag),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(Integer.valueOf(keyStr).intValue())
					);
		}
		//发送类型为字符串
		else if(protectKey instanceof String){
			
			keyStr = (String)protectKey;
			// Index 9999 marks an inline protect key given in hex. Its byte length is half the hex
			// length.
			bytes = Driver.Commands.CommandMF.packageBuffer(
					Forms.bytes_Bits32(symmFlag),
					Forms.bytes_Bits32(keyType),
					Forms.bytes_Bits32(9999),
					Forms.bytes_Bits32(keyStr.length()/2),
					Forms.hexStringToByte(keyStr)
					);
		}
		else {
			Logger.appendError("Type of parameter protectKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter protectKey Invalid, 'int' or 'String'.");
		}
		
		int deriveTimes = 0;
		if(deriveFactor != null){
			deriveTimes = deriveFactor.length()/32;
			if(deriveFactor.length()%32 != 0 || deriveTimes > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
			}
		} else deriveFactor = "";
		
		// The same flag rules as in ME: 0, 3 and 4 take no factor, 1 needs 16 hex characters, 2
		// and 5 need 32, and any other flag is rejected.
		switch(sessionKeyFlag){
		case 0:
			sessionKeyFactor = "";
			break;
			
		case 1:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		case 2:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		case 3:
			sessionKeyFactor = "";
			break;
			
		case 4:
			sessionKeyFactor = "";
			break;
			
		case 5:
			if(sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <%s> Invalid when sessionKeyFlag=%d","null",sessionKeyFlag));
			}
			else if(sessionKeyFactor.length() != 32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag));
			}
			break;
			
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
		}
		
		//派生次数
		bytes.writeString("%02d",deriveTimes);
		bytes.writeBytes(Forms.hexStringToByteArray(deriveFactor));
		//会话密钥生成方式
		bytes.writeString("%02d",sessionKeyFlag);
		bytes.writeBytes(Forms.hexStringToByteArray(sessionKeyFactor));
		if(IV == null) IV = "";
		if(symmFlag == 1) bytes.writeBytes(Forms.hexStringToByte(IV));
		
		if(targetKey > 256)	ID = new byte[]{};//不保存在设备中的密钥，不需要再指出密钥标识和密钥名称
		
		// Unlike ME, MF writes the target type before the index, and adds the key name ahead of
		// the ID. The two requests are laid out differently, so field order cannot be shared
		// between them.
		bytes.write32Bit(targetType);//目标密钥的类型
		if(targetKey <= 256){
			
			bytes.write32Bit(targetKey);//保存在设备中的密钥的索引
			// The key name and then the ID, each with a 32-bit length, are sent only for keys
			// stored in the device.
			bytes.write32Bit(targetKeyLable.length());//密钥名称的长度
			bytes.writeBytes(targetKeyLable.getBytes());//密钥名称的内容
			bytes.write32Bit(ID.length);//密钥标识符的长度
			bytes.writeBytes(ID);//密钥标识符的内容
		}else{
			targetKey = 9999;
			bytes.write32Bit(targetKey);//不保存在设备中，索引固定为9999
		}
		
		// Unlike ME, the key material here is written whether or not the key is stored in the
		// device.
		if(targetType == 1){
			
			bytes.write32Bit(userSignaturePrivateKey.length);//目标密钥私钥明文数据的长度 
			bytes.writeBytes(userSignaturePrivateKey);//目标密钥私钥明文数据
		}
		else if(targetType == 2){
			
			bytes.write32Bit(userEncryptPrivateKey.length);
			bytes.writeBytes(userEncryptPrivateKey);
		}
		else if(targetType == 3){
			
			bytes.write32Bit(userSignaturePrivateKey.length);
			bytes.writeBytes(userSignaturePrivateKey);
			bytes.write32Bit(userEncryptPrivateKey.length);
			bytes.writeBytes(userEncryptPrivateKey);
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = 0;
		// A nonzero code from the device is logged and thrown. The reply is parsed only on
		// success.
		if( (rc = Driver.Commands.CommandMF.checkResponse(rsp)) != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		
		int signLen;
		int encLen;
		
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// Reading follows the same order as writing: signature key first for type 3, then the
		// encryption key.
		if(targetType == 1){
			signLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(signLen));
		}
		if(targetType == 2){
			encLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(encLen));
		}
		if(targetType == 3){
			signLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(signLen));
			encLen = bytes.Read32Bits();
			ret.add(bytes.ReadByteArray(encLen));
		}
		return ret;
	}
}
