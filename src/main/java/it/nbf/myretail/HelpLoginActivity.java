/*
 * Shows a swipeable set of help images before login, pairing a ViewPager with a
 * CirclePageIndicator. onCreate binds the views, styles the close button and, when online, starts
 * a ServerRequestTask for the "HELPLIST" operation; offline it shows an error dialog that leads
 * back to LoginActivity. handleDocument turns a successful HELPLIST response into drawables,
 * reading each image from app-private storage, and falls back to four bundled images when none
 * load. HelpImagePagerAdapter then builds one FitImageView per drawable. The close button and the
 * back key both finish this screen and open LoginActivity.
 */
package it.nbf.myretail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.nbf.evoapplibrary.CirclePageIndicator;
import it.nbf.evoapplibrary.AppInitializer;
import it.nbf.evoapplibrary.FitImageView;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.HelpItem;
import it.nbf.evoapplibrary.HelpParser;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

public class HelpLoginActivity extends MenuActivity {

	public ViewPager pager;
	private AppInitializer registration;
	private Button closeButton;
	private RelativeLayout headerLayout;
	private LinearLayout layout;
	private HelpParser helpParser;
	private CirclePageIndicator pageIndicator;
	/**
	 * Pages shown by the pager, filled in handleDocument; each drawable becomes one page, in list
	 * order.
	 */
	private ArrayList<Drawable> pageDrawables = new ArrayList<Drawable>();
	/**
	 * Handed to HelpParser when it is built; images are then read from the parser's getItems().
	 */
	private List<HelpItem> helpItems = new LinkedList<HelpItem>();

	/**
	 * Builds each page on demand from the drawable list. The object returned by instantiateItem is
	 * the page view itself, which isViewFromObject and destroyItem rely on.
	 */
	static class HelpImagePagerAdapter extends PagerAdapter {

		/**
		 * Static, so constructing any adapter replaces the list for every instance; getCount and
		 * createPageView read whichever list was passed last.
		 */
		private static ArrayList<Drawable> drawables;

		public HelpImagePagerAdapter(ArrayList<Drawable> d) {
			drawables = d;

		}

		@Override
		public int getCount() {
			return drawables.size();
		}

