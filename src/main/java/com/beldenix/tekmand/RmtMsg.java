/*
 * Holds the numeric codes of the remote protocol and converts integers between Java's big-endian
 * stream order and the little-endian order on the wire. The write helpers byte-swap a value before
 * DataOutputStream writes it big-endian, so the bytes leave least significant first; the read
 * helpers swap again after reading, which restores the original value. Strings are framed as a
 * swapped int length followed by the raw bytes.
 */
package com.beldenix.tekmand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RmtMsg {
	static final short RMT_HWBTN_SWITCH = 0x00C3;
	static final short RMT_HWBTN_COMMAND = 0x00C4;
	static final short RMT_HWBTN_KEYPAD = 0x00C5;
	static final short RMT_HWBTN_SELECTVIEW = 0x00C1;
	
	
	static final int RMT_TOCLIENT_OPENKEYBOARD =2;
	static final int RMT_TOCLIENT_SENDSCREEN =3;
	static final int RMT_TOCLIENT_LOGINSUCC =4;
	static final int RMT_TOCLIENT_THROWOUT =6;
	static final int RMT_TOCLIENT_OPENDIALOG =10;
	
	static final int RMT_MSG_EVENT_KEYDOWN =1;
	static final int RMT_MSG_EVENT_MOUSE =2;
	static final int RMT_MSG_EVENT_HWBTN =3;
	static final int RMT_MSG_EVENT_KEYUP =20;
	static final int RMT_MSG_EVENT_LOGINSUCC =21;
	static final int RMT_MSG_EVENT_UNKNOWN =-1;
	static final int RMT_MSG_EVENT_ORIENT =10;
	static final int RMT_MSG_EVENT_WHEEL =11;
	
	
	static final short RMT_ENCODER_ADD =38;
	static final short RMT_ENCODER_PRESS =134;
	static final short RMT_ENCODER_SUB =40;
	static final short RMT_ENCODER_PRESS_ADD = 37;
	static final short RMT_ENCODER_PRESS_SUB =39;
	
	
	
	static final short RMT_TOUCH_BEGIN = 2;
	static final short RMT_TOUCH_MOVE = 1;
	static final short RMT_TOUCH_MOVE_SCROLL = 2048;
	static final short RMT_TOUCH_END =4;
	static final short RMT_TOUCH_HOLD =256;
	
	/**
	 * Reverses all four bytes, e.g. 0x11223344 becomes 0x44332211; the 0xff mask after each shift
	 * discards sign-extension bits when var is negative.
	 */
	public static int convertEndian(int var)
	{
	   return ((var>>24)&0x000000ff)|(((var>>16)&0x000000ff)<<8)|(((var>>8)&0x000000ff)<<16)|((var&0x000000ff)<<24);
	}
	
	/**
	 * Swaps the two bytes, e.g. 0x1234 becomes 0x3412; the mask drops the sign bits that var>>8
	 * copies in for negative values.
	 */
	public static short convertEndian(short var)
	{
	   return (short)(((var>>8)&0x000000ff)|(((var)&0x000000ff)<<8));
	}
	
	/**
	 * The length written is the char count, and writeBytes sends only the low byte of each char.
	 */
	public static void writeString(DataOutputStream dos,String str) throws IOException{
		
		int strlen = str.length();
		writeInt(dos,strlen);
		dos.writeBytes(str);
		
	}
	
	/**
	 * A negative length throws and zero returns "" without reading.
	 */
	public static String readString(DataInputStream dis) throws IOException{
		int strlen = readInt(dis);
		String utf;
		if(strlen < 0)
		{
			throw new IOException("Invalid string length: " + strlen);
		}
		if(strlen ==0)
        {
        	utf = "";
        }
        else		
		{
        	// the buffer grows with the bytes actually received
        	byte[] chunk = new byte[Math.min(strlen, 8192)];
        	ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        	// a single read may return fewer bytes than requested
        	int off = 0;
        	// With strlen 20000 this reads at most 8192, 8192, then 3616 bytes. If the stream ends
        	// early, the loop stops and only the bytes received are decoded as UTF-8.
        	while(off < strlen)
        	{
        		int n = dis.read(chunk, 0, Math.min(chunk.length, strlen - off));
        		if(n < 0)
        			break;
        		bos.write(chunk, 0, n);
        		off += n;
        	}
        	utf = new String(bos.toByteArray(),"UTF-8");
		}
		
		return utf;
		
	}
	public static void writeInt(DataOutputStream dos,int val) throws IOException{
		int reVal=convertEndian(val);
		dos.writeInt(reVal);	
	}
	
	public static int readInt(DataInputStream dis) throws IOException{
		int val=dis.readInt();
		val=convertEndian(val);
		return val;
		
	}
	
	public static void writeShort(DataOutputStream dos,short var) throws IOException{
		short reVal=convertEndian(var);
		dos.writeShort(reVal);	
	
	}
	
	public static short readShort(DataInputStream dis) throws IOException{
		short val=dis.readShort();
		val=convertEndian(val);
		return val;
		
	}
	
}
