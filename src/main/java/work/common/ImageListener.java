package work.common;

import work.widget.Element;

import java.io.DataInputStream;
import java.io.IOException;

public interface ImageListener {
	/**
	 * Stream read failures reach the caller as IOException.
	 */
	void readFrom(DataInputStream in) throws IOException;
	
	void onImageEvent(int eventId, Element element);
	
	void onRecord(String text, String secondText, int requestCode);
}
