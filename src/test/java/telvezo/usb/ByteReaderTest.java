/*
 * Checks that ByteReader stores ints low byte first, that peeks leave the position alone, and that
 * resetToMark returns to the mark after reads.
 */
package telvezo.usb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteReaderTest {
	@Test
	public void peeksKeepTheMarkResetReturnsTo() {
		ByteReader io = new ByteReader(4);
		io.writeInt(0x04030201);
		io.resetToMark();
		assertEquals(1, io.readByte());
		assertEquals(2, io.peekByte());
		assertEquals(0x0302, io.peekShort());
		io.resetToMark();
		assertEquals(1, io.readByte());
	}
}
