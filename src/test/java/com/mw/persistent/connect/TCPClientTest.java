package com.mw.persistent.connect;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mw.persistent.connect.header.MsgHeader;
import com.mw.persistent.connect.info.UserInfo;
import com.mw.persistent.connect.listener.ReconnectListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * TCPClient as an app joins it, against a ServerSocket of the test's playing the push server.
 */
@RunWith(RobolectricTestRunner.class)
public class TCPClientTest {

	private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
	private static final int TIMEOUT = 5000;
	private static final int LOGIN_REPLY = 268435971;

	/** The app's connection: keeps each dispatched packet as "cmd msg". */
	static class RecordingConnect extends PersistentConnect {
		final BlockingQueue<String> mDispatched = new LinkedBlockingQueue<String>();

		@Override
		public void dispatchMsg(int cmd, String msg) {
			mDispatched.add(cmd + " " + msg);
		}
	}

	private static final RecordingConnect sConnect = new RecordingConnect();
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final BlockingQueue<Boolean> mConnects = new LinkedBlockingQueue<Boolean>();
	private ServerSocket mServer;
	private Socket mPeer;

	@Before
	public void setUp() throws IOException {
		mServer = new ServerSocket(0);
		mServer.setSoTimeout(TIMEOUT);
		sConnect.mDispatched.clear();
		TCPClient.getInstance().setConnectCallback(mConnects::add);
	}

	@After
	public void tearDown() throws Exception {
		TCPClient.getInstance().close();
		mServer.close();
		// lets the receive thread end before the next test connects
		Thread.sleep(200);
	}

	private void connect() throws Exception {
		TCPClient.getInstance().connect(HOST, mServer.getLocalPort(), sConnect);
		accept();
	}

	/** The server takes the client's connection, and the client reports it. */
	private void accept() throws Exception {
		mPeer = mServer.accept();
		mPeer.setSoTimeout(TIMEOUT);
		awaitConnected(true);
	}

	private void awaitConnected(boolean connected) throws InterruptedException {
		Boolean state;
		do {
			state = mConnects.poll(TIMEOUT, MILLISECONDS);
			assertNotNull("onConnect(" + connected + ") never came", state);
		} while (state != connected);
	}

