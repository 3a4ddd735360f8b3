package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;


import standin.StandInHsm;

/** SM2 PKCS#7, ECIES, key agreement, against the stand-in with key pairs the test made. */
public class EccProtocolTest extends StandInTest {

	static {
		// Registers BouncyCastle so the "BC" provider name used by the getInstance calls below
		// resolves.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** A key pair on the curve, stored on the stand-in at index when index > 0. */
	private static KeyPair pair(String curve, int curveId, int index) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		g.initialize(new ECGenParameterSpec(curve));
		KeyPair p = g.generateKeyPair();
		// Index 0 keeps the pair local only, which is how the peer side of an agreement is made.
		if (index > 0)
			hsm.store("ECC", index, new StandInHsm.StoredKey(curveId, null, p));
		return p;
	}

	private static byte[] ecdh(PrivateKey d, PublicKey q) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance("ECDH", "BC");
		ka.init(d);
		ka.doPhase(q, true);
		// The raw shared secret from BouncyCastle ECDH. The device results are compared against
		// these bytes.
		return ka.generateSecret();
	}

	/** A self-signed SM2 certificate of the key pair. */
	private static byte[] cert(KeyPair p) throws Exception {
		// A minimal certificate: serial 7, issuer equal to subject, a fixed validity window, and
		// the pair's public key. It is signed over the DER of the TBS part with the same key.
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		AlgorithmIdentifier alg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
		g.setSerialNumber(new ASN1Integer(7));
		g.setIssuer(new X500Name("CN=signer"));
		g.setSubject(new X500Name("CN=signer"));
		g.setStartDate(new Time(new Date(0)));
		g.setEndDate(new Time(new Date(4102444800000L)));
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(p.getPublic().getEncoded()));
		g.setSignature(alg);
		TBSCertificate tbs = g.generateTBSCertificate();
		Signature s = Signature.getInstance("SM3withSM2", "BC");
		s.initSign(p.getPrivate());
		s.update(tbs.getEncoded("DER"));
		// An X.509 certificate is the sequence of the TBS part, the signature algorithm and the
		// signature as a bit string.
		return new DERSequence(new ASN1Encodable[] { tbs, alg, new DERBitString(s.sign()) }).getEncoded("DER");
	}

	@Test
	public void sm2P7SignAndVerify() throws Exception {
		KeyPair p = pair("sm2p256v1", 7, 21);
		byte[] data = "content signed as PKCS#7".getBytes("UTF-8");
		byte[] cert = cert(p);
		// The device signs with the SM2 key stored at 21 and embeds the certificate. The result is
		// parsed as a PKCS#7 ContentInfo holding SignedData.
		byte[] p7 = api.sm2P7Sign(7, 21, 0, null, 0, data, 0, cert, 0);

		SignedData signed = SignedData.getInstance(ContentInfo.getInstance(p7).getContent());
		SignerInfo info = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
		Signature v = Signature.getInstance("SM3withSM2", "BC");
		v.initVerify(p.getPublic());
		v.update(data);
		// BouncyCastle's SM3withSM2 with its default user ID verifies the signer's signature
		// directly over the raw data.
		assertTrue(v.verify(info.getEncryptedDigest().getOctets()));

		// The verify call answers the signer's public key as unsigned X and Y, matching the
		// generated pair.
		List<byte[]> xy = api.sm2P7Verify(7, 0, 0, null, 0, p7);
		ECPoint w = ((ECPublicKey) p.getPublic()).getW();
		assertEquals(w.getAffineX(), new BigInteger(1, xy.get(0)));
		assertEquals(w.getAffineY(), new BigInteger(1, xy.get(1)));
		// With data supplied and the flag set to 1 the content is checked too, so other content
		// must fail.
		assertEquals(2, api.sm2P7Verify(7, 1, 0, data, 0, p7).size());
		fails("", () -> api.sm2P7Verify(7, 1, 0, "changed content".getBytes("UTF-8"), 0, p7));
		// A negative key index is rejected.
		fails("", () -> api.sm2P7Sign(7, -1, 0, null, 0, data, 0, cert, 0));
	}

	@Test
	public void eciesEncryptAndDecrypt() throws Exception {
		KeyPair p = pair("sm2p256v1", 7, 23);
		byte[] data = "ECIES plain text, SM4/CBC".getBytes("UTF-8");
		byte[] iv = hex("000102030405060708090A0B0C0D0E0F");
		byte[] shared = "shared1".getBytes("UTF-8");
		byte[] macInfo = "shared2".getBytes("UTF-8");
		// KDF 1 (ANSI X9.63) with SM3, SM4/CBC with PKCS#7 padding, HMAC-SM3
		List<byte[]> rcd = api.eciesEnc(7, 1, 0x14, 7, 1, 0, p.getPublic().getEncoded(), iv, 0, shared, null, 1, 0x14,
				macInfo, 1, data);

		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
		// R is decoded on the SM2 curve so that the stored private key can repeat the ECDH step.
		PublicKey r = KeyFactory.getInstance("EC", "BC")
				.generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(rcd.get(0)), spec));
		KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
		// The test expects the device's KDF output to equal this generator run on the ECDH secret
		// with shared1 as the extra input. 48 bytes are drawn: 16 for the SM4 key and 32 for the
		// HMAC key.
		kdf.init(new KDFParameters(ecdh(p.getPrivate(), r), shared));
		byte[] k = new byte[48];
		kdf.generateBytes(k, 0, 48);
		Cipher c = Cipher.getInstance("SM4/CBC/PKCS7Padding", "BC");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "SM4"), new IvParameterSpec(iv));
		assertArrayEquals(data, c.doFinal(rcd.get(1)));
		Mac mac = Mac.getInstance("HmacSM3", "BC");
		// Bytes 16 to 47 key the HMAC, which runs over the ciphertext followed by shared2.
		mac.init(new SecretKeySpec(k, 16, 32, "HmacSM3"));
		mac.update(rcd.get(1));
		assertArrayEquals(mac.doFinal(macInfo), rcd.get(2));

		// Decryption uses the stored key at 23 with R, the MAC and the ciphertext, and must return
		// the original text.
		assertArrayEquals(data, api.eciesDec(7, 1, 0x14, 7, 1, 0, rcd.get(0), 23, 0, null, iv, 0, shared, 1, 0x14,
				macInfo, rcd.get(2), 1, rcd.get(1)));
		// Null input data must be rejected.
		fails("", () -> api.eciesEnc(7, 1, 0x14, 7, 1, 0, p.getPublic().getEncoded(), iv, 0, shared, null, 1, 0x14,
				macInfo, 1, null));
	}

	@Test
	public void agreementKeyAndEcdh() throws Exception {
		// The device key at 24 is on secp256r1 (curve id 0x19f). The peer stays local.
		KeyPair device = pair("secp256r1", 0x19f, 24);
		KeyPair peer = pair("secp256r1", 0x19f, 0);
		byte[] secret = ecdh(peer.getPrivate(), device.getPublic());
		// agreementKey with the peer public key must give the same raw secret the peer computes
		// from its private key and the device public key.
		assertArrayEquals(secret, api.agreementKey(0x19f, 1, 24, peer.getPublic().getEncoded()));

		ECPoint w = ((ECPublicKey) peer.getPublic()).getW();
		// The peer point is passed as fixed 32-byte unsigned X and Y.
		byte[] x = BigIntegers.asUnsignedByteArray(32, w.getAffineX());
		byte[] y = BigIntegers.asUnsignedByteArray(32, w.getAffineY());
		List<byte[]> key = api.SM2OrECCECDH(0x19f, 1, 7, 24, null, x, y);
		Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
		sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, 0, 16, "SM4"));
		// Item 1 equals the check value of a key made from the first 16 secret bytes: the first 8
		// bytes of SM4-ECB over 16 zeros.
		assertArrayEquals(java.util.Arrays.copyOf(sm4.doFinal(new byte[16]), 8), key.get(1));
		// An index given as text, and index 25 where nothing is stored, must both fail.
		fails("", () -> api.agreementKey(0x19f, 1, "24", peer.getPublic().getEncoded()));
		fails("", () -> api.SM2OrECCECDH(0x19f, 1, 7, 25, null, x, y));
	}
}
