/*
 * Builds one outgoing packet in memory. beginPacket clears the buffer and writes a 16-bit command.
 * Each write then appends a one-byte type tag (2, 3, 4 or 6) and a big-endian value; strings are
 * written as a 16-bit byte count plus their UTF-8 bytes. getData returns the bytes collected so
 * far.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ValueWriter {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream writer = new DataOutputStream(buffer);

	public final void beginPacket(int command) {
		try {
			buffer.reset();
			writer.writeShort(command);
		} catch (IOException ioexception) {
		}
	}

	public final void writeValue(Value value) {
		// Type 5 is written as a four-byte int, like type 4; other types, such as BooleanValue's
		// 8, append nothing.
		switch (value.getType()) {
		case 2:
			writeByteValue(value.intValue());
			break;
		case 3:
			writeShortValue(value.intValue());
			break;
		case 4:
		case 5:
			writeIntValue(value.intValue());
			break;
		case 6:
			writeString(value.toString());
			break;
		}
	}

	public final void writeString(String str) {
		try {
			byte[] data = str.getBytes("UTF-8");
			writer.writeByte(6);
			writer.writeShort(data.length);
			writer.write(data, 0, data.length);
		} catch (IOException ioexception) {
		}
	}

	public final byte[] getData() {
		return buffer.toByteArray();
	}

	public final void writeByteValue(int value) {
		try {
			writer.writeByte(2);
			writer.writeByte(value);
		} catch (IOException ioexception) {
		}
	}

	public final void writeShortValue(int value) {
		try {
			writer.writeByte(3);
			writer.writeShort(value);
		} catch (IOException ioexception) {
		}
	}

	public final void writeIntValue(int value) {
		try {
			writer.writeByte(4);
			writer.writeInt(value);
		} catch (IOException ioexception) {
		}
	}
}
