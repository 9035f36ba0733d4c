/*
 * Contract for a listener that restores its state from a data stream, reacts to element events
 * identified by id, and receives text input.
 */
package work.common;

import work.widget.Element;

import java.io.DataInputStream;
import java.io.IOException;

public interface EventListener {
	void readFrom(DataInputStream in) throws IOException;
	
	void onElementEvent(int eventId, Element element);
	
	void onTextInput(String text, String secondText, int inputType);
}
