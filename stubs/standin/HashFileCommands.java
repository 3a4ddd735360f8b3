/*
 * STAND-IN HSM command group: hash and device files (0x501-0x503, 0x507, 0x601-0x604).
 */
package standin;

final class HashFileCommands {

	private HashFileCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
