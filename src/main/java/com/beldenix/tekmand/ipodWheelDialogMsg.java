/*
 * Builds the two-byte wheel message, event type 11 followed by the do_open flag, and writes
 * nothing when the stream is null.
 */
package com.beldenix.tekmand;

import java.io.DataOutputStream;
import java.io.IOException;

class ipodWheelDialogMsg{
	byte type;
	byte do_open;
	
	public ipodWheelDialogMsg(byte do_open)
	{
		type=RmtMsg.RMT_MSG_EVENT_WHEEL;
		this.do_open=do_open;

	}
	
	public void write(DataOutputStream dos) throws IOException
	{
		byte[] buf = new byte[2];
		
		buf[0]=type;
		buf[1]=do_open;
		if(dos != null)
			dos.write(buf);
	}
}
