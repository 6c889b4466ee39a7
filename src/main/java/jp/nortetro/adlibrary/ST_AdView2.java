/*
 * Shows a paged ad banner. setAdData parses a JSON array and reuses one Data per image file path.
 * It queues missing or stale images to ST_AdNetworkStackLoader, alternating between two slots, and
 * posts showData to the UI thread, which rebuilds one page view per entry. Download callbacks
 * decode the file into the matching Data and refresh the pages and the spinner. dataList is
 * replaced as a whole and read from any thread, while showList, pages and current belong to the UI
 * thread. Auto paging reposts itself on the main Handler, and onTouchEvent turns taps and
 * horizontal swipes into listener calls or page moves.
 */
package jp.nortetro.adlibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 広告バナー(画像の読み込み・キャッシュ、自動ページ送り、表示とタップの通知)
 * 広告リストは [{"id":..., "ver":..., "url":...}, ...] のJSON配列文字列で受け取ります
 */
public class ST_AdView2 extends FrameLayout {

	/**
	 * Length in milliseconds of each page slide.
	 */
	private static final int ANIM_TIME = 300;

	/** UIスレッドのHandler(setAdData/checkLoadedDataは通信スレッドから呼ばれます) */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Stays null until initLoader runs; until then setAdData queues nothing and only shows what is
	 * already cached.
	 */
	private ST_AdNetworkStackLoader loader;
	private ST_OnAdViewListener listener;

	/** 最後に受け取った文字列とそのリスト(どのスレッドからも読みます) */
	private String dataStr;
	/**
	 * Written under the view's lock but read without it by the download callbacks, so volatile
	 * makes each newly assigned list visible to them.
	 */
	private volatile ArrayList<Data> dataList = new ArrayList<Data>();

	/** 表示中のリストとページ(UIスレッドのみ) */
	private ArrayList<Data> showList = new ArrayList<Data>();
	private final ArrayList<ST_AdImgView> pages = new ArrayList<ST_AdImgView>();
	/**
	 * Index into pages and showList of the page on screen.
	 */
	private int current = 0;

	private FrameLayout pageContainer;
	private ImageView loadingImg;
	private ST_AdProgress progress;
	private TextView leftBtn;
	private TextView rightBtn;
	private boolean isVisibleSideBtns = true;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
	/** ST_AdProgress.DRAW_MODE_* の値(ST_AdProgressには渡せないので保持のみ) */
	private int loadingMode = ST_AdProgress.DRAW_MODE_ORIGINAL;

	/**
	 * Auto paging interval in milliseconds, reused by every repost of pagingRun.
	 */
	private int pagingTime = 6000;
	/**
	 * Read by pagingRun on each tick, so clearing it stops a tick that is already queued.
	 */
	private volatile boolean isAutoPaging = false;

	private int touchSlop;
	private float downX;
	/**
	 * Once a move passes the touch slop this stays true until the next ACTION_DOWN, even if the
	 * finger comes back.
	 */
	private boolean isMoved;

	public ST_AdView2(Context context) {
		super(context);
		init(context);
	}

	public ST_AdView2(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public ST_AdView2(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context);
	}

