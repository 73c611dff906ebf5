/*
 * Stand-in for the Umeng update SDK's UpdateResponse: what the stand-in server's /umeng/update answers.
 */
package com.umeng.update;

/**
 * A newer version as the update server describes it.
 */
public class UpdateResponse {

	/** "update" is "Yes". */
	public boolean hasUpdate;
	/** "version", the version name. */
	public String version;
	/** "update_log", the note shown in the dialog. */
	public String updateLog;
	/** "path", the apk URL. */
	public String path;
	/** "target_size", as the server writes it. */
	public String size;
}
