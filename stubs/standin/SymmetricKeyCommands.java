/*
 * STAND-IN HSM command group: symmetric keys: generate, store, import, find, list, delete, export (0x816, 0x833, 0x89A, 0x8A1, 0x807, 0x809, 0xC0D, 0x961, 0x808, 0x832).
 */
package standin;

final class SymmetricKeyCommands {

	private SymmetricKeyCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
