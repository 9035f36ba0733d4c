/*
 * A Value that holds a short under type code 3; setValue keeps only the low 16 bits, so 40000
 * becomes -25536.
 */
package app.util;

public final class ShortValue extends Value {
	public short value = 0;

	public ShortValue(short value) {
		this.value = value;
	}

	@Override
	public final int getType() {
		return 3;
	}

	@Override
	public final void setValue(int newValue) {
		value = (short) newValue;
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
