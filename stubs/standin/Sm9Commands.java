/*
 * STAND-IN HSM command group: SM9 (the M* text commands), computed with a plain SM3/SM4 substitute.
 */
package standin;

final class Sm9Commands {

	private Sm9Commands() {
	}

	static void register(StandInHsm hsm) {
	}
}
