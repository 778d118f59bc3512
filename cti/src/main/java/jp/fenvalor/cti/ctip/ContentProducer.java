/*
 * Defines the reply packet stream: next advances, getType selects ADD, INSERT, ERROR or DATA, and
 * the getters and read expose that packet; connect returns the request side.
 */
package jp.fenvalor.cti.ctip;

import java.io.IOException;

import jp.fenvalor.cti.helpers.RequestConsumer;

public interface ContentProducer {
	byte ADD = 1;
	byte INSERT = 2;
	byte ERROR = 3;
	byte DATA = 4;

	byte ERROR_WARN = 1;
	byte ERROR_ERROR = 2;
	byte ERROR_FATAL = 3;
	
	RequestConsumer connect() throws IOException;
	
	boolean next() throws IOException;
	byte getType() throws IOException;
	int getId() throws IOException;
	int getAnchorId() throws IOException;
	long getProgress() throws IOException;
	byte getLevel() throws IOException;
	String getMessage() throws IOException;
	int read(byte[] buff, int off, int len) throws IOException;
}
