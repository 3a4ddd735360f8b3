/*
 * Checks GHSMAPI hashing and device file calls against BouncyCastle and the hsm fixture. HashInit,
 * HashUpdate and HashFinalize each pass on a context byte array that the next call must receive.
 * Plain hashes are compared with MessageDigest. SM3 with a user id and a public key is compared
 * with the digest BC's SM2 signer takes. The file test builds a second GHSMAPI over two hosts and
 * checks that writes and deletes reach both.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import standin.StandInHsm;

/**
 * Hash (with the SM2 Z value) and multi-hash, device file storage.
 */
public class HashFileTest extends StandInTest {

	/**
	 * One provider instance is passed directly to each lookup instead of being registered
	 * globally.
	 */
	private static final Provider BC = new BouncyCastleProvider();

	/** SM3(Z || message) as BouncyCastle's SM2 signer computes it: the last digest the signer takes. */
	private static byte[] sm2Digest(KeyPair pair, byte[] userId, byte[] message) throws Exception {
		// One-element array, so the anonymous digest can store its result where the method can
		// read it.
		final byte[][] last = new byte[1][];
		// The subclass records every doFinal output. The signer hashes Z first and then Z with the
		// message, so the last record is the signed digest.
		SM2Signer signer = new SM2Signer(new SM3Digest() {
			@Override
			public int doFinal(byte[] out, int off) {
				int n = super.doFinal(out, off);
				last[0] = Arrays.copyOfRange(out, off, off + n);
				return n;
			}
		});
		// ParametersWithID puts userId into Z; the random source is there for signing.
		signer.init(true, new ParametersWithID(
				new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(pair.getPrivate())), userId));
		signer.update(message, 0, message.length);
		// The signature is discarded; only the captured digest is returned.
		signer.generateSignature();
		return last[0];
	}

	@Test
	public void hashInPartsWithSm2ZAndMultiHash() throws Exception {
		byte[] a = "abc".getBytes(StandardCharsets.US_ASCII);
		byte[] b = new byte[300];
		Arrays.fill(b, (byte) 0x5A);
		for (String alg : new String[] { "SM3", "SHA-256" }) {
			// With a null user id and a null key the context is a plain hash; two updates must
			// equal one digest over a then b.
			byte[] ctx = api.HashInit(alg, null, null);
			ctx = api.HashUpdate(ctx, a);
			ctx = api.HashUpdate(ctx, b);
			MessageDigest md = MessageDigest.getInstance(alg, BC);
			md.update(a);
			assertArrayEquals(alg, md.digest(b), api.HashFinalize(ctx));
		}

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
		kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair pair = kpg.generateKeyPair();
		byte[] der = pair.getPublic().getEncoded();
		byte[] userId = "ALICE123@YAHOO.COM".getBytes(StandardCharsets.US_ASCII);
		// Passing a user id and the DER public key makes the result include Z, as the signer
		// computes it.
		byte[] ctx = api.HashUpdate(api.HashInit("sm3", userId, der), a);
		assertArrayEquals(sm2Digest(pair, userId, concat(a, b)), api.HashFinalize(api.HashUpdate(ctx, b)));

		// For a 256-bit curve the DER key ends with X and then Y, 32 bytes each.
		byte[] x = Arrays.copyOfRange(der, der.length - 64, der.length - 32);
		byte[] y = Arrays.copyOfRange(der, der.length - 32, der.length);
		// Returns one Z-prefixed digest per message, in input order.
		List<byte[]> digests = api.multiHash(20, x, y, userId, Arrays.asList(a, b));
		assertEquals(2, digests.size());
		assertArrayEquals(sm2Digest(pair, userId, a), digests.get(0));
		assertArrayEquals(sm2Digest(pair, userId, b), digests.get(1));
		// Code 6 with no key or user id must give the plain SHA-256 digest.
		assertArrayEquals(MessageDigest.getInstance("SHA-256", BC).digest(b),
				api.multiHash(6, null, null, null, Arrays.asList(b)).get(0));

		fails("", () -> api.HashInit("SHA-3", null, null));
		// Y is missing, so the call is refused.
		fails("", () -> api.multiHash(20, x, null, userId, Arrays.asList(a)));
	}

	@Test
	public void filesWrittenOnBothHostsReadBackAndDeleted() throws Exception {
		StandInHsm second = new StandInHsm(0);
		GHSMAPI both = GHSMAPI.getInstance(hosts(hsm, second), new LogConfig("OFF", null));
		try {
			byte[] name = "hashfile.dat".getBytes(StandardCharsets.US_ASCII);
			byte[] data = hex("0102030405060708090A");
			assertTrue(both.createFile(name, 64));
			assertTrue(both.writeFile(name, 20, data));
			assertArrayEquals(data, both.readFile(name, 20, data.length));
			// Reading 14 bytes from offset 16 returns the 4 unwritten bytes as zeros, then the 10
			// bytes of data.
			assertArrayEquals(concat(new byte[4], data), both.readFile(name, 16, 14));
			// the write reached the second host too
			assertArrayEquals(concat(new byte[20], data), Arrays.copyOf(second.files.get("hashfile.dat"), 30));
			assertTrue(both.deleteFile(name));
			// After deleteFile the second host holds no files.
			assertTrue(second.files.isEmpty());
			fails("", () -> both.readFile(name, 0, 4));
			fails("", () -> both.writeFile(null, 0, data));
		} finally {
			// Both the API instance and the second host are released even if an assertion fails.
			both.finalize();
			second.close();
		}
	}

	/**
	 * Returns a followed by b in a new array; neither input is changed.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
