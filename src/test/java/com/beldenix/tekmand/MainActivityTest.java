/*
 * Drives MainActivity under Robolectric against a RemoteHost on loopback: rows typed by hand, rows
 * from UDP announcements, the login check behind a tap, and the Wi-Fi lock held by discovery.
 * launch() starts the activity from the package's launcher intent. close() tears it down and stops
 * the host only if startHost() ran. Results arrive from other threads, so checks poll through
 * Await.until.
 */
package com.beldenix.tekmand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import remotehost.RemoteHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private RemoteHost host;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.beldenix.tekmand");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		if (host != null)
			host.stop();
	}

	@Test
	public void addsHostsByHandOncePerIp() {
		for (String typed : new String[] {"10.0.0.12", "short", "10.0.0.13 ", "10.0.0.12"})
			addByHand(typed);
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("10.0.0.12:", adapter.getItem(0));
		assertEquals("10.0.0.13:", adapter.getItem(1));
		assertEquals(adapter, activity.getListView().getAdapter());
	}

	@Test
	public void discoveryListsAnAnnouncingHostOnceAndSkipsRejectedPackets() throws Exception {
		startHost();
		byte[] good = host.announcement();
		byte[] tooShort = java.util.Arrays.copyOf(good, 12);
		byte[] flagged = good.clone();
		flagged[12] = 1;
		byte[] oldVersion = good.clone();
		oldVersion[55] = 2;
		byte[] otherType = good.clone();
		otherType[4] = 2;
		byte[][] rejected = {tooShort, flagged, oldVersion, otherType};
		Await.until("the host's row", () -> {
			for (int i = 0; i < rejected.length; i++)
				sendFrom("127.0.0." + (i + 2), rejected[i]);
			announce();
			return activity.getListAdapter().getCount() > 0;
		});
		for (int i = 0; i < 3; i++)
			host.announce();
		// nothing changes when the repeats are skipped: give them time to arrive, then run the list's queue
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getListAdapter().getCount());
		// The 30-byte name field is zero-padded, so NULs are stripped before comparing.
		assertEquals("127.0.0.1:tekhost", ((String) activity.getListAdapter().getItem(0)).replace("\0", ""));
	}

	@Test
	public void loginOpensRemoteScreenThenBusyHostRefusesAndDiscoveryResumes() throws Exception {
		startHost();
		Await.until("the host's row", () -> {
			announce();
			return activity.getListAdapter().getCount() > 0;
		});
		activity.getListView().performItemClick(null, 0, 0);
		Intent[] started = new Intent[1];
		Await.until("PicActivity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(PicActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals("127.0.0.1", started[0].getStringExtra("ip"));
		// The tap's login check on port 7003 carries 1500 and is accepted because no session is
		// open yet.
		assertEquals("login check 1500 accepted", host.events.poll(10, TimeUnit.SECONDS));

		controller.pause().stop();
		// The handshake sends ANDROID_ID as its id, so one is set before the screen starts.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ActivityController<PicActivity> pic = Robolectric.buildActivity(PicActivity.class, started[0]).setup();
		assertEquals("handshake", host.events.poll(10, TimeUnit.SECONDS).split(" ")[0]);
		// With the session open, the second check gets REFUSAL in place of the empty string, and
		// the app shows it as a toast.
		activity.getListView().performItemClick(null, 0, 0);
		Await.until("the refusal", () -> RemoteHost.REFUSAL.equals(ShadowToast.getTextOfLatestToast()));

		pic.pause().stop().destroy();
		// Destroying PicActivity closes the session. After the restart, a datagram from a new
		// address adds a second row, which shows that discovery listens again.
		controller.restart().resume();
		Await.until("a new host's row", () -> {
			sendFrom("127.0.0.2", host.announcement());
			return activity.getListAdapter().getCount() == 2;
		});
		assertEquals("127.0.0.2:tekhost", ((String) activity.getListAdapter().getItem(1)).replace("\0", ""));
	}

	@Test
	public void resumingAgainEndsTheEarlierDiscovery() throws Exception {
		startHost();
		controller.pause().resume();
		Await.until("the host's row", () -> {
			announce();
			return activity.getListAdapter().getCount() > 0;
		});
		// A single lock after pause and a second resume means the first discovery released its
		// own.
		assertEquals(1, shadowOf(activity.getSystemService(WifiManager.class)).getActiveLockCount());
	}

	@Test
	public void loginToAnAddressWhereNothingListensShowsTheError() {
		addByHand("127.0.0.9");
		activity.getListView().performItemClick(null, 0, 0);
		// Nothing listens on port 7003 at that address, so the connect error's message is what
		// gets toasted.
		Await.until("the error", () -> "Connection refused".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tapWhileAnAttemptRunsAsksToWaitUntilTheSilentHostTimesOut() throws Exception {
		// Backlog 1 lets the app connect even though nothing accepts or replies. Its read then
		// blocks until its read timeout fires.
		try (ServerSocket silent = new ServerSocket(RemoteHost.PORT_LOGIN, 1, InetAddress.getByName("127.0.0.2"))) {
			addByHand("127.0.0.2");
			activity.getListView().performItemClick(null, 0, 0);
			activity.getListView().performItemClick(null, 0, 0);
			Await.until("the request to wait", () -> "Please wait...".equals(ShadowToast.getTextOfLatestToast()));
			Await.until("the read to time out", () -> "Read timed out".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	private void startHost() throws Exception {
		host = new RemoteHost("tekhost", InetAddress.getLoopbackAddress());
		host.start();
	}

	private void addByHand(String typed) {
		((EditText) activity.findViewById(R.id.edittext)).setText(typed);
		activity.findViewById(R.id.additem).performClick();
	}

	private void announce() {
		try {
			host.announce();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void sendFrom(String address, byte[] packet) {
		// Binding to the given address makes it the datagram's source, which is the IP the app
		// lists as the row.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0))) {
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(),
					RemoteHost.PORT_ANNOUNCE));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
