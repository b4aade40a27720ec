/*
 * Shows a live picture of a remote screen received over TCP and sends the user's touches, key
 * presses and button taps back to it. onCreate picks landscape or portrait from the screen-size
 * class and wires up the buttons and text box. It then starts a HandlerThread for outgoing writes
 * and a Tcpthread that connects, performs a handshake and then loops reading messages. Incoming
 * screen updates are run-length decoded into an int pixel array and drawn onto one Bitmap shown by
 * the ImageView. Other incoming messages set fields (loginstatus, forceSelect, s_scroll, s_wheel)
 * that the touch and click handlers read. Every send_* method posts a write to the send thread
 * through the shared dos stream, which is set only while the connection is open.
 */
package com.beldenix.tekmand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class PicActivity extends Activity  implements View.OnClickListener, View.OnTouchListener {
	private final static String TAG = "PicAct";
	private static final int PORT_SEND = 7001;

	/**
	 * Added to the display height sent in the handshake; at 0 it leaves that height unchanged.
	 */
	private final int m_statusBarHeight = 0;
	/**
	 * Both bar heights are in dp: the title height becomes the image's top margin, and both are
	 * sent to the remote side, as px on normal screens and as dp on extreme-large ones.
	 */
	private int m_titleH = 40;
	private int m_bottomH = 40;
	
	private Thread m_tcpThread = null;
	private volatile Socket m_tcpSocket = null;
	private DataOutputStream dos = null;
	private HandlerThread m_sendThread = null;
	private Handler m_sendHandler = null;
	private boolean loginstatus = false;
	/**
	 * wheelstatus toggles between 0 and 1 and indexes s_wheel; scrollselect is 1 for scroll mode
	 * and 0 for select mode, and indexes s_scroll.
	 */
	byte wheelstatus = 0, scrollselect = 1;
	String[] s_scroll, s_wheel;
	/**
	 * touchscroll holds one of the T_* gesture states; longclick is set to 1 by the long-click
	 * listener and cleared on each down and up; oldy is the last y that produced a scroll step.
	 */
	int touchscroll = 0, longclick = 0, oldy = 0;
	/**
	 * Set from RMT_TOCLIENT_OPENDIALOG; while it is 1, drags in scroll mode are sent as touch
	 * moves instead of encoder steps.
	 */
	int forceSelect = 0;
	boolean tablet = false;
	/**
	 * Set by the connection thread during the handshake; when true, touch coordinates and screen
	 * sizes are exchanged in dp rather than px.
	 */
	boolean m_bExtremeLarge = false;
	
	/**
	 * Gesture states: no finger down, finger down but not yet classified, drag sent as encoder
	 * steps, and drag sent as touch moves.
	 */
	private static final int T_NONE = 0;
	private static final int T_BEGIN = 1;
	private static final int T_SCROLL = 2;
	private static final int T_SELECT = 3;
	
	/**
	 * Lets only one "Remote Disabled" alert be queued; it is set back to true when that alert's OK
	 * is pressed.
	 */
	boolean m_bHandleThrow = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The orientation and the default mode are chosen before super.onCreate: landscape with
		// select mode on large screens, portrait with scroll mode otherwise.
		tablet = isTablet();
		if(tablet) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        scrollselect = 0;	// embedded mouse
		}
		else {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        scrollselect = 1;	// scroll
		}
		
		super.onCreate(savedInstanceState);
		
		// The no-title feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main_activity);
		
		Intent intent = getIntent();
		// The host address from the launching Intent is both the title text and the address
		// Tcpthread connects to.
		String ip = intent.getExtras().getString("ip");
		
		TextView titleTV = (TextView) findViewById(R.id.textView1);
		titleTV.setText(ip);
		titleTV.getPaint().setFakeBoldText(true);

		Button scrollbtn = (Button) findViewById(R.id.scrollbtn);
		scrollbtn.setText(scrollselect == 0 ? "Select" : "Scroll");
		scrollbtn.setOnClickListener(this);
		
		Button wheelbtn = (Button) findViewById(R.id.wheelbtn);
		wheelbtn.setText("Wheels");
		wheelbtn.setOnClickListener(this);

		Button keypadbtn = (Button) findViewById(R.id.keypadbtn);
		if(tablet) {
			keypadbtn.setText("KeyPad");
			keypadbtn.setOnClickListener(this);
		}
		else {
	        keypadbtn.setVisibility(View.GONE);
		}
		
		// Events are written on their own thread: Android refuses network use on the UI thread.
		m_sendThread = new HandlerThread("send");
		m_sendThread.start();
		m_sendHandler = new Handler(m_sendThread.getLooper());

		EditText myEditText = (EditText) findViewById(R.id.keyboard);
		myEditText.addTextChangedListener(new TextWatcher() {
	           @Override
	           public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	           }

	           @Override
	           public void onTextChanged(CharSequence s, int start, int before, int count) {
	               // One inserted character is sent as its low 8 bits, so 'a' (0x61) goes out as
	               // 0x61. A change that inserts nothing, such as a deletion, is sent as key code
	               // 8, and a change inserting several characters at once sends nothing.
	               if(count == 1) {
	            	   byte c = (byte)s.charAt(start);
	            	   send_keymsg(c);
	               }
	               else if(count==0) {
	            	   send_keymsg((byte)8);
	               }
	           }

	           @Override
	           public void afterTextChanged(Editable s) {
	           }
	       });
		
		myEditText.setOnKeyListener(new View.OnKeyListener() {
			   @Override
			   public boolean onKey(View v, int keyCode, KeyEvent event)
			   {
			      // Only key releases are handled. Back asks for confirmation and consumes the
			      // key, while Menu sends select-view (phones only, once logged in) and still
			      // returns false.
			      if (event.getAction() == KeyEvent.ACTION_UP)
			      {
			         switch (keyCode)
			         {
			            case KeyEvent.KEYCODE_BACK:
			            	showExitAlert();
			        		
			               return true;
			            case KeyEvent.KEYCODE_MENU:
			            	if(loginstatus && tablet==false)
			            		send_btnmsg(RmtMsg.RMT_HWBTN_SELECTVIEW, (byte)0);
							break;
			         }   
			      }      
			      return false;
			   }
			});
		
		// On tablets the four phone-only command buttons are hidden, but the keyboard button stays
		// active.
		if(tablet) {
			findViewById(R.id.btn_menu).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_cmd12).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_command).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_keyboard).setOnClickListener(this);
		}
		else {
			findViewById(R.id.btn_menu).setOnClickListener(this);
			findViewById(R.id.btn_cmd12).setOnClickListener(this);
			findViewById(R.id.btn_keyboard).setOnClickListener(this);
			findViewById(R.id.btn_command).setOnClickListener(this);
			findViewById(R.id.btn_next).setOnClickListener(this);
		}

		ImageView image = (ImageView) findViewById(R.id.image);
	    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // The top margin equals the title height in px, so row 0 of the picture sits just below
	    // the title bar; the handshake reports the same height.
	    para.topMargin = dip2px(m_titleH);
	    image.setLayoutParams(para);
	    
	    // A long press only raises a flag; the following ACTION_UP turns it into a HOLD|END touch
	    // message.
	    image.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				longclick = 1;
				return true;
			}
	    });
	    
	    image.setOnTouchListener(this);
		
		// The connection thread is started last because it looks up the ImageView and the keyboard
		// field, which exist only after setContentView.
		m_tcpThread = new Thread(new Tcpthread(ip));
		m_tcpThread.start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		short x, y;
		// Coordinates are relative to the ImageView. On extreme-large screens they are converted
		// to dp to match the dp-sized frame; for example, at density 2 an x of 300px becomes 150.
		// Both values are truncated to short.
		if(!m_bExtremeLarge) {
			x = (short)event.getX();
			y = (short)event.getY();
		}
		else {
			x = (short)px2dip(event.getX());
			y = (short)px2dip(event.getY());
		}
		 switch (event.getAction()) {
		 case MotionEvent.ACTION_DOWN:
			 oldy = y;
			 touchscroll = T_BEGIN;
			 longclick = 0;
			 break;
		 case MotionEvent.ACTION_UP:
			 // A tap with no qualifying move is still BEGIN on release, so BEGIN is sent first and
			 // END follows, giving the remote side a complete pair. After a long press HOLD|END is
			 // sent instead, and a scroll gesture ends with no END at all.
			 if(touchscroll == T_BEGIN) {
				 send_mousemsg(RmtMsg.RMT_TOUCH_BEGIN, x, y); 
			 }
			 if(longclick == 1) {
				 send_mousemsg((short)(RmtMsg.RMT_TOUCH_HOLD | RmtMsg.RMT_TOUCH_END), x, y);
			 }
			 else if(touchscroll != T_SCROLL) 
				 send_mousemsg(RmtMsg.RMT_TOUCH_END, x, y);
			 longclick = 0;
			 touchscroll = T_NONE;
			 break;
			 
		 case MotionEvent.ACTION_MOVE:
			 if(longclick == 1)	// move after long pressed
			 {
			 }
			 else {
				// In scroll mode, each move of more than 1px vertically sends one encoder step.
				// For example, with oldy=100, y=104 sends SUB and sets oldy to 104; y=103 then
				// differs by 1, so nothing is sent and oldy stays put. The first step of a gesture
				// is preceded by one MOVE_SCROLL carrying the position.
				if(scrollselect==1 && forceSelect == 0 && Math.abs(y-oldy)>1) {
					if(touchscroll != T_SCROLL) {
						 send_mousemsg(RmtMsg.RMT_TOUCH_MOVE_SCROLL, x, y);
						 touchscroll = T_SCROLL;
					}
					if(y>oldy) {
						send_btnmsg(RmtMsg.RMT_ENCODER_SUB, (byte)0);
					}
					else {
						send_btnmsg(RmtMsg.RMT_ENCODER_ADD, (byte)0);
					}
					oldy = y;
				}
				else if(scrollselect==0 || (forceSelect==1 && touchscroll != T_NONE)) {
					if(touchscroll == T_BEGIN) {	// only 1st time
						touchscroll = T_SELECT;
						send_mousemsg(RmtMsg.RMT_TOUCH_BEGIN, x, y);
					}	
					else if(touchscroll == T_SELECT) {
						send_mousemsg(RmtMsg.RMT_TOUCH_MOVE, x, y);
					}
				}
			 }
			break;
		 }
		// The result of Activity.onTouchEvent is returned. When it is false the ImageView's own
		// handling still runs, and that handling is what lets the long-click listener fire.
		return super.onTouchEvent(event);
	}
	/**
	 * Owns the connection: run() sends the handshake, reads the reply, then loops over incoming
	 * messages until a read or decode throws.
	 */
	class Tcpthread implements Runnable{
		private String m_ip;
		
		public Tcpthread(String ip) {
			m_ip = ip;
		}
		
		@Override
		public void run() {
			DataInputStream dis = null;
			try {
				m_tcpSocket = new Socket(m_ip, PORT_SEND);
				// The blocking connect is not stopped by an interrupt from onDestroy, so the flag
				// is checked once connect returns, and the catch/finally below close the socket.
				if(Thread.currentThread().isInterrupted())	// onDestroy ran while connecting
					throw new IOException("activity destroyed");
				dis = new DataInputStream(m_tcpSocket.getInputStream());	// incoming data channel
				dos = new DataOutputStream(m_tcpSocket.getOutputStream());	// outcoming data channel
				
				// The remote side must read the handshake in exactly this order: signature,
				// orientation flag, bottom and title heights, 2, the two screen sizes, device id,
				// model, brand, product, release, density dpi, 0, version text and a double.
				String sig = "beldenix";
				RmtMsg.writeString(dos, sig);
				RmtMsg.writeInt(dos, tablet?1:0);	// landscape or portrait

				Display display = getWindowManager().getDefaultDisplay(); 
		        int scr_w = display.getWidth();
		        int scr_h = display.getHeight() + m_statusBarHeight;
		        
		        if(tablet) {		// landscape
		        	// In landscape the height is compared with 1440 and the width with 900; in
		        	// portrait the other way round. For example, a 1080x1920 portrait screen is
		        	// extreme-large because its height of 1920 exceeds 900.
		        	m_bExtremeLarge = scr_h > 1440 || scr_w > 900;
		        }
		        else {
		        	m_bExtremeLarge = scr_w > 1440 || scr_h > 900;
		        }
		        
		        // For example, at density 3 a normal screen sends a bottom height of 120px, while
		        // an extreme-large screen sends 40.
		        RmtMsg.writeInt(dos, m_bExtremeLarge?m_bottomH:dip2px(m_bottomH));	// bottom menu height
		        RmtMsg.writeInt(dos, m_bExtremeLarge?m_titleH:dip2px(m_titleH));	// title height
		        RmtMsg.writeInt(dos, 2);

		        // Height is sent before width in landscape and after it in portrait.
		        if(tablet) {	// if landscape, swap, or portrait, normal order
			        if(m_bExtremeLarge) {
			        	RmtMsg.writeInt(dos, px2dip(scr_h));	
			        	RmtMsg.writeInt(dos, px2dip(scr_w));
			        }
			        else {
			        	RmtMsg.writeInt(dos, scr_h);	
			        	RmtMsg.writeInt(dos, scr_w);
			        }
		        }
		        else {
			        if(m_bExtremeLarge) {
			        	RmtMsg.writeInt(dos, px2dip(scr_w));	
			        	RmtMsg.writeInt(dos, px2dip(scr_h));
			        }
			        else {
			        	RmtMsg.writeInt(dos, scr_w);	
			        	RmtMsg.writeInt(dos, scr_h);
			        }
		        }
		        
		        String deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		        
		        RmtMsg.writeString(dos, deviceid);
		        RmtMsg.writeString(dos, Build.MODEL);
		        RmtMsg.writeString(dos, Build.BRAND);
		        RmtMsg.writeString(dos, Build.PRODUCT);		// product
		        RmtMsg.writeString(dos, Build.VERSION.RELEASE);
		        
		        RmtMsg.writeInt(dos, getApplicationContext().getResources().getDisplayMetrics().densityDpi);
		        RmtMsg.writeInt(dos, 0);
		        RmtMsg.writeString(dos, "android 1.0");
		        dos.writeDouble(0.0);

		        // The reply holds three ignored ints, the remote width and height, two scroll
		        // labels, two wheel labels, then an ignored int and double.
		        RmtMsg.readInt(dis);
		        RmtMsg.readInt(dis);
		        RmtMsg.readInt(dis);
		        
		        int res_h = RmtMsg.readInt(dis);	// remote screen width
		        int res_v = RmtMsg.readInt(dis);	// remote screen height

		        int i, j = 0, k = 0, imageSize;
		        // onClick indexes these label arrays by scrollselect and wheelstatus, and it does
		        // so only after login, which arrives later in the message loop.
		        s_scroll = new String[2];
		        for(i=0;i<2;i++)
		        	s_scroll[i] = RmtMsg.readString(dis);

		        s_wheel = new String[2];
		        for(i=0;i<2;i++)
		        	s_wheel[i] = RmtMsg.readString(dis);
		        
		        RmtMsg.readInt(dis);
		        dis.readDouble();
		        
		        short img_x, img_y, img_w, img_h = 0;
		        int rect_num;
		        short im_x[], im_y[], im_w[];
		        int im_size[];
		        
		        // buf starts at 500000 bytes and grows to the largest rectangle payload seen so
		        // far. color holds one full local screen, e.g. 2,073,600 ints for 1080x1920.
		        int maxBufSize = 500000;
		        int maxPixel = scr_w * scr_h;
		        byte[] buf = new byte[maxBufSize];
		        int[] color = new int[maxPixel];	// image color

		        final ImageView image = (ImageView) findViewById(R.id.image); 
		        // The bitmap is sized to the remote screen, scaled from dp to px on extreme-large
		        // screens. It is handed to the ImageView through post because views must be
		        // changed on the UI thread.
		        final Bitmap bitmap = m_bExtremeLarge?Bitmap.createBitmap(dip2px(res_h), dip2px(res_v), Bitmap.Config.ARGB_8888):Bitmap.createBitmap(res_h, res_v, Bitmap.Config.ARGB_8888); 	// width, height
		        final Canvas canvas = new Canvas(bitmap); 
		        
		        image.post(new Runnable() { 
		            @Override 
		            public void run() { 
		       	    	image.setImageBitmap(bitmap);
		            } 
		        });		        
		        
	            while(true)	{
	            	// Each message starts with a type byte; a type matching no case reads nothing
	            	// further.
	            	byte key = dis.readByte();
	            	switch(key) {
	            	case RmtMsg.RMT_TOCLIENT_LOGINSUCC:
	            		loginstatus = true;
	            		// After login success, one byte and a 64-byte name block are read and
	            		// discarded.
	            		dis.readByte();
	            		byte[] namebuf=new byte[64];
	            		dis.readFully(namebuf);
	            		break;
	            	case RmtMsg.RMT_TOCLIENT_OPENKEYBOARD:
	            		byte keyboard = dis.readByte();
	            		if(keyboard==1) {
	            			EditText myEditText = (EditText) findViewById(R.id.keyboard);
	            			myEditText.post(new Runnable() { 
	    		                @Override 
	    		                public void run() {
	    		                	showKeyboard();
	    		                } 
	    		            });		        
	            		}
	            		break;
	            	case RmtMsg.RMT_TOCLIENT_OPENDIALOG:
	            		byte force = dis.readByte();
	            		if(force==1)
	            			forceSelect = 1;
	            		else
	            			forceSelect = 0;
	            		break;
	            	// The alert is passed to mHandler so that the dialog is built on the UI
	            	// thread.
	            	case RmtMsg.RMT_TOCLIENT_THROWOUT:	// remote disabled
	            		if(m_bHandleThrow) {
	            			m_bHandleThrow = false;
	            			Message msg = new Message();
	            			msg.what = MESSAGE_UI_ALERT;
	            			msg.obj = "Remote Disabled";
	            			mHandler.sendMessage(msg);	
	            		}
	            		break;
	            	// After one skipped byte and a short count come all rectangle headers (y
	            	// before x, then width and payload size), then every payload in the same
	            	// order.
	            	case RmtMsg.RMT_TOCLIENT_SENDSCREEN:
	            		dis.readByte();
	            		rect_num = RmtMsg.readShort(dis);
	            		im_x = new short[rect_num];
	            		im_y = new short[rect_num];
	            		im_w = new short[rect_num];
	            		im_size = new int[rect_num];
	            		
	            		for(k=0;k<rect_num;k++) {
	            			im_y[k] = RmtMsg.readShort(dis);
	            			im_x[k] = RmtMsg.readShort(dis);
	            			im_w[k] = RmtMsg.readShort(dis);
	            			im_size[k] = RmtMsg.readInt(dis);
	            		}
	            		
	            		k = 0;
	            		while(k < rect_num) {
	            			img_x = im_x[k];
	            			img_y = im_y[k];
	            			img_w = im_w[k];
	            			imageSize = im_size[k];
		            		// An empty rectangle has no payload to read, so it is skipped without
		            		// touching the stream.
		            		if(img_w ==0 || imageSize == 0) {
		            			k++;
		            			continue;
		            		}
		            		// The cap allows one 5-byte run per local pixel, e.g. 10,368,000 bytes
		            		// for 1080x1920. A negative or larger size ends the connection through
		            		// the outer catch.
		            		if(imageSize < 0 || imageSize > maxPixel * 5) {
		            			throw new IOException("invalid image size: " + imageSize);
		            		}
		            		if(imageSize>maxBufSize) {
		            			maxBufSize = imageSize;
		            			buf = new byte[maxBufSize];
		            		}
		            		
		            		dis.readFully(buf, 0, imageSize);	// bitmap data;
		            		// run-length data: each run is R, G, B, then a 16-bit little-endian pixel count
		            		j = 0;	int color_len = 0;
		            		int temp_len, color_pixel;
		            		// For example, the bytes 0A 14 1E 03 01 give a count of 0x0103 = 259
		            		// pixels of colour 0xFF0A141E. Decoding stops at a run that would
		            		// overflow color, and fewer than 5 trailing bytes are ignored.
		            		while(j + 5 <= imageSize) {
			            		temp_len = (buf[j+4]&0xff)<<8|(buf[j+3]&0xff);
			            		
			            		if(color_len + temp_len > maxPixel) {
			            			Log.e(TAG, "pixel exceed!");
			            			break;
			            		}
			            		
			            		color_pixel = (buf[j]&0xff)<<16|
			            				(buf[j+1]&0xff)<<8|
			            				(buf[j+2]&0xff)|0xff000000;
			            		
				            	for(int n=0;n<temp_len;n++)
				            		color[color_len+n] = color_pixel;
			            		j+=5;
			            		color_len += temp_len;
		            		}
		            		// decoding finished
		            		img_h = (short) (color_len / img_w);
		            		
		            		try {
		    	            	// Normal screens copy the pixels straight to the remote
		    	            	// coordinates with stride img_w. Extreme-large screens wrap them
		    	            	// in a temporary bitmap and scale the whole of it into a rectangle
		    	            	// converted from dp to px; src is passed as the destination there.
		    	            	if(!m_bExtremeLarge) {	// small screen not stretched.
				            		canvas.drawBitmap(color, 0, img_w, img_x, img_y, img_w, img_h, false, null);
		    	            	}
		    	            	else {
		    	            		Bitmap bitmap_orig = Bitmap.createBitmap(color, img_w, img_h, Bitmap.Config.ARGB_8888);
		    	            		Rect src = new Rect(dip2px(img_x), dip2px(img_y), dip2px(img_x+img_w), dip2px(img_y+img_h));
				            		canvas.drawBitmap(bitmap_orig, null, src, null);
		    	            	}
			            		// Schedules a redraw from this background thread.
			            		image.postInvalidateDelayed(0);
		            		} catch(Exception e) {
		            			e.printStackTrace();
		            			k++;
		            			continue;
		            		}
		            		k++;
	            		}	// rectangle loop
	            		break;
	            	}
	            }
			} catch(Exception e) {
        		// Any exception, including end of stream, closes the activity; the finally block
        		// then closes both streams and resets dos and m_tcpSocket.
        		PicActivity.this.finish();
        		e.printStackTrace();

			} finally{
				try
				{
					if(dis!=null)
						dis.close();
					if( dos!=null )
						dos.close();
					dos=null;
					if( m_tcpSocket!=null )
						m_tcpSocket.close();
					m_tcpSocket=null;
				}
				catch(IOException e) { }
			}
			
		}
		
	}
	
	/**
	 * Created along with the activity, so handleMessage runs on that thread's looper, which lets
	 * it show dialogs.
	 */
	public Handler mHandler = new Handler(){ 
		public void handleMessage(Message msg) { 
			super.handleMessage(msg); 
			switch (msg.what) {
            case MESSAGE_UI_ALERT:
            	showExitAlert2((String)msg.obj);
            	break;
		}
        }
    };
	private static final int MESSAGE_UI_ALERT = 0x1;
	/**
	 * The field must have focus before showSoftInput can attach the keyboard to it.
	 */
	private void showKeyboard() {
		EditText myEditText = (EditText) findViewById(R.id.keyboard);
		myEditText.requestFocus();

		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(myEditText, 0);
	}
	/**
	 * Has only an OK button; pressing it closes the activity and allows a later disable message to
	 * queue a new alert.
	 */
	private void showExitAlert2(CharSequence msg) {
		AlertDialog dlg = new AlertDialog.Builder(this)
         .setTitle("Exit")
         .setMessage(msg)
         .setIcon(R.drawable.ic_launcher)
         .setPositiveButton("OK", 
                              new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dlg, int whichButton){
                                	   PicActivity.this.finish();
                                	   m_bHandleThrow = true;
                                   }
         })
         .create();
		dlg.show();
	}
	private void showExitAlert() {
		AlertDialog dlg = new AlertDialog.Builder(this)
         .setTitle("Exit")
         .setMessage("Exit the connection?")
         .setIcon(R.drawable.ic_launcher)
         .setPositiveButton("OK", 
                              new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dlg, int whichButton){
                                	   PicActivity.this.finish();
                                   }
         })
         .setNegativeButton("Cancel", 
                              new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dlg, int whichButton){
                                   }
         })
         .create();
		dlg.show();
	}

	/**
	 * Large and extra-large screen-size classes both count as tablets.
	 */
	private boolean isTablet() {			
		boolean xlarge = ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE); 
		boolean large = ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE); 
		return (xlarge || large); 
	}


	@Override
	public void onClick(View v) {
		// The keyboard button works at any time; every other button does nothing until login has
		// succeeded.
		if(v.getId() == R.id.btn_keyboard) {
			showKeyboard();
		}
		else if(loginstatus) {
			switch(v.getId()) {
			case R.id.btn_menu:
				send_btnmsg(RmtMsg.RMT_HWBTN_SELECTVIEW, (byte)0);
				break;
			case R.id.btn_cmd12:
				send_btnmsg(RmtMsg.RMT_HWBTN_SWITCH, (byte)0);
				break;
			case R.id.btn_command:
				send_btnmsg(RmtMsg.RMT_HWBTN_COMMAND, (byte)1);
				break;
			case R.id.btn_next:
				send_btnmsg(RmtMsg.RMT_HWBTN_COMMAND, (byte)0);
				break;
			case R.id.scrollbtn:
				// The new label comes from the remote side's s_scroll strings, and on tablets
				// scroll mode is shown in red.
				scrollselect = scrollselect==1?(byte)0:1;
				((Button) v).setText(s_scroll[scrollselect]);
				if(scrollselect==1 && tablet)
					((Button) v).setTextColor(Color.RED);
				else
					((Button) v).setTextColor(Color.BLACK);
				break;
			case R.id.wheelbtn:
				wheelstatus = (byte) ((wheelstatus==1)?0:1);
				send_wheelmsg(wheelstatus);
				((Button) v).setText(s_wheel[wheelstatus]);
				break;
			case R.id.keypadbtn:
				send_btnmsg(RmtMsg.RMT_HWBTN_KEYPAD, (byte)0);
				break;
			}
		}
	}
	/**
	 * The message is built on the caller's thread and written on the send thread. One looper keeps
	 * writes in call order, and write failures are dropped.
	 */
	private void send_keymsg(byte key) {
		final pdaKeyEventMsg keymsg = new pdaKeyEventMsg(key);
		m_sendHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					keymsg.write(dos);
				} catch (IOException e) {
				}
			}
		});
	}
	private void send_mousemsg(short mask, short x, short y ) {
		final pdaMouseEventMsg mousemsg = new pdaMouseEventMsg(mask, x, y);
		m_sendHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					mousemsg.write(dos);
				} catch (IOException e) {
				}
			}
		});
	}

	private void send_wheelmsg(byte do_open) {
		final ipodWheelDialogMsg wheelmsg = new ipodWheelDialogMsg(do_open);
		m_sendHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					wheelmsg.write(dos);
				} catch (IOException e) {
				}
			}
		});
	}
	private void send_btnmsg(short key, byte longpressed) {
		final pdaHardBtnEventMsg btnmsg = new pdaHardBtnEventMsg(key, longpressed);
		m_sendHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					btnmsg.write(dos);
				} catch (IOException e) {
				}
			}
		});
	}

	/**
	 * Rounds to the nearest px: 40dp at density 2.75 gives 110 + 0.5, which truncates to 110.
	 */
	private int dip2px(float dipValue){ 
		final float scale = getApplicationContext().getResources().getDisplayMetrics().density; 
		return (int)(dipValue * scale + 0.5f); 
   } 

	/**
	 * Rounds to the nearest dp: 300px at density 2.75 gives about 109.09 + 0.5, which truncates to
	 * 109.
	 */
	private int px2dip(float pxValue){  
		final float scale = getApplicationContext().getResources().getDisplayMetrics().density; 
		return (int)(pxValue / scale + 0.5f); 
	}

	@Override
	protected void onDestroy() {
    	// Interrupting alone does not unblock a socket read, so the socket is also closed, making
    	// the reader throw and finish; the send thread's looper is then stopped.
    	if(m_tcpThread!=null) {
    		m_tcpThread.interrupt();
    		m_tcpThread = null;
    	}
    	
    	try
    	{
        	if( m_tcpSocket!=null ) {
        		m_tcpSocket.close();
        	}
    	}
    	catch(Exception e){}
    	m_tcpSocket=null;
    	m_sendThread.quit();
    	
		super.onDestroy();
	}
}
