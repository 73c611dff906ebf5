/*
 * Lists the exercises of one book, chosen by the intent's "id", with a sliding menu of the book's
 * catalog directories. postInitUI starts two requests at once: the catalog list, whose first entry
 * is then opened to load exercises, and the book's banners, shown as a header above the exercise
 * list. A finished load sets its bit in flag and a failed one sets its bit in errorFlag. checkFlag
 * then swaps the progress view for the failure view or the content. Exercises come in pages keyed
 * by an offset: a pull reloads from the start, and the list's down refresh appends the next page.
 */
package com.raltetec.exerciseshelper.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Banner;
import com.raltetec.exerciseshelper.bean.Directory;
import com.raltetec.exerciseshelper.bean.Exercise;
import com.raltetec.exerciseshelper.data.DataCenter;
import com.raltetec.exerciseshelper.indicator.IndicatorRadioGroup;
import com.raltetec.exerciseshelper.indicator.IndicatorViewPager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.BannerAdapter;
import com.raltetec.exerciseshelper.ui.adapter.ExerciseDetailAdapter;
import com.raltetec.exerciseshelper.ui.adapter.ExerciseDirectoryAdapter;
import com.raltetec.exerciseshelper.view.RefreshListView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.app.guide.GuideBook;
import raltetec.framework.app.slidingmenu.lib.SlidingMenu;
import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;
import raltetec.framework.view.refresh.PullToRefreshBase;

