/*
 * Decodes a GIF stream on its own thread into a list of full-canvas Bitmaps, one per image block.
 * run reads the header and the global palette, then walks the blocks. Graphic control extensions
 * set delay, disposal and transparency for the next image, and each image is LZW-decoded,
 * composited onto a persistent screen buffer and snapshotted. Frames are appended under the object
 * lock and parseOk fires once per frame and once at the end, so a caller can play frames with
 * next() while decoding continues. free recycles the bitmaps.
 */
package raltetec.framework.view.gif.lib;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF(87a/89a)解码器 在自己的线程里读完整个流，每帧合成整幅画面(处理透明色和disposal)后生成Bitmap。
 * 每解出一帧回调parseOk(true, 帧号)，全部完成回调parseOk(true, -1)，出错回调parseOk(false, -1)。
 * 帧的读取方法都以本对象为锁，可在解码过程中调用。
 */
public class GifDecoder extends Thread {
	private InputStream in;
	private GifAction action;
	/**
	 * Guarded by this. Frame i (0-based) holds the composite after image i+1.
	 */
	private final List<GifFrame> frames = new ArrayList<GifFrame>();
	/**
	 * -1 means the next call to next() returns frame 0.
	 */
	private int current = -1;// next()最后返回的帧位置

	// 逻辑屏幕
	private int width;
	private int height;
	private int[] gct;// 全局颜色表
	/**
	 * ARGB pixels of the logical screen. It starts fully transparent (all 0) and accumulates
	 * images.
	 */
	private int[] screen;// 当前合成的画面
	// 图形控制扩展(作用于下一幅图像)
	private int delay;
	private int dispose;
	private boolean transparency;
	private int transIndex;

	public GifDecoder(InputStream is, GifAction action) {
		this.in = is;
		this.action = action;
	}

	@Override
	public void run() {
		boolean ok;
		try {
			readStream(new BufferedInputStream(in));
			// A stream that ends cleanly without any image counts as failure.
			ok = getFrameCount() > 0;
		} catch (Exception e) {
			// Any exception, including EOF in the middle of the stream, ends decoding; frames
			// already added remain usable.
			e.printStackTrace();
			ok = false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		if (action != null) {
			// The final callback always passes -1, which distinguishes it from the per-frame
			// calls.
			action.parseOk(ok, -1);
		}
	}

	/** @return 第一帧，解码出来之前为null */
	public synchronized Bitmap getImage() {
		// Returns the first frame only, which serves as a still preview.
		return frames.isEmpty() ? null : frames.get(0).image;
	}

	public synchronized int getFrameCount() {
		return frames.size();
	}

	/** @param n 从0开始 */
	public synchronized GifFrame getFrame(int n) {
		return n >= 0 && n < frames.size() ? frames.get(n) : null;
	}

	/** @param n 从0开始 */
	public synchronized Bitmap getFrameImage(int n) {
		GifFrame frame = getFrame(n);
		return frame == null ? null : frame.image;
	}

	/** 让next()重新从第一帧开始 */
	public synchronized void reset() {
		current = -1;
	}

	/** @return 下一帧，最后一帧之后回到第一帧；还没有帧时为null */
	public synchronized GifFrame next() {
		if (frames.isEmpty()) {
			return null;
		}
		// Wraps with modulo. Example with 3 frames: -1→0→1→2→0. Frames added during decoding
		// extend the cycle.
		current = (current + 1) % frames.size();
		return frames.get(current);
	}

	/** 释放所有帧的Bitmap */
	public synchronized void free() {
		for (GifFrame frame : frames) {
			// Recycled frames stay in the list, so the getters still return them but their bitmaps
			// can no longer be drawn.
			if (frame.image != null && !frame.image.isRecycled()) {
				frame.image.recycle();
			}
		}
	}

	private void readStream(InputStream is) throws IOException {
		StringBuilder sig = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// Reads six bytes, "GIF" plus a version. Only the prefix is checked, so any version is
			// accepted.
			sig.append((char) read(is));
		}
		if (!sig.toString().startsWith("GIF")) {
			throw new IOException("not a GIF");
		}
		// Logical screen size as little-endian 16-bit values.
		width = readShort(is);
		height = readShort(is);
		int packed = read(is);
		read(is);// 背景色索引，背景按透明处理
		read(is);// 像素宽高比
		if ((packed & 0x80) != 0) {
			// The palette size comes from the low 3 bits as 2 << n. Example: n=7 gives 256 entries
			// and n=0 gives 2.
			gct = readColorTable(is, 2 << (packed & 7));
		}
		// Allocated after the header so it matches the logical screen size. Entries of 0 are
		// transparent black.
		screen = new int[width * height];
		while (true) {
			int code = read(is);
			if (code == 0x2C) {// 图像
				readImage(is);
			} else if (code == 0x21) {// 扩展
				// 0xF9 is the graphic control label. Other extensions, such as comments and
				// application data, are skipped as sub-blocks.
				if (read(is) == 0xF9) {
					readGraphicControl(is);
				} else {
					readBlocks(is);
				}
			} else if (code == 0x3B) {// 结束
				return;
			} else if (code != 0) {
				throw new IOException("bad block " + code);
			}
		}
	}

