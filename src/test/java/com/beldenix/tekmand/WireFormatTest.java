/*
 * Checks RmtMsg's wire encoding with in-memory streams. It covers little-endian ints and shorts,
 * strings framed by a 4-byte length, chunked and truncated string reads, and the byte layout of
 * key, mouse, hard-button and wheel messages. written() captures what a message's write puts out,
 * and bytes() builds expected arrays from ints so values like 0xff need no casts.
 */
package com.beldenix.tekmand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class WireFormatTest {

	@Test
	public void numbersTravelLittleEndianAndReadBackWithTheirSign() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		RmtMsg.writeInt(out, 0x11223344);
		RmtMsg.writeInt(out, -2);
		RmtMsg.writeShort(out, (short) 0x8001);
		// 0x11223344 goes out lowest byte first, -2 as fe ff ff ff, and (short) 0x8001 as 01 80,
		// which reads back negative.
		assertArrayEquals(bytes(0x44, 0x33, 0x22, 0x11, 0xfe, 0xff, 0xff, 0xff, 0x01, 0x80), bytes.toByteArray());

		DataInputStream in = in(bytes.toByteArray());
		assertEquals(0x11223344, RmtMsg.readInt(in));
		assertEquals(-2, RmtMsg.readInt(in));
		assertEquals((short) 0x8001, RmtMsg.readShort(in));
	}

	@Test
	public void stringsAreFramedByTheirLength() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		RmtMsg.writeString(out, "abc");
		RmtMsg.writeString(out, "");
		RmtMsg.writeInt(out, 7);
		// An empty string is just a zero length. The 7 after it proves the reader consumed exactly
		// the framed bytes.
		assertArrayEquals(bytes(3, 0, 0, 0, 'a', 'b', 'c', 0, 0, 0, 0, 7, 0, 0, 0), bytes.toByteArray());

		DataInputStream in = in(bytes.toByteArray());
		assertEquals("abc", RmtMsg.readString(in));
		assertEquals("", RmtMsg.readString(in));
		assertEquals(7, RmtMsg.readInt(in));
	}

	@Test
	public void longStringsReadInChunksAndShortStreamsKeepWhatArrived() throws IOException {
		byte[] text = new byte[9000];
		Arrays.fill(text, (byte) 'x');
		// Only the last byte differs, so equality proves the 9000-byte read reached the end.
		text[8999] = 'y';
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RmtMsg.writeInt(new DataOutputStream(bytes), text.length);
		bytes.write(text);
		assertEquals(new String(text, "UTF-8"), RmtMsg.readString(in(bytes.toByteArray())));

		// A length of 5 with only 2 bytes left returns what arrived. A length of 0xffffffff reads
		// as -1 and throws.
		assertEquals("ab", RmtMsg.readString(in(bytes(5, 0, 0, 0, 'a', 'b'))));
		assertThrows(IOException.class, () -> RmtMsg.readString(in(bytes(0xff, 0xff, 0xff, 0xff))));
	}

	@Test
	public void eventMessagesHaveTheirByteLayouts() throws IOException {
		assertArrayEquals(bytes(1, 1, 'a', 0), written(new pdaKeyEventMsg((byte) 'a')::write));
		// Type 2, a zero byte, then mask 0x104, x 300 and y -2 as little-endian shorts.
		assertArrayEquals(bytes(2, 0, 0x04, 0x01, 0x2c, 0x01, 0xfe, 0xff),
				written(new pdaMouseEventMsg((short) 0x104, (short) 300, (short) -2)::write));
		// Type 3, long flag 1, RMT_HWBTN_COMMAND as the short c4 00, then four zero bytes.
		assertArrayEquals(bytes(3, 1, 0xc4, 0, 0, 0, 0, 0),
				written(new pdaHardBtnEventMsg(RmtMsg.RMT_HWBTN_COMMAND, (byte) 1)::write));
		assertArrayEquals(bytes(11, 1), written(new ipodWheelDialogMsg((byte) 1)::write));
		// before the session connects, the stream is null and a message goes nowhere
		new pdaKeyEventMsg((byte) 'a').write(null);
	}

	interface Message {
		void write(DataOutputStream out) throws IOException;
	}

	private static byte[] written(Message message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		message.write(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	private static DataInputStream in(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}
}
