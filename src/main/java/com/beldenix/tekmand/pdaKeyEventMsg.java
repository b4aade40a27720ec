/*
 * Sends one character as a four-byte keydown message: type 1, the isChar flag set to 1, the key
 * byte, and a zero pad.
 */
package com.beldenix.tekmand;

import java.io.DataOutputStream;
import java.io.IOException;

class pdaKeyEventMsg{
	byte type;
	byte isChar;
	byte key;
	byte dummy;
	
	public pdaKeyEventMsg(byte key1)
	{
		type=RmtMsg.RMT_MSG_EVENT_KEYDOWN;
		isChar=1;
		key=key1;
		dummy=0;
	}
	
	public void write(DataOutputStream dos) throws IOException
	{
		byte[] buf = new byte[4];
		
		buf[0]=type;
		buf[1]=isChar;
		buf[2]=key;
		buf[3]=dummy;
		if(dos != null)
			dos.write(buf);
	}

}
