/*
 * Runs PicActivity under Robolectric against a RemoteHost on loopback and checks both directions
 * of a session. One direction is the handshake and the screen the app draws from host redraws. The
 * other is the mouse, key, button and wheel events it sends for touches, clicks and keys. Each
 * test calls open(), which starts the host, opens the activity as MainActivity does and waits for
 * the full-screen redraw. The host queues every decoded event, and next() takes them in order.
 */
package com.beldenix.tekmand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import remotehost.RemoteHost;

@RunWith(RobolectricTestRunner.class)
public class PicActivityTest {
	/**
	 * getPixel returns ARGB while host colours carry no alpha, so expectations are OR-ed with
	 * this.
	 */
	private static final int OPAQUE = 0xff000000;
	private RemoteHost host;
	private ActivityController<PicActivity> controller;
	private PicActivity activity;

	@After
	public void close() {
		try {
			// controller is null when a test already destroyed the activity. finally stops the
			// host even if teardown throws, freeing its fixed ports.
			if (controller != null)
				controller.pause().stop().destroy();
		} finally {
			host.stop();
		}
	}

	@Test
	public void handshakeThenTheHostScreenIsDrawn() throws Exception {
		open(true);
		assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals(RemoteHost.WIDTH, bitmap().getWidth());
		assertEquals(RemoteHost.HEIGHT, bitmap().getHeight());
		// The host fills four bands of 19200 pixels, 80 rows of 240 each. So (5,5) lies in band 0,
		// row 170 in band 2 and the last pixel, row 319, in band 3.
		assertEquals(OPAQUE | RemoteHost.BANDS[0], bitmap().getPixel(5, 5));
		assertEquals(OPAQUE | RemoteHost.BANDS[2], bitmap().getPixel(200, 170));
		assertEquals(OPAQUE | RemoteHost.BANDS[3], bitmap().getPixel(239, 319));
	}

	@Test
	public void redrawDecodesSeveralRectanglesAtTheirPlaces() throws Exception {
		open(true);
		bitmap().eraseColor(0);
		// the first rectangle crosses from band 0 into band 1, so it holds two runs
		host.redraw(new int[] {10, 76, 4, 8}, new int[] {200, 300, 6, 2});
		// Rows 76-79 are band 0 and rows 80-83 band 1, so the first 4×8 rectangle has 16 pixels of
		// each. The second covers rows 300-301, columns 200-205, all band 3. Polling a pixel of
		// the second waits for the later rectangle.
		Await.until("the rectangles", () -> bitmap().getPixel(202, 301) != 0);
		assertEquals(OPAQUE | RemoteHost.BANDS[0], bitmap().getPixel(13, 79));
		assertEquals(OPAQUE | RemoteHost.BANDS[1], bitmap().getPixel(10, 80));
		assertEquals(OPAQUE | RemoteHost.BANDS[1], bitmap().getPixel(13, 83));
		// (14,80) and (10,84) lie just right of and below the first rectangle, and (199,300) just
		// left of the second, so they must stay cleared.
		assertEquals(0, bitmap().getPixel(14, 80));
		assertEquals(0, bitmap().getPixel(10, 84));
		assertEquals(OPAQUE | RemoteHost.BANDS[3], bitmap().getPixel(205, 301));
		assertEquals(0, bitmap().getPixel(199, 300));
	}

	@Test
	public void anInvalidRedrawSizeEndsTheSession() throws Exception {
		open(true);
		// Laid out as RemoteHost.redraw writes it: type 3, one rectangle at y 0, x 0, width 4,
		// then a data length of 0xffffffff. The app ends the session, and the host logs the close.
		host.send(new byte[] {3, 0, 1, 0, 0, 0, 0, 0, 4, 0, -1, -1, -1, -1});
		Await.until("the activity to finish", activity::isFinishing);
		assertEquals("session closed", next());
	}

	@Test
	public void tapPressesAndReleasesAndTheHostMarksThePoint() throws Exception {
		open(true);
		touch(MotionEvent.ACTION_DOWN, 100, 150);
		touch(MotionEvent.ACTION_UP, 100, 150);
		// A press is mask 0x2 and a release 0x4. The host answers the press by painting an 8×8
		// mark over columns 96-103, rows 146-153, and redrawing it.
		assertEquals("mouse 0x2 100,150", next());
		assertEquals("mouse 0x4 100,150", next());
		Await.until("the mark", () -> bitmap().getPixel(100, 150) == (OPAQUE | RemoteHost.MARK_COLOR));
	}

	@Test
	public void longPressEndsWithHoldRelease() throws Exception {
		open(true);
		touch(MotionEvent.ACTION_DOWN, 30, 40);
		// Advancing the main looper's clock by a second runs work delayed after the press, and the
		// release then carries mask 0x104.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, 30, 40);
		assertEquals("mouse 0x2 30,40", next());
		assertEquals("mouse 0x104 30,40", next());
	}

	@Test
	public void verticalDragScrollsAndSelectModeDragsAfterTheToggle() throws Exception {
		open(true);
		drag();
		// In the default mode the drag sends mouse 0x800 at the first move's point, then buttons
		// 40 and 38.
		assertEquals("mouse 0x800 50,120", next());
		assertEquals("button 40", next());
		assertEquals("button 38", next());

		Button scroll = activity.findViewById(R.id.scrollbtn);
		assertEquals("Scroll", scroll.getText().toString());
		scroll.performClick();
		// The button starts with its layout text. Once toggled, it shows the labels the host sent
		// in its handshake reply.
		assertEquals(RemoteHost.SCROLL_LABELS[0], scroll.getText().toString());
		selectDrag();
		scroll.performClick();
		assertEquals(RemoteHost.SCROLL_LABELS[1], scroll.getText().toString());
	}

