/*
 * Reads a resource that holds a record count followed by records. Each record starts with its
 * length, integers use a variable-length signed encoding, and strings are length-prefixed UTF-8.
 * Callers call hasNext to move to the next record, then call readObject or readNextInt until
 * remaining, the record's unread byte count, reaches zero.
 */
package app.util;

import java.io.InputStream;

public final class ValueReader {
	private InputStream input;
	private int count;
	private int position;
	private int remaining;

	public ValueReader(String filename) {
		input = GameUtil.openRawResource(filename);
		try {
			count = readValue((byte) input.read());
			// Resetting after the count is read discards the size deduction that readValue made.
			remaining = 0;
			position = 0;
		} catch (Exception e) {
		}
	}

	// The two top bits of the first byte select how many further bytes follow.
	private int readValue(byte type) {
		int value = 0;

		int sizeBits = type & 0xc0;
		// Bit 5 is the sign of the six value bits: when set, they extend to a negative number, so
		// a lone 0x25 with size bits 0 gives -27.
		if ((type & 0x20) == 0) {
			value = type & 0x3f;
		} else {
			value = type | 0xffffffc0;
		}
		if (sizeBits == 0) {
			value = (byte) value;
		} else if (sizeBits == 64) {
			value <<= 8;
			try {
				value = (short) (value | (byte) input.read() & 0xff);
			} catch (Exception e) {
			}
		} else if (sizeBits == 128) {
			for (int i = 0; i < 3; i++)
				try {
					value <<= 8;
					value |= (byte) input.read() & 0xff;
				} catch (Exception e) {
					break;
				}
		} else {
			try {
				if (sizeBits == 192) {
					for (int i = 0; i < 4; i++) {
						value <<= 8;
						value |= (byte) input.read() & 0xff;
					}
				} else {
					value = 0;
				}
			} catch (Exception e) {
			}
		}
		// Deducts the size implied by the magnitude: 1 for -32..31, 2 for -8192..8191, 4 up to
		// about 2^29, else 5, so 100 counts 2.
		remaining -= value <= 31 && value >= -32 ? 1
				: value <= 8191 && value >= -8192 ? 2 : value <= 536870911
						&& value >= -536870912 ? 4 : value <= 2147483647
						&& value >= -2147483648 ? 5 : 0;
		return value;
	}

	public final boolean isClosed() {
		return input == null;
	}

	public final boolean hasNext() {
		if (position >= count) {
			return false;
		}
		if (remaining <= 0) {
			position++;
			try {
				// Java fixes the target before it calls readValue, so this assignment overwrites
				// that method's deduction and remaining becomes the record length just read.
				remaining = readValue((byte) input.read());
			} catch (Exception e) {
			}
		}
		return true;
	}

	public final Object readObject() {
		if (remaining <= 0)
			return null;
		Object o = null;
		try {
			byte b = (byte) input.read();
			if ((b & 0xc0) == 192) {
				// A type byte with both top bits set starts a string: its low six bits and the
				// next byte form the length, and that length plus 2 is deducted.
				short len = (short) ((b & 0x3f) << 8 | input.read());
				remaining -= len + 2;
				o = GameUtil.readUtf8(input, len);
			} else {
				o = new Integer(readValue(b));
			}
		} catch (Exception e) {
		}
		return o;
	}

	public final int readNextInt() {
		if (remaining <= 0)
			return -1;
		int value = 0;
		try {
			value = readValue((byte) input.read());
		} catch (Exception e) {
		}
		return value;
	}
}
