package work.mainjt;

import java.io.DataInputStream;

final class StreamedRecord {
	public short opcode;// readShort()
	public Packet body;

	/**
	 * Any read failure leaves opcode at 0, and body may be partly filled. The stream is closed
	 * only when the whole read succeeds.
	 */
	public StreamedRecord(DataInputStream stream) {
		try {
			this.opcode = stream.readShort();
			this.body = new Packet();
			this.body.readFrom(stream);
			stream.close();
		} catch (Exception e) {
			this.opcode = 0;
		}
	}
}
