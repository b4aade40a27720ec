/*
 * Packs a mouse event into eight bytes: type 2, a zero pad, then buttonMask, x and y as
 * little-endian shorts.
 */
package com.beldenix.tekmand;

import java.io.DataOutputStream;
import java.io.IOException;

class pdaMouseEventMsg{
	byte type;
	byte dummy;
	short buttonMask;
	short x;
	short y;
	
	public pdaMouseEventMsg(short buttonMask,short x,short y)
	{
		this.type=RmtMsg.RMT_MSG_EVENT_MOUSE;
		dummy=0;
		this.buttonMask=buttonMask;
		this.x=x;
		this.y=y;
	}



	public void write(DataOutputStream dos) throws IOException
	{
		byte[] buf = new byte[8];
		
		buf[0]=type;
		buf[1]=dummy;
		// Each short is split low byte first, e.g. x 300 (0x012C) gives 0x2C then 0x01.
		buf[2]=(byte)(buttonMask&0xFF);
		buf[3]=(byte)((buttonMask >>8)&0xFF);
		buf[4]=(byte)(x&0xFF);
		buf[5]=(byte)((x >>8)&0xFF);
		buf[6]=(byte)(y&0xFF);
		buf[7]=(byte)((y >>8)&0xFF);
		if(dos != null)
			dos.write(buf);
	}
}
