/*
 * STAND-IN, not the real device. A plain stand-in for the network HSM that the library talks to, which
 * cannot be had here. It speaks the library's own wire protocol (2-byte big-endian length, empty message
 * head and tail, then the command payload) on 127.0.0.1, with TLS when given a key store, and computes
 * every answer from the request with BouncyCastle. Keys and files live in memory; keys "under the LMK"
 * are encrypted with an SM4 local master key, random unless the command line gives it. SM1, SSF33 and
 * SM7 are computed as SM4; SM9 uses a plain SM3/SM4 substitute (see Sm9Commands).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.util.encoders.Hex;

public class StandInHsm implements Closeable {

	/** Handles one command: reads the request fields, writes the reply fields. */
	public interface Handler {
		void handle(Request req, Reply rsp) throws Exception;
	}

	/** A non-zero status answered instead of the reply fields. */
	public static class Status extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		public Status(int code) {
			super(String.format("status 0x%02X", code));
			this.code = code;
		}
	}

	/** A key kept by the stand-in: symmetric bytes, or a key pair, with its algorithm or curve and label. */
	public static class StoredKey {
		public int alg;
		public byte[] key;
		public KeyPair pair;
		public String label = "";

		public StoredKey(int alg, byte[] key, KeyPair pair) {
			this.alg = alg;
			this.key = key;
			this.pair = pair;
		}
	}

	public static final int KEY_MISSING = 0x2D;
	public static final int BAD_INPUT = 0x0F;
	public static final int CRYPTO_FAILED = 0x2A;
	public static final int UNKNOWN_COMMAND = 0x0A;

	public final SecureRandom random = new SecureRandom();
	/** The local master key (SM4). */
	public final byte[] lmk = new byte[16];
	/** Stored keys by "type/index", e.g. "SYMM/3", "RSA/1", "ECC/2". */
	public final Map<String, StoredKey> keys = new ConcurrentHashMap<String, StoredKey>();
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Answers the cluster-list exchange with Ok when set, as a member of a self-replicating cluster. */
	public volatile boolean cluster = false;
	/** Links open now. */
	public final AtomicInteger openLinks = new AtomicInteger();
	/** Commands whose reply status is two ASCII decimal digits ("00"), as the library reads EI's. */
	public final java.util.Set<Integer> textStatus = ConcurrentHashMap.newKeySet();

	private final Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
	private final ServerSocket server;

	public StandInHsm(int port) throws IOException {
		this(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	/** Listens with TLS: the key store holds the server's key and certificate. */
	public StandInHsm(int port, String keystore, String password, String protocol) throws Exception {
		this(tlsServer(port, keystore, password, protocol));
	}

	private StandInHsm(ServerSocket server) {
		this.server = server;
		random.nextBytes(lmk);
		BasicCommands.register(this);
		SymmetricKeyCommands.register(this);
		CipherCommands.register(this);
		AeadMacCommands.register(this);
		HashFileCommands.register(this);
		RsaCommands.register(this);
		EccCommands.register(this);
		EccProtocolCommands.register(this);
		Sm9Commands.register(this);
		KeyTransferCommands.register(this);
		EngineCommands.register(this);
		LibraryCommands.register(this);
		Thread acceptor = new Thread(this::accept, "stand-in-hsm-" + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static ServerSocket tlsServer(int port, String keystore, String password, String protocol) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password.toCharArray());
		SSLContext context = SSLContext.getInstance(protocol);
		context.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50,
				InetAddress.getLoopbackAddress());
		socket.setEnabledProtocols(new String[] { protocol });
		return socket;
	}

	/** Registers the handler of a command code: 0x0102, or two letters such as "M0" as 0x4D30. */
	public void on(int code, Handler handler) {
		handlers.put(code, handler);
	}

	public static int code(String letters) {
		return (letters.charAt(0) << 8) | letters.charAt(1);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread link = new Thread(() -> serve(socket), "stand-in-link");
				link.setDaemon(true);
				link.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		openLinks.incrementAndGet();
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int length = in.readUnsignedShort();
				byte[] payload = new byte[length];
				in.readFully(payload);
				byte[] reply = answer(payload);
				out.write(ByteBuffer.allocate(2 + reply.length).putShort((short) reply.length).put(reply).array());
				out.flush();
			}
		} catch (EOFException e) {
			// the library closed the link
		} catch (IOException e) {
			// link broken
		} finally {
			openLinks.decrementAndGet();
		}
	}

	/** Answers one payload: response code (request code, second byte plus one), status, fields. */
	public byte[] answer(byte[] payload) {
		int code = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
		Reply rsp = new Reply();
		int status = 0;
		Handler handler = handlers.get(code);
		if (handler == null) {
			status = UNKNOWN_COMMAND;
		} else {
			try {
				handler.handle(new Request(Arrays.copyOfRange(payload, 2, payload.length)), rsp);
			} catch (Status e) {
				status = e.code;
			} catch (Exception e) {
				System.err.printf("stand-in: command 0x%04X failed: %s%n", code, e);
				status = e instanceof java.nio.BufferUnderflowException ? BAD_INPUT : CRYPTO_FAILED;
			}
		}
		byte[] fields = status == 0 ? rsp.toByteArray() : new byte[0];
		if (4 + fields.length > 0xFFFF) {
			// the 2-byte frame length cannot carry it
			status = BAD_INPUT;
			fields = new byte[0];
		}
		return ByteBuffer.allocate(4 + fields.length).put(payload[0]).put((byte) (payload[1] + 1))
				.putShort((short) (textStatus.contains(code) ? ('0' + status / 10 % 10) << 8 | ('0' + status % 10) : status))
				.put(fields).array();
	}

	/** The key stored under type and index, or status 0x2D. */
	public StoredKey key(String type, int index) {
		StoredKey key = keys.get(type + "/" + index);
		if (key == null)
			throw new Status(KEY_MISSING);
		return key;
	}

	public void store(String type, int index, StoredKey key) {
		keys.put(type + "/" + index, key);
	}

	/**
	 * Key material encrypted under the LMK with SM4/ECB: a 16- or 32-byte key as it is, anything else
	 * (8- and 24-byte keys, private key encodings) PKCS#7-padded first.
	 */
	public byte[] underLmk(byte[] plain) throws Exception {
		boolean bare = plain.length == 16 || plain.length == 32;
		return Crypto.cipher(bare ? "SM4/ECB/NoPadding" : "SM4/ECB/PKCS7Padding", true, lmk, null, plain);
	}

	public byte[] fromLmk(byte[] cipher) throws Exception {
		byte[] plain = Crypto.cipher("SM4/ECB/NoPadding", false, lmk, null, cipher);
		int pad = plain[plain.length - 1] & 0xFF;
		boolean padded = plain.length > 32 || pad == 8;
		for (int i = 1; padded && i <= pad; i++)
			padded = pad <= 16 && pad <= plain.length && (plain[plain.length - i] & 0xFF) == pad;
		return padded ? Arrays.copyOf(plain, plain.length - pad) : plain;
	}

	public byte[] random(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** The request fields after the command code, read in order. */
	public static class Request {
		private final ByteBuffer buf;

		Request(byte[] fields) {
			buf = ByteBuffer.wrap(fields);
		}

		public int i32() {
			return buf.getInt();
		}

		public int i16() {
			return buf.getShort() & 0xFFFF;
		}

		public int u8() {
			return buf.get() & 0xFF;
		}

		public byte[] bytes(int n) {
			byte[] b = new byte[n];
			buf.get(b);
			return b;
		}

		/** A 32-bit length, then that many bytes. */
		public byte[] lv() {
			return bytes(i32());
		}

		/** All remaining bytes. */
		public byte[] rest() {
			return bytes(buf.remaining());
		}

		public int remaining() {
			return buf.remaining();
		}

		public String text(int n) {
			return new String(bytes(n), StandardCharsets.ISO_8859_1);
		}

		/** n ASCII decimal digits. */
		public int dec(int n) {
			return Integer.parseInt(text(n).trim());
		}
	}

	/** The reply fields after the status. */
	public static class Reply {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public Reply i32(int v) {
			return bytes(ByteBuffer.allocate(4).putInt(v).array());
		}

		public Reply i16(int v) {
			return bytes(ByteBuffer.allocate(2).putShort((short) v).array());
		}

		public Reply bytes(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		/** A 32-bit length, then the bytes. */
		public Reply lv(byte[] b) {
			return i32(b.length).bytes(b);
		}

		public Reply text(String s) {
			return bytes(s.getBytes(StandardCharsets.ISO_8859_1));
		}

		byte[] toByteArray() {
			return out.toByteArray();
		}
	}

	/**
	 * Starts a stand-in: port [keystore password protocol] [--lmk HEX] [--cluster]. Stand-ins given the
	 * same LMK (32 hex digits) share their keys under it, as the devices of one group do; --cluster
	 * answers the cluster-list exchange as a member of a self-replicating cluster.
	 */
	public static void main(String[] args) throws Exception {
		List<String> plain = new ArrayList<String>();
		byte[] lmk = null;
		boolean cluster = false;
		for (int i = 0; i < args.length; i++) {
			if ("--lmk".equals(args[i]))
				lmk = Hex.decode(args[++i]);
			else if ("--cluster".equals(args[i]))
				cluster = true;
			else
				plain.add(args[i]);
		}
		if (lmk != null && lmk.length != 16)
			throw new IllegalArgumentException("--lmk takes 32 hex digits");
		int port = plain.size() > 0 ? Integer.parseInt(plain.get(0)) : 8018;
		StandInHsm hsm = plain.size() >= 4 ? new StandInHsm(port, plain.get(1), plain.get(2), plain.get(3))
				: new StandInHsm(port);
		if (lmk != null)
			System.arraycopy(lmk, 0, hsm.lmk, 0, lmk.length);
		hsm.cluster = cluster;
		System.out.println("stand-in HSM listening on 127.0.0.1:" + hsm.getPort());
		Thread.currentThread().join();
	}
}
