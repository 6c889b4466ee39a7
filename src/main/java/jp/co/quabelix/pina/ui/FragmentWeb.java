/*
 * Shows a web page inside the app, with its title bar, back and forward buttons and a button that
 * returns to the map. makeInstance stores the URL in the arguments, and onCreateView reads it to
 * load the page. The page-start and title callbacks keep the title text and button states current
 * as pages load. onClick and doBackUrl step through the WebView history and update the buttons to
 * match.
 */
package jp.co.quabelix.pina.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.co.quabelix.pina.ActivityMain;
import jp.co.quabelix.pina.R;

/**
 * WebのFragment
 */
public class FragmentWeb extends Fragment  implements View.OnClickListener {

	/**
	 * インスタンス生成
	 * @param url WebViewで開くURL
	 * @return 自身のインスタンス
	 */
	public static FragmentWeb makeInstance(String url) {
		// The URL is stored under the "url" key, which onCreateView reads back to load the page.
		FragmentWeb fragment = new FragmentWeb();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	private View base;
	private TextView title;
	private WebView web;
	private View back;
	private View forward;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		base = inflater.inflate(R.layout.fragment_web, container, false);
		base.setOnTouchListener(ActivityMain.baseTouchListener);

		title = (TextView) base.findViewById(R.id.web_title);

		web = (WebView) base.findViewById(R.id.web_web);
		// Replaces the URL shown at page start with the page's own title once the WebView reports
		// it.
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String prTitle) {
				super.onReceivedTitle(view, prTitle);
				title.setText(prTitle);
			}
		});

		// Relies on back and forward being assigned further down before any page-start callback
		// runs, since it updates both from the current history.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				title.setText(url);

				back.setEnabled(web.canGoBack());
				forward.setEnabled(web.canGoForward());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		// Pages load only when arguments are present; JavaScript is enabled only in that case.
		if (null != getArguments()) {
			web.getSettings().setJavaScriptEnabled(true);
			web.loadUrl(getArguments().getString("url"));
		}

		back = base.findViewById(R.id.web_back);
		back.setOnClickListener(this);
		// Initial states come from the WebView's history as it stands when the view is built.
		back.setEnabled(web.canGoBack());
		forward = base.findViewById(R.id.web_forward);
		forward.setOnClickListener(this);
		forward.setEnabled(web.canGoForward());
		base.findViewById(R.id.web_map).setOnClickListener(this);

		return base;
	}

	@Override
	public void onClick(View prView) {
		int id = prView.getId();
		// After stepping, only the pressed button is refreshed here; both are refreshed again when
		// the new page starts loading.
		if (id == R.id.web_back) {
			if (web.canGoBack()) {
				web.goBack();
			}
			back.setEnabled(web.canGoBack());
		} else if (id == R.id.web_forward) {
			if (web.canGoForward()) {
				web.goForward();
			}
			forward.setEnabled(web.canGoForward());
		} else if (id == R.id.web_map) {
			((ActivityMain) getActivity()).showFragment(null, true, false);
		}
	}

	/**
	 * Returns true only when it stepped back a page; it returns false when the view has not been
	 * built yet or there is no history, leaving the back action unhandled.
	 */
	public boolean doBackUrl() {
		if (web != null && web.canGoBack()) {
			web.goBack();
			back.setEnabled(web.canGoBack());
			forward.setEnabled(web.canGoForward());
			return true;
		}
		return false;
	}
}
