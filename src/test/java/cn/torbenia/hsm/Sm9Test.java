/*
 * Runs the SM9 calls of GHSMAPI and checks them by round trip, since there is no reference SM9
 * here to test against. Each test generates a master key, derives user keys from it, then checks
 * that every export, protected transfer, signature, ciphertext or package the device makes comes
 * back unchanged through the matching call. status() and assertKeys give short checks for failure
 * codes and for equal key lists.
 */
package cn.torbenia.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import cn.torbenia.exceptions.TAException;

/**
 * SM9 master and user keys, SM9 sign/verify, SM9 encryption, key packages and protected
 * export/import (the stand-in computes SM9 with an SM3/SM4 substitute, so these are round trips).
 */
public class Sm9Test extends StandInTest {

	private static final byte[] ID = "alice@example.cn".getBytes();
	private static final byte[] DATA = "SM9 message".getBytes();

	/** Runs the call and returns the status code of the TAException it must throw (-1 without a code). */
	private static int status(Call call) throws Exception {
		// fails with an empty part accepts any message, so only the status code is checked
		// afterwards.
		TAException e = fails("", call);
		return e.getErrorCode() == null ? -1 : e.getErrorCode().getCode();
	}

	private static void assertKeys(List<byte[]> expected, List<byte[]> actual) {
		// Key lists are compared by size and then entry by entry by content, since byte arrays
		// have no value equality.
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++)
			assertArrayEquals(expected.get(i), actual.get(i));
	}

	@Test
	public void masterAndUserKeys() throws Exception {
		List<byte[]> master = api.generateMainKey(1, 3, 256, "密钥K");
		assertEquals(2, master.size());
		// Exporting the master private key from index 1 has to return exactly the two entries the
		// generation returned.
		assertKeys(master, api.exportKGCMainPrivateKey(3, 1));
		api.generateMainKey(2, 2, 256, "");
		List<byte[]> pub = api.exportMainPublicKey(1, 3);
		// The master public key comes back as entries of 128 and 64 bytes.
		assertEquals(128, pub.get(0).length);
		assertEquals(64, pub.get(1).length);
		byte[] protect = api.exportMainPublicKey(2, 2).get(0);

		// A user key for ID under master 1 is stored at index 5. Every later user-key path has to
		// reproduce the same entries.
		List<byte[]> user = api.generateUserPrivateKeyWithSm9(3, 1, ID, 5, "密钥A");
		assertKeys(user, api.exportUserMainPrivateKey(3, 5));
		// user keys of master 1 protected under master 2's public key, imported with master 2
		List<byte[]> structures = api.generateUserPrivateKey(3, 9999, 0, null, protect.length, protect, 1, 1, ID,
				9999, "");
		// Index 9999 with an explicit protecting public key selects an external key. The two
		// returned structures are imported using master 2, and status 0 means success.
		assertEquals(0, api.importUserPrivatKey(3, 2, structures.get(0), structures.get(1), 6, "密钥b", 9999, ""));
		assertKeys(user, api.exportUserMainPrivateKey(3, 6));
		assertEquals(2, api.generateUserPrivateKey(3, 2, 0, null, 0, null, 2, 1, ID, 7, "密c").size());
		assertKeys(user, api.exportUserMainPrivateKey(3, 7));

		// The rejected master index 65 raises a TAException that carries no status code.
		assertEquals(-1, status(() -> api.generateMainKey(65, 3, 256, "")));
		// Nothing is stored at index 9, so the export fails with 0x2D.
		assertEquals(0x2D, status(() -> api.exportKGCMainPrivateKey(3, 9)));
	}

	@Test
	public void signAndVerify() throws Exception {
		api.generateMainKey(3, 1, 256, "sign");
		byte[] pub = api.exportMainPublicKey(3, 1).get(0);
		byte[] user = api.generateUserPrivateKeyWithSm9(1, 3, ID, 8, "s").get(0);

		byte[] signature = api.signPrivate(3, 0, null, 8, DATA);
		// Verification works both with master index 3 and with index 9999 plus the exported public
		// key. Status 0 means the signature is valid.
		assertEquals(0, api.verifySignPrivate(3, 0, null, ID, signature, DATA));
		assertEquals(0, api.verifySignPrivate(9999, pub.length, pub, ID, signature, DATA));
		// The Ex forms, by index and by raw keys, have to return the byte-identical signature.
		assertArrayEquals(signature, api.signPrivateEx(3, 0, null, 8, null, DATA));
		assertArrayEquals(signature, api.signPrivateEx(pub, user, DATA));

		// A changed message or a different ID makes verification fail with status 0x01.
		assertEquals(0x01, status(() -> api.verifySignPrivate(3, 0, null, ID, signature, "changed".getBytes())));
		assertEquals(0x01, status(() -> api.verifySignPrivate(3, 0, null, "bob".getBytes(), signature, DATA)));
		// User index 0 is rejected with a TAException that has no status code.
		assertEquals(-1, status(() -> api.signPrivate(3, 0, null, 0, DATA)));
	}

	@Test
	public void encryptPackageExportImport() throws Exception {
		api.generateMainKey(4, 3, 256, "enc");
		byte[] pub = api.exportMainPublicKey(4, 2).get(0);
		List<byte[]> user = api.generateUserPrivateKeyWithSm9(3, 4, ID, 9, "e");

		byte[] cipher = api.encPublicKey(1, 4, 0, null, ID, DATA);
		// Ciphertext made with master index 4 decrypts with the stored user key at index 9.
		// Ciphertext made with the exported public key decrypts with the raw user key.
		assertArrayEquals(DATA, api.decPrivsteKey(1, 9, ID, cipher));
		byte[] cipher2 = api.encPublicKey(1, 9999, pub.length, pub, ID, DATA);
		assertArrayEquals(DATA, api.decPrivsteKeyEx(1, user.get(1), ID, cipher2));
		// Flipping one bit of the last byte is enough to make decryption fail with status 0x01.
		cipher[cipher.length - 1] ^= 1;
		assertEquals(0x01, status(() -> api.decPrivsteKey(1, 9, ID, cipher)));

		List<Object> pack = api.packageKey(4, 0, null, ID, 'X');
		String[] opened = api.disassemblyKey(9, ID, (byte[]) pack.get(0), 'X');
		// The two strings from packageKey have to match what disassemblyKey recovers with user key
		// 9.
		assertEquals(pack.get(1), opened[0]);
		assertEquals(pack.get(2), opened[1]);

		// exported under a plain SM4 key: the test decrypts it, and the plain keys export the same way
		byte[] kek = hex("00112233445566778899AABBCCDDEEFF");
		String kekHex = "00112233445566778899AABBCCDDEEFF";
		List<byte[]> exported = api.symmExportSm9UserPrivateKey(0, 7, kekHex, null, 0, null, null, 3, 9, ID, null,
				null);
		Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
		sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "SM4"));
		// Decrypting the exported entries locally in SM4-ECB under kek yields a 64-byte and a
		// 128-byte user key.
		byte[] sign = sm4.doFinal(exported.get(0));
		byte[] enc = sm4.doFinal(exported.get(1));
		assertEquals(64, sign.length);
		assertEquals(128, enc.length);
		// The same plain keys passed back through index 9999 have to encrypt to the same
		// ciphertext, since ECB carries no IV.
		assertKeys(exported,
				api.symmExportSm9UserPrivateKey(0, 7, kekHex, null, 0, null, null, 3, 9999, null, sign, enc));
		// Importing the ciphertexts at index 10 under ID gives back user key 9's entries, and so
		// does a later export.
		assertKeys(user, api.symmImportSm9UserPrivateKey(0, 7, kekHex, null, 0, null, null, 3, 10, "密钥I", ID,
				exported.get(0), exported.get(1)));
		assertKeys(user, api.exportUserMainPrivateKey(3, 10));

		// A 95-byte ciphertext is rejected with a TAException that carries no status code.
		assertEquals(-1, status(() -> api.decPrivsteKey(1, 9, ID, new byte[95])));
	}
}
