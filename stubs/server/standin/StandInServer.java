/*
 * Stand-in for the app's backend (not the real server): a small HTTP server on 127.0.0.1 that
 * answers the app's API calls, the video info service (/videoinfo) and the update check
 * (/umeng/update), and serves the files whose URLs it hands out (pictures, answer and news pages,
 * videos, the apk, homework photos).
 */
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every API reply is HTTP 200 with a JSON body and the outcome in the header "state_code" ("0" =
 * success). The user is known by the "token" request header. Files are under
 * {@code <baseUrl>/files/}: img/<kind>/<id>.png, answer/<exercise id>.html, news/<id>.html,
 * audio/<exercise id>.wav, video/<path>.mp4 (Range supported), apk/<name>.apk, ask/<ask id>.jpg.
 */
public class StandInServer {
	static final int VIDEO_SIZE = 200 * 1024;
	static final int APK_SIZE = 64 * 1024;
	/** The length of the exercises' audio, in ms. */
	public static final int WAV_MS = 500;

	private final int port;
	private final Api api;
	private Http http;
	private volatile boolean rangesIgnored;

	public StandInServer(int port) {
		this.port = port;
		this.api = new Api(Data.load(), "http://127.0.0.1:" + port);
	}

	/** Listens on 127.0.0.1:port until stop(); the state is kept across stop and start. */
	public synchronized void start() throws IOException {
		if (http == null) {
			Http h = new Http();
			h.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			http = h;
		}
	}

	/** Closes the port and every open connection. */
	public synchronized void stop() {
		if (http != null) {
			http.stop();
			http = null;
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port;
	}

	/** The captcha last "sent by SMS" to this phone, or null. */
	public String sentCaptcha(String phone) {
		return api.sentCaptcha(phone);
	}

	/** A teacher answers: a text answer (type 0) newer than everything of this user. */
	public void answerAsk(String phone, String content) {
		api.answerAsk(phone, content);
	}

	/** A reply (type 0) at the end of this user's feedback thread. */
	public void replyFeedback(String phone, String content) {
		api.replyFeedback(phone, content);
	}

	/** Makes this the latest app version; a code above the shipped 1 means an upgrade is available. */
	public void publishVersion(int code, String name, String note, boolean forced) {
		api.publishVersion(code, name, note, forced);
	}

	/** While true, files come whole with 200 whatever Range asks, as from a server without Range support. */
	public void ignoreRanges(boolean ignored) {
		rangesIgnored = ignored;
	}

	/** Takes every catalog entry off this book: its catalog list comes back empty. */
	public void emptyCatalog(long book) {
		api.emptyCatalog(book);
	}

	/** The user's balance in fen. */
	public int balanceOf(String phone) {
		return api.balanceOf(phone);
	}

	private class Http extends NanoHTTPD {
		Http() {
			super("127.0.0.1", port);
		}

		/** Each connection serves one request, so no client keeps a connection to a stopped server. */
		@Override
		public Response serve(IHTTPSession session) {
			Response response = answer(session);
			response.closeConnection(true);
			return response;
		}

		@SuppressWarnings("deprecation")
		private Response answer(IHTTPSession session) {
			String path = session.getUri().replaceAll("/+", "/");
			Map<String, String> params = new HashMap<String, String>();
			try {
				if (session.getMethod() == Method.POST) {
					session.parseBody(new HashMap<String, String>());
				}
				params.putAll(session.getParms());
			} catch (Exception e) {
				return reply(new Api.Reply(Api.BAD_PARAM, "{}", "application/json; charset=utf-8"));
			}
			if (path.startsWith("/files/")) {
				return file(session, path);
			}
			return reply(api.call(path, params, session.getHeaders().get("token")));
		}

		@Override
		protected boolean useGzipWhenAccepted(Response r) {
			return false;
		}

		private Response reply(Api.Reply r) {
			Response response = newFixedLengthResponse(Response.Status.OK, r.mime, r.body);
			response.addHeader("state_code", String.valueOf(r.code));
			return response;
		}

		private Response file(IHTTPSession session, String path) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			String id = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
			byte[] body = null;
			String mime = null;
			if (path.startsWith("/files/img/")) {
				body = png(path);
				mime = "image/png";
			} else if (path.matches("/files/answer/\\d+\\.html")) {
				String text = api.answerText(Long.parseLong(id));
				if (text != null) {
					body = utf8("<html><head><meta charset=\"utf-8\"><title>答案</title></head><body>" + text
							+ "</body></html>");
					mime = "text/html; charset=utf-8";
				}
			} else if (path.matches("/files/news/\\d+\\.html")) {
				Data.News n = api.data().news(Long.parseLong(id));
				if (n != null) {
					body = utf8("<html><head><meta charset=\"utf-8\"><title>" + escape(n.name) + "</title></head><body><h3>"
							+ escape(n.name) + "</h3><p>" + escape(n.time) + "</p><p>" + escape(n.content)
							+ "</p></body></html>");
					mime = "text/html; charset=utf-8";
				}
			} else if (path.matches("/files/audio/\\d+\\.wav")) {
				body = wav();
				mime = "audio/wav";
			} else if (path.startsWith("/files/video/") && path.endsWith(".mp4")) {
				body = bytes(path, VIDEO_SIZE);
				mime = "video/mp4";
			} else if (path.startsWith("/files/apk/") && path.endsWith(".apk")) {
				body = bytes(path, APK_SIZE);
				mime = "application/vnd.android.package-archive";
			} else if (path.matches("/files/ask/\\d+\\.jpg")) {
				body = api.askImage(Long.parseLong(id));
				mime = "image/jpeg";
			}
			if (body == null) {
				Response r = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: " + path);
				r.addHeader("state_code", String.valueOf(Api.NOT_FOUND));
				return r;
			}
			return ranged(rangesIgnored ? null : session.getHeaders().get("range"), body, mime);
		}
	}

