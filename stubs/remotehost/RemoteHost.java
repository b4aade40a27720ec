/*
 * Stand-in for the remote host device, which is not rebuilt here: a plain program, JDK only, that
 * lets the app's code run against it, written from the app's side of the protocol (shared/JOBS.md).
 * It announces itself on UDP port 29999, answers the login check on TCP 7003 and serves one
 * remote-screen session at a time on TCP 7001 from its own framebuffer, listening on loopback only.
 * It prints the app's handshake and every event the app sends, decoded; a mouse press paints a mark
 * into the framebuffer and sends that rectangle back as a redraw.
 *
 * Start: java stubs/remotehost/RemoteHost.java [--name NAME] [--announce ADDRESS]
 * (ADDRESS defaults to 127.0.0.1, this machine). Lines on standard input send host messages:
 * keyboard, select on, select off, disabled, login.
 */
package remotehost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteHost {
	public static final int PORT_ANNOUNCE = 29999;
	public static final int PORT_LOGIN = 7003;
	public static final int PORT_SESSION = 7001;
	public static final int NAME_OFFSET = 57;
	public static final int NAME_SIZE = 30;
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;
	public static final int MARK_SIZE = 8;
	public static final int MARK_COLOR = 0xffff00;
	/**
	 * Four horizontal bands, so a whole-screen redraw holds several runs. Each channel is 0 or 255,
	 * which the app's 16-bit (RGB 565) drawing keeps exact.
	 */
	public static final int[] BANDS = {0x0000ff, 0x00ff00, 0xff0000, 0xffffff};
	public static final String[] SCROLL_LABELS = {"Select", "Scroll"};
	public static final String[] WHEEL_LABELS = {"Wheels", "Close"};
	public static final String REFUSAL = "Remote in use";

	/** Each decoded line that the host prints, for whoever watches it. */
	public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/** Whether a session gets the login message as soon as it starts. */
	public volatile boolean autoLogin = true;

	private final String name;
	private final InetAddress announceTo;
	private final int[] frame = new int[WIDTH * HEIGHT];
	private DatagramSocket udp;
	private ServerSocket loginServer;
	private ServerSocket sessionServer;
	private volatile Socket session;
	private DataOutputStream out;
	private volatile boolean running = true;

	public RemoteHost(String name, InetAddress announceTo) {
		this.name = name;
		this.announceTo = announceTo;
		for (int i = 0; i < frame.length; i++)
			frame[i] = BANDS[i * BANDS.length / frame.length];
	}

	public static void main(String[] args) throws Exception {
		String name = "remotehost";
		String address = "127.0.0.1";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--name"))
				name = args[i + 1];
			else if (args[i].equals("--announce"))
				address = args[i + 1];
		}
		RemoteHost host = new RemoteHost(name, InetAddress.getByName(address));
		host.start();
		System.out.println("announcing '" + name + "' to " + address + ":" + PORT_ANNOUNCE
				+ "; commands: keyboard, select on, select off, disabled, login");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			try {
				switch (line.trim()) {
				case "keyboard": host.openKeyboard(); break;
				case "select on": host.forceSelect(true); break;
				case "select off": host.forceSelect(false); break;
				case "disabled": host.disable(); break;
				case "login": host.login(); break;
				default: System.out.println("unknown command: " + line);
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
		host.stop();
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		udp = new DatagramSocket();
		loginServer = listen(loopback, PORT_LOGIN);
		sessionServer = listen(loopback, PORT_SESSION);
		thread(this::announceLoop);
		thread(this::loginLoop);
		thread(this::sessionLoop);
	}

	public void stop() {
		running = false;
		udp.close();
		closeQuietly(loginServer);
		closeQuietly(sessionServer);
		closeQuietly(session);
	}

	/** The announcement datagram: host type 1 at byte 4, flag 0 at 12, version 3 at 55, the name at 57. */
	public byte[] announcement() {
		byte[] packet = new byte[NAME_OFFSET + NAME_SIZE];
		packet[4] = 1;
		packet[12] = 0;
		packet[55] = 3;
		byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, packet, NAME_OFFSET, Math.min(bytes.length, NAME_SIZE));
		return packet;
	}

	public void announce() throws IOException {
		byte[] packet = announcement();
		udp.send(new DatagramPacket(packet, packet.length, announceTo, PORT_ANNOUNCE));
	}

	public int pixel(int x, int y) {
		synchronized (frame) {
			return frame[y * WIDTH + x];
		}
	}

	public void openKeyboard() throws IOException {
		send(new byte[] {2, 1});
	}

	public void forceSelect(boolean on) throws IOException {
		send(new byte[] {10, (byte) (on ? 1 : 0)});
	}

	public void disable() throws IOException {
		send(new byte[] {6});
	}

	/** Message 4: a byte, then the host's name in 64 bytes. */
	public void login() throws IOException {
		byte[] msg = new byte[2 + 64];
		msg[0] = 4;
		byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, msg, 2, Math.min(bytes.length, 64));
		send(msg);
	}

	/** Message 3 for rectangles {x, y, w, h} of the framebuffer, each as runs of R, G, B, 16-bit count. */
	public void redraw(int[]... rects) throws IOException {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		ByteArrayOutputStream runs = new ByteArrayOutputStream();
		msg.write(3);
		msg.write(0);
		le16(msg, rects.length);
		synchronized (frame) {
			for (int[] rect : rects) {
				int start = runs.size();
				encode(runs, rect[0], rect[1], rect[2], rect[3]);
				le16(msg, rect[1]);
				le16(msg, rect[0]);
				le16(msg, rect[2]);
				le32(msg, runs.size() - start);
			}
		}
		runs.writeTo(msg);
		send(msg.toByteArray());
	}

	public synchronized void send(byte[] msg) throws IOException {
		if (out == null)
			throw new IOException("no session");
		out.write(msg);
		out.flush();
	}

	private void encode(ByteArrayOutputStream runs, int x, int y, int w, int h) {
		int color = frame[y * WIDTH + x], count = 0;
		for (int row = y; row < y + h; row++) {
			for (int col = x; col < x + w; col++) {
				int pixel = frame[row * WIDTH + col];
				if (pixel != color || count == 0xffff) {
					run(runs, color, count);
					color = pixel;
					count = 0;
				}
				count++;
			}
		}
		run(runs, color, count);
	}

	private void announceLoop() {
		while (running) {
			try {
				announce();
				Thread.sleep(1000);
			} catch (Exception e) {
				return;
			}
		}
	}

	/** Port 7003: the command and a value in; "" and the same value back, or a refusal while a session is open. */
	private void loginLoop() {
		while (running) {
			try (Socket socket = loginServer.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				int command = readInt(in);
				int value = readInt(in);
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				boolean busy = session != null;
				leString(reply, busy ? REFUSAL : "");
				if (!busy)
					le32(reply, value);
				socket.getOutputStream().write(reply.toByteArray());
				print("login check " + command + (busy ? " refused" : " accepted"));
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	private void sessionLoop() {
		while (running) {
			try (Socket socket = sessionServer.accept()) {
				session = socket;
				try {
					serve(socket);
				} finally {
					session = null;
					synchronized (this) {
						out = null;
					}
					print("session closed");
				}
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String hello = readString(in) + " orientation=" + readInt(in) + " bottom=" + readInt(in)
				+ " title=" + readInt(in) + " " + readInt(in) + " size=" + readInt(in) + "x" + readInt(in);
		for (String field : new String[] {"id", "model", "brand", "product", "release"})
			hello += " " + field + "=" + readString(in);
		hello += " dpi=" + readInt(in) + " " + readInt(in) + " " + readString(in) + " " + in.readDouble();
		print("handshake " + hello);

		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		for (int value : new int[] {0, 0, 0, WIDTH, HEIGHT})
			le32(reply, value);
		for (String label : SCROLL_LABELS)
			leString(reply, label);
		for (String label : WHEEL_LABELS)
			leString(reply, label);
		le32(reply, 0);
		new DataOutputStream(reply).writeDouble(0.0);
		synchronized (this) {
			out = new DataOutputStream(socket.getOutputStream());
			out.write(reply.toByteArray());
		}
		if (autoLogin)
			login();
		redraw(new int[] {0, 0, WIDTH, HEIGHT});

		while (true) {
			int type = in.readByte();
			switch (type) {
			case 1: {
				in.readByte();
				int key = in.readByte() & 0xff;
				in.readByte();
				print("key " + (key >= 32 && key < 127 ? String.valueOf((char) key) : "#" + key));
				break;
			}
			case 2: {
				in.readByte();
				int mask = readShort(in), x = readShort(in), y = readShort(in);
				print(String.format("mouse 0x%x %d,%d", mask, x, y));
				if (mask == 2)
					mark(x, y);
				break;
			}
			case 3: {
				int longFlag = in.readByte();
				int key = readShort(in);
				in.readByte();
				in.readByte();
				readShort(in);
				print("button " + key + (longFlag == 1 ? " long" : ""));
				break;
			}
			case 11:
				print("wheel " + (in.readByte() == 1 ? "open" : "closed"));
				break;
			default:
				print("unknown event type " + type);
			}
		}
	}

	/** Paints the mark around (x, y), clipped to the screen, and sends that rectangle back. */
	private void mark(int x, int y) throws IOException {
		int left = Math.max(0, Math.min(WIDTH - MARK_SIZE, x - MARK_SIZE / 2));
		int top = Math.max(0, Math.min(HEIGHT - MARK_SIZE, y - MARK_SIZE / 2));
		synchronized (frame) {
			for (int row = top; row < top + MARK_SIZE; row++)
				for (int col = left; col < left + MARK_SIZE; col++)
					frame[row * WIDTH + col] = MARK_COLOR;
		}
		redraw(new int[] {left, top, MARK_SIZE, MARK_SIZE});
	}

	private void print(String line) {
		System.out.println(line);
		events.add(line);
	}

	private static ServerSocket listen(InetAddress address, int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		return server;
	}

	private static void thread(Runnable body) {
		Thread thread = new Thread(body);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
		}
	}

	private static void run(ByteArrayOutputStream runs, int color, int count) {
		runs.write(color >> 16);
		runs.write(color >> 8);
		runs.write(color);
		le16(runs, count);
	}

	private static void le16(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	private static void le32(ByteArrayOutputStream out, int value) {
		le16(out, value);
		le16(out, value >> 16);
	}

	private static void leString(ByteArrayOutputStream out, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		le32(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	private static int readInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	private static short readShort(DataInputStream in) throws IOException {
		return Short.reverseBytes(in.readShort());
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[readInt(in)];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
