/*
 * A Value that holds a flag under type code 8 and is exposed to integer callers as 1 or 0.
 */
package app.util;

public final class BooleanValue extends Value {
	public boolean value = false;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	@Override
	public final int getType() {
		return 8;
	}

	@Override
	public final void setValue(int newValue) {
		// Only 0 and 1 change the flag; any other number leaves it as it was.
		if (newValue == 0) {
			this.value = false;
		} else if (newValue == 1) {
			this.value = true;
		}
	}

	@Override
	public final int intValue() {
		return value ? 1 : 0;
	}
}
