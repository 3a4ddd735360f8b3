package example;

import java.util.ArrayList;
import java.util.List;

import cn.torbenia.hsm.GHSMAPI;
import cn.torbenia.hsm.Host;
import cn.torbenia.hsm.LogConfig;

/**
 * Connects to an HSM (or the stand-in) on 127.0.0.1 and the port given, and prints a random number, the
 * device info and the status.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8018;
		List<Host> hosts = new ArrayList<Host>();
		hosts.add(new Host("SJJ1507", 2, "127.0.0.1", port, 5));
		GHSMAPI api = GHSMAPI.getInstance(hosts, new LogConfig("OFF", null));
		System.out.println("genRandom(16):   " + api.genRandom(16));
		System.out.println("getDeviceInfo(): " + api.getDeviceInfo());
		System.out.println("getHSMstatus():  " + api.getHSMstatus());
		api.finalize();
	}
}
