package cn.torbenia.hsm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import cn.torbenia.exceptions.TAException;
import standin.StandInHsm;

/**
 * Starts a stand-in HSM on a free port of 127.0.0.1 and a GHSMAPI on it, as a caller would.
 */
public abstract class StandInTest {

	protected static StandInHsm hsm;
	protected static GHSMAPI api;

	@BeforeClass
	public static void startStandIn() throws Exception {
		hsm = new StandInHsm(0);
		api = GHSMAPI.getInstance(hosts(hsm), new LogConfig("OFF", null));
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		api.finalize();
		hsm.close();
	}

	/** One Host for each stand-in, in order. */
	protected static List<Host> hosts(StandInHsm... devices) {
		List<Host> hosts = new ArrayList<Host>();
		for (StandInHsm device : devices)
			hosts.add(new Host("SJJ1507", 2, "127.0.0.1", device.getPort(), 5));
		return hosts;
	}

	/** The config text of the given stand-ins, logging off. */
	protected static String config(StandInHsm... devices) {
		StringBuilder sb = new StringBuilder("{[LOGGER];logsw=OFF;logPath=null;");
		for (int i = 0; i < devices.length; i++)
			sb.append(String.format("[HOST %d];hsmModel=SJJ1507;host=127.0.0.1;linkNum=2;port=%d;timeout=5;", i + 1,
					devices[i].getPort()));
		return sb.append("}").toString();
	}

	protected interface Call {
		void run() throws Exception;
	}

	/** Runs the call, which must throw a TAException whose message holds part, and returns it. */
	protected static TAException fails(String part, Call call) throws Exception {
		try {
			call.run();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(part));
			return e;
		}
		throw new AssertionError("no TAException");
	}

	/** SM3(Z || message) for an SM2 public key X||Y and user ID. */
	protected static byte[] sm2Digest(byte[] id, byte[] xy, byte[] message) {
		X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
		SM3Digest d = new SM3Digest();
		d.update((byte) (id.length >> 5));
		d.update((byte) (id.length << 3));
		for (byte[] b : new byte[][] { id, p.getCurve().getA().getEncoded(), p.getCurve().getB().getEncoded(),
				p.getG().getAffineXCoord().getEncoded(), p.getG().getAffineYCoord().getEncoded(), xy })
			d.update(b, 0, b.length);
		byte[] z = new byte[32];
		d.doFinal(z, 0);
		d.update(z, 0, 32);
		d.update(message, 0, message.length);
		d.doFinal(z, 0);
		return z;
	}

	protected static byte[] hex(String s) {
		return cn.torbenia.kits.Forms.hexStringToByte(s);
	}

	protected static List<Integer> list(Integer... values) {
		return Arrays.asList(values);
	}
}
