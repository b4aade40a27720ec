/*
 * Packs a hardware-button event into eight bytes: type, long-press flag, the key as a
 * little-endian short, the center and down flags, then a little-endian repeat count.
 */
package com.beldenix.tekmand;

import java.io.DataOutputStream;
import java.io.IOException;

class pdaHardBtnEventMsg{
	
	byte type;
	short key;
	byte longpressed;
	byte centerpressed;
	byte down;
	short repeat_count;

	public pdaHardBtnEventMsg(short var_key,byte var_longpressed)
	{
		type=RmtMsg.RMT_MSG_EVENT_HWBTN;
		key= var_key;
		longpressed = var_longpressed;
		centerpressed=0;
		down =0;
		repeat_count=0;
		
	}
	
	public void write(DataOutputStream dos) throws IOException
	{
		byte[] buf = new byte[8];
		
		buf[0]=type;
		buf[1]=longpressed;
		

		// Low byte goes first, e.g. key 0x00C4 gives 0xC4 then 0x00.
		buf[2]=(byte)(key&0xFF);
		buf[3]=(byte)((key >>8)&0xFF);
		buf[4]=centerpressed;
		buf[5]=down;
		
		buf[6]=(byte)(repeat_count&0xFF);
		buf[7]=(byte)((repeat_count >>8)&0xFF);
		
		if(dos != null)
			dos.write(buf);
	}
}
