/*
 * STAND-IN HSM command group: SM2 PKCS#7, ECIES and key agreement (0x308, 0x309, 0x306, 0x307, 0x842, 0x942).
 * 0x308 SM2 P7 sign: a PKCS#7 SignedData (GM/T 0010 content types and SM3/SM2 for the SM2 curve, PKCS#7
 * types and SHA-256/ECDSA otherwise) over the data, carrying the caller's certificate; 0x309 P7 verify,
 * answering the signer's public key X and Y; 0x306/0x307 ECIES with the KDF, hash, cipher, padding and HMAC
 * the request names; 0x842 ECDH secret; 0x942 ECDH into a symmetric key (under the LMK, with check value).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

final class EccProtocolCommands {

	/** GM/T 0010 content types of SM2 PKCS#7: data and signedData. */
	static final ASN1ObjectIdentifier SM2_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	static final ASN1ObjectIdentifier SM2_SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
	/** encAlgFlag 99: the data is XORed with KDF output (no mode, no IV). */
	static final int XOR = 99;
	/** paddingModel: 0 none, 1 PKCS#7, 2 ANSI X9.23, 3 ISO 9797-1 method 1 (zeros), 4 method 2. */
	static final String[] PADDINGS = { "NoPadding", "PKCS7Padding", "X923Padding", "ZeroBytePadding", "ISO7816-4Padding" };

	private EccProtocolCommands() {
	}

	static void register(StandInHsm hsm) {
		// curve, index, [keyType (1 under the LMK, 2 plain), key] when index is 0, data format, data,
		// cert format, cert, out format (formats: 0 binary/DER, 1 Base64) -> PKCS#7 SignedData
		hsm.on(0x308, (req, rsp) -> {
			int curve = req.i32();
			int index = req.i32();
			PrivateKey key;
			if (index == 0) {
				int keyType = req.i32();
				key = privateKey(hsm, curve, keyType == 1, req.lv());
			} else {
				key = hsm.key("ECC", index).pair.getPrivate();
			}
			byte[] data = decode(req.i32(), req.lv());
			Certificate cert = Certificate.getInstance(decode(req.i32(), req.lv()));
			int outFormat = req.i32();
			boolean sm2 = curve == 7;
			Signature signer = Signature.getInstance(sm2 ? "SM3withSM2" : "SHA256withECDSA", "BC");
			signer.initSign(key);
			signer.update(data);
			AlgorithmIdentifier digest = new AlgorithmIdentifier(sm2 ? GMObjectIdentifiers.sm3 : NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
			AlgorithmIdentifier sign = new AlgorithmIdentifier(sm2 ? GMObjectIdentifiers.sm2sign : X9ObjectIdentifiers.ecdsa_with_SHA256);
			SignerInfo info = new SignerInfo(new ASN1Integer(1),
					new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue()), digest, null, sign,
					new DEROctetString(signer.sign()), null);
			SignedData signed = new SignedData(new ASN1Integer(1), new DERSet(digest),
					new ContentInfo(sm2 ? SM2_DATA : PKCSObjectIdentifiers.data, new DEROctetString(data)),
					new DERSet(cert), null, new DERSet(info));
			byte[] p7 = new ContentInfo(sm2 ? SM2_SIGNED_DATA : PKCSObjectIdentifiers.signedData, signed).getEncoded("DER");
			rsp.lv(outFormat == 1 ? Base64.getEncoder().encode(p7) : p7);
		});
		// curve, sign format (0 data inside, 1 data given), data format, [data], signature format,
		// signature -> the signer's X and Y; a signature that does not verify answers status 1
		hsm.on(0x309, (req, rsp) -> {
			int curve = req.i32();
			int signFormat = req.i32();
			int dataFormat = req.i32();
			byte[] given = signFormat == 1 ? decode(dataFormat, req.lv()) : null;
			byte[] p7 = decode(req.i32(), req.lv());
			SignedData signed = SignedData.getInstance(ContentInfo.getInstance(p7).getContent());
			byte[] data = given != null ? given
					: ASN1OctetString.getInstance(signed.getContentInfo().getContent()).getOctets();
			Certificate cert = Certificate.getInstance(signed.getCertificates().getObjectAt(0));
			SignerInfo info = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
			PublicKey pub = KeyFactory.getInstance("EC", "BC")
					.generatePublic(new X509EncodedKeySpec(cert.getSubjectPublicKeyInfo().getEncoded()));
			Signature verifier = Signature.getInstance(curve == 7 ? "SM3withSM2" : "SHA256withECDSA", "BC");
			verifier.initVerify(pub);
			verifier.update(data);
			if (!verifier.verify(info.getEncryptedDigest().getOctets()))
				throw new StandInHsm.Status(AeadMacCommands.VERIFY_FAILED);
			ECPublicKey ec = (ECPublicKey) pub;
			int size = (ec.getParams().getCurve().getField().getFieldSize() + 7) / 8;
			rsp.lv(fixed(ec.getW().getAffineX(), size)).lv(fixed(ec.getW().getAffineY(), size));
		});
		// curve, KDF, hash, cipher, [mode], peer index, [peer public key], ephemeral mark, then the common
		// ECIES fields -> R (the ephemeral point, 04||X||Y), C, [D]
		hsm.on(0x306, (req, rsp) -> {
			Ecies e = Ecies.head(req);
			int peer = req.i32();
			PublicKey q = peer == 0 ? publicKey(e.curve, req.lv()) : hsm.key("ECC", peer).pair.getPublic();
			req.i32(); // ephemeralPrivateMark: the ephemeral key is made here and not kept
			e.tail(req, true);
			KeyPair eph = Crypto.ecKeyPair(e.curve);
			byte[][] out = e.crypt(true, ecdh(1, eph.getPrivate(), q));
			rsp.lv(((org.bouncycastle.jce.interfaces.ECPublicKey) eph.getPublic()).getQ().getEncoded(false));
			rsp.lv(out[0]);
			if (out[1] != null)
				rsp.lv(out[1]);
		});
		// curve, KDF, hash, cipher, [mode], ephemeral index, [R], private key index, [mark (0 under the
		// LMK, 1 plain), key], then the common ECIES fields with D -> the plain data
		hsm.on(0x307, (req, rsp) -> {
			Ecies e = Ecies.head(req);
			int ephIndex = req.i32();
			PublicKey r = ephIndex == 0 ? publicKey(e.curve, req.lv()) : hsm.key("ECC", ephIndex).pair.getPublic();
			int keyIndex = req.i32();
			PrivateKey d;
			if (keyIndex == 0) {
				int mark = req.i32();
				d = privateKey(hsm, e.curve, mark == 0, req.lv());
			} else {
				d = hsm.key("ECC", keyIndex).pair.getPrivate();
			}
			e.tail(req, false);
			rsp.lv(e.crypt(false, ecdh(1, d, r))[0]);
		});
		// curve, algorithm (2 ECDH with cofactor, else ECDH), key index or 0 then the key under the LMK,
		// peer X, peer Y -> the shared secret
		hsm.on(0x842, (req, rsp) -> {
			int curve = req.i32();
			int alg = req.i32();
			int index = req.i32();
			PrivateKey d = index == 0 ? privateKey(hsm, curve, true, req.lv()) : hsm.key("ECC", index).pair.getPrivate();
			rsp.lv(ecdh(alg, d, publicKey(curve, concat(req.lv(), req.lv()))));
		});
		// curve, ECDH algorithm, symmetric algorithm, key index or 0 then the key under the LMK, peer X,
		// peer Y -> the key (the secret's leading bytes), the key under the LMK, its check value
		hsm.on(0x942, (req, rsp) -> {
			int curve = req.i32();
			int alg = req.i32();
			int symmAlg = req.i32();
			int index = req.i32();
			PrivateKey d = index == 0 ? privateKey(hsm, curve, true, req.lv()) : hsm.key("ECC", index).pair.getPrivate();
			byte[] secret = ecdh(alg, d, publicKey(curve, concat(req.lv(), req.lv())));
			byte[] key = Arrays.copyOf(secret, Crypto.keyLength(symmAlg));
			rsp.lv(key).lv(hsm.underLmk(key)).lv(Crypto.checkValue(symmAlg, key));
		});
	}

	/** The fields both ECIES commands send, and the ECIES computation. */
	private static final class Ecies {
		int curve, kdf, hash, alg, mode, order, macHash = -1, padding;
		byte[] iv, shared, info = new byte[0], macInfo, mac, data;

		static Ecies head(StandInHsm.Request req) {
			Ecies e = new Ecies();
			e.curve = req.i32();
			e.kdf = req.i32();
			e.hash = req.i32();
			e.alg = req.i32();
			if (e.alg != XOR)
				e.mode = req.i32();
			return e;
		}

		void tail(StandInHsm.Request req, boolean encrypt) {
			if (alg != XOR && mode != 0)
				iv = req.bytes(Crypto.blockSize(alg));
			if (kdf == 0 || kdf == 1)
				order = req.i32();
			shared = req.lv();
			if (kdf == 3 && encrypt)
				info = req.lv();
			if (req.i32() == 1) {
				macHash = req.i32();
				macInfo = req.lv();
				if (!encrypt)
					mac = req.lv();
			}
			padding = req.i32();
			data = req.lv();
		}

		/** {output, HMAC of the ciphertext or null}; a wrong D answers status 1. */
		byte[][] crypt(boolean encrypt, byte[] z) throws Exception {
			if (padding < 0 || padding >= PADDINGS.length)
				throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
			String transformation = alg == XOR ? null
					: Crypto.symmName(alg) + "/" + Crypto.modeName(mode) + "/" + PADDINGS[padding];
			int encLength = alg == XOR ? data.length : Crypto.keyLength(alg);
			int macLength = macHash < 0 ? 0 : Crypto.digest(macHash).getDigestLength();
			byte[] k = kdf(kdf, hash, order, z, shared, info, encLength + macLength);
			byte[] encKey = Arrays.copyOf(k, encLength);
			byte[] macKey = Arrays.copyOfRange(k, encLength, k.length);
			byte[] cipher = encrypt ? null : data;
			if (mac != null && !MessageDigest.isEqual(mac, hmac(macHash, macKey, concat(cipher, macInfo))))
				throw new StandInHsm.Status(AeadMacCommands.VERIFY_FAILED);
			byte[] out;
			if (alg == XOR) {
				out = new byte[data.length];
				for (int i = 0; i < out.length; i++)
					out[i] = (byte) (data[i] ^ encKey[i]);
			} else {
				out = Crypto.cipher(transformation, encrypt, encKey, iv, data);
			}
			if (encrypt)
				cipher = out;
			return new byte[][] { out, encrypt && macHash >= 0 ? hmac(macHash, macKey, concat(cipher, macInfo)) : null };
		}
	}

	/**
	 * KDF ids: 0 ISO 18033-2 KDF1 and 1 ANSI X9.63 (KDF2), Hash(Z || counter || sharedInfo) with the
	 * counter from 0 or 1 (sharedInfoOrder 1: Hash(Z || sharedInfo || counter)); 2 NIST SP 800-56A
	 * concatenation, Hash(counter || Z || sharedInfo); 3 HKDF with sharedInfo as salt and info.
	 */
	static byte[] kdf(int kdf, int hash, int order, byte[] z, byte[] shared, byte[] info, int length) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (kdf == 3) {
			int hashLength = Crypto.digest(hash).getDigestLength();
			byte[] prk = hmac(hash, shared.length == 0 ? new byte[hashLength] : shared, z);
			byte[] t = new byte[0];
			for (int i = 1; out.size() < length; i++) {
				t = hmac(hash, prk, concat(concat(t, info), new byte[] { (byte) i }));
				out.write(t);
			}
			return Arrays.copyOf(out.toByteArray(), length);
		}
		if (kdf < 0 || kdf > 3)
			throw new StandInHsm.Status(StandInHsm.BAD_INPUT);
		MessageDigest md = Crypto.digest(hash);
		for (int counter = kdf == 0 ? 0 : 1; out.size() < length; counter++) {
			byte[] c = ByteBuffer.allocate(4).putInt(counter).array();
			byte[] input = kdf == 2 ? concat(c, z) : concat(z, order == 1 ? shared : c);
			out.write(md.digest(concat(input, kdf != 2 && order == 1 ? c : shared)));
		}
		return Arrays.copyOf(out.toByteArray(), length);
	}

	static byte[] hmac(int hash, byte[] key, byte[] data) throws Exception {
		String name = "Hmac" + Crypto.digest(hash).getAlgorithm().replace("-", "");
		Mac mac = Mac.getInstance(name, "BC");
		mac.init(new SecretKeySpec(key, name));
		return mac.doFinal(data);
	}

	/** alg 2: ECDH with cofactor; otherwise plain ECDH. The secret is the X coordinate. */
	static byte[] ecdh(int alg, PrivateKey d, PublicKey q) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance(alg == 2 ? "ECCDH" : "ECDH", "BC");
		ka.init(d);
		ka.doPhase(q, true);
		return ka.generateSecret();
	}

	/** A public key: SubjectPublicKeyInfo DER, an encoded point (04||X||Y, 02/03||X) or X||Y. */
	static PublicKey publicKey(int curve, byte[] b) throws Exception {
		KeyFactory kf = KeyFactory.getInstance("EC", "BC");
		if (b[0] == 0x30)
			return kf.generatePublic(new X509EncodedKeySpec(b));
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(Crypto.curveName(curve));
		byte[] point = b.length % 2 == 1 ? b : concat(new byte[] { 4 }, b);
		return kf.generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(point), spec));
	}

	/** A private key under the LMK or plain: PKCS#8, or the bare scalar d. */
	static PrivateKey privateKey(StandInHsm hsm, int curve, boolean underLmk, byte[] b) throws Exception {
		byte[] plain = underLmk ? hsm.fromLmk(b) : b;
		KeyFactory kf = KeyFactory.getInstance("EC", "BC");
		if (plain.length > 66)
			return kf.generatePrivate(new PKCS8EncodedKeySpec(plain));
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(Crypto.curveName(curve));
		return kf.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, plain), spec));
	}

	/** format 1: Base64 text (PEM armour allowed); otherwise the bytes as they are. */
	static byte[] decode(int format, byte[] b) {
		if (format != 1)
			return b;
		String text = new String(b, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
		return Base64.getMimeDecoder().decode(text);
	}

	static byte[] fixed(BigInteger v, int size) {
		byte[] b = v.toByteArray();
		return b.length == size ? b
				: b.length > size ? Arrays.copyOfRange(b, b.length - size, b.length)
						: concat(new byte[size - b.length], b);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
