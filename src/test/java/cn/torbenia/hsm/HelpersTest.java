/*
 * Tests helpers that need no device: ECC and RSA public key DER conversion, KeyUtil key strings
 * and key types, and FileUtils file splitting and writing. Each test builds its input with the JDK
 * or BouncyCastle, then checks round trips, exact lengths and the TAException messages given for
 * refused input.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.torbenia.SJJ1507.devices.KeyUtil;
import cn.torbenia.SJJ1507.devices.RasKeyUtils;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.Util.FileUtils;
import cn.torbenia.hsm.entity.SplitInfo;

/**
 * The public helpers: ECC public key DER, RSA public key DER, key strings and types, file splitting.
 */
public class HelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eccPublicKeyDer() throws Exception {
		// Pairs each curve constant with the BC curve name used to generate a test key.
		for (Object[] curve : new Object[][] { { TACryptConst.ECC_CURVE_TYPE_SM2, "sm2p256v1" }, { TACryptConst.ECC_CURVE_TYPE_SECP256R1, "secp256r1" } }) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
			g.initialize(new ECGenParameterSpec((String) curve[1]));
			ECPublicKey pub = (ECPublicKey) g.generateKeyPair().getPublic();
			byte[] der = pub.getEncoded();
			// For these 256-bit curves the last 64 bytes of the DER key are X followed by Y.
			byte[] xy = Arrays.copyOfRange(der, der.length - 64, der.length);
			// Mode 1 wraps the raw X||Y in DER and mode 2 unwraps it; both directions must match
			// BC exactly.
			assertArrayEquals(der, ECCDERUtils.eccPublicKeyDerCodingOrDecoding(1, (Integer) curve[0], xy));
			assertArrayEquals(xy, ECCDERUtils.eccPublicKeyDerCodingOrDecoding(2, (Integer) curve[0], der));
		}
		byte[] ed448 = KeyPairGenerator.getInstance("Ed448", new BouncyCastleProvider()).generateKeyPair().getPublic().getEncoded();
		// An Ed448 public key is 57 raw bytes at the end of its DER form.
		byte[] raw = Arrays.copyOfRange(ed448, ed448.length - 57, ed448.length);
		assertArrayEquals(ed448, ECCDERUtils.eccPublicKeyDerCodingOrDecoding(1, TACryptConst.ECC_CURVE_TYPE_CURVE448_ED448, raw));
		assertArrayEquals(raw, ECCDERUtils.eccPublicKeyDerCodingOrDecoding(2, TACryptConst.ECC_CURVE_TYPE_CURVE448_ED448, ed448));
		try {
			// An unknown curve id is refused with this exact message.
			ECCDERUtils.eccPublicKeyDerCodingOrDecoding(1, 12345, new byte[64]);
			fail();
		} catch (TAException e) {
			assertEquals("Parameter does not exist curveId !!!", e.getMessage());
		}
	}

	@Test
	public void rsaPublicKeyDer() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPublicKey pub = (RSAPublicKey) g.generateKeyPair().getPublic();
		// toByteArray can add a leading sign byte; the encoder must still produce a two-element
		// sequence.
		byte[] der = RasKeyUtils.encodeRsaPublicKey(pub.getModulus().toByteArray(), pub.getPublicExponent().toByteArray());
		assertEquals(2, ASN1Sequence.getInstance(der).size());
		List<byte[]> loaded = RasKeyUtils.loadDerRsaPublicKey(der);
		// The loader strips the sign byte, so a 1024-bit modulus is exactly 128 bytes; the
		// exponent 65537 comes back as 01 00 01.
		assertEquals(128, loaded.get(0).length);
		assertEquals(pub.getModulus(), new BigInteger(1, loaded.get(0)));
		assertArrayEquals(new byte[] { 1, 0, 1 }, loaded.get(1));
		List<byte[]> spki = RasKeyUtils.loadP8RsaPublicKey(pub.getEncoded());
		// Read as signed BigInteger, these values show that the elements from the
		// SubjectPublicKeyInfo form keep their sign byte.
		assertEquals(pub.getModulus(), new BigInteger(spki.get(0)));
		assertEquals(pub.getPublicExponent(), new BigInteger(spki.get(1)));
	}

	@Test
	public void keyStringsAndTypes() throws Exception {
		// The index is zero-padded to 4 digits after the prefix, which is "K" unless another is
		// given.
		assertEquals("K0012", KeyUtil.getKey(12));
		assertEquals("T0007", KeyUtil.getKey(7, "T"));
		// A key cipher string this long is returned unchanged; the 5-character "R0123" is refused
		// below.
		String cipher = "R0123456789ABCDEF0123456789ABCDEF";
		assertEquals(cipher, KeyUtil.getKey(cipher));
		// A type name maps to its code, and a code that is already numeric passes through
		// unchanged.
		assertEquals("00a", KeyUtil.getKeyType("ZEK"));
		assertEquals("109", KeyUtil.getKeyType("109"));
		assertEquals(0x10C, KeyUtil.KeyType.getValue("hmac"));
		assertEquals("MK-DN", KeyUtil.KeyType.getName(0x509));
		assertEquals(24, KeyUtil.keyAlg.getKeyLength('Y'));
		assertEquals("0007", KeyUtil.paddingLeft("7", "0", 4));
		assertEquals("7000", KeyUtil.paddingRight("7", "0", 4));
		for (String bad : new String[] { "XYZ", "" }) {
			try {
				KeyUtil.getKeyType(bad);
				fail(bad);
			} catch (TAException e) {
				// an unknown name or an empty type is refused
			}
		}
		try {
			KeyUtil.getKey("R0123");
			fail();
		} catch (TAException e) {
			// too short for a key cipher
		}
	}

	@Test
	public void fileSplitting() throws Exception {
		File big = tmp.newFile();
		Files.write(big.toPath(), new byte[FileUtils.maxBlockSize + 100]);
		FileUtils utils = new FileUtils();
		Vector<SplitInfo> blocks = utils.splitFileByInput(big, 1000);
		// Splitting into 1000-byte blocks must give five blocks, the last starting at 4000 and 196
		// bytes long.
		assertEquals(5, blocks.size());
		assertEquals(4000, blocks.get(4).getStast());
		assertEquals(196, blocks.get(4).getLenth());
		assertEquals(5, blocks.get(4).getIndexSize());
		Vector<SplitInfo> forDec = utils.splitFileByInputForDec(big.getPath(), 1000);
		assertEquals(196, forDec.get(4).getLenth());
		File small = tmp.newFile();
		Files.write(small.toPath(), new byte[10]);
		// A file smaller than the block size gives one block holding the whole 10 bytes.
		assertEquals(10, utils.splitFileByInput(small, 1000).get(0).getLenth());
		assertEquals(1, utils.splitFileByInputForDec(small, 1000).size());
		try {
			// A missing file is reported with this exact message.
			utils.splitFileByInput(new File(tmp.getRoot(), "missing"), 1000);
			fail();
		} catch (TAException e) {
			assertEquals("File not found or file is empty.", e.getMessage());
		}
	}

	/**
	 * The timeout makes a write that never returns fail the test instead of hanging.
	 */
	@Test(timeout = 10000)
	public void fileWriting() throws Exception {
		File out = tmp.newFile();
		FileUtils.writeFileIO(new byte[] { 1, 2 }, new RandomAccessFile(out, "rw").getChannel());
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(out.toPath()));
		try (FileInputStream readOnly = new FileInputStream(out)) {
			// Writing through a read-only channel must fail with "File write failed."
			FileUtils.writeFileIO(new byte[] { 3 }, readOnly.getChannel());
			fail();
		} catch (TAException e) {
			assertEquals("File write failed.", e.getMessage());
		}
	}
}
