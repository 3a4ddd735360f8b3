/*
 * STAND-IN HSM command group: SM2 and ECC keys, signatures and encryption (0x208, 0x80A, 0x829, 0x303, 0x304, E5, E6, 0x812, 0x305, 0x831, 0x813, 0x207).
 */
package standin;

final class EccCommands {

	private EccCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
