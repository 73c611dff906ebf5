/*
 * Runs the side menu of five radio buttons: checking one makes MainActivity show the fragment with
 * the matching tag and closes the sliding menu. The homework button shows a "new" background,
 * driven by the "homework_click" preferences: the user id, the time of that user's last homework
 * click and a shownew flag. A "homework.update" broadcast makes the receiver ask HomeWorkDataDB
 * for messages newer than the last click and set the background from the answer. A homework click
 * clears the flag and stores the current time.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.database.HomeWorkDataDB;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.ui.MainActivity;

public class MainMenuFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private RadioButton recommendRb, videoLectureRb, homeworkRb, exerciseSetRb, consultingRb;
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_menu, null);
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("homework.update");
        intentFilter.setPriority(0);
        // The receiver is created once and registered each time the view is created; onDestroy
        // unregisters it.
        if (mReceiver == null) {
            mReceiver = new HomeworkUpdateReceiver();
        }
        getActivity().registerReceiver(mReceiver, intentFilter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void initView() {
        recommendRb = (RadioButton) view.findViewById(R.id.recommend_rb);
        videoLectureRb = (RadioButton) view.findViewById(R.id.video_lecture_rb);
        homeworkRb = (RadioButton) view.findViewById(R.id.homework_rb);
        // Restores the "new" background from the flag saved by the receiver, so the badge survives
        // the view being recreated.
        boolean showNew = getActivity().getSharedPreferences("homework_click", Context.MODE_PRIVATE).getBoolean("shownew", false);
        if (showNew) {
            homeworkRb.setBackgroundResource(R.drawable.selector_main_menu_homework);
        } else {
            homeworkRb.setBackgroundResource(R.drawable.main_menu_homework);
        }
        exerciseSetRb = (RadioButton) view.findViewById(R.id.exercise_set_rb);
        consultingRb = (RadioButton) view.findViewById(R.id.consulting_rb);

        recommendRb.setOnCheckedChangeListener(this);
        videoLectureRb.setOnCheckedChangeListener(this);
        homeworkRb.setOnCheckedChangeListener(this);
        exerciseSetRb.setOnCheckedChangeListener(this);
        consultingRb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before any check change, since onCheckedChanged calls methods on this activity.
        activity = (MainActivity) getActivity();
    }

    /**
     * Returns the stored click time only when it was saved for this user (compared ignoring case);
     * any other user gets 0, so every message counts as newer.
     */
    private long getLastHomeworkClick(String user_id) {
        SharedPreferences preferences = getActivity().getSharedPreferences("homework_click", Context.MODE_PRIVATE);
        String user = preferences.getString("user", null);
        if (user != null && user.equalsIgnoreCase(user_id)) {
            return preferences.getLong("value", 0L);
        }
        return 0L;
    }

    /**
     * Records the click for the current user and clears the badge; commit writes synchronously, so
     * the next broadcast reads the new time.
     */
    private void homeworkClick() {
        String user = String.valueOf(UserManager.getInstance().getUser().getUser_id());
        if (!TextUtils.isEmpty(user)) {
            SharedPreferences preferences = getActivity().getSharedPreferences("homework_click", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user", user);
            editor.putLong("value", System.currentTimeMillis());
            editor.putBoolean("shownew", false);
            editor.commit();
            homeworkRb.setBackgroundResource(R.drawable.main_menu_homework);

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the button becoming checked is handled; the one being unchecked in the same group
        // also calls this with false.
        if (isChecked) {
            String tag = null;
            if (buttonView == recommendRb) {
                tag = "recommend";
            }
            if (buttonView == exerciseSetRb) {
                tag = "exercise";
            }
            if (buttonView == homeworkRb) {
                // The click time is stored before switching, so later broadcasts only count
                // homework newer than this click.
                homeworkClick();
                tag = "homework";
            }
            if (buttonView == videoLectureRb) {
                tag = "video";
            }
            if (buttonView == consultingRb) {
                tag = "consulting";
            }
            // A button outside the five leaves tag null and changes nothing.
            if (tag != null) {
                activity.setCurrentFragmentByTag(tag);
                activity.getSlidingMenu().showContent();
            }
        }
    }

    private class HomeworkUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("update menu message");
            String user = String.valueOf(UserManager.getInstance().getUser().getUser_id());
            long lastclick = getLastHomeworkClick(user);
            HomeWorkDataDB db = HomeWorkDataDB.getInstance(getActivity());
            // lastclick is 0 when no click was stored for this user.
            final boolean newMessage = db.queryNewMessage(context, user, lastclick);
            // Only sets the flag; it is cleared by a homework click, not by a later broadcast
            // without new messages.
            if (newMessage) {
                SharedPreferences preferences = getActivity().getSharedPreferences("homework_click", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("shownew", true);
                editor.commit();
            }
            // The background is set on the UI thread and, unlike the flag, follows each
            // broadcast's result.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (newMessage) {
                        homeworkRb.setBackgroundResource(R.drawable.selector_main_menu_homework);
                    } else {
                        homeworkRb.setBackgroundResource(R.drawable.main_menu_homework);
                    }
                }
            });

        }

    }

    private HomeworkUpdateReceiver mReceiver;
}
