/*
 * Tests the RSA calls of GHSMAPI: the device's results are checked with the standard JCE and
 * Bouncy Castle providers, and JCE outputs are handed to the device. keys() builds the shared
 * material once: a local JCE pair, an SM4 KEK with its LMK cipher and check value, one plain
 * device pair (gen) and one KEK-protected pair (pro). The later tests sign, verify, encrypt and
 * decrypt with those pairs in both directions. Public keys travel as bare DER RSAPublicKey, which
 * load and der convert to and from JCE keys.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.exceptions.TAException;
import standin.StandInHsm;

/**
 * RSA key generation, RSA sign/verify, RSA encrypt/decrypt, RSA public key export.
 */
public class RsaTest extends StandInTest {

	/**
	 * The public exponent requested for every generated key; rsaKeyGeneration checks that it comes
	 * back.
	 */
	private static final int E = 65537;
	private static final byte[] MSG = "message to the device".getBytes();
	private static final byte[] LABEL = "label".getBytes();
	private static final byte[] IV = hex("000102030405060708090A0B0C0D0E0F");
	/**
	 * An all-zero MAC IV, passed when pro is generated and again whenever its KEK-encrypted key is
	 * used.
	 */
	private static final byte[] MAC_IV = new byte[16];
	/** OAEP as the device does it: SHA-1, MGF1 with SHA-256 (digest id 6), the label. */
	private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA256,
			new PSource.PSpecified(LABEL));
	/**
	 * PSS with SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer 1; verification with it
	 * shows which scheme the device used.
	 */
	private static final PSSParameterSpec PSS = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);

	/** A pair the test knows; an SM4 KEK, its LMK cipher and check value; the device's pairs. */
	private static KeyPair jce;
	/**
	 * kekCipher and kekCv stay null until keys() fills them from kek.
	 */
	private static byte[] kek = hex("0123456789ABCDEFFEDCBA9876543210"), kekCipher, kekCv;
	/**
	 * gen holds the public DER and the private key under the LMK. pro adds the private key under
	 * the KEK and a fourth entry that is passed back after MAC_IV.
	 */
	private static List<byte[]> gen, pro;

	@BeforeClass
	public static void keys() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		jce = g.generateKeyPair();
		kekCipher = hsm.underLmk(kek);
		Cipher ecb = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "SM4"));
		// The check value is SM4-ECB of 16 zero bytes under kek, cut to 8 bytes.
		kekCv = java.util.Arrays.copyOf(ecb.doFinal(new byte[16]), 8);
		gen = api.genRSAKey(2048, E);
		// The KEK is given by its LMK cipher and check value, so the private key also comes back
		// in SM4-CBC with IV under kek.
		pro = api.proGenRSAKey(kekCipher, 7, kekCv, 2048, E, MAC_IV, 1, IV, null);
	}

	/**
	 * A null iv selects init without an IV, for transformations that take none.
	 */
	private static byte[] kekDecrypt(String transformation, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation, "BC");
		SecretKeySpec key = new SecretKeySpec(kek, "SM4");
		if (iv == null)
			c.init(Cipher.DECRYPT_MODE, key);
		else
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/** A bare DER RSAPublicKey loaded in JCE, its INTEGERs as encoded. */
	private static RSAPublicKey load(byte[] der) throws Exception {
		// Reads SEQUENCE { modulus, publicExponent } from the bare PKCS#1 DER. An input with
		// another layout fails in the casts or the index lookups.
		ASN1Sequence k = ASN1Sequence.getInstance(der);
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				ASN1Integer.getInstance(k.getObjectAt(0)).getValue(), ASN1Integer.getInstance(k.getObjectAt(1)).getValue()));
	}

	private static byte[] der(PublicKey key) throws Exception {
		RSAPublicKey k = (RSAPublicKey) key;
		// Produces the same bare PKCS#1 DER from a JCE key, the form the device's verify and
		// encrypt calls take.
		return new org.bouncycastle.asn1.pkcs.RSAPublicKey(k.getModulus(), k.getPublicExponent()).getEncoded();
	}

	private static BigInteger modulusOf(byte[] pkcs8) throws Exception {
		return ((RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8))).getModulus();
	}

	private static BigInteger big(byte[] b) {
		// Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more does not make
		// the value negative.
		return new BigInteger(1, b);
	}

	@Test
	public void rsaKeyGeneration() throws Exception {
		RSAPublicKey pub = load(gen.get(0));
		assertEquals(2048, pub.getModulus().bitLength());
		assertEquals(BigInteger.valueOf(E), pub.getPublicExponent());
		// The private key under the LMK has to carry the same modulus as the public key that came
		// with it.
		assertEquals(pub.getModulus(), modulusOf(hsm.fromLmk(gen.get(1))));

		assertEquals(4, pro.size());
		BigInteger n = load(pro.get(0)).getModulus();
		assertEquals(n, modulusOf(hsm.fromLmk(pro.get(1))));
		// Decrypting pro's KEK cipher locally with PKCS#7 has to yield a PKCS#8 key for the same
		// modulus.
		assertEquals(n, modulusOf(kekDecrypt("SM4/CBC/PKCS7Padding", IV, pro.get(2))));

		List<byte[]> c = api.getRSAPlaintext(2048, E);
		// Positions 0 to 4 are read as n, the two exponents, p and q. n = p*q, and e*d mod
		// lcm(p-1, q-1) = 1 shows the exponents are inverse to each other.
		BigInteger p = big(c.get(3)), q = big(c.get(4)), one = BigInteger.ONE;
		assertEquals(big(c.get(0)), p.multiply(q));
		BigInteger lcm = p.subtract(one).multiply(q.subtract(one)).divide(p.subtract(one).gcd(q.subtract(one)));
		assertEquals(one, big(c.get(1)).multiply(big(c.get(2))).mod(lcm));

		assertTrue(api.generateRSAKey(2048, E, 11));
		// No label was passed, so the device assigns the label "RSA0000011" to index 11.
		assertEquals("RSA0000011", new String(api.getRSAPublicKey(11, 0).get(1)));
		assertTrue(api.generateRSAKey(2048, E, 12, 1));
		assertEquals(2048, load(api.getRSAPublicKey(12, 0).get(0)).getModulus().bitLength());

		StandInHsm other = new StandInHsm(0);
		System.arraycopy(hsm.lmk, 0, other.lmk, 0, hsm.lmk.length); // one cluster, one LMK
		try {
			// The SyncAll calls go to both devices. A client bound only to other then has to
			// return the same public keys that api reads from hsm.
			GHSMAPI both = GHSMAPI.getInstance(hosts(hsm, other), new LogConfig("OFF", null));
			assertTrue(both.generateRSAKeySyncAll(2048, E, 13));
			assertTrue(both.generateRSAKeySyncAll(2048, E, 14, 1));
			// both is closed before second is opened on the same device.
			both.finalize();
			GHSMAPI second = GHSMAPI.getInstance(hosts(other), new LogConfig("OFF", null));
			for (int index = 13; index <= 14; index++)
				assertArrayEquals(api.getRSAPublicKey(index, 0).get(0), second.getRSAPublicKey(index, 0).get(0));
			second.finalize();
		} finally {
			other.close();
		}

		try {
			// Nothing stores index 99, so the lookup fails with status 0X2D.
			api.proGenRSAKey(99, null, null, 2048, E, MAC_IV, 0, null, null);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("0X2D"));
		}
	}

	@Test
	public void rsaSignVerify() throws Exception {
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(load(gen.get(0)));
		v.update(MSG);
		// The plain private key under the LMK signs MSG, and the signature has to pass
		// SHA256withRSA under gen's public key.
		assertTrue(v.verify(api.RSAPriKeySign(gen.get(1), 1, 6, null, null, 0, MSG)));

		Signature pss = Signature.getInstance("RSASSA-PSS");
		pss.setParameter(PSS);
		pss.initVerify(load(pro.get(0)));
		pss.update(MSG);
		// The KEK-encrypted private key signs; the signature has to pass PSS under pro's public
		// key.
		assertTrue(pss.verify(api.proRSAPriKeyDecSign(kekCipher, 7, kekCv, pro.get(2), MAC_IV, pro.get(3), 1, IV, null,
				null, 6, MSG, 4, 1, 6, 32)));

		pss.initSign(jce.getPrivate());
		pss.update(MSG);
		byte[] sign = pss.sign();
		// A PSS signature made locally is verified by the device with the same PSS settings.
		assertTrue(api.RSAPubVerify(der(jce.getPublic()), 4, 6, 1, 6, 32, sign, MSG));
		try {
			// After the message is altered, the device reports a verify failure whose status
			// contains 0X1.
			api.RSAPubVerify(der(jce.getPublic()), 4, 6, 1, 6, 32, sign, "changed".getBytes());
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("0X1]"));
		}

		try {
			api.RSAPriKeySign(99, 1, 6, null, null, 0, MSG);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("0X2D"));
		}
	}

	@Test
	public void rsaEncryptDecrypt() throws Exception {
		Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		pkcs1.init(Cipher.ENCRYPT_MODE, load(gen.get(0)));
		// PKCS#1 v1.5 and OAEP ciphertexts made with gen's public key have to decrypt on the
		// device to MSG.
		assertArrayEquals(MSG, api.RSAPriDecData(gen.get(1), 1, null, null, pkcs1.doFinal(MSG)));
		Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
		oaep.init(Cipher.ENCRYPT_MODE, load(gen.get(0)), OAEP);
		assertArrayEquals(MSG, api.RSAPriDecData(gen.get(1), 2, 6, LABEL, oaep.doFinal(MSG)));
		oaep.init(Cipher.ENCRYPT_MODE, load(pro.get(0)), OAEP);
		// The same OAEP decryption, but with pro's private key given under the KEK with its MAC
		// entry.
		assertArrayEquals(MSG, api.proRSAPriKeyDec(kekCipher, 7, kekCv, pro.get(2), MAC_IV, pro.get(3), 1, IV, null, null,
				2, 1, 6, LABEL, oaep.doFinal(MSG)));

		pkcs1.init(Cipher.DECRYPT_MODE, jce.getPrivate());
		// The device encrypts under the JCE public key, and only the JCE private key can recover
		// MSG.
		assertArrayEquals(MSG, pkcs1.doFinal(api.RSAPubEncData(der(jce.getPublic()), 1, null, null, MSG)));
		oaep.init(Cipher.DECRYPT_MODE, jce.getPrivate(), OAEP);
		assertArrayEquals(MSG, oaep.doFinal(api.RSAPubEncData(der(jce.getPublic()), 2, 6, LABEL, MSG)));

		try {
			// Index 0 with no DER fails with a message containing "publicKeyDer Invalid".
			api.RSAPubEncData(0, 1, null, null, MSG);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("publicKeyDer Invalid"));
		}
	}

	@Test
	public void rsaPublicKeyExport() throws Exception {
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) jce.getPrivate();
		// The CRT components go in as two's-complement bytes, stored at index 31 with the label
		// "imported".
		api.ImportRSAPlaintext(0, 31, "imported".getBytes(), k.getModulus().toByteArray(), k.getPublicExponent().toByteArray(),
				k.getPrivateExponent().toByteArray(), k.getPrimeP().toByteArray(), k.getPrimeQ().toByteArray(),
				k.getPrimeExponentP().toByteArray(), k.getPrimeExponentQ().toByteArray(), k.getCrtCoefficient().toByteArray());
		List<byte[]> exported = api.getRSAPublicKey(31, 0);
		// The exported DER has to load into a key equal to the JCE public key, and the label has
		// to come back unchanged.
		assertEquals(jce.getPublic(), load(exported.get(0)));
		assertEquals("imported", new String(exported.get(1)));
		try {
			api.getRSAPublicKey(99, 0);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("0X2D"));
		}
	}
}
