/*
 * Carries command bytes to the HSM hosts and returns their replies. The constructor loads the
 * model's driver by reflection and builds one Link per host section, in configuration order; the
 * driver frames each outgoing command, reads the length header and unpacks the reply. Callers
 * choose a route: the first host that answers, the first host only, every host (with a one-byte
 * marker for those unreachable), or the first host only when it reports a cluster. Each Link caps
 * concurrent exchanges at linkNum, reuses idle sockets, and after a socket error sends a heartbeat
 * on a fresh socket before the next command.
 */
package cn.torbenia.net;

import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 与加密机的通讯: 每台主机 linkNum 条链路, 报文由驱动组帧与解析。
 * timeout 为连接与读超时, 单位秒。
 */
public class Communication {

	/** 无法连接的主机的返回 */
	private static final byte[] UNREACHABLE = { 100 };

	/**
	 * Seconds; used when a host has no timeout entry.
	 */
	private static final int DEFAULT_TIMEOUT = 30;

	/**
	 * 一台主机的返回
	 */
	public static class Ret {
		private final String name;
		private final byte[] hsmReturn;

		Ret(String name, byte[] hsmReturn) {
			this.name = name;
			this.hsmReturn = hsmReturn;
		}

		public String getName() {
			return name;
		}

		public byte[] getHsmReturn() {
			return hsmReturn;
		}
	}

	/**
	 * One driver instance per Communication, shared by all Links for framing and parsing.
	 */
	private final HsmDriver driver;

	private final List<Link> links = new ArrayList<Link>();

	/**
	 * Null until the first host has answered the cluster query; after that the answer is cached
	 * for the life of this object.
	 */
	private Boolean cluster = null;

	/**
	 * 按型号加载驱动 cn.torbenia.&lt;driverModel&gt;.devices.Driver, 为配置中的每台主机建立链路池
	 */
	public Communication(String driverModel, Configuration conf, String pwd) throws TAException {
		try {
			driver = (HsmDriver) Class.forName("cn.torbenia." + driverModel + ".devices.Driver").newInstance();
		} catch (ReflectiveOperationException e) {
			Logger.appendError("Driver of %s not found.", driverModel);
			throw new TAException("Driver of " + driverModel + " not found.", e);
		}
		// links.get(0) is the first host section; configuration parsing guarantees there is at
		// least one.
		for (Configuration.Section host : conf.getHosts()) {
			Link link = new Link(host, pwd);
			// Two hosts with linkNum 4 and 2 add 6 to the driver's total.
			driver.totalLinkNum += link.linkNum;
			links.add(link);
		}
	}

	/**
	 * 发往一台主机, 不通时依次换下一台
	 */
	public byte[] buffSwap(byte[] cmd) throws TAException {
		// Only socket errors move on to the next host; a TAException from the driver is thrown at
		// once.
		for (Link link : links) {
			try {
				return link.exchange(cmd);
			} catch (IOException e) {
				Logger.appendError("%s: Socket error. %s", link.name, e.toString());
			}
		}
		throw new TAException("No device can be reached.");
	}

	/**
	 * 只发往主机 [HOST 1]
	 */
	public byte[] buffSwapToPrimary(byte[] cmd) throws TAException {
		Link link = links.get(0);
		try {
			return link.exchange(cmd);
		} catch (IOException e) {
			Logger.appendError("%s: Socket error. %s", link.name, e.toString());
			throw new TAException(link.name + ": Socket error.", e);
		}
	}

	/**
	 * 发往每台主机, 按主机顺序每台一个返回
	 */
	public ArrayList<Ret> bufferSwapAll(byte[] cmd) throws TAException {
		// A TAException from any host aborts the whole call and discards the replies already
		// gathered.
		ArrayList<Ret> rets = new ArrayList<Ret>();
		for (Link link : links) {
			rets.add(swap(link, cmd));
		}
		return rets;
	}

	/**
	 * 主机组成集群时只发往主机 [HOST 1], 否则发往每台主机
	 */
	public ArrayList<Ret> buffSwapToAllOrPrimary(byte[] cmd) throws TAException {
		if (isCluster()) {
			ArrayList<Ret> rets = new ArrayList<Ret>();
			rets.add(swap(links.get(0), cmd));
			return rets;
		}
		return bufferSwapAll(cmd);
	}

	/**
	 * 关闭全部链路
	 */
	public void close() {
		for (Link link : links)
			link.close();
	}

	/**
	 * A failed query returns false without caching, so the command goes to every host and the next
	 * call asks again.
	 */
	private synchronized boolean isCluster() {
		if (cluster == null) {
			try {
				cluster = driver.parseGetClusterList(links.get(0).exchange(driver.packageGetClusterList()));
			} catch (IOException | TAException e) {
				return false;
			}
		}
		return cluster;
	}

	private Ret swap(Link link, byte[] cmd) throws TAException {
		try {
			return new Ret(link.name, link.exchange(cmd));
		} catch (IOException e) {
			Logger.appendError("%s: Socket error. %s", link.name, e.toString());
			return new Ret(link.name, UNREACHABLE);
		}
	}