public class ExerciseSectionActivity extends BaseSlidingActivity implements
		RefreshListView.OnDownRefreshListener, PullToRefreshBase.OnRefreshListener {
	/**
	 * Bits of the loads that failed. Any set bit makes checkFlag show the failure view, and
	 * onFailureRefresh clears each bit as it retries that load.
	 */
	int errorFlag = 0;
	/**
	 * Bits of the loads that finished. They are only ever set, never cleared, so after the first
	 * full load any checkFlag call without errors shows the content again.
	 */
	int flag = 0;
	/**
	 * The OR of the three load bits: 0x001 | 0x010 | 0x100 = 0x111.
	 */
	final int FLAG_MASK = 0x000000111;
	final int BANNER_FLAG = 0x00000001;
	final int EXERCISE_FLAG = 0x00000010;
	final int DIRECTORY_FLAG = 0x00000100;
	private RefreshListView refreshListView;

	private final Integer PAGE_SIZE = 10;
	private ListView directoryLv, exerciseLv;

	private IndicatorViewPager viewpager;
	private IndicatorRadioGroup indicatorIrg;
	private TextView sectionTv;
	private ImageView guideIv;

	private ExerciseDirectoryAdapter directoryAdapter;
	private BannerAdapter bannerAdapter;
	private ExerciseDetailAdapter exerciseAdapter;

	private long bookId, catalogId, parentId;
	/**
	 * Order value of the last exercise received, sent as the offset. A value of 0 makes the next
	 * reply replace the list instead of extending it.
	 */
	private long currentOffset = 0;
	/** Counts the exercise requests. Only the answer to the last one is shown; an earlier one is stale. */
	private int exerciseRequests = 0;
	private int currentPosition = -1;

	protected View actionBarCustomView;
	protected ImageButton rightIb;
	private View bannerHeaderView, titleHeaderView;
	/**
	 * Created with the activity on the main thread, so its delayed runnables touch views on that
	 * thread.
	 */
	Handler handler = new Handler();

	@Override
	protected void preInitUI() {
		super.preInitUI();
		// Defaults to 0 when the extra is missing, and that 0 is still sent as book_id.
		bookId = getIntent().getLongExtra("id", 0);
	}

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_exercise_section);
		setBehindContentView(R.layout.menu_exercise_section);

		directoryLv = (ListView) findViewById(R.id.directory_lv);
		directoryLv.setSelector(R.drawable.listview_selector);
		directoryLv.setBackgroundResource(android.R.color.transparent);
		directoryLv.setCacheColorHint(android.R.color.transparent);

		refreshListView = (RefreshListView) findViewById(R.id.refreshlistview);
		// Stays hidden until changeDirectory opens a directory, so a book with an empty catalog
		// never shows the exercise list.
		refreshListView.setVisibility(View.GONE);
		refreshListView.setOnDownRefreshListener(this);

		exerciseLv = refreshListView.getRefreshableView();
		exerciseLv.setDividerHeight(0);
		exerciseLv.setSelector(R.drawable.listview_selector);
		exerciseLv.setBackgroundResource(android.R.color.transparent);
		exerciseLv.setCacheColorHint(android.R.color.transparent);

		guideIv = (ImageView) findViewById(R.id.guide_exercise_section_iv);
		guideIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the guide image hides it and consumes the event.
				GuideBook.getInstance().hide(R.id.guide_exercise_section_iv);
				return true;
			}
		});

		initActionBar();
		GuideBook.getInstance().show(this, R.id.guide_exercise_section_iv);

		refreshListView.setOnRefreshListener(this);
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();

		directoryAdapter = new ExerciseDirectoryAdapter(this);
		directoryLv.setAdapter(directoryAdapter);

		initBannerHeaderView();
		initTitleHeaderView();
		// The headers are added before setAdapter, which older ListView versions require. Their
		// count is later subtracted from click positions.
		exerciseLv.addHeaderView(bannerHeaderView);
		exerciseLv.addHeaderView(titleHeaderView);

		exerciseAdapter = new ExerciseDetailAdapter(this);
		exerciseLv.setAdapter(exerciseAdapter);

		bindEvent();
		initSliding();

		showProgressView();

		// These two requests run in parallel and report through checkFlag. The exercise request
		// starts only from the directory callback.
		getDirectorysFromServer();

		getBannerFromServer();
	}

	private void initActionBar() {
		actionBarCustomView = findViewById(R.id.actionbar_custom);
		rightIb = (ImageButton) findViewById(R.id.right_ib);
		actionBarCustomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the menu. Because initSliding sets TOUCHMODE_NONE, this button is the
				// only way to open it by hand.
				if (getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().showContent();
				} else {
					getSlidingMenu().showSecondaryMenu();
				}
			}
		});
	}

	@Override
	protected void initSliding() {
		super.initSliding();
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.section_width);
		// Swiping over the content cannot drag the menu open.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		sm.setMode(SlidingMenu.RIGHT);
		setSlidingActionBarEnabled(true);
	}

	private void initTitleHeaderView() {
		titleHeaderView = LayoutInflater.from(this).inflate(
				R.layout.view_exercise_title, null);
		sectionTv = (TextView) titleHeaderView.findViewById(R.id.exercise_section_tv);
	}

	private void initBannerHeaderView() {
		bannerHeaderView = LayoutInflater.from(this).inflate(R.layout.view_banner,
				null);
		viewpager = (IndicatorViewPager) bannerHeaderView
				.findViewById(R.id.viewpager);
		indicatorIrg = (IndicatorRadioGroup) bannerHeaderView
				.findViewById(R.id.indicator_irg);

		viewpager.setIndicatorRadioGroup(indicatorIrg);
		bannerAdapter = new BannerAdapter(this);
		viewpager.setAdapter(bannerAdapter);
	}
	
	private void bindEvent() {
		directoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				changeDirectory(directoryAdapter.getDirectory(position));
			}
		});
		
		exerciseLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			        long id) {
				Intent intent = new Intent(ExerciseSectionActivity.this, ExerciseDetailActivity.class);
				// List positions count the headers too: two, or one once the banner header is
				// removed. With both headers, position 3 minus 2 gives index 1, the second
				// exercise. A tap on a header gives a negative index and is ignored.
				position -= exerciseLv.getHeaderViewsCount();
				if (position >= 0) {
					intent.putExtra("id", exerciseAdapter.getList().get(position).getExercises_id());
					intent.putExtra("type", 1L);
					startActivityForResult(intent, 0);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is read without a null check, so an OK reply needs an intent. Its "position" (0 if
		// absent) picks the directory to open.
		if (resultCode==Activity.RESULT_OK) {
			int position = data.getIntExtra("position", 0);
			changeDirectory(directoryAdapter.getDirectory(position));
		}
	}

	private void getDirectorysFromServer() {
		RequestParams params = new RequestParams();
		params.put("book_id", bookId);
		NetworkClient.postApi("/book/bookCatalogList", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									List<Directory> list = JSONUtils.listfromJson(response,
									        Directory.class);
									directoryAdapter.setList(list);
									// The list is stored in DataCenter as well as in the adapter.
									DataCenter.setDirectoryList(list);
									// An empty catalog list starts no exercise load, so there are no
									// exercises to wait for.
									if (list.size()!=0) {
										changeDirectory(directoryAdapter.getDirectory(0));
									} else {
										flag |= EXERCISE_FLAG;
									}
									// checkFlag runs while the first exercise request is still
									// pending, so the content waits for EXERCISE_FLAG unless the
									// catalog was empty.
									flag |= DIRECTORY_FLAG;
									checkFlag();
									return;
								}
							}
						}
						// A reply without a state_code of "0" counts as a failure, just like a
						// transport error.
						errorFlag |= DIRECTORY_FLAG;
						checkFlag();
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);

						errorFlag |= DIRECTORY_FLAG;
						checkFlag();
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						errorFlag |= DIRECTORY_FLAG;
						checkFlag();
					};
				});
	}

	private void getBannerFromServer() {
		RequestParams params = new RequestParams();
		params.put("book_id", bookId);
		NetworkClient.postApi("/banner/getBookBanners", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						JSONArray jsonArray = null;
						List<Banner> bannerList = null;
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									try {
										jsonArray = response
												.getJSONArray("data_list");

										bannerList = JSONUtils.listfromJson(
												jsonArray, Banner.class);
										// The first state_code "0" header whose body parses ends
										// the scan. A JSONException instead lets the loop go on to
										// later headers.
										break;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}

						// No banners, a bad state code or a parse error all remove the banner
						// header, yet the load still counts as done. Only a transport failure sets
						// the error bit.
						if (bannerList != null && bannerList.size() > 0) {
							bannerAdapter.setBannerList(bannerList);
						} else {
							exerciseLv.removeHeaderView(bannerHeaderView);
						}

						flag |= BANNER_FLAG;
						checkFlag();
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);

						errorFlag |= BANNER_FLAG;
						checkFlag();
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						errorFlag |= BANNER_FLAG;
						checkFlag();
					};
				});
	}
	
	/**
	 * Switching directory empties the list and resets the offset to 0 so the response replaces the
	 * list, and closes the menu if it is showing.
	 */
	private void changeDirectory(ExerciseDirectoryAdapter.MyDirectory myDirectory) {
		catalogId = myDirectory.getId();
		parentId = myDirectory.getParentId();
		sectionTv.setText(myDirectory.getName().trim());
		bannerHeaderView.setVisibility(View.VISIBLE);
		titleHeaderView.setVisibility(View.VISIBLE);
		refreshListView.setVisibility(View.VISIBLE);
		currentOffset = 0L;
		exerciseAdapter.setList(null);
		// The progress view stays until the exercise callback's checkFlag shows the content or the
		// failure view.
		showProgressView();
		getExercisesFromServer();
		if (getSlidingMenu().isMenuShowing()) {
			showContent();
		}
	}
	
	private void getExercisesFromServer() {
		// Marks a down refresh as running. Every callback clears it, including a stale success
		// that is then dropped.
		refreshListView.setRefreshDown(true);
		final int request = ++exerciseRequests;
		RequestParams params = new RequestParams();
		params.put("book_id", bookId);
		params.put("catalog_id", catalogId);
		params.put("parent_id", parentId);
		params.put("page_size", PAGE_SIZE);
		params.put("offset", currentOffset);
		NetworkClient.postApi("/book/getExercisesListByBookId", params,
		        new JsonHttpResponseHandler() {
			        @Override
			        public void onSuccess(int statusCode, Header[] headers,
			                JSONObject response) {
			        	refreshListView.setRefreshDown(false);
			        	// A page asked for before a refresh or a directory change would replace or
			        	// extend the new list.
			        	if (request != exerciseRequests) {
			        		return;
			        	}
			        	if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									try {
										JSONArray jsonArray = response
												.getJSONArray("data_list");
										int last_page = response
												.getInt("last_page");

										List<Exercise> list = JSONUtils
												.listfromJson(jsonArray,
														Exercise.class);
										
										if (currentOffset == 0) {
											exerciseAdapter.setList(list);
										} else {
											exerciseAdapter.addList(list);
										}
										
										int size = list.size();
										if (size > 0) {
											// The offset becomes the order of the last exercise,
											// not a count. If the page ends with order 37, the
											// next request sends offset 37. An empty page leaves
											// the offset unchanged.
											currentOffset = list.get(size - 1).getOrder();
										}
										changeHasNext(last_page);
										refreshListView.onRefreshComplete("成功", true);

										flag |= EXERCISE_FLAG;
										checkFlag();
										return;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
			        	// Reached on a bad state code or a JSON error. With items already listed,
			        	// a failed page only ends the refresh. The error bit, and so the failure
			        	// view, comes only when the list is empty.
			        	refreshListView.onRefreshComplete("失败", true);
			        	if (exerciseAdapter.getCount()==0) {
			        		errorFlag |= EXERCISE_FLAG;
			        		checkFlag();
			        	}
			        };

			        @Override
			        public void onFailure(int statusCode, Header[] headers,
			                String responseString, Throwable throwable) {
			        	super.onFailure(statusCode, headers, responseString, throwable);
			        	refreshListView.setRefreshDown(false);
			        	refreshListView.onRefreshComplete("失败", true);
			        	if (exerciseAdapter.getCount()==0) {
			        		errorFlag |= EXERCISE_FLAG;
			        		checkFlag();
			        	}
			        };

			        @Override
			        public void onFailure(int statusCode, Header[] headers,
			                Throwable throwable, JSONObject errorResponse) {
			        	super.onFailure(statusCode, headers, throwable, errorResponse);
			        	refreshListView.setRefreshDown(false);
			        	refreshListView.onRefreshComplete("失败", true);
			        	if (exerciseAdapter.getCount()==0) {
			        		errorFlag |= EXERCISE_FLAG;
			        		checkFlag();
			        	}
			        };
		        });
	}
	
	private synchronized void checkFlag() {
		// Errors win: one failed load shows the failure view even if the other two finished.
		if (errorFlag!=0) {
			showFailureView();
		} else if ((~flag & FLAG_MASK) == 0) {
			showSlidingContent();
		}
	}

	@Override
	protected void onFailureRefresh() {
		// Only failed loads are retried, and each bit is cleared before its request, so a second
		// failure sets it again. The exercise retry keeps currentOffset, so it asks for the same
		// page.
		showProgressView();
		if ((errorFlag & BANNER_FLAG) != 0) {
			errorFlag &= ~BANNER_FLAG;
			getBannerFromServer();
		}
		if ((errorFlag & EXERCISE_FLAG) != 0) {
			errorFlag &= ~EXERCISE_FLAG;
			getExercisesFromServer();
		}
		if ((errorFlag & DIRECTORY_FLAG) != 0) {
			errorFlag &= ~DIRECTORY_FLAG;
			getDirectorysFromServer();
		}
	}

	private void changeHasNext(final int last_page) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A last_page of 1 hides the footer; any other value shows it. Both are posted 100
				// ms after the reply.
				if (last_page != 1) {
					refreshListView.showFootView();
				} else {
					refreshListView.hideFootView();
				}
			}
		}, 100);
	}

	@Override
	public void onDownRefresh() {
		// Asks for the next page after 100 ms with currentOffset unchanged, so the reply is
		// appended.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getExercisesFromServer();
			}
		}, 100);
	}

	@Override
	public void onRefresh() {
		refreshListView.setRefreshing();
		// Resetting the offset makes the reply replace the list. The request counter drops any
		// page still in flight.
		currentOffset = 0L;
		getExercisesFromServer();
	}
}