	private void readGraphicControl(InputStream is) throws IOException {
		read(is);// 块长度 4
		int packed = read(is);
		// Bits 2 to 4 hold the disposal method and bit 0 holds the transparency flag.
		dispose = (packed & 0x1C) >> 2;
		transparency = (packed & 1) != 0;
		// Delay is stored in hundredths of a second; multiplying by 10 gives milliseconds, e.g. 5
		// gives 50 ms.
		delay = readShort(is) * 10;
		transIndex = read(is);
		// Consumes the block terminator, and any extra sub-blocks, after the fixed fields.
		readBlocks(is);
	}

	private void readImage(InputStream is) throws IOException {
		int ix = readShort(is), iy = readShort(is), iw = readShort(is), ih = readShort(is);
		int packed = read(is);
		boolean interlace = (packed & 0x40) != 0;
		// A local palette overrides the global one for this image only.
		int[] act = (packed & 0x80) != 0 ? readColorTable(is, 2 << (packed & 7)) : gct;
		if (act == null) {
			throw new IOException("no color table");
		}
		int minCodeSize = read(is);
		// The sub-blocks are joined first because LZW codes cross block boundaries.
		byte[] pixels = decodeLzw(minCodeSize, readBlocks(is), iw * ih);

		// Disposal 3 needs the screen as it was before this image was drawn, so it is copied now.
		int[] saved = dispose == 3 ? screen.clone() : null;
		for (int i = 0; i < ih; i++) {
			// Rows arrive in interlace pass order, so each is mapped to its real row.
			int line = interlace ? interlacedLine(i, ih) : i;
			int y = iy + line;
			// Parts of the image that fall outside the logical screen are clipped.
			if (y >= height) {
				continue;
			}
			for (int j = 0; j < iw && ix + j < width; j++) {
				int index = pixels[i * iw + j] & 0xFF;
				// Transparent pixels, and indexes beyond the palette, leave the previous screen
				// pixel showing.
				if (!(transparency && index == transIndex) && index < act.length) {
					screen[y * width + ix + j] = act[index];
				}
			}
		}
		// Snapshot of the whole screen, so each frame stands alone and can be shown without the
		// earlier ones.
		Bitmap image = Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
		int frameIndex;
		synchronized (this) {
			// Adding and counting happen under the lock so readers never see a half-updated list.
			// frames.size() + 1, taken before the add, is the 1-based number later passed to
			// parseOk.
			frames.add(new GifFrame(image, delay, frames.size() + 1));
			frameIndex = frames.size();
		}

		// 本帧显示完后的处理：2 恢复为背景(透明)，3 恢复为本帧之前的画面
		if (dispose == 2) {
			// Disposal 2 clears only this image's rectangle to transparent, which affects the next
			// frame but not this one.
			for (int y = iy; y < iy + ih && y < height; y++) {
				for (int x = ix; x < ix + iw && x < width; x++) {
					screen[y * width + x] = 0;
				}
			}
		} else if (dispose == 3) {
			screen = saved;
		}
		// Reset so an image without its own control extension gets no delay, no disposal and no
		// transparency.
		delay = 0;
		dispose = 0;
		transparency = false;
		if (action != null) {
			// Called on the decoder thread, outside the lock.
			action.parseOk(true, frameIndex);
		}
	}

