/*
 * Converts RSA public keys between raw modulus and exponent byte arrays and ASN.1 DER, using
 * Bouncy Castle. encodeRsaPublicKey writes a sequence of two INTEGERs, and loadDerRsaPublicKey
 * reads that sequence back as a [modulus, exponent] list. loadP8RsaPublicKey first takes the bytes
 * of a BIT STRING inside an outer sequence, then collects the INTEGERs of the sequence those bytes
 * hold. No state is shared, and each method works only on the bytes it is passed.
 */
package cn.torbenia.SJJ1507.devices;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

public class RasKeyUtils {

	/**
	 * Writes a DER SEQUENCE of two INTEGERs, modulus first, then exponent, both read as unsigned
	 * big-endian bytes.
	 */
	public static byte[] encodeRsaPublicKey(byte[] m, byte[] e) throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DERSequenceGenerator seqGen = new DERSequenceGenerator(bOut);
		seqGen.addObject(new ASN1Integer(new BigInteger(1, m)));
		seqGen.addObject(new ASN1Integer(new BigInteger(1, e)));
		seqGen.close();
		return bOut.toByteArray();
	}

	public static ArrayList<byte[]> loadDerRsaPublicKey(byte[] data) throws IOException {
		ASN1Sequence seq = DERSequence.getInstance(data);
		// toByteArray is signed, so a modulus with its top bit set gains a leading 0x00. That byte
		// is dropped only when the length is not a multiple of 8; for example, 257 bytes become
		// 256.
		byte[] m = ((ASN1Integer) seq.getObjectAt(0)).getValue().toByteArray();
		if ((m.length % 8 != 0) && (m[0] == 0)) {
			m = Arrays.copyOfRange(m, 1, m.length);
		}
		// The exponent keeps toByteArray's signed form, so 65537 comes back as the three bytes 01
		// 00 01.
		byte[] e = ((ASN1Integer) seq.getObjectAt(1)).getValue().toByteArray();

		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		ret.add(m);
		ret.add(e);

		return ret;
	}

	public static ArrayList<byte[]> loadP8RsaPublicKey(byte[] data) throws Exception {
		ArrayList<byte[]> result = new ArrayList<byte[]>();

		byte[] publicKey = null;
		ASN1StreamParser parser = new ASN1StreamParser(data);
		ASN1SequenceParser seq = (ASN1SequenceParser) parser.readObject();
		Object obj;
		// Elements are skipped until a nested sequence appears. Every later element of the outer
		// sequence is then converted and checked, and the last BIT STRING found supplies the key
		// bytes.
		while ((obj = seq.readObject()) != null) {
			if (obj instanceof ASN1SequenceParser) {
				((ASN1SequenceParser) obj).toASN1Primitive();
				while ((obj = seq.readObject()) != null) {
					if ((obj = ((ASN1Encodable) obj).toASN1Primitive()) instanceof ASN1BitString) {
						publicKey = ((ASN1BitString) obj).getBytes();
					}
				}
			}
		}

		if (publicKey != null) {
			parser = new ASN1StreamParser(publicKey);
			ASN1SequenceParser publicKeySeq = (ASN1SequenceParser) parser.readObject();
			Object item = null;
			// Each INTEGER is added in order and keeps its signed encoding, so the modulus may
			// carry a leading 0x00. If no BIT STRING was found, the list is returned empty.
			while ((item = publicKeySeq.readObject()) != null) {
				if (item instanceof ASN1Integer) {
					result.add(((ASN1Integer) item).getValue().toByteArray());
				}
			}

		}

		return result;
	}

}