	@Test
	public void hostOpensTheKeyboardAndForcesSelect() throws Exception {
		open(true);
		// Message 10 with 1 turns on select mode without the toggle, so the drag below is sent as
		// a select drag.
		host.forceSelect(true);
		host.openKeyboard();
		Await.until("the soft keyboard", this::softKeyboardShown);
		selectDrag();
	}

	@Test
	public void buttonsSendNothingBeforeLoginThenTheirKeys() throws Exception {
		open(false);
		// Before the host's login message this click sends nothing: the first event seen is the
		// 193 from the click after login.
		click(R.id.btn_menu);
		host.login();
		host.openKeyboard();
		// openKeyboard follows login on the same connection, so the keyboard showing is taken as
		// the sign that the login arrived.
		Await.until("the login", this::softKeyboardShown);
		click(R.id.btn_menu);
		click(R.id.btn_cmd12);
		click(R.id.btn_command);
		click(R.id.btn_next);
		assertEquals("button 193", next());
		assertEquals("button 195", next());
		// The command button sends 196 with the long flag, and the next button sends plain 196.
		assertEquals("button 196 long", next());
		assertEquals("button 196", next());

		Button wheels = activity.findViewById(R.id.wheelbtn);
		assertEquals("Wheels", wheels.getText().toString());
		wheels.performClick();
		assertEquals("wheel open", next());
		assertEquals(RemoteHost.WHEEL_LABELS[1], wheels.getText().toString());
		wheels.performClick();
		assertEquals("wheel closed", next());
		assertEquals(RemoteHost.WHEEL_LABELS[0], wheels.getText().toString());
	}

	@Test
	public void keyboardButtonShowsTheKeyboardAndTypingSendsKeys() throws Exception {
		open(true);
		click(R.id.btn_keyboard);
		assertTrue(softKeyboardShown());
		EditText keyboard = activity.findViewById(R.id.keyboard);
		keyboard.append("h");
		keyboard.append("i");
		// Deleting the second character sends key code 8, which the host prints as #8.
		keyboard.getText().delete(1, 2);
		assertEquals("key h", next());
		assertEquals("key i", next());
		assertEquals("key #8", next());
	}

	@Test
	public void menuKeySendsMenuAndBackAsksBeforeClosingTheConnection() throws Exception {
		open(true);
		key(KeyEvent.KEYCODE_MENU);
		assertEquals("button 193", next());
		key(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Exit the connection?", shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// The activity is already destroyed, so null keeps close() from destroying it again. The
		// host logs the session's end.
		controller = null;
		assertEquals("session closed", next());
	}

	@Test
	public void remoteDisabledAlertFinishesOnOk() throws Exception {
		open(true);
		host.disable();
		Await.until("the alert", () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remote Disabled", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletIsLandscapeInSelectModeWithKeyPad() throws Exception {
		// Under the large qualifier the app requests landscape and sends orientation=1. It also
		// starts in select mode and hides the four command buttons in favour of KeyPad.
		open(true, "orientation=1");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals("Select", ((Button) activity.findViewById(R.id.scrollbtn)).getText().toString());
		for (int id : new int[] {R.id.btn_menu, R.id.btn_cmd12, R.id.btn_command, R.id.btn_next})
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		Button keypad = activity.findViewById(R.id.keypadbtn);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		assertEquals("KeyPad", keypad.getText().toString());
		keypad.performClick();
		assertEquals("button 197", next());
	}

	private void open(boolean autoLogin) throws Exception {
		open(autoLogin, "orientation=0");
	}

	/** Opens the remote screen as MainActivity does and waits for the host's whole screen. */
	private void open(boolean autoLogin, String orientation) throws Exception {
		host = new RemoteHost("tekhost", InetAddress.getLoopbackAddress());
		// The host reads this when it serves a session. With false, the app gets no login message
		// until the test sends one.
		host.autoLogin = autoLogin;
		host.start();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "0123456789abcdef");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicActivity.class).putExtra("ip", "127.0.0.1");
		controller = Robolectric.buildActivity(PicActivity.class, intent).setup();
		activity = controller.get();
		String handshake = next();
		assertTrue(handshake, handshake.startsWith("handshake beldenix " + orientation + " bottom=40 title=40 2 size="));
		assertTrue(handshake, handshake.contains(" id=0123456789abcdef "));
		// Pixel (0,0) turns band 0 only once the full-screen redraw that follows the handshake
		// reply is drawn.
		Await.until("the screen", () -> bitmap() != null && bitmap().getPixel(0, 0) == (OPAQUE | RemoteHost.BANDS[0]));
	}

	private Bitmap bitmap() {
		ImageView image = activity.findViewById(R.id.image);
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private String next() throws InterruptedException {
		// poll returns null after 10 seconds, so a missing event fails its assertion instead of
		// hanging.
		return host.events.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Press at y 100, move down to 120, back up to 80, release. No event the tests expect carries
	 * the press point.
	 */
	private void drag() {
		touch(MotionEvent.ACTION_DOWN, 50, 100);
		touch(MotionEvent.ACTION_MOVE, 50, 120);
		touch(MotionEvent.ACTION_MOVE, 50, 80);
		touch(MotionEvent.ACTION_UP, 50, 80);
	}

	/** A vertical drag that the app sends as a select drag: press, move, release. */
	private void selectDrag() throws InterruptedException {
		drag();
		assertEquals("mouse 0x2 50,120", next());
		assertEquals("mouse 0x1 50,80", next());
		assertEquals("mouse 0x4 50,80", next());
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.findViewById(R.id.image).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean softKeyboardShown() {
		InputMethodManager manager = activity.getSystemService(InputMethodManager.class);
		return shadowOf(manager).isSoftInputVisible();
	}
}