		@SuppressLint ("InlinedApi")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPageView(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@SuppressLint ("InlinedApi")
		public View createPageView(ViewGroup parent, int position) {

			final FitImageView image = new FitImageView(parent.getContext(), false);
			image.setImageDrawable(drawables.get(position));
			parent.addView(image, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			return image;
		}

	}

	/**
	 * Acts only on a successful response to "HELPLIST", the operation onCreate requests; any other
	 * call does nothing. A parser error description takes precedence over a parser message. Either
	 * one is shown in a dialog and returns before an adapter is set, so the pager stays empty. Any
	 * exception thrown on the way is caught at the end and shown as the generic lbl_erroreope
	 * dialog.
	 */
	@Override
	public void handleDocument(Boolean success, Document doc, String op, String message) {
		try {
			if (success && op.equals("HELPLIST")) {

				helpParser = new HelpParser(doc, this, helpItems);
				if (!(helpParser.getErrorDescription().equals(""))) {
					AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.setMessage(helpParser.getErrorDescription());
					dialog.setButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();

								}
							});
					dialog.show();
					return;
				} else if (!(helpParser.getMessage().equals(""))) {
					AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.setMessage(helpParser.getMessage());
					dialog.setButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();

								}
							});
					dialog.show();
					return;
				} else if (helpParser.getItems().size() > 0) {
					// Each item's file name is the text after the last '/' of its image URL, so a
					// URL ending "/img/help1.png" gives "help1.png"; with no '/', lastIndexOf
					// returns -1 and the whole URL is used. That name is looked up in prefs,
					// defaulting to itself, and the result names the file opened from app storage.
					for (int i = 0; i < helpParser.getItems().size(); i++) {

						// A missing file or read failure skips only that item, and a null decode
						// is skipped too. The pager therefore holds just the images that loaded,
						// in item order.
						try {
							try (FileInputStream file = openFileInput(prefs.getString(helpParser.getItems().get(i)
									.getImageUrl().substring(
											helpParser.getItems().get(i).getImageUrl().lastIndexOf('/') + 1),
									helpParser.getItems().get(i).getImageUrl()
											.substring(helpParser.getItems().get(i).getImageUrl()
													.lastIndexOf('/') + 1)))) {
								Bitmap bmp = BitmapFactory.decodeStream(file);
								if (bmp != null) {
									pageDrawables.add(new BitmapDrawable(getResources(), bmp));
								}
							}
						} catch (Exception e) {
						}

					}

				} else {
					// With an empty item list the four bundled images are used, so the fallback
					// check below finds the list non-empty and adds nothing.
					pageDrawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources()
							.getDrawable(R.drawable.infoapp_01))
							.getBitmap()));
					pageDrawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources()
							.getDrawable(R.drawable.infoapp_02))
							.getBitmap()));
					pageDrawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources()
							.getDrawable(R.drawable.infoapp_03))
							.getBitmap()));
					pageDrawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources()
							.getDrawable(R.drawable.infoapp_04))
							.getBitmap()));
				}
				// fall back to the bundled images when none could be loaded
				if (pageDrawables.size() == 0) {
					pageDrawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources()
							.getDrawable(R.drawable.infoapp_01))
							.getBitmap()));
					pageDrawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources()
							.getDrawable(R.drawable.infoapp_02))
							.getBitmap()));
					pageDrawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources()
							.getDrawable(R.drawable.infoapp_03))
							.getBitmap()));
					pageDrawables.add(new BitmapDrawable(getResources(), ((BitmapDrawable) getResources()
							.getDrawable(R.drawable.infoapp_04))
							.getBitmap()));
				}
				// If the indicator cannot be found or bound, the error is swallowed here. The
				// pager keeps its adapter and no error dialog appears.
				try {
					pager.setAdapter(new HelpImagePagerAdapter(pageDrawables));
					pageIndicator = (CirclePageIndicator) findViewById(R.id.helplogin_indicator);
					pageIndicator.setViewPager(pager);
				} catch (Exception e) {
				}

			}
		} catch (Exception e) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setMessage(getString(R.string.lbl_erroreope));
			dialog.setButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

						}
					});
			dialog.show();

		}

	}

	/**
	 * Back leads to LoginActivity rather than the previous screen, finishing this one first, the
	 * same as the close button.
	 */
	@Override
	public void onBackPressed() {

		Intent intent = new Intent(this, LoginActivity.class);
		finish();
		startActivity(intent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.helplogin_layout);

		closeButton = (Button) findViewById(R.id.helplogin_btnClose);
		layout = (LinearLayout) findViewById(R.id.helplogin_Layout);
		headerLayout = (RelativeLayout) findViewById(R.id.helplogin_Header);
		pager = (ViewPager) findViewById(R.id.helplogin_viewPager);

		if ("S".equals("N")) {
			registration = new AppInitializer(this, "", "YOUR_APP_KEY",
					"3.3",
					"YOUR_SENDER_ID");
		} else {
			registration = new AppInitializer(this,
					"",
					"YOUR_APP_KEY", "3.3",
					"YOUR_SENDER_ID");
		}

		// Tints the close icon white before it is set as the button's left drawable.
		try {
			getResources().getDrawable(R.drawable.ic_annulla)
					.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		} catch (Exception e) {
			getResources().getDrawable(R.drawable.ic_annulla)
					.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		}
		closeButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
				R.drawable.ic_annulla), null, null, null);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideKeyboard();
				Intent intent = new Intent(HelpLoginActivity.this, LoginActivity.class);
				finish();
				startActivity(intent);

			}

		});

		updateNetworkState();


		if (online) {

			// The help list arrives asynchronously; the pager has no adapter until handleDocument
			// sets one.
			task = new ServerRequestTask(this, "HELPLIST").execute();
		} else {
			// Offline there is no help to show; confirming the dialog closes this screen and
			// returns to LoginActivity.
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setMessage(getString(R.string.lbl_erroreope));
			dialog.setButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
							Intent intent = new Intent(HelpLoginActivity.this, LoginActivity.class);

							startActivity(intent);
						}
					});
			dialog.show();
		}

	}

	@Override
	public void onResume() {
		// Refreshes the network state only. It does not retry the help request if the screen
		// started offline.
		super.onResume();
		updateNetworkState();


	}

}
