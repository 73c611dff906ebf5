package raltetec.framework.view.gif.lib;

/**
 * GIF解码回调 由GifDecoder在解码线程中调用
 */
public interface GifAction {
	/**
	 * @param parseStatus 解码是否成功
	 * @param frameIndex 刚解出的帧号(从1开始)；整个文件解码完毕时为-1
	 */
	public void parseOk(boolean parseStatus, int frameIndex);
}