	/**
	 * 一台主机的链路池; 出错过的主机先经心跳检测再使用
	 */
	private class Link {
		private final String name;
		private final String host;
		private final int port;
		private final int timeout;
		private final int linkNum;
		private final String protocol;
		private final SSLSocketFactory tlsFactory;
		private final Semaphore permits;
		/**
		 * Sockets not currently in use; exchange takes one and gives it back after a complete
		 * reply.
		 */
		private final ConcurrentLinkedQueue<Socket> idle = new ConcurrentLinkedQueue<Socket>();
		/**
		 * Set by any socket error; while it is set, each exchange opens a new socket and must pass
		 * a heartbeat first.
		 */
		private volatile boolean failed = false;

		Link(Configuration.Section section, String pwd) throws TAException {
			host = section.get("host");
			name = "[" + section.getName() + "] " + host + ":" + section.get("port");
			try {
				port = Integer.parseInt(section.get("port"));
				linkNum = section.get("linkNum") == null ? 1 : Integer.parseInt(section.get("linkNum"));
				// Seconds to milliseconds: timeout=5 gives 5000, and a missing entry gives 30000.
				timeout = 1000 * (section.get("timeout") == null ? DEFAULT_TIMEOUT : Integer.parseInt(section.get("timeout")));
			} catch (NumberFormatException e) {
				throw new TAException(name + ": port, linkNum or timeout invalid.", e);
			}
			// A linkNum of 0 or below still allows one exchange at a time.
			permits = new Semaphore(Math.max(linkNum, 1));
			protocol = section.get("socketProtocol");
			// TLS is used only when socketProtocol is non-empty and a [TLS] section follows this
			// host; otherwise the link is plain TCP.
			if (protocol != null && !protocol.isEmpty() && section.getTls() != null) {
				try (InputStream in = new FileInputStream(section.getTls().get("keystorefile"))) {
					KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
					store.load(in, pwd == null ? null : pwd.toCharArray());
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(store);
					SSLContext context = SSLContext.getInstance(protocol);
					// Only trust managers are set, so the server is checked against the keystore's
					// certificates and no client key is offered.
					context.init(null, tmf.getTrustManagers(), null);
					tlsFactory = context.getSocketFactory();
				} catch (Exception e) {
					Logger.appendError("%s: TLS setup failed. %s", name, e.toString());
					throw new TAException(name + ": TLS setup failed.", e);
				}
			} else {
				tlsFactory = null;
			}
		}

		byte[] exchange(byte[] cmd) throws IOException, TAException {
			// Blocks until one of the linkNum permits is free, so at most linkNum exchanges on
			// this host run at once.
			permits.acquireUninterruptibly();
			Socket socket = null;
			try {
				if (failed) {
					// A fresh socket is used instead of a pooled one; sockets left in idle from
					// before the failure stay there and are reused once failed is cleared.
					socket = open();
					if (!driver.parseHeartbeat(send(socket, driver.packageHeartbeat())))
						throw new IOException("Heartbeat failed.");
					failed = false;
				} else {
					socket = idle.poll();
					if (socket == null)
						socket = open();
				}
				byte[] payload = send(socket, cmd);
				// A socket is pooled only after a complete reply, so a socket with unread bytes is
				// never reused.
				idle.offer(socket);
				return payload;
			} catch (IOException e) {
				// Marking the link makes later exchanges send a heartbeat first, and the rethrow
				// lets buffSwap move on to the next host.
				failed = true;
				if (socket != null)
					socket.close();
				throw e;
			} catch (TAException e) {
				// Driver errors arise only after open has succeeded, so socket is set here; the
				// socket is closed, but the link is not marked failed.
				socket.close();
				throw e;
			} finally {
				permits.release();
			}
		}

		private Socket open() throws IOException {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			// The same value bounds the connect and each read; a slow host raises
			// SocketTimeoutException, which is an IOException.
			socket.setSoTimeout(timeout);
			if (tlsFactory == null)
				return socket;
			SSLSocket tls = (SSLSocket) tlsFactory.createSocket(socket, host, port, true);
			tls.setEnabledProtocols(new String[] { protocol });
			tls.startHandshake();
			return tls;
		}

		private byte[] send(Socket socket, byte[] cmd) throws IOException, TAException {
			socket.getOutputStream().write(driver.packageSendMsg(cmd));
			socket.getOutputStream().flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[driver.lengthHeadSize];
			in.readFully(head);
			// parseRspLength gives the body length from the header: a 2-byte header reporting 10
			// makes a 12-byte response, which is passed whole to parseRspMsg.
			byte[] response = new byte[head.length + driver.parseRspLength(head)];
			System.arraycopy(head, 0, response, 0, head.length);
			// readFully throws EOFException if the host closes early, and exchange treats that as
			// a socket error.
			in.readFully(response, head.length, response.length - head.length);
			return driver.parseRspMsg(response);
		}

		/**
		 * Closes only idle sockets; a socket in use during close is offered back to idle
		 * afterwards and stays open.
		 */
		void close() {
			Socket socket;
			while ((socket = idle.poll()) != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Logger.appendError("%s: close failed. %s", name, e.toString());
				}
			}
		}
	}
}
