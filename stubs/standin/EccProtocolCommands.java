/*
 * STAND-IN HSM command group: SM2 PKCS#7, ECIES and key agreement (0x308, 0x309, 0x306, 0x307, 0x842, 0x942).
 */
package standin;

final class EccProtocolCommands {

	private EccProtocolCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
