/*
 * Checks SM2 and secp256r1 key generation, storage and export, signing, verification, SM2
 * encryption and envelopes on the device. Results are cross-checked with BouncyCastle in both
 * directions: device output verified or decrypted locally, and local output verified or decrypted
 * on the device. The helpers turn X||Y or SubjectPublicKeyInfo bytes into BouncyCastle keys,
 * convert raw r||s to DER, compute the SM2 digest e, and translate between BouncyCastle's SM2
 * ciphertext and the device form without the leading 04 byte.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/**
 * SM2/ECC key generation, SM2/ECC sign and verify, SM2 encryption and envelopes, ECC public key export.
 */
public class EccTest extends StandInTest {

	private static final int SM2 = TACryptConst.ECC_CURVE_TYPE_SM2, P256 = TACryptConst.ECC_CURVE_TYPE_SECP256R1;
	private static final byte[] MSG = "message to sign".getBytes();
	/**
	 * The SM2 user ID used when a test signs or verifies with an explicit ID.
	 */
	private static final byte[] ID = "ALICE123@YAHOO.COM".getBytes();

	/** The public key X||Y (after any prefix) on the curve, checked to lie on it. */
	private static ECPublicKey publicKey(String curve, byte[] xy) throws Exception {
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(curve);
		// Only the last 64 bytes are read, so any prefix is skipped: a 65-byte 04||X||Y gives n=1
		// and a bare X||Y gives n=0. isValid asserts that the point lies on the curve.
		int n = xy.length - 64;
		ECPoint q = spec.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(xy, n, n + 32)),
				new BigInteger(1, Arrays.copyOfRange(xy, n + 32, n + 64)));
		assertTrue(q.isValid());
		return (ECPublicKey) KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(q, spec));
	}

	/** A SubjectPublicKeyInfo DER that loads in BouncyCastle on the named curve. */
	private static ECPublicKey spki(String curve, byte[] der) throws Exception {
		ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(der));
		// Asserts that the DER named the expected curve, not merely some valid EC key.
		assertEquals(ECNamedCurveTable.getParameterSpec(curve).getCurve(), key.getParameters().getCurve());
		return key;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static KeyPair bcPair(String curve) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		g.initialize(new ECGenParameterSpec(curve));
		return g.generateKeyPair();
	}

	private static boolean bcVerify(String alg, byte[] id, PublicKey key, byte[] msg, byte[] sig) throws Exception {
		Signature s = Signature.getInstance(alg, "BC");
		// A null ID leaves BouncyCastle's default SM2 user ID in place.
		if (id != null)
			s.setParameter(new SM2ParameterSpec(id));
		s.initVerify(key);
		s.update(msg);
		return s.verify(sig);
	}

	private static byte[] bcSign(String alg, byte[] id, KeyPair pair, byte[] msg) throws Exception {
		Signature s = Signature.getInstance(alg, "BC");
		if (id != null)
			s.setParameter(new SM2ParameterSpec(id));
		s.initSign(pair.getPrivate());
		s.update(msg);
		return s.sign();
	}

	/** r||s as DER. */
	private static byte[] der(byte[] rs) throws Exception {
		// The halves are r and s, for example 32 bytes each from a 64-byte signature. Reading them
		// as unsigned keeps a high first bit from turning negative in DER.
		int n = rs.length / 2;
		return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				new ASN1Integer(new BigInteger(1, Arrays.copyOf(rs, n))),
				new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, n, 2 * n))) }).getEncoded();
	}

	/** SM2 e = SM3(Z || M), Z from the user ID and the public key. */
	private static byte[] sm2E(byte[] id, ECPublicKey key, byte[] msg) {
		// Normalizing gives affine coordinates. Their encodings form the 64-byte X||Y that
		// sm2Digest hashes into Z.
		ECPoint q = key.getQ().normalize();
		return sm2Digest(id, org.bouncycastle.util.Arrays.concatenate(q.getAffineXCoord().getEncoded(),
				q.getAffineYCoord().getEncoded()), msg);
	}

	private static ECDomainParameters sm2Domain() {
		ECNamedCurveParameterSpec s = ECNamedCurveTable.getParameterSpec("sm2p256v1");
		return new ECDomainParameters(s.getCurve(), s.getG(), s.getN());
	}

	/** BouncyCastle SM2 encryption, C1||C3||C2 without the 04 byte. */
	private static byte[] bcEncrypt(ECPublicKey key, byte[] data) throws Exception {
		// C1C3C2 ordering. The engine's output starts with the 04 point byte, which is dropped to
		// match the device's form, and bcDecrypt puts it back.
		SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
		e.init(true, new ParametersWithRandom(new ECPublicKeyParameters(key.getQ(), sm2Domain())));
		byte[] c = e.processBlock(data, 0, data.length);
		// Output is C1 (64) + C3 (32) + C2, so 18 bytes of data give 114.
		return Arrays.copyOfRange(c, 1, c.length);
	}

	private static byte[] bcDecrypt(ECPrivateKey key, byte[] cipher) throws Exception {
		SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
		e.init(false, new ECPrivateKeyParameters(key.getD(), sm2Domain()));
		byte[] c = concat(new byte[] { 4 }, cipher);
		return e.processBlock(c, 0, c.length);
	}

	@Test
	public void generateStoreAndExportEccKeys() throws Exception {
		// Items 0 and 1 are X and Y, checked together on secp256r1. Item 2 is passed back later as
		// the private key.
		ArrayList<byte[]> pair = api.generateECCKeyPair(P256);
		publicKey("secp256r1", concat(pair.get(0), pair.get(1)));

		StandInHsm other = new StandInHsm(0);
		// The second device must decrypt keys the first one stored under its LMK.
		System.arraycopy(hsm.lmk, 0, other.lmk, 0, hsm.lmk.length); // devices of one group share their LMK
		try {
			GHSMAPI both = GHSMAPI.getInstance(hosts(hsm, other), new LogConfig("OFF", null));
			// SyncAll generates one SM2 key at index 5 on both hosts, so each device exports the
			// same public key.
			assertTrue(both.generateECCKeySyncAll(SM2, 5));
			GHSMAPI second = GHSMAPI.getInstance(hosts(other), new LogConfig("OFF", null));
			ArrayList<byte[]> first = api.getECCorSM2PublicKey(5, 0);
			assertArrayEquals(first.get(0), second.getECCorSM2PublicKey(5, 0).get(0));
			// The second exported item is the key's label: "ECC" and the index as seven digits.
			assertEquals("ECC0000005", new String(first.get(1)));
			// the stored key signs what its exported public key verifies
			byte[] sig = api.priKeySign(SM2, 5, sm2E(ID, publicKey("sm2p256v1", first.get(0)), MSG));
			assertTrue(bcVerify("SM3withSM2", ID, publicKey("sm2p256v1", first.get(0)), MSG, der(sig)));
			both.finalize();
			second.finalize();
		} finally {
			other.close();
		}
		// Index 99 was never generated, so the export fails.
		fails("", () -> api.getECCorSM2PublicKey(99, 0));
	}

	@Test
	public void sm2SignAndVerify() throws Exception {
		ArrayList<byte[]> pair = api.generateECCKeyPair(SM2);
		ECPublicKey pub = publicKey("sm2p256v1", concat(pair.get(0), pair.get(1)));
		byte[] der = Forms.eccPublicKeyDerEncod(pair.get(0), pair.get(1));

		// SM2PrivateKeySign takes the ID and the message itself and answers DER, so the signature
		// verifies without conversion.
		byte[] sig = api.SM2PrivateKeySign(ID, MSG, der, pair.get(2), 1);
		assertTrue(bcVerify("SM3withSM2", ID, pub, MSG, sig));
		assertFalse(bcVerify("SM3withSM2", ID, pub, "other".getBytes(), sig));
		// genSM2SignatureOutKey takes only e, so the ID must be baked into e, and it answers raw
		// r||s.
		sig = api.genSM2SignatureOutKey(sm2E("1234567812345678".getBytes(), pub, MSG), pair.get(2));
		assertTrue(bcVerify("SM3withSM2", "1234567812345678".getBytes(), pub, MSG, der(sig)));

		KeyPair bc = bcPair("sm2p256v1");
		sig = bcSign("SM3withSM2", ID, bc, MSG);
		// SM2PublicKeyVerify takes a BouncyCastle DER signature and an X.509 public key. A changed
		// message gives false rather than an exception.
		assertTrue(api.SM2PublicKeyVerify(1, ID, MSG, sig, bc.getPublic().getEncoded()));
		assertFalse(api.SM2PublicKeyVerify(1, ID, "other".getBytes(), sig, bc.getPublic().getEncoded()));

		// e must be 32 bytes, so 31 is rejected.
		fails("", () -> api.genSM2SignatureOutKey(new byte[31], pair.get(2)));
	}

	@Test
	public void eccSignAndVerify() throws Exception {
		ArrayList<byte[]> pair = api.generateECCKeyPair(P256);
		ECPublicKey pub = publicKey("secp256r1", concat(pair.get(0), pair.get(1)));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(MSG);
		byte[] sig = api.priKeySign(P256, pair.get(2), digest);
		// For P256 priKeySign answers plain r||s over the SHA-256 digest, which is what
		// PLAIN-ECDSA verifies.
		assertTrue(bcVerify("SHA256withPLAIN-ECDSA", null, pub, MSG, sig));

		KeyPair bc = bcPair("secp256r1");
		sig = bcSign("SHA256withPLAIN-ECDSA", null, bc, MSG);
		assertTrue(api.pubKeyVerify(P256, bc.getPublic().getEncoded(), digest, sig));
		// After one digest bit is flipped the device's verify throws instead of returning false.
		digest[0] ^= 1;
		fails("", () -> api.pubKeyVerify(P256, bc.getPublic().getEncoded(), digest, bcSign("SHA256withPLAIN-ECDSA", null, bc, MSG)));

		// generateECCKey stores the key at index 6, and signing and verifying then go by that
		// index alone.
		assertTrue(api.generateECCKey(P256, 6));
		sig = api.priKeySign(P256, 6, digest);
		assertTrue(api.pubKeyVerify(P256, 6, digest, sig));
		fails("", () -> api.priKeySign(P256, 99, digest));
	}

	@Test
	public void sm2EncryptAndDecrypt() throws Exception {
		byte[] data = hex("00112233445566778899AABBCCDDEEFF0123");
		KeyPair bc = bcPair("sm2p256v1");
		byte[] cipher = api.SM2PubKeyEnc(bc.getPublic().getEncoded(), data);
		assertEquals(96 + data.length, cipher.length);
		assertArrayEquals(data, bcDecrypt((ECPrivateKey) bc.getPrivate(), cipher));

		ArrayList<byte[]> pair = api.generateECCKeyPair(SM2);
		cipher = bcEncrypt(publicKey("sm2p256v1", concat(pair.get(0), pair.get(1))), data);
		// Device decryption with the private key blob must undo BouncyCastle encryption through
		// both decrypt calls.
		assertArrayEquals(data, api.SM2PriKeyDec(pair.get(2), cipher));
		assertArrayEquals(data, api.DecSm2PrivateEx(1, pair.get(2), cipher));

		assertTrue(api.generateECCKey(SM2, 7));
		// Encryption and decryption both by stored index 7 must round-trip.
		assertArrayEquals(data, api.SM2PriKeyDec(7, api.SM2PubKeyEnc(7, data)));
		fails("", () -> api.SM2PubKeyEnc(7, null));
	}

	@Test
	public void sm2Envelope() throws Exception {
		ArrayList<byte[]> pair = api.generateECCKeyPair(SM2);
		byte[] data = hex("00112233445566778899AABBCCDDEEFF");
		byte[] env = api.enveopEnc(Forms.eccPublicKeyDerEncod(pair.get(0), pair.get(1)), data);
		// The envelope is opened with the private item of the same generated pair. A null public
		// key must fail.
		assertArrayEquals(data, api.enveopDec(pair.get(2), env));
		fails("", () -> api.enveopEnc(null, data));
	}

	@Test
	public void lmkAndKekKeyPairs() throws Exception {
		// genSM2Key answers the public key as SubjectPublicKeyInfo at 0 and the private key at 1.
		ArrayList<byte[]> sm2 = api.genSM2Key();
		ECPublicKey pub = spki("sm2p256v1", sm2.get(0));
		byte[] e = sm2E("1234567812345678".getBytes(), pub, MSG);
		// A null ID means BouncyCastle uses its default ID, which must equal the
		// "1234567812345678" used to form e.
		assertTrue(bcVerify("SM3withSM2", null, pub, MSG, der(api.genSM2SignatureOutKey(e, sm2.get(1)))));
		ArrayList<byte[]> ecc = api.genECCKey(P256);
		byte[] sig = api.priKeySign(P256, ecc.get(1), MessageDigest.getInstance("SHA-256").digest(MSG));
		assertTrue(bcVerify("SHA256withPLAIN-ECDSA", null, spki("secp256r1", ecc.get(0)), MSG, sig));

		// The generated symmetric key's items 0 and 1 are passed as the protecting key and its
		// companion value, and algorithm 7 matches them.
		ArrayList<byte[]> kek = api.genSymmKey(7);
		byte[] iv = new byte[16], encIv = hex("000102030405060708090A0B0C0D0E0F");
		// Item 0 is the public key as SubjectPublicKeyInfo. Items 2 and 3 go back into
		// proPriKeySign and proPriKeyDec, together with the same iv and encIv.
		ArrayList<byte[]> pro = api.proGenSM2OrECCKey(kek.get(0), 7, kek.get(1), SM2, iv, 1, encIv, new byte[0]);
		pub = spki("sm2p256v1", pro.get(0));
		sig = api.proPriKeySign(kek.get(0), 7, kek.get(1), pro.get(2), iv, pro.get(3), 1, encIv, new byte[0], null, MSG);
		assertTrue(bcVerify("SM3withSM2", null, pub, MSG, sig));
		byte[] data = hex("0123456789");
		assertArrayEquals(data, api.proPriKeyDec(kek.get(0), 7, kek.get(1), pro.get(2), iv, pro.get(3), 1, encIv,
				new byte[0], null, bcEncrypt(pub, data)));
		// A key given as arbitrary text is rejected.
		fails("", () -> api.proGenSM2OrECCKey("no key", 7, kek.get(1), SM2, iv, 1, encIv, new byte[0]));
	}
}
