/*
 * Plain data holder for one notification's settings, filled through setters and read field by
 * field when the notification is shown. No value is checked or defaulted beyond Java's zero and
 * null.
 */
package raltetec.framework.notification;

import android.content.Intent;
import android.net.Uri;

/**
 * 通知内容 由NotificationUtil.showNotification读取
 */
public class NotificationEntity {
	private int id;
	private int iconId;
	/**
	 * The texts are CharSequence so that styled spans can be kept.
	 */
	private CharSequence tickerText;
	private CharSequence titleText;
	private CharSequence contentText;
	/**
	 * defaults and flags are raw ints stored as given; combining bits with | is up to the caller.
	 */
	private int defaults;
	private int flags;
	private Uri source;// 通知声音
	private Intent intent;// 点击通知时启动的Activity

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public CharSequence getTickerText() {
		return tickerText;
	}

	public void setTickerText(CharSequence tickerText) {
		this.tickerText = tickerText;
	}

	public CharSequence getTitleText() {
		return titleText;
	}

	public void setTitleText(CharSequence titleText) {
		this.titleText = titleText;
	}

	public CharSequence getContentText() {
		return contentText;
	}

	public void setContentText(CharSequence contentText) {
		this.contentText = contentText;
	}

	public int getDefaults() {
		return defaults;
	}

	public void setDefaults(int defaults) {
		this.defaults = defaults;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public Uri getSource() {
		return source;
	}

	public void setSource(Uri source) {
		this.source = source;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}
}
