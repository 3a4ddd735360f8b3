/*
 * STAND-IN HSM command group: RSA keys, signatures and encryption (0x818, 0x89B, 0x202, 0x801, 0x933, 0x819, 0x820, 0x894, 0x878, 0x879, 0x895, 0x201).
 */
package standin;

final class RsaCommands {

	private RsaCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
