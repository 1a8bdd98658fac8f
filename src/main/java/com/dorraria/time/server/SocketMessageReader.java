package com.dorraria.time.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.util.Iterator;
import java.util.Vector;

/**
	Manages buffers for reading client socket messages. The client
	messages end with a CTRL-Z character.
*/
class SocketMessageReader {

	// Buffers holding the message read so far
	private Vector buffers = new Vector();

	// Constructor: creates the first buffer
	protected SocketMessageReader() {
		ByteBuffer buffer = ByteBuffer.allocate(8192);
		buffers.add(buffer);
	}

	// Reads channel to create one or more ByteBuffers and returns boolean flag
	// to determine whether entire message has been read
	protected boolean readChannel(SocketChannel socketChannel)
			throws IOException {
		int bytesRead;

		// Use the last buffer for reading
		ByteBuffer buffer = (ByteBuffer)buffers.get(buffers.size() - 1);
		if (buffer.remaining() == 0) {
		
			// Initialize new buffer if last one is full
			buffer = ByteBuffer.allocate(8192);
			buffers.add(buffer);
		}

		try {
		
			// Read from channel
			bytesRead = socketChannel.read(buffer);

			// Close channel and return if the client closed it
			if (bytesRead < 0) {
				socketChannel.close();
				return false;
			}
		}
		catch (IOException e) {
			// In case of socket error, close channel
			socketChannel.close();
			return false;
		}

		// Extract message information if CTRL-Z is present and move
		// input pointer back one position if found
		if (buffer.position() > 0 &&
				buffer.get(buffer.position() - 1) == 0x1a) {
			buffer.position(buffer.position() -1);
			return true;
		}

		return false;
	}

	// Prepares buffers for reading and retrieves message line without
	// CTRL-Z character. Note that this process causes data
	// access to be rewound as flip() is called on the buffers
	protected String readText(ConnectionWorker worker)
			throws CharacterCodingException {
		StringBuffer stringBuffer = new StringBuffer(
			(buffers.size() * 8192));
		Iterator bufferIterator = buffers.iterator();
		while (bufferIterator.hasNext()) {
			ByteBuffer buffer = (ByteBuffer)bufferIterator.next();
			buffer.flip();
			stringBuffer.append(worker.decode(buffer));
		}

		return stringBuffer.toString();
	}
}
