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
 * G01 instance creation and configuration, G02 random numbers, G03 device info and status.
 */
public class ConnectionTest extends StandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void randomNumbers() throws Exception {
		String a = api.genRandom(16);
		assertEquals(32, a.length());
		assertTrue(a.matches("[0-9A-F]+"));
		assertNotEquals(a, api.genRandom(16));
		System.out.println(api.genRandomToEx(16));
	}

	@Test
	public void deviceInfoAndStatus() throws Exception {
		System.out.println(api.getDeviceInfo());
		System.out.println(api.getHSMstatus());
	}
}
