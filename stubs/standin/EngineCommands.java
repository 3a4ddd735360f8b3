/*
 * STAND-IN HSM command group: the commands only the HardDefine engine sends (0x504, 0x830, 0x811, 0x301, 0x851, 0x817, 0x814, 0x877).
 */
package standin;

final class EngineCommands {

	private EngineCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
