/*
 * STAND-IN HSM command group: HardLib calls that GHSMAPI does not reach (0x215, 0x804, TR, TT, TS, TU, EI, 0x935, 0x103, 0x106, 0x859, 0x857, 0x802).
 */
package standin;

final class LibraryCommands {

	private LibraryCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
