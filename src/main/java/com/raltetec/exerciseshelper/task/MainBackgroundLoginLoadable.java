/*
 * Hooks that LoadMainInBackgroundTask calls: prepare, background work, final result.
 */
package com.raltetec.exerciseshelper.task;

public interface MainBackgroundLoginLoadable {
    public void onPreLoad();
    public void loadInBackground();
    public void onPostLoad(boolean isConnectNull, String message);
}
