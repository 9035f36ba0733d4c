package work.mainjt;

import java.io.DataInputStream;

final class StreamedRecord {
	public short version;// readShort()
	public ConstantPool body;

	/**
	 * Any read failure leaves version at 0, and body may be partly filled. The stream is closed
	 * only when the whole read succeeds.
	 */
	public StreamedRecord(DataInputStream stream) {
		try {
			this.version = stream.readShort();
			this.body = new ConstantPool();
			this.body.readFrom(stream);
			stream.close();
		} catch (Exception e) {
			this.version = 0;
		}
	}
}
