package raltetec.framework.http.task;

/**
 * 进度对话框接口
 *
 */
public interface Progress {
    /**
     * 是否可用
     * @return  可用请返回true 不可用请返回false，如ProgressDialog已经建立则是可用的，反之则是不可用的
     */
    boolean isAvailable();

    /**
     * 是否显示不定进度
     * @param indeterminate 设定是否不定显示或者进度显示
     *                         ture是不定进度显示
     */
    void setIndeterminate(boolean indeterminate);

    /**
     * 开始显示进度
     */
    void startProgress();

    /**
     * 更新进度
     *
     * @param value 显示进度  0 - 100
     *              当然也能设置大于或者小于这个范围 当然不建议这么做
     */
    void updateProgress(Integer value);

    /**
     * 更新进度信息
     * @param message 进度提示信息
     *                      如：加载已经完成了75%
     */
    void updateProgressMessage(CharSequence message);

    /**
     * 完成进度显示
     */
    void finishProgress();
}
