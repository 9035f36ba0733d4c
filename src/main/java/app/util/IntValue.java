/*
 * A Value that holds a plain int under type code 4; setValue stores any number unchanged, and
 * toString prints it in decimal.
 */
package app.util;

public final class IntValue extends Value {
	public int value = 0;

	public IntValue(int value) {
		this.value = value;
	}

	@Override
	public final int getType() {
		return 4;
	}

	@Override
	public final void setValue(int newValue) {
		value = newValue;
	}

	@Override
	public final int intValue() {
		return value;
	}

	@Override
	public final String toString() {
		return String.valueOf(value);
	}
}
