package cn.torbenia.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.torbenia.exceptions.TAException;
import standin.StandInHsm;

/**
 * Instance creation and configuration, random numbers, device info and status.
 */
public class ConnectionTest extends StandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The device number field of getDeviceInfo: the stand-in reports its port. */
	private static String number(GHSMAPI api) throws TAException {
		return api.getDeviceInfo().split("/")[1];
	}

	@Test
	public void instancesAndConfiguration() throws Exception {
		File logDir = new File(tmp.getRoot(), "logs");
		// With logging ON, one call must already have written hsm.log in the given directory, and
		// the log must contain the API version text.
		GHSMAPI logged = GHSMAPI.getInstance(hosts(hsm), new LogConfig("ON", logDir.getPath()));
		logged.genRandom(8);
		String log = new String(Files.readAllBytes(new File(logDir, "hsm.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("GHSMAPI-2.3.0.M"));
		logged.finalize();

		StandInHsm other = new StandInHsm(0);
		StandInHsm dead = new StandInHsm(0);
		dead.close();
		try {
			GHSMAPI fromText = GHSMAPI.getInstance(config(hsm));
			assertEquals(String.format("%08X", hsm.getPort()), number(fromText));
			// updateConfigure switches the instance already built from config text over to the
			// other device, as its changed device number shows.
			assertTrue(GHSMAPI.updateConfigure(config(other)));
			assertEquals(String.format("%08X", other.getPort()), number(fromText));
			fromText.finalize();

			// The dead host is listed first, so the instance must fall over to the second one,
			// which then holds open links.
			GHSMAPI failover = GHSMAPI.getInstance(hosts(dead, other), new LogConfig("OFF", null));
			assertEquals(String.format("%08X", other.getPort()), number(failover));
			assertTrue(other.openLinks.get() > 0);
			failover.finalize();
			// Links may close after finalize returns, so the loop polls up to 100 times 20 ms (2
			// s) before asserting none remain.
			for (int i = 0; i < 100 && other.openLinks.get() > 0; i++)
				Thread.sleep(20);
			assertEquals(0, other.openLinks.get());

			try {
				// With only the dead host, the first call fails with the no-device message.
				GHSMAPI.getInstance(hosts(dead), new LogConfig("OFF", null)).genRandom(8);
				fail();
			} catch (TAException e) {
				assertEquals("No device can be reached.", e.getMessage());
			}
		} finally {
			other.close();
		}
	}

	@Test
	public void clusterWritesGoToPrimaryOnly() throws Exception {
		StandInHsm member = new StandInHsm(0);
		// The cluster flag is set only for this test and reset in finally. While it is on, a write
		// must reach the first host only, so the second device's file map stays empty.
		hsm.cluster = true;
		try {
			GHSMAPI cluster = GHSMAPI.getInstance(hosts(hsm, member), new LogConfig("OFF", null));
			assertTrue(cluster.createFile("cluster".getBytes(), 16));
			assertTrue(hsm.files.containsKey("cluster"));
			assertTrue(member.files.isEmpty());
			cluster.finalize();
		} finally {
			hsm.cluster = false;
			member.close();
		}
	}

	@Test
	public void tlsHost() throws Exception {
		File store = new File(tmp.getRoot(), "hsm.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"hsm", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		StandInHsm tls = new StandInHsm(0, store.getPath(), "secret", "TLSv1.2");
		try {
			List<Host> hosts = Arrays.asList(new Host("SJJ1507", 1, "127.0.0.1", tls.getPort(), 5, "TLSv1.2", store.getPath()));
			// The third argument is the keystore password. A wrong one must fail during TLS setup
			// rather than on a later call.
			GHSMAPI secure = GHSMAPI.getInstance(hosts, new LogConfig("OFF", null), "secret");
			assertEquals(String.format("%08X", tls.getPort()), number(secure));
			secure.finalize();
			try {
				GHSMAPI.getInstance(hosts, new LogConfig("OFF", null), "wrong");
				fail();
			} catch (TAException e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith("TLS setup failed."));
			}
		} finally {
			tls.close();
		}
	}

	@Test
	public void randomNumbers() throws Exception {
		String a = api.genRandom(16);
		// 16 random bytes come back as 32 uppercase hex characters, and two draws must differ.
		assertEquals(32, a.length());
		assertTrue(a.matches("[0-9A-F]+"));
		assertNotEquals(a, api.genRandom(16));
		assertEquals(5000, api.genRandomToEx(5000).length);
	}

	@Test
	public void deviceInfoAndStatus() throws Exception {
		String[] info = api.getDeviceInfo().split("/");
		// The first info field is the device name in hex, and the whole text has 9 fields.
		assertEquals("STAND-IN HSM", new String(hex(info[0]), "US-ASCII"));
		assertEquals("SI-0001", info[2]);
		assertEquals(9, info.length);
		// Status fields are split on "---". The first is the padded state text, and the third must
		// parse as an integer of at least 1.
		String[] status = api.getHSMstatus().split("---");
		assertEquals("NORMAL  ", status[0]);
		assertTrue(Integer.parseInt(status[2]) >= 1);
	}
}
