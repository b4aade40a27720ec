/*
 * Finds remote hosts by listening for multicast announcements, lists them as "ip:name" strings,
 * and opens PicActivity for the host the user picks once a TCP login exchange succeeds. onResume
 * starts a background UDP thread that parses each datagram and posts new hosts to mHandler, which
 * adds them to the list on the UI thread. Hosts can also be typed in by hand. Tapping a row starts
 * a TCP test thread. When that login succeeds, it clears m_udpworking so the UDP loop stops before
 * the next activity opens. The shared m_arraylist holds only one entry per IP, and its entries are
 * the only place the IP is kept.
 */
package com.beldenix.tekmand;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * A class to implement ListActivity
 *
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends ListActivity
{
	private final static String TAG="ListAct";
	private final static String IP_UDP = "236.4.0.0";
	private final static int PORT_UDP = 29999;
	private final static int PORT_TEST = 7003;
	private final static int MESSAGE_LIST_UPDATE = 0;
	private final static int MESSAGE_UI_TOAST = 1;
	private final static int CMD_LOGIN = 1500;
	
	private ArrayAdapter<String> m_adapter;
	private List<String> m_arraylist;
	private Thread m_udpThread = null;
	private Thread m_tcpTestThread = null;
	private MulticastSocket m_udpSocket = null;
	private Socket m_tcptestSocket = null;
	private volatile int m_udpworking;
	
	/**
	 * Background threads never touch the adapter directly; they post messages here. Because this
	 * Handler is built while the activity is constructed, it runs them on the UI thread, where
	 * list updates and toasts must happen.
	 */
	public Handler mHandler = new Handler() 
    { 
        @Override 
        public void handleMessage(Message msg) 
        { 
            super.handleMessage(msg); 
            switch (msg.what) 
            { 
            case MESSAGE_LIST_UPDATE: 
            	updateArraylist((RemoteNode)msg.obj);
                break;
            case MESSAGE_UI_TOAST:
            	Toast toast = Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG);
            	toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        }
    };    

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The adapter wraps this same list, so adding to m_arraylist and calling
        // notifyDataSetChanged is all that is needed to refresh the ListView.
        m_arraylist = new CopyOnWriteArrayList<String>();
        m_adapter = new ArrayAdapter<String>(this, 
							                android.R.layout.simple_expandable_list_item_1,
							                m_arraylist);

        setListAdapter(m_adapter);
        setContentView(R.layout.listview);
        
        final EditText inputtext = (EditText)findViewById(R.id.edittext);
        Button btnadd = (Button)findViewById(R.id.additem);
        btnadd.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				String ip = inputtext.getText().toString().trim();
				if (ip.length() >= 8)
				{
					RemoteNode currNode = new RemoteNode();
					currNode.setIp(ip);
					currNode.setName("");
					updateArraylist(currNode);
					inputtext.setText("");
				}
			}
		});
    }
	
    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id)
    {
		super.onListItemClick(l, v, pos, id);
		// Only one login attempt runs at a time. The worker thread clears m_tcpTestThread in its
		// finally block, and further taps until then only show a toast.
		if (m_tcpTestThread == null)
		{
			m_tcpTestThread = new Thread(new TcpTestthread(pos));
			m_tcpTestThread.start();
		}
		else
		{
			Message msg = new Message();
			msg.what = MESSAGE_UI_TOAST;
			msg.obj = "Please wait...";
			mHandler.sendMessage(msg);
		}
    }
    
    class TcpTestthread implements Runnable
    {
    	private int m_pos;
    	public TcpTestthread(int pos)
		{
			m_pos = pos;
		}
    	
		public void run()
		{
			String ip = m_arraylist.get(m_pos);
			int index = ip.indexOf(':');
			ip = ip.substring(0, index);
			
			DataInputStream dataIn = null;
			DataOutputStream dataOut = null;
			try
			{
				m_tcptestSocket = new Socket();
				// The connect gives up after 5000 ms, and so does each read that gets no reply. The
				// exception's message is then shown as a toast by the catch block.
				m_tcptestSocket.connect(new InetSocketAddress(ip, PORT_TEST), 5000);
				m_tcptestSocket.setSoTimeout(5000);
				dataIn = new DataInputStream(m_tcptestSocket.getInputStream());
				dataOut = new DataOutputStream(m_tcptestSocket.getOutputStream());
				// The login sends the command and then this value. A successful reply is an empty
				// string followed by the same value echoed back; a non-empty reply is shown to the
				// user as a toast.
				int term = 0x12345678;
				RmtMsg.writeInt(dataOut, CMD_LOGIN);
				RmtMsg.writeInt(dataOut, term);
				String msgStr = RmtMsg.readString(dataIn);
				if (msgStr.equalsIgnoreCase(""))
				{
					int termin = RmtMsg.readInt(dataIn);
					if (termin != term)
					{
						Log.e(TAG, "wrong terminator!");
					}
					else
					{
						// Setting this to 0 makes the UDP thread's while loop end after its
						// current receive, before PicActivity takes over.
						m_udpworking = 0;
						Intent intent = new Intent(getApplicationContext(), PicActivity.class);
	    	   			Bundle bundle=new Bundle();
						bundle.putString("ip", ip);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
				else
				{
					Message msg = new Message();
					msg.what = MESSAGE_UI_TOAST;
					msg.obj = msgStr;
					mHandler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Message msg = new Message();
				msg.what = MESSAGE_UI_TOAST;
				msg.obj = e.getMessage();
				mHandler.sendMessage(msg);
			}
			finally
			{
				try
				{
					if (dataIn != null)
					{
						dataIn.close();
					}
					if (dataOut != null)
					{
						dataOut.close();
					}
					if (m_tcptestSocket != null)
					{
						m_tcptestSocket.close();
					}
					// Nulling both fields here, even after a failure, is what lets the next list
					// tap start a new attempt.
					m_tcptestSocket = null;
					m_tcpTestThread = null;
				} 
				catch (IOException e){}
			}
		}
    }
    
    class Udpthread implements Runnable
    {
		public void run()
		{
			//wait for multicast
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// Android discards multicast packets unless a MulticastLock is held, so it is taken
			// before joining the group and released only when the loop exits.
			WifiManager.MulticastLock multicastLock = wm.createMulticastLock("multicast.test");
			multicastLock.acquire();
				
			try
			{
				InetAddress group = InetAddress.getByName(IP_UDP);
				if (!group.isMulticastAddress())
				{
					throw new Exception("pls use multicast addr.");
				}
				
				m_udpSocket = new MulticastSocket(PORT_UDP);
				m_udpSocket.joinGroup(group);
				m_udpSocket.setLoopbackMode(true); // disables local loopback
			}
			catch (Exception e)
			{
				m_udpSocket = null;
				m_udpworking = 0;
				Message msg = new Message();
				msg.what = MESSAGE_UI_TOAST;
				msg.obj = e.getMessage();
				mHandler.sendMessage(msg);
			}
				
			if (m_udpSocket == null)
			{
				Log.e(TAG, "udpsocket is null");
			}
			// onDestroy nulls the field, so the loop keeps its own reference to the socket.
			MulticastSocket udpSocket = m_udpSocket;
			
			int failcnt = 0;
			// The loop runs while m_udpworking is 1; onPause is not handled, and only onDestroy, the
			// next onResume or a successful login sets it to 0.
			while (m_udpworking == 1)
			{
				// Each announcement from a host already listed bumps failcnt. After more than 10
				// of these in a row, the thread sleeps one second and resets the count, which
				// slows polling when only known hosts are announcing.
				if (failcnt > 10)
				{
					try
					{
						Thread.sleep(1000);
						failcnt = 0;
					}
					catch(InterruptedException e){}
				}
				
				byte[] buf = new byte[256];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try
				{
					udpSocket.receive(packet);
				}
				catch (IOException e)
				{
					Log.e(TAG, "udp recv error");
				}
					
				final byte[] bytes = packet.getData();
				byte pkt_flag;
				// Packets of 12 bytes or fewer get flag 0x1f, which stays non-zero after masking,
				// so they are skipped.
				if (packet.getLength() > 12){
					pkt_flag = bytes[12];
				}else{
					pkt_flag = 0x1f;
				}
				pkt_flag &= 0x1f;
				if (pkt_flag == 0)
				{
					final int NAME_SIZE = 30;
					// An accepted packet needs flag low bits 0, byte 55 at least 3, and byte 4
					// equal to 1. The name is then the 30 bytes starting at offset 57.
					if (bytes[12+43] >= 3)  //version control
					{
						if (bytes[4] == 1) //host type
						{
							String name = new String(packet.getData(), 12+45, NAME_SIZE);
							String ipString = packet.getAddress().toString();
							ipString = ipString.substring(1, ipString.length());
							
							boolean bDup = false;
							for (int i=0; i<m_arraylist.size(); i++)
							{
								String nodeStr = m_arraylist.get(i);
								if (nodeStr.startsWith(ipString+":"))
								{
									bDup = true;
									failcnt++;
									break;
								}
							}
							
							// The list is scanned again in updateArraylist on the UI thread, so an
							// entry added by hand in the meantime is still not duplicated.
							if(!bDup)
							{
								failcnt = 0;
								RemoteNode currNode = new RemoteNode();
								currNode.setIp(ipString);
								currNode.setName(name);
								Message msg = new Message();
								msg.what = MESSAGE_LIST_UPDATE;
								msg.obj = currNode;
								mHandler.sendMessage(msg);
							}
						}
					}
				}
			}
				
			if (udpSocket != null)
			{
				udpSocket.close();
			}

			m_udpSocket = null;
			multicastLock.release();
		}
	}
	
    @Override
    protected void onResume()
    {
    	super.onResume();
		// onResume can run many times. The old thread is stopped as in onDestroy and waited for,
		// then a fresh one is started, each binding its own MulticastSocket on PORT_UDP.
		if (m_udpThread != null)
		{
			m_udpworking = 0;
			MulticastSocket oldSocket = m_udpSocket;
			if (oldSocket != null)
			{
				oldSocket.close();
			}
			m_udpThread.interrupt();
			try
			{
				m_udpThread.join();
			}
			catch (InterruptedException e){}
			m_udpThread = null;
		}
		m_udpworking = 1;
		m_udpThread = new Thread(new Udpthread());
		m_udpThread.start();
    }
    
    private void updateArraylist(RemoteNode currNode)
    {
    	boolean bDup = false;
		for (int i=0; i<m_arraylist.size(); i++)
		{
			String nodeStr = m_arraylist.get(i);
			if (nodeStr.startsWith(currNode.getIp()+":"))
			{
				bDup = true;
				break;
			}
		}
		if(!bDup)
		{
			m_arraylist.add(currNode.getIp()+":"+currNode.getName());
			m_adapter.notifyDataSetChanged();
		}
    }
	
    @Override
	protected void onDestroy()
	{
		// Clearing the flag and closing the socket makes a blocked receive return, so the UDP loop
		// can notice the flag and exit.
		m_udpworking = 0;
		if (m_udpSocket != null)
		{
			m_udpSocket.close();
			m_udpSocket = null;
		}
		
		if (m_udpThread != null)
		{
			m_udpThread.interrupt();
			m_udpThread = null;
    	}
    	
		super.onDestroy();
    }
}
