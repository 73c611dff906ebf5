package raltetec.framework.http.bigfile;

/**
 * 监听下载进度情况的接口
 *
 */
public interface DownloadProgressListener {
    /**
     * 当进度发生变化时，调用此方法
     * @param size  当前已经下载的文件大小
     */
    public void onDownloadSize(int size);
}
