/*
 * STAND-IN HSM command group: asymmetric key import, keys wrapped by asymmetric keys, key conversions (0x845, 0x844, 0x956, 0x958, 0x89C).
 */
package standin;

final class KeyTransferCommands {

	private KeyTransferCommands() {
	}

	static void register(StandInHsm hsm) {
	}
}