	/** 交错存储的第i行数据在图中的行号：先每8行取第0行，再每8行取第4行，再每4行取第2行，最后奇数行 */
	private static int interlacedLine(int i, int h) {
		// Row counts per pass. Example: h=10 gives 2, 1, 2 and 5 rows, covering rows 0,8 / 4 / 2,6
		// / 1,3,5,7,9.
		int pass1 = (h + 7) / 8, pass2 = (h + 3) / 8, pass3 = (h + 1) / 4;
		if (i < pass1) {
			return i * 8;
		}
		i -= pass1;
		if (i < pass2) {
			return 4 + i * 8;
		}
		i -= pass2;
		if (i < pass3) {
			return 2 + i * 4;
		}
		return 1 + (i - pass3) * 2;
	}

	/** LZW解码 数据不足时剩下的像素为0 */
	private static byte[] decodeLzw(int minCodeSize, byte[] data, int count) throws IOException {
		// An initial size above 11 would leave no room in the 12-bit table, so it is rejected.
		if (minCodeSize < 1 || minCodeSize > 11) {
			throw new IOException("bad LZW code size");
		}
		byte[] out = new byte[count];
		// A dictionary of 4096 codes, where each code is a prefix code plus one final byte.
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		// Holds one decoded string in reverse. The longest is 4096 bytes, plus the extra byte
		// pushed when the code is the next free slot.
		byte[] stack = new byte[4097];
		// Example: minCodeSize 8 gives clear 256, end 257, first free code 258, with codes
		// starting at 9 bits.
		int clear = 1 << minCodeSize, end = clear + 1;
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1, available = clear + 2, old = -1, first = 0;
		int bits = 0, datum = 0, pos = 0, n = 0;
		while (n < count) {
			while (bits < codeSize) {
				if (pos >= data.length) {
					// When the data runs out, returns with the remaining pixels left at 0.
					return out;
				}
				// Bits are packed least-significant first, so each new byte goes above the bits
				// already held.
				datum |= (data[pos++] & 0xFF) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				// A clear code resets the code width and the dictionary, and the next code is a
				// literal.
				codeSize = minCodeSize + 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			if (old == -1) {
				// After a reset only a root code is valid.
				if (code > clear) {
					throw new IOException("bad LZW code");
				}
				out[n++] = suffix[code];
				old = first = code;
				continue;
			}
			// A code may be at most the next free slot.
			if (code > available) {
				throw new IOException("bad LZW code");
			}
			int in = code, top = 0;
			if (code == available) {// 新串 = 前一串 + 前一串的首字符
				stack[top++] = (byte) first;
				code = old;
			}
			// Walks the prefix chain, pushing the final bytes, until a root code is reached.
			while (code > end) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			// first is the first byte of the string just decoded, which the next dictionary entry
			// needs.
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			// At 4096 entries the table is full, and no codes are added until a clear code
			// arrives.
			if (available < 4096) {
				prefix[available] = (short) old;
				suffix[available] = (byte) first;
				available++;
				// Widens the code once the next free code needs another bit, e.g. 512 free at 9
				// bits moves to 10 bits, capped at 12.
				if (available == 1 << codeSize && codeSize < 12) {
					codeSize++;
				}
			}
			old = in;
			// Pops in reverse so the string is written in order, stopping at the pixel count.
			while (top > 0 && n < count) {
				out[n++] = stack[--top];
			}
		}
		return out;
	}

	private static int[] readColorTable(InputStream is, int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			int r = read(is), g = read(is), b = read(is);
			// Builds opaque ARGB values from the RGB triples.
			table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	/** 读一串数据子块直到长度为0的块，返回拼接的内容 */
	private static byte[] readBlocks(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		// A zero-length sub-block ends the sequence; EOF throws instead.
		while ((size = read(is)) > 0) {
			for (int i = 0; i < size; i++) {
				out.write(read(is));
			}
		}
		return out.toByteArray();
	}

	private static int readShort(InputStream is) throws IOException {
		// Little-endian, low byte first.
		return read(is) | (read(is) << 8);
	}

	private static int read(InputStream is) throws IOException {
		int b = is.read();
		if (b < 0) {
			// Turns EOF into an exception, so a truncated file fails decoding instead of producing
			// -1 bytes.
			throw new EOFException();
		}
		return b;
	}
}
