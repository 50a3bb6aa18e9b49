/*
 * Stand-in for the ad service's settings, which is not rebuilt here: it names the placements only.
 */
package net.mivorio.dev694783.app739145;

public class AdConfig {
	public enum Placement {
		CONTENT
	}
}
