/*
 * STAND-IN HSM command group: random numbers (also the heartbeat), device info, status and the
 * cluster-list exchange (0x0102, 0x0101, 0x0A0A, 0x0C0C).
 */
package standin;

import java.nio.charset.StandardCharsets;

final class BasicCommands {

	static final String NAME = "STAND-IN HSM";
	static final String SERIAL = "SI-0001";

	private BasicCommands() {
	}

	static void register(StandInHsm hsm) {
		// length, then that many random bytes with no length field
		hsm.on(0x0102, (req, rsp) -> rsp.bytes(hsm.random(req.i32())));
		// name, number and serial each with a 16-bit length, then versions, algorithms, features and the
		// LMK check value
		hsm.on(0x0101, (req, rsp) -> {
			byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
			byte[] serial = SERIAL.getBytes(StandardCharsets.US_ASCII);
			rsp.i16(name.length).bytes(name);
			rsp.i16(4).i32(hsm.getPort());
			rsp.i16(serial.length).bytes(serial);
			rsp.bytes(new byte[] { 1, 0, 0, 0 }).bytes(new byte[] { 1, 1, 0, 0 });
			rsp.bytes(new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF });
			rsp.bytes(new byte[] { 0, 0, 0x0F, (byte) 0xFF }).bytes(new byte[] { 0, 0, 0, 1 });
			rsp.bytes(Crypto.checkValue(7, hsm.lmk));
		});
		// fixed-width text: status 8, max links 4, links 4, cpu 6, ram 6, memory 16
		hsm.on(0x0A0A, (req, rsp) -> {
			Runtime rt = Runtime.getRuntime();
			long used = rt.totalMemory() - rt.freeMemory();
			rsp.text(String.format("%-8s%04d%04d%6d%6d%16d", "NORMAL", 50, hsm.openLinks.get(),
					rt.availableProcessors(), used * 100 / rt.maxMemory(), rt.maxMemory()));
		});
		// a member of a self-replicating cluster answers Ok with the link count it was given
		hsm.on(0x0C0C, (req, rsp) -> {
			if (!hsm.cluster)
				throw new StandInHsm.Status(StandInHsm.UNKNOWN_COMMAND);
			rsp.i32(req.i32());
		});
	}
}
