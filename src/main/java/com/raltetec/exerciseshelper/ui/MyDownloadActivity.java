/*
 * Lists the videos held by VideoDownloadManager and offers an edit mode for selecting and deleting
 * them locally, with no server call. initUI binds the bottom bar's buttons, and postInitUI builds
 * the list and fills it through an AsyncTask. That task's background step does nothing: the
 * manager is obtained in onPreExecute on the main thread, and the adapter is filled in
 * onPostExecute. Select-all and delete go through DownloadAdapter, and onAllSelected keeps the
 * toggle label in step. On destroy, the selection is cleared and then the manager is reset and
 * saved to the database, in that order.
 */
package com.raltetec.exerciseshelper.ui;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.VideoDownloadManager;
import com.raltetec.exerciseshelper.ui.adapter.DownloadAdapter;

public class MyDownloadActivity extends BaseActionBarActivity implements
		View.OnClickListener, DownloadAdapter.OnAllSelectedListener {

	private ListView listview;
	private DownloadAdapter adapter;
	private LinearLayout operation_ll;
	private Button deleteBtn, allSelectedBtn;

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_download);
		operation_ll = (LinearLayout) findViewById(R.id.operation_ll);
		deleteBtn = (Button) findViewById(R.id.delete_btn);
		allSelectedBtn = (Button) findViewById(R.id.all_select_btn);

		deleteBtn.setOnClickListener(this);
		allSelectedBtn.setOnClickListener(this);
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
		initListView();

	}

	private void initListView() {
		listview = (ListView) findViewById(R.id.listview);
		listview.setCacheColorHint(android.R.color.transparent);
		adapter = new DownloadAdapter(this, this);
		listview.setAdapter(adapter);
		// The work runs on the main thread in onPreExecute and onPostExecute, so the task only
		// defers filling the list until after the progress view is shown.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				VideoDownloadManager.getInstance();
				showProgressView();
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				adapter.setList(VideoDownloadManager.getInstance()
						.getAllList());
				showContent();
			}

		};
		task.execute();
	}

	MenuItem editMenuItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.collection_edit, menu);
		editMenuItem = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.collection_edit:
			if (operation_ll.getVisibility() == View.VISIBLE) {
				cancel();
			} else {
				showOperation(true);
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// The selection is cleared before the manager is reset and saved.
		cancelSelected();
		VideoDownloadManager.getInstance().resetVideoDownload();
		VideoDownloadManager.getInstance().saveVideoDownload2DB();
		super.onDestroy();
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBarTitleTv.setText(R.string.my_download);
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		// The whole custom action bar view acts as the back control; its id is handled as
		// actionbar_custom in onClick.
		actionBarCustomView.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.actionbar_custom:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.all_select_btn:
			if (isAllSelected) {
				cancelAllSelected();
			} else {
				allSelected();
			}
			break;
		case R.id.delete_btn:
			delete();
			break;

		default:
			break;
		}

	}

	private void cancelSelected() {
		adapter.cancelSelected();

	}

	/**
	 * Changed only by the onAllSelected callback, so the select-all button toggles between
	 * selecting and clearing.
	 */
	boolean isAllSelected = false;

	private void cancelAllSelected() {
		adapter.cancelSelectedAll();

	}

	private void allSelected() {
		adapter.selectedAll();
	}

	private void showOperation(boolean show) {
		operation_ll.setVisibility(show ? View.VISIBLE : View.GONE);
		adapter.setEdit(show);
		if (show) {
			editMenuItem.setTitle(R.string.cancel);
		} else {
			editMenuItem.setTitle(R.string.edit);
		}
	}

	private void cancel() {
		showOperation(false);
	}

	private void delete() {
		// Removal is done by the adapter with no confirmation, and edit mode is then closed.
		adapter.removeDeletedVideos();
		showOperation(false);
	}

	@Override
	public void onAllSelected(boolean isAllSelected) {
		this.isAllSelected = isAllSelected;
		if (isAllSelected) {
			allSelectedBtn.setText(R.string.cancel_all_selected);
		} else {
			allSelectedBtn.setText(R.string.all_selected);
		}

	}

}
