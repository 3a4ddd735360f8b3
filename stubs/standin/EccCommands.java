/*
 * STAND-IN HSM command group: SM2 and ECC keys, signatures and encryption (0x208, 0x80A, 0x829, 0x303, 0x304, E5, E6, 0x812, 0x305, 0x831, 0x813, 0x207).
 * Key pairs are made on the named curve of the curve id; private keys travel under the LMK as their PKCS#8
 * encoding; stored pairs live under "ECC". Signatures leave as r||s (E5 with code 1 as DER); 0x303, 0x304,
 * 0x812 and 0x829/0x831 sign a given digest (SM2: the digest is e, no Z added; other curves: ECDSA),
 * E5/E6 sign the data with SM3withSM2 and the user ID (empty: the default ID). SM2 ciphertext is
 * C1||C3||C2 with C1 as bare X||Y (no 04 byte), computed with BouncyCastle's SM2Engine. 0x831 and 0x829
 * also serve RSA (key type 1) as a raw private-key operation.
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

final class EccCommands {

	static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

	private EccCommands() {
	}

	static void register(StandInHsm hsm) {
		// genECCkey: curve (32) -> X, Y, private key under the LMK, each with a 32-bit length
		hsm.on(0x0208, (req, rsp) -> {
			KeyPair pair = Crypto.ecKeyPair(req.i32());
			ECPoint q = ((ECPublicKey) pair.getPublic()).getQ();
			rsp.lv(q.getAffineXCoord().getEncoded()).lv(q.getAffineYCoord().getEncoded());
			rsp.lv(hsm.underLmk(pair.getPrivate().getEncoded()));
		});
		// importEcc: key type, curve, index (32 each), label, X, Y, private key under the LMK (lv each)
		hsm.on(0x080A, (req, rsp) -> {
			req.i32();
			int curve = req.i32();
			int index = req.i32();
			byte[] label = req.lv();
			PublicKey pub = publicKey(curve, req.lv(), req.lv());
			StandInHsm.StoredKey key = new StandInHsm.StoredKey(curve, null, new KeyPair(pub, privateKey(hsm, req.lv())));
			key.label = new String(label, StandardCharsets.ISO_8859_1);
			hsm.store("ECC", index, key);
		});
		// GetSm2PublicKey: index, key type (32) -> X, Y, curve (32), label
		hsm.on(0x0207, (req, rsp) -> {
			StandInHsm.StoredKey key = hsm.key("ECC", req.i32());
			ECPoint q = ((ECPublicKey) key.pair.getPublic()).getQ();
			rsp.lv(q.getAffineXCoord().getEncoded()).lv(q.getAffineYCoord().getEncoded()).i32(key.alg);
			rsp.lv(key.label.getBytes(StandardCharsets.ISO_8859_1));
		});
		// SignSm2Private: curve (16), index (32; 0: the private key under the LMK follows), digest -> r||s
		hsm.on(0x0303, (req, rsp) -> {
			req.i16();
			int index = req.i32();
			PrivateKey key = index == 0 ? privateKey(hsm, req.lv()) : hsm.key("ECC", index).pair.getPrivate();
			rsp.lv(signDigest((ECPrivateKey) key, req.lv()));
		});
		// SignSm2PrivateWithOutPrivateKey: curve (32 from HardLib, 16 from HardDefine), private key under
		// the LMK, digest -> r||s
		hsm.on(0x0812, (req, rsp) -> {
			if (req.i16() == 0)
				req.i16();
			PrivateKey key = privateKey(hsm, req.lv());
			rsp.lv(signDigest((ECPrivateKey) key, req.lv()));
		});
		// VerifyEccPublic: curve (16), index (32; 0: X and Y follow), digest, signature; status 1 if false
		hsm.on(0x0304, (req, rsp) -> {
			int curve = req.i16();
			int index = req.i32();
			PublicKey key = index == 0 ? publicKey(curve, req.lv(), req.lv()) : hsm.key("ECC", index).pair.getPublic();
			byte[] digest = req.lv();
			if (!verifyDigest((ECPublicKey) key, digest, req.lv()))
				throw new StandInHsm.Status(AeadMacCommands.VERIFY_FAILED);
		});
		// EncryptEccPublic: curve (16), index (32; 0: X and Y follow), data -> C1||C3||C2
		hsm.on(0x0305, (req, rsp) -> {
			int curve = req.i16();
			int index = req.i32();
			PublicKey key = index == 0 ? publicKey(curve, req.lv(), req.lv()) : hsm.key("ECC", index).pair.getPublic();
			rsp.lv(sm2Encrypt((ECPublicKey) key, req.lv(), hsm));
		});
		// DecSm2Private: curve, key type, index (32 each; index 0: the private key under the LMK follows), cipher
		hsm.on(0x0813, (req, rsp) -> {
			req.i32();
			req.i32();
			int index = req.i32();
			PrivateKey key = index == 0 ? privateKey(hsm, req.lv()) : hsm.key("ECC", index).pair.getPrivate();
			rsp.lv(sm2Decrypt((ECPrivateKey) key, req.lv()));
		});
		// AsymmPrivateKeyOperation: key type (1 RSA, 2 ECC); for 2 an operation flag (0 sign, 1 decrypt);
		// private key under the LMK; data
		hsm.on(0x0831, (req, rsp) -> {
			int type = req.i32();
			int op = type == 2 ? req.i32() : 0;
			rsp.lv(privateOperation(type, op, privateKey(hsm, req.lv()), req.lv()));
		});
		// AsymmPrivateKeyOperationEx: as 0x831, with the curve before the flag for key type 2
		hsm.on(0x0829, (req, rsp) -> {
			int type = req.i32();
			int op = 0;
			if (type == 2) {
				req.i32();
				op = req.i32();
			}
			rsp.lv(privateOperation(type, op, privateKey(hsm, req.lv()), req.lv()));
		});
		// E5: "2007", user ID, data, key ("K9999" + public key DER + private key under the LMK, or "K" +
		// index), code (0 r||s, 1 DER, 2 r||s) -> signature
		hsm.on(StandInHsm.code("E5"), (req, rsp) -> {
			req.text(4);
			byte[] id = req.bytes(req.dec(4));
			req.text(1);
			byte[] data = req.bytes(req.dec(4));
			req.text(2);
			int index = req.dec(4);
			PrivateKey key;
			if (index == 9999) {
				inlinePublicKey(req);
				key = privateKey(hsm, req.bytes(req.dec(4)));
			} else {
				key = hsm.key("ECC", index).pair.getPrivate();
			}
			int code = Integer.parseInt(req.text(req.remaining()).trim());
			SM2Signer signer = new SM2Signer(code == 1 ? StandardDSAEncoding.INSTANCE : PlainDSAEncoding.INSTANCE);
			signer.init(true, new ParametersWithID(new ParametersWithRandom(params((ECPrivateKey) key), hsm.random), userId(id)));
			signer.update(data, 0, data.length);
			rsp.lv(signer.generateSignature());
		});
		// E6: "2007", user ID, code and signature, data, key ("K" + index, or "K9999" + public key) ->
		// status 0, or 1 when the signature does not verify
		hsm.on(StandInHsm.code("E6"), (req, rsp) -> {
			req.text(4);
			byte[] id = req.bytes(req.dec(4));
			req.text(2);
			byte[] sig = req.bytes(req.dec(4));
			req.text(1);
			byte[] data = req.bytes(req.dec(4));
			req.text(2);
			int index = req.dec(4);
			ECPublicKey key = (ECPublicKey) (index == 9999 ? publicKey(7, req.rest()) : hsm.key("ECC", index).pair.getPublic());
			ECPublicKeyParameters p = params(key);
			SM2Signer signer = new SM2Signer(isPlain(sig, p.getParameters()) ? PlainDSAEncoding.INSTANCE : StandardDSAEncoding.INSTANCE);
			signer.init(false, new ParametersWithID(p, userId(id)));
			signer.update(data, 0, data.length);
			if (!signer.verifySignature(sig))
				throw new StandInHsm.Status(AeadMacCommands.VERIFY_FAILED);
		});
	}

	/** The private key sent under the LMK (its PKCS#8 encoding). */
	static PrivateKey privateKey(StandInHsm hsm, byte[] cipher) throws Exception {
		byte[] plain = hsm.fromLmk(cipher);
		boolean rsa = PKCSObjectIdentifiers.rsaEncryption
				.equals(PrivateKeyInfo.getInstance(plain).getPrivateKeyAlgorithm().getAlgorithm());
		return KeyFactory.getInstance(rsa ? "RSA" : "EC", "BC").generatePrivate(new PKCS8EncodedKeySpec(plain));
	}

	static PublicKey publicKey(int curve, byte[] x, byte[] y) throws Exception {
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(Crypto.curveName(curve));
		ECPoint q = spec.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
		return KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(q, spec));
	}

	/** A public key given as X||Y, 04||X||Y or DER: its last two coordinates' worth of bytes. */
	static PublicKey publicKey(int curve, byte[] encoded) throws Exception {
		int n = (ECNamedCurveTable.getParameterSpec(Crypto.curveName(curve)).getCurve().getFieldSize() + 7) / 8;
		byte[] xy = Arrays.copyOfRange(encoded, encoded.length - 2 * n, encoded.length);
		return publicKey(curve, Arrays.copyOf(xy, n), Arrays.copyOfRange(xy, n, 2 * n));
	}

	/** Skips a public key sent with no length of its own: DER by its header, 04||X||Y, else X||Y. */
	private static void inlinePublicKey(StandInHsm.Request req) {
		int first = req.u8();
		if (first == 0x30) {
			int len = req.u8();
			if (len > 0x80)
				len = new BigInteger(1, req.bytes(len - 0x80)).intValue();
			req.bytes(len);
		} else {
			req.bytes(first == 0x04 ? 64 : 63);
		}
	}

	private static byte[] userId(byte[] id) {
		return id.length == 0 ? DEFAULT_ID : id;
	}

	static ECPrivateKeyParameters params(ECPrivateKey key) {
		return new ECPrivateKeyParameters(key.getD(), domain(key.getParameters()));
	}

	static ECPublicKeyParameters params(ECPublicKey key) {
		return new ECPublicKeyParameters(key.getQ(), domain(key.getParameters()));
	}

	private static ECDomainParameters domain(org.bouncycastle.jce.spec.ECParameterSpec s) {
		return new ECDomainParameters(s.getCurve(), s.getG(), s.getN(), s.getH(), s.getSeed());
	}

	private static boolean isSm2(ECDomainParameters d) {
		return d.getCurve().equals(ECNamedCurveTable.getParameterSpec("sm2p256v1").getCurve());
	}

	private static boolean isPlain(byte[] sig, ECDomainParameters d) {
		return sig.length == 2 * ((d.getN().bitLength() + 7) / 8);
	}

	private static DSAEncoding encoding(byte[] sig, ECDomainParameters d) {
		return isPlain(sig, d) ? PlainDSAEncoding.INSTANCE : StandardDSAEncoding.INSTANCE;
	}

	/** Signs a digest: SM2 with the digest as e on the SM2 curve, ECDSA elsewhere; r||s. */
	static byte[] signDigest(ECPrivateKey key, byte[] digest) throws Exception {
		ECPrivateKeyParameters p = params(key);
		ECDomainParameters d = p.getParameters();
		BigInteger n = d.getN();
		BigInteger[] rs;
		if (isSm2(d)) {
			BigInteger e = new BigInteger(1, digest);
			java.security.SecureRandom random = new java.security.SecureRandom();
			while (true) {
				BigInteger k = new BigInteger(n.bitLength(), random);
				if (k.signum() == 0 || k.compareTo(n) >= 0)
					continue;
				BigInteger x1 = d.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
				BigInteger r = e.add(x1).mod(n);
				if (r.signum() == 0 || r.add(k).equals(n))
					continue;
				BigInteger s = p.getD().add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(p.getD()))).mod(n);
				if (s.signum() != 0) {
					rs = new BigInteger[] { r, s };
					break;
				}
			}
		} else {
			ECDSASigner signer = new ECDSASigner();
			signer.init(true, p);
			rs = signer.generateSignature(digest);
		}
		return PlainDSAEncoding.INSTANCE.encode(n, rs[0], rs[1]);
	}

	/** Verifies a signature (r||s or DER) of a digest, as signDigest makes it. */
	static boolean verifyDigest(ECPublicKey key, byte[] digest, byte[] sig) throws Exception {
		ECPublicKeyParameters p = params(key);
		ECDomainParameters d = p.getParameters();
		BigInteger n = d.getN();
		BigInteger[] rs;
		try {
			rs = encoding(sig, d).decode(n, sig);
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (!isSm2(d)) {
			ECDSASigner signer = new ECDSASigner();
			signer.init(false, p);
			return signer.verifySignature(digest, rs[0], rs[1]);
		}
		BigInteger t = rs[0].add(rs[1]).mod(n);
		if (t.signum() == 0)
			return false;
		ECPoint pt = d.getG().multiply(rs[1]).add(p.getQ().multiply(t)).normalize();
		return new BigInteger(1, digest).add(pt.getAffineXCoord().toBigInteger()).mod(n).equals(rs[0]);
	}

	/** SM2 encryption: C1 (X||Y, no 04) || C3 || C2. */
	static byte[] sm2Encrypt(ECPublicKey key, byte[] data, StandInHsm hsm) throws Exception {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(params(key), hsm.random));
		byte[] c = engine.processBlock(data, 0, data.length);
		return Arrays.copyOfRange(c, 1, c.length);
	}

	static byte[] sm2Decrypt(ECPrivateKey key, byte[] cipher) throws Exception {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, params(key));
		byte[] c = new byte[cipher.length + 1];
		c[0] = 0x04;
		System.arraycopy(cipher, 0, c, 1, cipher.length);
		return engine.processBlock(c, 0, c.length);
	}

	/** Key type 1: raw RSA; key type 2: op 0 signs a digest, op 1 decrypts with SM2. */
	private static byte[] privateOperation(int type, int op, PrivateKey key, byte[] data) throws Exception {
		if (type == 1) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding", "BC");
			rsa.init(Cipher.DECRYPT_MODE, key);
			return rsa.doFinal(data);
		}
		if (type != 2)
			throw new StandInHsm.Status(0x04);
		return op == 1 ? sm2Decrypt((ECPrivateKey) key, data) : signDigest((ECPrivateKey) key, data);
	}
}