	static byte[] packet(int cmd, String msg) {
		byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
		ByteBuffer packet = ByteBuffer.allocate(58 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		packet.putInt(0, 58 + bytes.length).putInt(4, cmd).putInt(54, bytes.length);
		packet.position(58);
		packet.put(bytes);
		return packet.array();
	}

	private void write(byte[] bytes) throws IOException {
		mPeer.getOutputStream().write(bytes);
		mPeer.getOutputStream().flush();
	}

	private ByteBuffer readPacket() throws IOException {
		DataInputStream in = new DataInputStream(mPeer.getInputStream());
		byte[] size = new byte[4];
		in.readFully(size);
		ByteBuffer packet = ByteBuffer.allocate(ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt())
				.order(ByteOrder.LITTLE_ENDIAN);
		packet.put(size);
		in.readFully(packet.array(), 4, packet.capacity() - 4);
		return packet;
	}

	private static String msg(ByteBuffer packet) {
		return new String(packet.array(), 58, packet.getInt(54), StandardCharsets.UTF_8);
	}

	private String nextDispatched() throws InterruptedException {
		return sConnect.mDispatched.poll(TIMEOUT, MILLISECONDS);
	}

	private void broadcast(NetworkInfo info) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (info != null) {
			intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		}
		mContext.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NetworkInfo network(boolean connected) {
		return ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void sendPutsMsgHeaderOnTheWireInThePacketLayout() throws Exception {
		connect();
		assertTrue(sConnect.isAvailable());
		MsgHeader header = new MsgHeader();
		header.setCmd(7);
		header.setVersion(110);
		header.setTimeStamp(1234567890123L);
		header.setTaskSatus(1);
		header.setResultCode(2);
		header.setCompress((short) 3);
		header.setPreCompressSize(4);
		header.setReserveParam(5);
		header.setMsg("héllo");

		assertTrue(sConnect.send(header));

		ByteBuffer packet = readPacket();
		assertEquals(58 + 6, packet.getInt(0));
		assertEquals(7, packet.getInt(4));
		assertEquals(110, packet.getInt(8));
		assertEquals(1234567890123L, packet.getLong(12));
		assertEquals(1, packet.getInt(20));
		assertEquals(2, packet.getInt(24));
		assertEquals(3, packet.getShort(28));
		assertEquals(4, packet.getInt(30));
		assertEquals(5, packet.getInt(34));
		assertTrue(Arrays.equals(new byte[16], Arrays.copyOfRange(packet.array(), 38, 54)));
		assertEquals("héllo", msg(packet));
	}

	@Test
	public void loginAndLogoutReachTheServerAndTheReplyTheApp() throws Exception {
		connect();
		UserInfo user = new UserInfo();
		user.setAccountId("acc1");
		user.setNickName("Ann");
		UserLoginThread login = new UserLoginThread(mContext, user, sConnect);
		login.setIsLogin(true);
		login.start();

		ByteBuffer packet = readPacket();
		assertEquals(268435970, packet.getInt(4));
		JSONObject json = new JSONObject(msg(packet));
		assertEquals("acc1", json.getString("account_id"));
		assertEquals("Ann", json.getString("nickname"));

		write(packet(LOGIN_REPLY, "{\"result\":0}"));
		assertEquals(LOGIN_REPLY + " {\"result\":0}", nextDispatched());

		new UserLoginThread(mContext, user, sConnect).start();
		assertEquals(268435972, readPacket().getInt(4));
	}

	@Test
	public void pushIsDispatchedAndItsReceiptSentBack() throws Exception {
		connect();
		write(packet(268435985, "{\"msg_id\":\"m1\",\"account_id\":\"acc1\",\"app_key\":\"k1\",\"send_time\":99,"
				+ "\"receipt\":\"1\",\"msg_data\":{\"text\":\"hi\"}}"));

		String dispatched = nextDispatched();
		assertTrue(dispatched, dispatched.startsWith("268435985 "));
		JSONObject push = new JSONObject(dispatched.substring(10));
		assertEquals("hi", push.getJSONObject("msg_data").getString("text"));
		assertEquals("k1", push.getString("app_key"));
		assertEquals(99, push.getLong("send_time"));
		assertFalse(push.has("msg_id"));

		ByteBuffer receipt = readPacket();
		assertEquals(268435986, receipt.getInt(4));
		assertEquals("m1", new JSONObject(msg(receipt)).getString("msg_id"));
	}

	@Test
	public void closeReportsDisconnectedAndSendsThenFail() throws Exception {
		connect();
		sConnect.close();

		awaitConnected(false);
		assertFalse(sConnect.isAvailable());
		assertFalse(sConnect.send(new MsgHeader()));
	}

	@Test
	public void connectAgainWithoutAConnectionKeepsTheAppsOne() throws Exception {
		connect();
		sConnect.close();
		TCPClient.getInstance().connect(HOST, mServer.getLocalPort());
		accept();

		write(packet(LOGIN_REPLY, "again"));
		assertEquals(LOGIN_REPLY + " again", nextDispatched());
	}

	@Test
	public void serverClosingTheConnectionLeadsToAReconnect() throws Exception {
		connect();
		mPeer.close();

		accept();
		assertTrue(sConnect.isAvailable());
	}

	@Test
	public void failedConnectIsTriedAgain() throws Exception {
		int port = mServer.getLocalPort();
		mServer.close();
		TCPClient.getInstance().connect(HOST, port, sConnect);
		// refused at once; the client waits a minute and tries again
		Thread.sleep(1000);
		mServer = new ServerSocket(port);
		mServer.setSoTimeout(75 * 1000);

		accept();
	}

	@Test
	public void reconnectListenerReconnectsOnANetworkAndClosesWithout() throws Exception {
		connect();
		mContext.registerReceiver(new ReconnectListener(sConnect),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		broadcast(network(true));
		accept();
		broadcast(null);
		awaitConnected(false);
		assertFalse(sConnect.isAvailable());

		broadcast(network(true));
		accept();
		broadcast(network(false));
		awaitConnected(false);
		assertFalse(sConnect.isAvailable());
	}

	@Test
	public void parseJoinsASplitPacketSplitsTwoInOneReadAndHoldsALargeOne() throws Exception {
		connect();
		byte[] reply = packet(LOGIN_REPLY, "split");
		write(Arrays.copyOf(reply, 30));
		Thread.sleep(300);
		write(Arrays.copyOfRange(reply, 30, reply.length));
		assertEquals(LOGIN_REPLY + " split", nextDispatched());

		byte[] logoutReply = packet(268435973, "two");
		byte[] both = Arrays.copyOf(reply, reply.length + logoutReply.length);
		System.arraycopy(logoutReply, 0, both, reply.length, logoutReply.length);
		write(both);
		assertEquals(LOGIN_REPLY + " split", nextDispatched());
		assertEquals("268435973 two", nextDispatched());

		String large = new String(new char[20000]).replace('\0', 'x');
		write(packet(LOGIN_REPLY, large));
		assertTrue("large reply lost", (LOGIN_REPLY + " " + large).equals(nextDispatched()));
	}

	@Test
	public void badPacketsAreDroppedWithoutLosingTheNext() throws Exception {
		connect();
		byte[] zeroSize = packet(LOGIN_REPLY, "x");
		ByteBuffer.wrap(zeroSize).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0);
		byte[] msgPastPacket = packet(LOGIN_REPLY, "x");
		ByteBuffer.wrap(msgPastPacket).order(ByteOrder.LITTLE_ENDIAN).putInt(54, 100);
		byte[] unknownCmd = packet(12345, "x");

		for (byte[] bad : new byte[][] {zeroSize, msgPastPacket, unknownCmd}) {
			write(bad);
			Thread.sleep(300);
			write(packet(LOGIN_REPLY, "valid"));
			assertEquals(LOGIN_REPLY + " valid", nextDispatched());
		}
		assertNull(sConnect.mDispatched.poll(300, MILLISECONDS));
	}
}
