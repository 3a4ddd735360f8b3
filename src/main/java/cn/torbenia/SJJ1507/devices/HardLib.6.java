package cn.torbenia.SJJ1507.devices;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.common.kits.Padding;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Every operation follows the same steps: build a command with Driver.Commands, exchange it
 * through comm.buffSwap, check the status with checkResponse, and then parse the response. A
 * non-Ok status is logged with both buffers and thrown as a TAException.
 */
public class HardLib extends BaseHardLib {

	@Override
	public byte[] decrypt(Object Key, int keyType, String patterns, byte[] INData, byte[] INOutIV)
			throws TAException {

		// The pattern is "ALG/MODE/PADDING", for example "SM4/CBC/PKCS5Padding", matched without
		// regard to case. Fewer than three parts is rejected, and parts after the third are
		// ignored.
		String[] cmds = patterns.toUpperCase().split("/");
		if (cmds.length < 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Not enough Algument in pattern=<%s>", patterns));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Not enough Algument in pattern=<%s>", patterns));
		}

		//Alglength
		int alg = 0x00;
		int blockSize = 0;
		// blockSize drives only the padding step: 16 for SM4, AES and SM1, and 8 for the DES
		// names.
		if ( cmds[0].equalsIgnoreCase("SM4"))
		{
			alg = 0x07;
			blockSize = 16;
		}
		else if ( cmds[0].equalsIgnoreCase("DES") ||
				cmds[0].equalsIgnoreCase("DES64"))
		{
			alg = 0x00;
			blockSize = 8;
		}

		else if ( cmds[0].equalsIgnoreCase("DES128") )
		{
			alg = 0x01;
			blockSize = 8;
		}
		else if ( cmds[0].equalsIgnoreCase("DES192"))
		{
			alg = 0x02;
			blockSize = 8;
		}
		else if ( cmds[0].equalsIgnoreCase("AES")||
				cmds[0].equalsIgnoreCase("AES128"))
		{
			alg = 0x03;
			blockSize = 16;
		}
		else if ( cmds[0].equalsIgnoreCase("AES192"))
		{
			alg = 0x04;
			blockSize = 16;
		}
		else if ( cmds[0].equalsIgnoreCase("AES256"))
		{
			alg = 0x05;
			blockSize = 16;
		}
		else if ( cmds[0].equalsIgnoreCase("SM1"))
		{
			alg = 0x06;
			blockSize = 16;
		}
		else {
			Logger.appendError("pattern=<%s> not supported", patterns);
			throw new TAException("pattern=<%s> not supported", patterns);
		}

		//Mode
		int Mode = 0x00;

		if ( cmds[1].equalsIgnoreCase("ECB") )
		{
			Mode = 0x00;
		}
		else if ( cmds[1].equalsIgnoreCase("CBC"))
		{
			Mode = 0x01;
		}
		else if ( cmds[1].equalsIgnoreCase("CFB"))
		{
			Mode = 0x02;
		}
		else if ( cmds[1].equalsIgnoreCase("OFB"))
		{
			Mode = 0x03;
		}
		else {
			Logger.appendError("pattern=<%s> not supported", patterns);
			throw new TAException("pattern=<%s> not supported", patterns);
		}

		byte[] indata=null;
		// Padding is added to INData here, before the request is built. NOPADDING sends an
		// unchanged copy.
		if ( cmds[2].equalsIgnoreCase("NOPADDING")) {
			indata=INData.clone();
		}else if ( cmds[2].equalsIgnoreCase("PKCS5Padding") ||
				cmds[2].equalsIgnoreCase("PKCS5") ) {
			indata=Padding.PKCS5Padding(INData, blockSize);
		}else if ( cmds[2].equalsIgnoreCase("ANSIX923Padding") ||
				cmds[2].equalsIgnoreCase("ANSIX923")) {
			indata=Padding.ANSIX923Padding(INData, blockSize);
		}else if ( cmds[2].equalsIgnoreCase("ISO9797-1") ||
				cmds[2].equalsIgnoreCase("ISO9797-1Padding")) {
			indata=Padding.ISO9797PaddingMethod1(INData, blockSize);
		}else if ( cmds[2].equalsIgnoreCase("ISO9797-2") ||
				cmds[2].equalsIgnoreCase("ISO9797-2Padding")) {
			indata=Padding.ISO9797PaddingMethod2(INData, blockSize);
		}

		Bytes bytes=null;
		// The type of Key sets the request layout. An Integer is sent as a key index, a byte[] is
		// sent inline with its length, and any other type is rejected.
		if(Key instanceof Integer)
		{
			int udKeyID=(Integer)Key;

			// ECB (Mode 0) sends an empty IV field. Every other mode sends INOutIV, which must
			// then be non-null.
			bytes=Driver.Commands.SymmDecrypt.packageBuffer(
				Forms.bytes_Bits32(Mode),
				Forms.bytes_Bits32(udKeyID),
				Forms.bytes_Bits32(alg),
				Forms.bytes_Bits32(indata.length),
				indata,
				Mode==0 ? new byte[0] : INOutIV
				);

		}else if(Key instanceof byte[]){
			byte[] udkeyData=(byte[])Key;
			bytes=Driver.Commands.SymmDecrypt.packageBuffer(
				Forms.bytes_Bits32(Mode),
				Forms.bytes_Bits32(0),
				Forms.bytes_Bits32(2),
				Forms.bytes_Bits32(udkeyData.length),
				udkeyData,
				Forms.bytes_Bits32(alg),
				Forms.bytes_Bits32(indata.length),
				indata,
				Mode==0?new byte[0]:INOutIV
				);
		}else {
			Logger.appendError("Value of Parameter key Faild");
			throw new TAException("Value of Parameter key Faild");
		}

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.SymmDecrypt.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		// The first 4 bytes of the response are skipped. After that each field is a 32-bit length
		// followed by that many bytes, read in the order the device writes them.
		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();

		byte[] out=bytes.ReadByteArray(outlen);

		// Non-ECB responses carry an IV after the data. It is written into INOutIV in place, so
		// the caller's array holds the device's IV after a successful call.
		if(Mode!=0) {
			int ivlen=bytes.Read32Bits();
			byte[] riv=bytes.ReadByteArray(ivlen);

			// The returned IV must have exactly the caller's IV length. On a mismatch the call
			// throws before copying, so INOutIV keeps its old contents.
			if(riv.length != INOutIV.length ) {
				Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
						String.format("Length of new IV is <%d> no equal to input length=<%d>",
						ivlen, INOutIV.length));
				throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
						String.format("Length of new IV is <%d> no equal to input length=<%d>",
						ivlen, INOutIV.length));
			}

			System.arraycopy(riv, 0, INOutIV, 0, ivlen);

		}

		return out;

	}

	@Override
	public boolean importSymmKeyWithPlaintext(int KeyIndex, String keyInfo,
			String tables, int KeyLength, byte[] INKey) throws TAException {

		int alg=-1;


		// The key length must equal KeyLength exactly, since KeyLength is sent as the length field
		// in front of the key bytes.
		if( INKey.length!=KeyLength)
		{
			Logger.appendError("Value of Parameter key Faild. not Match keyLength<%d>",KeyLength);
			throw new TAException("Value of Parameter key Faild. not Match keyLength<%d>",KeyLength);
		}

		if ( keyInfo.equalsIgnoreCase("SM4") ) {
			alg = 0x07;
		}else  if ( keyInfo.equalsIgnoreCase("DES") || keyInfo.equalsIgnoreCase("DES64") ) {
			alg = 0x00;
		}else if ( keyInfo.equalsIgnoreCase("DES128") ) {
			alg = 0x01;
		}else if ( keyInfo.equalsIgnoreCase("DES192") ) {
			alg = 0x02;
		}else if ( keyInfo.equalsIgnoreCase("AES") || keyInfo.equalsIgnoreCase("AES128") ) {
			alg = 0x03;
		}else if ( keyInfo.equalsIgnoreCase("AES192") ) {
			alg = 0x04;
		}else if ( keyInfo.equalsIgnoreCase("AES256") ) {
			alg = 0x05;
		}else if ( keyInfo.equalsIgnoreCase("SM1") ) {
			alg = 0x06;
		}else {
			Logger.appendError("keyFlag=<%s> not supported",keyInfo);
			throw new TAException("keyFlag=<%s> not supported",keyInfo);
		}

		Bytes bytes = null;

		// tables is encoded with the platform default charset, and its length field counts bytes,
		// not characters.
		bytes = Driver.Commands.importKeyByData.packageBuffer(
			Forms.bytes_Bits32(KeyIndex),
			Forms.bytes_Bits32(alg),
			Forms.bytes_Bits32(tables.getBytes().length),
			tables.getBytes(),
			Forms.bytes_Bits32(KeyLength),
			INKey
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.importKeyByData.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}


		if ( rv == 0 )
			return true;
		else 
			return false;

	}

	@Override
	public byte[] decryptByOriSessionKey(byte[] inSessionKey, String tables, byte[] INData, byte[] INOutIV)
			throws TAException {

		byte[] out=null;

		// This uses the same pattern format as decrypt, but INData is sent as given. Padding is
		// removed from the device output afterwards, which is the only use of blockSize here.
		String[] cmds = tables.toUpperCase().split("/");
		if (cmds.length < 3) {
			Logger.appendError("Not enough Algument in pattern=<%s>", tables);
			throw new TAException("Not enough Algument in pattern=<%s>", tables);
		}

		//Alglength
		int alg = 0x00;
		int blockSize = 0;
		if ( cmds[0].equalsIgnoreCase("SM4") ) {
			alg = 0x07;
			blockSize = 16;
		}else if ( cmds[0].equalsIgnoreCase("DESede") ||
				cmds[0].equalsIgnoreCase("DESede") ) {
			alg = 0x01;
			blockSize = 8;
		}else if ( cmds[0].equalsIgnoreCase("DES192") ) {
			alg = 0x02;
			blockSize = 8;
		}else if ( cmds[0].equalsIgnoreCase("AES") ||
				cmds[0].equalsIgnoreCase("AES128") ) {
			alg = 0x03;
			blockSize = 16;
		}else if ( cmds[0].equalsIgnoreCase("AES192") ) {
			alg = 0x04;
			blockSize = 16;
		}else if ( cmds[0].equalsIgnoreCase("AES256") ) {
			alg = 0x05;
			blockSize = 16;
		}else if ( cmds[0].equalsIgnoreCase("SM1") ) {
			alg = 0x06;
			blockSize = 16;
		}else{
			Logger.appendError("pattern=<%s> not supported", tables);
			throw new TAException("pattern=<%s> not supported", tables);
		}


		//Mode
		int Mode = 0x00;

		if ( cmds[1].equalsIgnoreCase("ECB") ) {
			Mode = 0x00;
		}else if ( cmds[1].equalsIgnoreCase("CBC") ) {
			Mode = 0x01;
		}else if ( cmds[1].equalsIgnoreCase("CFB") ) {
			Mode = 0x02;
		}else if ( cmds[1].equalsIgnoreCase("OFB") ) {
			Mode = 0x03;
		}else {
			Logger.appendError("pattern=<%s> not supported", tables);
			throw new TAException("pattern=<%s> not supported", tables);
		}


		Bytes bytes = Driver.Commands.SymmDecrypt.packageBuffer(
			Forms.bytes_Bits32(Mode),
			Forms.bytes_Bits32(0),
			Forms.bytes_Bits32(1),
			Forms.bytes_Bits32(inSessionKey.length),
			inSessionKey,
			Forms.bytes_Bits32(alg),
			Forms.bytes_Bits32(INData.length),
			INData,
			Mode==0 ? new byte[0] : INOutIV
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.SymmDecrypt.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		int outlen=bytes.Read32Bits();

		out=bytes.ReadByteArray(outlen);

		// Padding named in the pattern is removed from the plaintext the device returns. NOPADDING
		// returns a copy.
		byte[] outdata=null;
		if(cmds[2].equalsIgnoreCase("NOPADDING")) {
			outdata=out.clone();

		}else if(cmds[2].equalsIgnoreCase("PKCS5Padding") ||
				cmds[2].equalsIgnoreCase("PKCS5")) {
			outdata=Padding.PKCS5UnPadding(out, blockSize);

		}else if(cmds[2].equalsIgnoreCase("ANSIX923Padding") ||
				cmds[2].equalsIgnoreCase("ANSIX923")) {
			outdata=Padding.ANSIX923UnPadding(out, blockSize);

		}else if(cmds[2].equalsIgnoreCase("ISO9797-1") ||
				cmds[2].equalsIgnoreCase("ISO9797-1Padding")) {
			outdata=Padding.ISO9797UnPaddingMethod1(out, blockSize);

		}else if(cmds[2].equalsIgnoreCase("ISO9797-2") ||
				cmds[2].equalsIgnoreCase("ISO9797-2Padding")) {
			outdata=Padding.ISO9797UnPaddingMethod2(out, blockSize);
		}

		return outdata;
	}

	@Override
	public ArrayList<byte[]> ExportEncPublicKey(int index, int keytype) throws TAException{

		// Only keytype 0 to 2 is accepted. Anything else is rejected before any device exchange.
		if ( keytype < 0 || keytype > 2) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value of keytype");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value of keytype");
		}

		Bytes bytes = Driver.Commands.GetSm2PublicKey.packageBuffer(
			Forms.bytes_Bits32(index),
			Forms.bytes_Bits32(keytype)
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.GetSm2PublicKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		int publickeyXLength=bytes.Read32Bits();
		byte[] publickeyX=bytes.ReadByteArray(publickeyXLength);

		int publickeyYLength=bytes.Read32Bits();
		byte[] publickeyY=bytes.ReadByteArray(publickeyYLength);	

		// This unnamed 32-bit field between Y and the label length is read and discarded, so the
		// next reads start at the label length.
		bytes.Read32Bits();
		int keyLableLength=bytes.Read32Bits();
		byte[] keyLable=bytes.ReadByteArray(keyLableLength);


		// The public key is returned as X followed by Y. For example, two 32-byte coordinates give
		// a 64-byte array. The result list holds the key at index 0 and the label at index 1.
		byte[] publickey=new byte[publickeyXLength+publickeyYLength];

		System.arraycopy(publickeyX, 0, publickey, 0,publickeyXLength);
		System.arraycopy(publickeyY, 0, publickey, publickeyXLength, publickeyYLength);

		ArrayList<byte[]> result=new ArrayList<byte[]>();
		result.add(publickey);
		result.add(keyLable);

		return result;

	}
	@Override
	public ArrayList<byte[]> exportRSAPublicKey(int index, int keytype)
			throws TAException, IOException {

		if ( keytype < 0 || keytype > 2) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value of keytype");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value of keytype");
		}

		Bytes bytes = Driver.Commands.GetRsaPublicKey.packageBuffer(
			Forms.bytes_Bits32(index),
			Forms.bytes_Bits32(keytype)
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.GetRsaPublicKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		int publickeyNLength=bytes.Read32Bits();

		byte[] publickeyN=bytes.ReadByteArray(publickeyNLength);

		int publickeyELength=bytes.Read32Bits();

		byte[] publickeyE=bytes.ReadByteArray(publickeyELength);

		int lableLength=bytes.Read32Bits();
		byte[] lable=bytes.ReadByteArray(lableLength);

		byte[] publicDer=RasKeyUtils.encodeRsaPublicKey(publickeyN, publickeyE);

		// The result list holds the encoded key at index 0 and the label at index 1, the same
		// order as ExportEncPublicKey.
		ArrayList<byte[]> result=new ArrayList<byte[]>();
		result.add(publicDer);
		result.add(lable);

		return result;

	}

	@Override
	public byte[] SM2PrivateKeySignCalculate(int index, byte[] data) throws TAException{

		byte[] userId = new byte[0];

		// Null data is signed as an empty message rather than rejected.
		if(data == null) {
			data = new byte[0];
		}

		Bytes bytes = Driver.Commands.SignWithSM2PrivateKey.packageBuffer(
			String.format("2007%04d", userId.length));

		bytes.writeBytes(userId);

		bytes.writeString(";%04d", data.length);

		bytes.writeBytes(data);

		// The request is text: "2007" and the 4-digit user ID length, then ";" with the 4-digit
		// data length and the data, then ";K" with the 4-digit index and a trailing "0". For
		// example, 5 data bytes at index 12 give "20070000;0005<data>;K00120". %04d only pads; a
		// length or index above 9999 makes the field wider than 4 digits.
		bytes.writeString(";K%04d", index);

		bytes.writeString("0");

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.SignWithSM2PrivateKey.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		int outlen = bytes.Read32Bits();

		byte[] out = bytes.ReadByteArray(outlen);

		return out;
	}

	@Override
	public byte[] SM2PublicKeyEnc(byte[] Publickey, byte[] data) throws TAException{

		// Null data returns null without contacting the device. A null key is treated as a
		// parameter error.
		if(data==null)
		{
			return null;
		}

		byte[] pubkeyDer=Publickey;

		if (pubkeyDer == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value publicKeyDer=<null>");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid value publicKeyDer=<null>");
		}

		// the key is taken as raw X||Y coordinates
		byte[] pubkey=pubkeyDer;

		// Publickey must hold at least 64 bytes. The first 32 are X and the next 32 are Y, and any
		// bytes after 64 are ignored. A shorter array makes arraycopy throw
		// IndexOutOfBoundsException before anything is sent.
		byte[] pubx=new byte[32];
		byte[] puby=new byte[32];

		java.lang.System.arraycopy(pubkey, 0, pubx, 0, pubx.length);
		java.lang.System.arraycopy(pubkey, pubx.length, puby, 0, puby.length);

		Bytes bytes = Driver.Commands.EncryptEccPublic.packageBuffer(
			Forms.bytes_Bits16(0007),
			Forms.bytes_Bits32(0),
			Forms.bytes_Bits32(pubx.length),
			pubx,
			Forms.bytes_Bits32(puby.length),
			puby,
			Forms.bytes_Bits32(data.length),
			data			
			);

		byte[] msg   = bytes.getBytes();
		byte[] rsp   =  comm.buffSwap(msg);

		int rv = Driver.Commands.EncryptEccPublic.checkResponse(rsp);

		if (rv != Driver.ErrorCodes.Ok.getCode()) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rv), "Failed");
			Logger.appendDebug("Message %s", msg);
			Logger.appendDebug("Response %s", rsp);
			throw new TAException(Driver.ErrorCodes.getInstance(rv), "Failed");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		int outlen = bytes.Read32Bits();

		byte[] out = bytes.ReadByteArray(outlen);

		return out;

	}
}
