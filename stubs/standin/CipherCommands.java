/*
 * STAND-IN HSM command group: symmetric encryption of data (0x401, 0x402).
 */
package standin;

final class CipherCommands {

	private CipherCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
