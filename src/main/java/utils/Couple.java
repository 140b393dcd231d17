/*
 * Pairs two values of independent types in public, mutable fields; both default to null.
 */
package utils;

public class Couple<T, U> {
	public T first;
	public U second;

	public Couple() {
		this(null, null);
	}

	public Couple(T t, U u) {
		first = t;
		second = u;
	}
}
