/*
 * In-app browser. It loads the "url" extra, or a built-in default when that is missing or empty,
 * keeps link navigation inside the WebView, and steps back through page history before closing.
 * While a page loads, a progress bar shows and the close button is hidden; both are restored when
 * loading ends or fails.
 */
package com.ixbetro.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.KingOfTank.shell.R;

public class WebViewActivity extends Activity {
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		String url = getIntent().getStringExtra("url");
		if(url == null || "".equals(url)){
			url = "http://vk.com/example_page";
		}
		
		webView = findViewById(R.id.webview);
		final ProgressBar progressBar = findViewById(R.id.progress);
		final ImageView closeButton = findViewById(R.id.close);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url); 		
		webView.setWebViewClient(new WebViewClient(){ 
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(ProgressBar.GONE);
				closeButton.setVisibility(ImageView.VISIBLE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(ProgressBar.VISIBLE);
				closeButton.setVisibility(ImageView.INVISIBLE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				// Loading the link here and returning true keeps every navigation in this WebView
				// instead of handing it to another app.
				view.loadUrl(url); 
				return true; 
			} 
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Restores the close button on failure, so the user isn't left with only a
				// spinner.
				Toast.makeText(WebViewActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(ProgressBar.GONE);
				closeButton.setVisibility(ImageView.VISIBLE);
			}
		});
		
		ImageView backButton = findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The on-screen back arrow mirrors the hardware back key: history first, then
				// leave.
				if(webView.canGoBack()){
					webView.goBack();
				}
				else{
					finish();
				}
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView titleText = findViewById(R.id.title_text);
		// The title bar shows the app's label.
		titleText.setText(IxbetroHelper.getAppName(getApplicationInfo(), getPackageManager()));
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the back key with history left is consumed here. Other keys, and back on the first
		// page, go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
