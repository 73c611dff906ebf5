/*
 * Decides whether a guide overlay should appear by comparing a version stored for that guide in
 * shared preferences with GlobalVars.client_version, and stores the current version once the guide
 * is shown. The key is "guide" plus getId(), the same id DefaultPageDisplay uses to find the view,
 * so each guide shows once per client version.
 */
package com.raltetec.exerciseshelper.ui.guide;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltetec.exerciseshelper.app.GlobalVars;

import raltetec.framework.app.guide.GuidePage;
import raltetec.framework.app.guide.PageDisplay;

public abstract class BaseGuidePage implements GuidePage {

    private int getLocalVersion(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences(GlobalVars.GUIDE_SHAREDPREFERENCE_NAME,
            Context.MODE_PRIVATE);

        // A guide that has never been shown reads DEFAULT_VERSION 0, so it shows whenever
        // client_version is above 0.
        return sharedPref.getInt("guide" + getId(), DEFAULT_VERSION);
    }

    private final int DEFAULT_VERSION = 0;

    protected Context context;
    protected PageDisplay pageDisplay;

    public BaseGuidePage() {
        pageDisplay = new DefaultPageDisplay();
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public boolean canShow() {
        // This reads through GlobalVars.context, but saveState uses the context passed to init, so
        // init must run before saveState.
        return getLocalVersion(GlobalVars.context) < GlobalVars.client_version;
    }

    @Override
    public void saveState() {
        SharedPreferences settings = context.getSharedPreferences(GlobalVars.GUIDE_SHAREDPREFERENCE_NAME,
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("guide" + getId(), GlobalVars.client_version);
        editor.commit();
    }

    @Override
    public PageDisplay getDisplayer() {
        return pageDisplay;
    }

    @Override
    public abstract  int getId();

}