	/** 200 with the whole body, or 206 with the part a "Range: bytes=a-b" header asks for. */
	private static NanoHTTPD.Response ranged(String range, byte[] body, String mime) {
		NanoHTTPD.Response r;
		int length = body.length;
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring("bytes=".length()).split(",")[0].trim().split("-", 2);
			long start, end;
			if (se[0].length() == 0) {
				start = Math.max(0, length - Long.parseLong(se[1]));
				end = length - 1;
			} else {
				start = Long.parseLong(se[0]);
				end = se.length < 2 || se[1].length() == 0 ? length - 1 : Math.min(Long.parseLong(se[1]), length - 1);
			}
			if (start >= length || start > end) {
				r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
				r.addHeader("Content-Range", "bytes */" + length);
			} else {
				int count = (int) (end - start + 1);
				r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mime,
						new ByteArrayInputStream(body, (int) start, count), count);
				r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
		} else {
			r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new ByteArrayInputStream(body),
					length);
		}
		r.addHeader("Accept-Ranges", "bytes");
		r.addHeader("state_code", "0");
		return r;
	}

	/** The same bytes for the same path every time. */
	private static byte[] bytes(String path, int size) {
		byte[] b = new byte[size];
		int x = path.hashCode();
		for (int i = 0; i < size; i++) {
			x = x * 1103515245 + 12345;
			b[i] = (byte) (x >>> 16);
		}
		return b;
	}

	/** A valid WAV of WAV_MS: 8 kHz, 8-bit mono, a 440 Hz tone. */
	private static byte[] wav() {
		int n = 8 * WAV_MS;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put(ascii("RIFF")).putInt(36 + n).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		return b.array();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** A 120x90 PNG of one colour, taken from the path. */
	private static byte[] png(String path) {
		int w = 120, h = 90;
		int rgb = (path.hashCode() & 0x7f7f7f) + 0x404040;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int at = y * (1 + w * 3) + 1 + x * 3;
				raw[at] = (byte) (rgb >> 16);
				raw[at + 1] = (byte) (rgb >> 8);
				raw[at + 2] = (byte) rgb;
			}
		}
		try {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream deflate = new DeflaterOutputStream(z);
			deflate.write(raw);
			deflate.close();
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream ihdr = new DataOutputStream(header);
			ihdr.writeInt(w);
			ihdr.writeInt(h);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
