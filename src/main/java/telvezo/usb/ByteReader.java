/*
 * Wraps a fixed-size little-endian ByteBuffer as a cursor: callers hand toArray() to native code
 * to fill, then read its fields in sequence, or write them in sequence. The mark is set at
 * position 0, so resetToMark rewinds to the start. Reading or writing past capacity throws the
 * ByteBuffer underflow or overflow exception.
 */
package telvezo.usb;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ByteReader {

	private ByteBuffer buffer;

	ByteReader(int sz) {
		buffer = ByteBuffer.allocate(sz);
		((Buffer) buffer).mark();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	void resetToMark() {
		((Buffer) buffer).reset();
	}

	/**
	 * The backing array itself, so bytes written into it are what the read methods return.
	 */
	byte[] toArray() {
		return buffer.array();
	}

	int position() {
		return buffer.position();
	}

	int capacity() {
		return buffer.capacity();
	}

	byte readByte() {
		return buffer.get();
	}

	void writeByte(byte b) {
		buffer.put(b);
	}

	byte peekByte() {
		// The position is kept rather than marked, so the mark that resetToMark returns to stays.
		final int pos = buffer.position();
		final byte b = readByte();
		((Buffer) buffer).position(pos);
		return b;
	}

	short readShort() {
		return buffer.getShort();
	}

	void writeShort(short s) {
		buffer.putShort(s);
	}

	short peekShort() {
		final int pos = buffer.position();
		final short s = readShort();
		((Buffer) buffer).position(pos);
		return s;
	}

	int readInt() {
		return buffer.getInt();
	}

	void writeInt(int i) {
		buffer.putInt(i);
	}

	long readLong() {
		return buffer.getLong();
	}

	void writeLong(long l) {
		buffer.putLong(l);
	}

	long readNextLong() {
		return readLong();
	}

	void writeNextLong(long l) {
		writeLong(l);
	}

	void readBytes(byte[] bytes) {
		buffer.get(bytes);
	}

	void writeBytes(byte[] data) {
		buffer.put(data);
	}

	boolean readBoolean() {
		return readByte() != 0;
	}
	
	void writeBoolean(boolean b) {
		writeByte((byte) (b ? 1 : 0));
	}

}