	/**
	 * Child order sets the drawing order: the loading image lies under the pages, the spinner over
	 * them, and the side buttons on top.
	 */
	private void init(Context context) {
		// 画像の保存先(ST_AdFileManagerが引数なしで参照するためstaticで持ちます)
		Data.resDir = context.getFilesDir().getPath() + "/st_ad/";
		// Data's constructor builds file paths from resDir, so this must run before any Data is
		// made.
		new File(Data.resDir).mkdirs();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		loadingImg = new ImageView(context);
		loadingImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(loadingImg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		pageContainer = new FrameLayout(context);
		addView(pageContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		progress = new ST_AdProgress(context);
		progress.setVisibility(INVISIBLE);
		addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		leftBtn = createSideBtn(context, "<", Gravity.LEFT, -1);
		rightBtn = createSideBtn(context, ">", Gravity.RIGHT, 1);
	}

	private TextView createSideBtn(Context context, String text, int gravity, final int dir) {
		TextView btn = new TextView(context);
		btn.setText(text);
		btn.setTextColor(Color.WHITE);
		btn.setBackgroundColor(0x66000000);
		btn.setGravity(Gravity.CENTER);
		// 8 dp converted to pixels, for example 16 px at density 2.0.
		int pad = (int)(8 * getResources().getDisplayMetrics().density);
		btn.setPadding(pad, pad, pad, pad);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				movePageByHand(dir);
			}
		});
		// Each button sits at its side and is centred vertically; its dir is -1 for left and 1 for
		// right.
		addView(btn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_VERTICAL));
		return btn;
	}

	/** 読み込み中スピナーの色(カラーリソースID) */
	public void setLineColorId(int colorResId) {
		progress.setLineColorId(colorResId);
	}

	public void setImageScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		for(ST_AdImgView v : pages)
			v.setScaleType(scaleType);
	}

	public void setVisibleSideBtns(boolean isVisible) {
		isVisibleSideBtns = isVisible;
		updateSideBtns();
	}

	/** 0=ST_AdProgress.DRAW_MODE_ORIGINAL。-1(DRAW_MODE_IMAGE_VIEW)ならスピナーを出さず読み込み中画像だけにします */
	public void setLoadingMode(int mode) {
		loadingMode = mode;
	}

	/** 画像がまだ無いときに表示する画像 */
	public void setLoadingImage(int drawableResId) {
		loadingImg.setImageResource(drawableResId);
	}

	/** ローダーを作り、ダウンロードを担当するリスナーをセットします */
	public void initLoader(ST_AdNetworkStackLoader.ST_OnAdNetworkStackListener stackListener) {
		loader = new ST_AdNetworkStackLoader();
		loader.setOnNetworkStackListener(stackListener);
	}

	public void setOnAdViewListener(ST_OnAdViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 広告リストをセットします(どのスレッドからでも可、Viewの処理はUIスレッドで行います)
	 * キャッシュが無いか古い画像はローダーに積みます
	 * @param isReset falseなら前回と同じ文字列のとき何もしません
	 */
	public void setAdData(String jsonArray, boolean isReset) {
		if(jsonArray == null)
			return;

		// Built outside the lock and final so the posted Runnable can hand it to showData.
		final ArrayList<Data> list = new ArrayList<Data>();
		Context context = getContext();

		synchronized(this) {
			// dataStr is set only after a successful parse, so an invalid string is parsed again
			// on the next call.
			if(!isReset && jsonArray.equals(dataStr))
				return;

			JSONArray array;
			try {
				array = new JSONArray(jsonArray);
			} catch (JSONException e) {
				ST_AdLog.e("Illegal ad data: " + jsonArray);
				return;
			}
			dataStr = jsonArray;

			// 同じファイルのDataは使い回します(読み込み状態と画像を引き継ぎ、ローダーで重複しないように)
			HashMap<String, Data> known = new HashMap<String, Data>();
			for(Data d : dataList)
				known.put(d.getFilePath(), d);

			// Toggles 0,1,0,... only when a file is queued, spreading downloads over the loader's
			// two slots: the first file goes to slot 0, the second to 1, the third to 0.
			int slot = 0;
			for(int i = 0; i < array.length(); i++) {
				JSONObject entry = array.optJSONObject(i);
				// Entries that are not objects or have an empty id are skipped without taking a
				// slot.
				if(entry == null || entry.optString("id").length() == 0)
					continue;

				// A JSON null url becomes "", which getUrl documents as no link.
				Data data = new Data(getResources(), entry.optString("id"), entry.optString("ver"), entry.isNull("url") ? "" : entry.optString("url"));
				// Reusing the Data already known for this path keeps its loading flag and bitmap.
				// Duplicate entries in one array therefore share a single object.
				Data old = known.get(data.getFilePath());
				if(old != null)
					data = old;
				else
					known.put(data.getFilePath(), data);

				// isNeedLoadは期限の更新も兼ねるので毎回呼びます
				boolean isNeed = ST_AdFileManager.isNeedLoad(context, data.id, data.ver);
				// Queues only when a loader exists and this Data is not already queued, and only
				// if the file manager calls it stale or the file is missing.
				if(loader != null && !data.loading && (isNeed || !new File(data.getFilePath()).exists())) {
					data.loading = true;
					ST_AdLog.i("Queue: " + data.getFilePath());
					loader.addFile(slot, data);
					slot = 1 - slot;
				}
				list.add(data);
			}
			// Swapped in as a whole so readers on other threads never see a half-built list.
			dataList = list;

			// The file manager's state is saved only when at least one ad was accepted.
			if(list.size() > 0)
				ST_AdFileManager.save(context);
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				showData(list);
			}
		});
	}

	/** 1枚のダウンロード完了(通信スレッド)。pathはダウンロード先のファイルです */
	public void checkLoadedData(String path) {
		// A null path is ignored, and the loader is not told either.
		if(path == null)
			return;

		if(loader != null)
			loader.checkFile(path);

		// Every Data with this path gets its bitmap, but createBitmapDrawable returns early for an
		// entry already decoded.
		for(Data d : dataList) {
			if(path.equals(d.getFilePath())) {
				d.createBitmapDrawable();
				d.loading = false;
			}
		}
		// Page views may be touched only on the UI thread, so the refresh is posted.
		handler.post(refreshRun);
	}

	/** ローダーの全ダウンロード完了(UIスレッド) */
	public void completedLoad() {
		// ローダーがどちらも空なら、完了通知が来なかった分も読み込み中ではありません
		if(loader != null && !loader.isLoading(0) && !loader.isLoading(1)) {
			for(Data d : dataList)
				d.loading = false;
		}
		// Runs even when a slot is still loading, so the pages already finished get their images.
		refreshPages();
	}

	/** onResumeで呼びます。期限切れファイルの削除、破棄された画像の作り直し、スピナーの再開 */
	public void resumeCheck() {
		// mkdirs does nothing when the directory exists and recreates it when it does not.
		new File(Data.getResDir()).mkdirs();
		ST_AdFileManager.deleteCheck(getContext());
		refreshPages();
	}

	public void setAutoPaging(int intervalMs, boolean isAuto) {
		pagingTime = intervalMs;
		if(isAuto)
			startAutoPaging();
		else
			stopAutoPaging();
	}

	public void startAutoPaging() {
		isAutoPaging = true;
		// 二重に積まないように一度外します
		handler.removeCallbacks(pagingRun);
		// First tick comes pagingTime ms after the call, 6000 by default.
		handler.postDelayed(pagingRun, pagingTime);
	}

	public void stopAutoPaging() {
		isAutoPaging = false;
		handler.removeCallbacks(pagingRun);
	}

	private final Runnable pagingRun = new Runnable() {
		@Override
		public void run() {
			if(!isAutoPaging)
				return;
			movePage(1);
			// Reposts itself after each step, so paging runs until stopAutoPaging clears the flag
			// and removes it.
			handler.postDelayed(this, pagingTime);
		}
	};

	private final Runnable refreshRun = new Runnable() {
		@Override
		public void run() {
			refreshPages();
		}
	};

	/** 受け取ったリストでページを作り直し、先頭ページを表示します(UIスレッド) */
	private void showData(ArrayList<Data> list) {
		// Running slides of the old pages are stopped before their views are dropped.
		for(ST_AdImgView v : pages)
			v.stopAnim();
		pageContainer.removeAllViews();
		pages.clear();

		showList = list;
		current = 0;
		for(int i = 0; i < list.size(); i++) {
			ST_AdImgView v = new ST_AdImgView(getContext());
			v.setScaleType(scaleType);
			// Only the first page starts visible; the others wait hidden until movePage slides
			// them in.
			v.setVisibility(i == current ? VISIBLE : INVISIBLE);
			pageContainer.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			pages.add(v);
			v.attachData(list.get(i), i);
		}
		updateSideBtns();
		updateLoadingView();
		notifyShow();

		// Restarted so that the interval counts from the new first page.
		if(isAutoPaging)
			startAutoPaging();
	}

	/** 読み込みが済んだページに画像をセットし直します(UIスレッド) */
	private void refreshPages() {
		// pages and showList are built together in showData, so index i is valid in both.
		for(int i = 0; i < pages.size(); i++)
			pages.get(i).attachData(showList.get(i), i);
		updateLoadingView();
	}

	private void updateLoadingView() {
		boolean isLoading = false;
		// One loading entry anywhere in the list is enough to show the spinner.
		for(Data d : showList)
			isLoading |= d.isLoading();

		// With an empty list cur is null and the loading image stays visible.
		Data cur = current < showList.size() ? showList.get(current) : null;
		loadingImg.setVisibility(cur != null && cur.getBitmapDrawable() != null ? INVISIBLE : VISIBLE);

		// DRAW_MODE_IMAGE_VIEW leaves only the loading image, with no spinner.
		if(isLoading && loadingMode != ST_AdProgress.DRAW_MODE_IMAGE_VIEW) {
			progress.setVisibility(VISIBLE);
			progress.startProgress();
		}
		else {
			progress.stopProgress();
			progress.setVisibility(INVISIBLE);
		}
	}

	private void updateSideBtns() {
		// GONE with zero or one page, since there is nothing to step to.
		int visibility = isVisibleSideBtns && pages.size() > 1 ? VISIBLE : GONE;
		leftBtn.setVisibility(visibility);
		rightBtn.setVisibility(visibility);
	}

	/** 手動のページ送り。自動送りの間隔を数え直します */
	private void movePageByHand(int dir) {
		movePage(dir);
		if(isAutoPaging)
			startAutoPaging();
	}

	/** dir(1:次 -1:前)へ1ページ送ります。ページの切り替えはすぐに行い、スライドは見た目だけです */
	private void movePage(int dir) {
		int size = pages.size();
		// With fewer than two pages nothing moves and no show is reported.
		if(size < 2)
			return;

		ST_AdImgView oldView = pages.get(current);
		// Wraps both ways: with 3 pages, current 0 and dir -1 gives (0 - 1 + 3) % 3 = 2.
		current = (current + dir + size) % size;
		ST_AdImgView newView = pages.get(current);

		// Before layout the width is 0, so the pages just swap visibility without a slide.
		int w = getWidth();
		if(w > 0) {
			// For dir 1 and width 320 the old page moves 0 to -320 and the new page 320 to 0.
			slide(oldView, 0, -dir * w);
			slide(newView, dir * w, 0);
		}
		else {
			oldView.stopAnim();
			oldView.setVisibility(INVISIBLE);
			newView.setVisibility(VISIBLE);
		}
		updateLoadingView();
		notifyShow();
	}

	private void slide(final ST_AdImgView v, float from, float to) {
		// Stops a slide still running on this view so two animators do not drive it at once.
		v.stopAnim();
		v.setVisibility(VISIBLE);
		// ObjectAnimator sets "adAnimX" through the view's setAdAnimX method.
		ObjectAnimator anim = ObjectAnimator.ofFloat(v, "adAnimX", from, to);
		anim.setDuration(ANIM_TIME);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				v.setAdAnimX(0);
				// A quick second move can make this view no longer current by the time its slide
				// ends; only then is it hidden.
				if(pages.indexOf(v) != current)
					v.setVisibility(INVISIBLE);
			}
		});
		v.setObjAnim(anim);
		anim.start();
	}

	private void notifyShow() {
		// Guards against an empty list, where current 0 has no entry.
		if(listener != null && current < showList.size())
			listener.onShowAdView(current, showList.get(current));
	}

	/** タップ(横にタッチスロップ以上動かない)で表示中の広告を通知、横スワイプでページ送り */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			isMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if(Math.abs(event.getX() - downX) > touchSlop)
				isMoved = true;
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			// A finger moving left (dx < 0) goes to the next page, moving right to the previous
			// one.
			if(isMoved || Math.abs(dx) > touchSlop)
				movePageByHand(dx < 0 ? 1 : -1);
			else
				performClick();
			break;
		default:
			break;
		}
		// Consuming every event, ACTION_DOWN included, is what makes MOVE and UP arrive here.
		return true;
	}

	@Override
	public boolean performClick() {
		// The listener is told after the view's own click handling, whatever that returns.
		super.performClick();
		if(listener != null && current < showList.size())
			listener.onClickAdView(showList.get(current));
		return true;
	}

	/** Description: 広告1件分(ID、バージョン、リンク先URL、画像ファイル) */
	public static class Data {
		/**
		 * Static and shared by every banner; the last view initialised sets it.
		 */
		private static String resDir;

		private final String id;
		private final String ver;
		private final String url;
		private final String filePath;
		private final Resources res;
		/**
		 * Set on the caller's thread in setAdData and cleared on download threads, hence volatile.
		 */
		private volatile boolean loading = false;
		private BitmapDrawable drawable;
		/** 最後にこのDataを表示したView */
		private ST_AdImgView adImg;

		Data(Resources res, String id, String ver, String url) {
			this.res = res;
			this.id = id;
			this.ver = ver;
			this.url = url;
			// ファイル名にはIDを含めます(ST_AdFileManager.deleteCheckが名前にIDを含むファイルを消すため)
			this.filePath = resDir + "st_ad_" + safeName(id) + "_" + safeName(ver);
		}

		private static String safeName(String s) {
			// Every character outside letters, digits, '_', '.' and '-' becomes '_', so "1.0/b"
			// turns into "1.0_b".
			return s.replaceAll("[^0-9A-Za-z_.-]", "_");
		}

		public String getId() {
			return id;
		}

		/** リンク先URL(空ならリンク無し) */
		public String getUrl() {
			return url;
		}

		String getFilePath() {
			return filePath;
		}

		static String getResDir() {
			return resDir;
		}

		boolean isLoading() {
			return loading;
		}

		void setAdImg(ST_AdImgView adImg) {
			this.adImg = adImg;
		}

		/**
		 * ファイルから画像を作ります。作成済み(破棄されていない)なら何もしません
		 * ファイルが無いか壊れているときはnullのままです
		 */
		synchronized void createBitmapDrawable() {
			// A recycled bitmap counts as missing and is decoded again from the file.
			if(drawable != null && !drawable.getBitmap().isRecycled())
				return;
			Bitmap bitmap = null;
			// try-with-resources closes the stream, and decodeStream returns null for data it
			// cannot decode.
			try(FileInputStream in = new FileInputStream(filePath)) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				ST_AdLog.w("No ad image: " + filePath);
			}
			// When decoding fails the old drawable is replaced by null rather than kept.
			drawable = bitmap != null ? new BitmapDrawable(res, bitmap) : null;
		}

		synchronized BitmapDrawable getBitmapDrawable() {
			return drawable;
		}

		@Override
		public boolean equals(Object o) {
			// Equality follows the file path, so entries with the same id and ver are equal.
			return o instanceof Data && filePath.equals(((Data)o).filePath);
		}

		@Override
		public int hashCode() {
			return filePath.hashCode();
		}
	}
}
