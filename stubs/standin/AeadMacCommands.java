/*
 * STAND-IN HSM command group: GCM, CCM, KEK-protected data, MAC and HMAC (0x923-0x925, 0x871-0x875, 0x892, 0x403, 0x881, 0x8A2).
 */
package standin;

final class AeadMacCommands {

	private AeadMacCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
