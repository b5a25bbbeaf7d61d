/*
 * Shows licence terms as HTML read from the app's assets in a WebView. launch picks a Russian or
 * general path format from the configured geo, fills in the language string and passes the result
 * as an extra; onCreate reads that asset off the main thread and loads it base64-encoded, closing
 * the screen if nothing was read.
 */
package net.obretro.tv.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.io.IOException;
import java.util.Locale;

import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.utils.IOUtils;
import net.obretro.utils.LangUtils;
import net.obretro.utils.ViewUtils;

public class TermsActivity extends ContainerActivity
{
	private static final String EXTRA_FILE = "extra_file";
	private static final String GEO_RU = "ru";

	@InjectView(R.id.browser) WebView browser;
	@InjectView(R.id.progress) ProgressBar progress;

	public static void launch(Context context)
	{
		Intent intent = new Intent(context, TermsActivity.class);
		String format;
		// Geo is compared case-insensitively, so "RU" also selects the Russian format.
		if(AppConfig.getConfiguration().getGeo().equalsIgnoreCase(GEO_RU)) {
			format = context.getString(R.string.licence_url_russian_federation);
		}
		else {
			format = context.getString(R.string.licence_url);
		}

		// The chosen format string is filled with the lang resource, using the device's default
		// locale.
		intent.putExtra(EXTRA_FILE, String.format(Locale.getDefault(), format, context.getString(R.string.lang)));
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		ButterKnife.inject(this);

		browser.setBackgroundColor(Color.TRANSPARENT);
		browser.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true keeps the WebView from following any link, so the page never
				// navigates away from the loaded terms.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				ViewUtils.visible(progress);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				ViewUtils.gone(progress);
			}
		});
		String fileName = null;

		Intent intent = getIntent();
		if(intent != null)
		{
			fileName = intent.getStringExtra(EXTRA_FILE);
		}

		// The spinner is shown before loading starts and hidden by onPageFinished, so it covers
		// both the asset read and the rendering.
		ViewUtils.visible(progress);
		new AsyncTask<String, Void, String>()
		{
			@Override
			protected String doInBackground(String... params)
			{
				String data = null;
				String url = params[0];

				try
				{
					// Base64 encoding makes loadData take the HTML as raw bytes, so '%' and '#' in
					// the text are not parsed. A missing asset leaves data null, and the screen
					// closes.
					data = Base64.encodeToString(IOUtils.asString(getAssets().open(url), "utf-8").getBytes("UTF-8"), Base64.DEFAULT);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				return data;
			}

			@Override
			protected void onPostExecute(String data)
			{
				// An empty result is treated like a failed read and closes the activity.
				if(LangUtils.isNotEmpty(data))
				{
					browser.loadData(data, "text/html; charset=utf-8", "base64");
				}
				else
				{
					finish();
				}
			}
		}.execute(fileName);
	}
}
