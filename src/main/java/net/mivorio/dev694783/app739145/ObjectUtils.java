/*
 * Compares two references; two nulls are equal, and null against a non-null value is unequal.
 */
package net.mivorio.dev694783.app739145;

/**
 * Null-safe comparison.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
