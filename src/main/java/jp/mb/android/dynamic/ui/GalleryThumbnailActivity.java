/*
 * Shows the stored wallpaper images as a horizontal thumbnail strip with a large preview of the
 * selected image and a favorite checkbox, all read from DynamicWallPaperService.dim. The hidden
 * textview holds the database id of the selected image as text, and every action parses it back to
 * an int, so onItemSelected must have run before any menu item, delete, export, share or favorite
 * write. Double tap or long press on the preview opens a menu that toggles between the original
 * and deco image, opens trimming, deletes, exports, shares, or switches the strip between the
 * full, deco, favorite and keyword lists. Flings step the selection one item at a time. The list
 * flags and mKeyword record which list is shown so a delete can rebuild the same list, and slow
 * network-free loads of the preview are debounced through lastSelectedEvent.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.utility.DrawObject;
import jp.mb.android.dynamic.utility.ThumbnailCursorAdapter;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * Activity to exhibit thumbnail.
 * 
 */
public class GalleryThumbnailActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/** Tag */
	private static final String TAG = "DynaGalleryThumbnailActivity";

	/** The adapter of cursor. */
	private ThumbnailCursorAdapter adapter = null;

	/** The gallery. */
	private Gallery galleryView;
	/** The imageview. */
	private ImageView imageview;
	/** The textview. */
	private TextView textview;

	/**
	 * Progress dialog created in onCreate, shown by delete and export before their background work
	 * and dismissed from runnables posted to handler; onUserLeaveHint and onDestroy set it to
	 * null, so every use checks for null first.
	 */
	private static ProgressDialog progDlg = null;

	/**
	 * Set by moveNext after a fling changes the selection, so the next onItemSelected loads the
	 * preview at once instead of through the 200 ms debounce; cleared once used.
	 */
	private boolean binner = false;
	/**
	 * Whether the image on show has a deco version, read each time the menu opens; it enables menu
	 * entry 0.
	 */
	private boolean btriming = false;
	/**
	 * Counts read when the menu opens; entries 5, 6 and 7 are greyed and disabled while their
	 * count is zero.
	 */
	private int triming_cnt = 0;
	private int favorite_cnt = 0;
	private int original_cnt = 0;

	/**
	 * True while the strip shows the deco list; together with bfavoriteImage and mKeyword it picks
	 * the cursor deleteImage rebuilds.
	 */
	private boolean btrimingImage = false;
	private boolean bfavoriteImage = false;
	/**
	 * Whether the preview currently shows the deco version; menu entry 0 shows the opposite label
	 * and switches to the other version.
	 */
	private boolean bviewtrimg = false;
	/**
	 * Keyword labels from getdbKeywords, each ending in " (count)"; menu entry item maps to
	 * array.get(item - 8).
	 */
	private ArrayList<String> array = new ArrayList<String>();

	/** The inflater. */
	private LayoutInflater inflater;
	/** The type adapter. */
	private ArrayAdapter<String> typeAdapter;

	/**
	 * Stops a second menu from opening while one is up; set when the menu opens and cleared on
	 * cancel, on the cancel button and on any item click.
	 */
	private boolean bdrg = false;
	/**
	 * Empty while no keyword filter is active; otherwise the keyword whose list the strip shows.
	 */
	private String mKeyword = "";
	/**
	 * Cursor behind the strip; replaced on every list switch and on delete, each new one handed to
	 * startManagingCursor.
	 */
	private Cursor cursor;

	private int index;
	/**
	 * Last position reported by onItemSelected; deleteImage and originalImageList reuse it to
	 * restore the selection.
	 */
	private int position;

	private GestureDetector gesDetect;

	private CheckBox checkBox;

	/**
	 * Created in onCreate on the UI thread, so runnables posted from the worker threads in
	 * deleteImage and exportImageList run on the UI thread where views may be changed.
	 */
	private Handler handler = null;

	/**
	 * Sends every touch on the preview to the gesture detector and returns true so the preview
	 * keeps receiving the whole event stream, which the detector needs to see the down event
	 * before taps and flings.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (gesDetect.onTouchEvent(event)) {
			}
			return true;
		}

	};

	/**
	 * Uptime in milliseconds of the most recent selection; the delayed check in setSelectedImage
	 * compares against it.
	 */
	private long lastSelectedEvent;

	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (Global.DBG_DB) {
				Log.d(TAG, "onDoubleTap() start");
			}

			// Double tap and long press both open the same menu.
			garallrychoice();

			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (Global.DBG_DB) {
				Log.d(TAG, "onLongPress() start");
			}

			garallrychoice();

			super.onLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Global.DBG_DB) {
				Log.d(TAG, "onFling(x=" + velocityX + "y=" + velocityY + ") start");
			}

			// The axis with the larger absolute velocity decides; right or down moves to the
			// previous item, left or up to the next. Example: velocityX -1200 and velocityY 300
			// give a horizontal fling with negative x, so moveNext(true).
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				// 横向き
				if (velocityX > 0) {
					// Right
					moveNext(false);
				} else {
					// Left
					moveNext(true);
				}
			} else {
				// 縦向き
				if (velocityY < 0) {
					// Up
					moveNext(true);
				} else {
					// Down
					moveNext(false);
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		// Builds and shows the menu for the image on show; does nothing while bdrg says a menu is
		// already open.
		private void garallrychoice() {
			if (Global.DBG_DB) {
				Log.d(TAG, "garallrychoice() start");
			}

			if (!bdrg) {
				bdrg = true;
				// textview must already hold a numeric id, otherwise Integer.parseInt throws out
				// of this method and no menu appears.
				btriming = DynamicWallPaperService.dim.getDeco(Integer.parseInt((String) textview.getText()));
				favorite_cnt = DynamicWallPaperService.dim.getFavoriteImageCount();
				triming_cnt = DynamicWallPaperService.dim.getTrimingImageCount();
				original_cnt = DynamicWallPaperService.dim.getImageCount();
				String[] garallry_setting = getResources().getStringArray(R.array.garallry_setting);
				// Entries 5 to 7 get their counts appended, e.g. a deco count of 3 turns entry 5
				// into its label plus " (3)"; if the array has fewer than eight entries the index
				// error is logged and the menu shows without counts.
				try {
					garallry_setting[5] = garallry_setting[5] + " (" + triming_cnt + ")";
					garallry_setting[6] = garallry_setting[6] + " (" + favorite_cnt + ")";
					garallry_setting[7] = garallry_setting[7] + " (" + original_cnt + ")";
				} catch (Exception e) {
					Log.e(TAG, "garallrychoice()");
					e.printStackTrace();
				}

				// Copied into a list so keyword entries can be appended after the eight fixed
				// ones.
				ArrayList<String> array_setting = new ArrayList<String>();
				for (String data : garallry_setting) {
					array_setting.add(data);
				}

				// DB Keyword
				array = DynamicWallPaperService.dim.getdbKeywords();
				if (Global.DBG_DB) {
					Log.d(TAG, "array.size()=" + array.size());
				}

				// Keyword entries are added only when there are two or more keywords. Each gets
				// the keyword_key prefix, and the first " (" is preceded by the keyword_list
				// string, so "cat (4)" becomes prefix + "cat" + keyword_list + " (4)".
				if (array.size() > 1) {
					for (int i = 0; i < array.size(); i++) {
						if (Global.DBG_DB) {
							Log.d(TAG, "array.get(" + i + ")=" + array.get(i));
						}
						array_setting.add(getResources().getString(R.string.keyword_key) + array.get(i).replace(" (", getResources().getString(R.string.keyword_list) + " ("));
					}
				}
				garallry_setting = array_setting.toArray(new String[0]);

				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// getView and isEnabled use the same conditions, so an entry drawn light grey is
				// also one the dialog will not accept.
				typeAdapter = new ArrayAdapter<String>(GalleryThumbnailActivity.this, android.R.layout.select_dialog_item, garallry_setting) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// The root of android.R.layout.select_dialog_item is cast straight to
						// TextView, both when reusing convertView and when inflating.
						View v = convertView;
						TextView tv;
						if (v == null) {
							v = inflater.inflate(android.R.layout.select_dialog_item, parent, false);
							tv = (TextView) v;
						} else {
							tv = (TextView) v;
						}
						String title = getItem(position);
						tv.setText(title);
						// Entry 0 ignores its array text and shows the original label while the
						// deco version is on show, otherwise the trimming label.
						if (position == 0) {
							if (bviewtrimg) {
								tv.setText(R.string.original_gallerry);
							} else {
								tv.setText(R.string.triming_gallerry);
							}
							if (btriming) {
								tv.setTextColor(Color.BLACK);
							} else {
								tv.setTextColor(Color.LTGRAY);
							}
						} else if (position == 5) {
							if (triming_cnt > 0) {
								tv.setTextColor(Color.BLACK);
							} else {
								tv.setTextColor(Color.LTGRAY);
							}
						} else if (position == 6) {
							if (favorite_cnt > 0) {
								tv.setTextColor(Color.BLACK);
							} else {
								tv.setTextColor(Color.LTGRAY);
							}
						} else if (position == 7) {
							if (original_cnt > 0) {
								tv.setTextColor(Color.BLACK);
							} else {
								tv.setTextColor(Color.LTGRAY);
							}
						} else {
							tv.setTextColor(Color.BLACK);
						}

						return tv;
					}

					@Override
					public boolean isEnabled(int position) {
						if (position == 0) {
							if (btriming) {
								return true;
							} else {
								return false;
							}
						} else if (position == 5) {
							if (triming_cnt > 0) {
								return true;
							} else {
								return false;
							}
						} else if (position == 6) {
							if (favorite_cnt > 0) {
								return true;
							} else {
								return false;
							}
						} else if (position == 7) {
							if (original_cnt > 0) {
								return true;
							} else {
								return false;
							}
						} else {
							return true;
						}
					}

				};

				// Building a dialog which shows listing content.
				AlertDialog.Builder builder = new AlertDialog.Builder(GalleryThumbnailActivity.this);
				builder.setTitle(R.string.title_gallerry);
				// Cancel and the cancel button clear bdrg so the menu can be opened again.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (Global.DBG) {
							Log.d(TAG, "onCancel() start");
						}

						bdrg = false;
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						bdrg = false;
					}
				});
				// Item indices are fixed: 0 toggles deco and original, 1 opens trimming, 2
				// deletes, 3 exports, 4 shares, 5 to 7 switch lists and 8 upward are keywords.
				builder.setAdapter(typeAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (Global.DBG) {
							Log.d(TAG, "onClick(" + item + ") start");
						}

						bdrg = false;
						switch (item) {
						case 0:// triming gallery
							// Switches back to the original when the deco version is on show;
							// otherwise switches to deco only if this image has one.
							if (bviewtrimg) {
								bviewtrimg = false;
								originalImage();
							} else {
								if (btriming) {
									bviewtrimg = true;
									trimingImage();
								}
							}
							break;
						case 1:// deco
							int dbid = Integer.parseInt((String) textview.getText());

							if (Global.DBG_DB) {
								Log.d(TAG, "dbid=" + dbid);
							}

							// The bitmap for the image is loaded into Global.image at the screen
							// size in Global.width and Global.height before the trimming activity
							// starts; this activity then finishes.
							Global.image = DrawObject.getMaxMatchSizeBitmap(dbid, Global.width, Global.height, 0, 1);

							Intent intent = new Intent("jp.mb.android.dynamic.ui.TrimingActivity");
							intent.putExtra("dbid", dbid);
							startActivity(intent);

							dialog.dismiss();
							finish();
							break;
						case 2:// delete
							deleteImage();
							break;
						case 3:// Export gallery
							// Export and share both need mounted external storage; otherwise only
							// a toast is shown.
							if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								if (Global.DBG_DB) {
									Log.d(TAG, "SD card mount");
								}
								exportImageList();
							} else {
								Toast.makeText(GalleryThumbnailActivity.this, R.string.sd_card_not_mount, Toast.LENGTH_SHORT).show();
							}
							break;
						case 4:// share
							if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								if (Global.DBG_DB) {
									Log.d(TAG, "SD card mount");
								}
								shareImage();
							} else {
								Toast.makeText(GalleryThumbnailActivity.this, R.string.sd_card_not_mount, Toast.LENGTH_SHORT).show();
							}
							break;
						case 5:// Triming Image List
							trimingImageList();
							break;
						case 6:// Favorite Image List
							favoriteImageList();
							break;
						case 7:// Original Image List
							originalImageList();
							break;
						default:
							// Keyword entries; keywordImageList turns the index back into a
							// keyword.
							keywordImageList(item);
							break;
						}
						dialog.dismiss();
					}
				});
				builder.create();
				builder.show();
			} else {
				if (Global.DBG_DB) {
					Log.d(TAG, "garallrychoice(error) already start");
				}
			}
		}

	};

	/**
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Global.DBG) {
			Log.d(TAG, "onCreate() start");
		}

		// The gesture detector is built before any touch can reach touchListener, which calls it
		// unguarded.
		setContentView(R.layout.gallerythumbnail);
		gesDetect = new GestureDetector(this, onGestureListener);

		// Get index of SelectedItem
		Intent intent = getIntent();
		// Defaults to the first item when the intent or its "index" extra is absent.
		index = 0;
		if (intent != null) {
			index = intent.getIntExtra("index", 0);
			if (Global.DBG) {
				Log.d(TAG, "index=" + index);
			}
		}

		// Initialize of member variable
		bdrg = false;
		// Every list starts as the unfiltered one with the original image view.
		btrimingImage = false;
		bfavoriteImage = false;
		btriming = false;
		mKeyword = "";

		progDlg = new ProgressDialog(this);
		progDlg.setMessage(getString(R.string.delete_wallpaper_message));
		progDlg.setCanceledOnTouchOutside(false);
		// Back while the progress dialog is up finishes the activity; a worker thread already
		// started keeps running.
		progDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (Global.DBG) {
						Log.d(TAG, "KEYCODE_BACK");
					}
					finish();
					ret = true;
				}

				return ret;
			}

		});

		handler = new Handler();

		// With no stored images a dialog offering a search is posted to run after onCreate
		// returns; search starts ThumbnailActivity and finishes, while cancel or back just finish.
		// The rest of onCreate still binds the empty list.
		if (DynamicWallPaperService.dim.getImageCount() <= 0) {
			if (Global.DBG) {
				Log.d(TAG, "DynamicWallPaperService.dim.getImageCount()<=0");
			}

			new Handler().post(new Runnable() {

				@Override
				public void run() {

					if (Global.DBG) {
						Log.d(TAG, "run() start");
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(GalleryThumbnailActivity.this);
					builder.setTitle(R.string.do_search_title);
					builder.setMessage(R.string.do_search);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (Global.DBG) {
								Log.d(TAG, "onCancel() start");
							}

							finish();
						}
					});
					builder.setPositiveButton(R.string.button_search_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							Intent intent = new Intent("jp.mb.android.dynamic.ui.ThumbnailActivity");
							startActivity(intent);
							finish();
						}
					});
					builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							finish();
						}
					});
					builder.create();
					builder.show();
				}
			});

		}

		// The strip first shows the unfiltered list, matching the flags reset above.
		cursor = DynamicWallPaperService.dim.getThumbnailImageCursor();

		adapter = new ThumbnailCursorAdapter(this, cursor, R.layout.thumbnail_item);
		// The activity manages this cursor's lifecycle, and each one made later when the list
		// changes, so all are closed when the activity is destroyed.
		startManagingCursor(cursor);

		imageview = (ImageView) findViewById(R.id.view);

		imageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (Global.DBG) {
					Log.d(TAG, "imageview.onClick() start");
				}
			}
		});

		imageview.setOnTouchListener(touchListener);

		textview = (TextView) findViewById(R.id.textview);
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		// Each change writes the favorite flag for the current id on a new thread. setChecked in
		// onItemSelected and setSelectedImage also fires this when the value changes, which writes
		// the value just read back to the store.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
				if (checkBox.isChecked()) {
					if (Global.DBG) {
						Log.d("OnCheckedChanged", "Check true");
					}
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// The id is read from textview when the thread runs, not when the
								// box changed; failures are only logged.
								DynamicWallPaperService.dim.setFavorite(Integer.parseInt((String) textview.getText()), true);
							} catch (Exception e) {
								Log.e(TAG, "onCheckedChanged(true)");
								e.printStackTrace();
							}
						}
					}).start();

				} else {
					if (Global.DBG) {
						Log.d("OnCheckedChanged", "Check false");
					}
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								DynamicWallPaperService.dim.setFavorite(Integer.parseInt((String) textview.getText()), false);
							} catch (Exception e) {
								Log.e(TAG, "onCheckedChanged(true)");
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		});

		galleryView = (Gallery) findViewById(R.id.galleryView);
		galleryView.setAdapter(adapter);

		galleryView.setOnItemSelectedListener(this);

		if (Global.DBG) {
			Log.d(TAG, "setSelection(index=" + index + ")");
		}
		// Selecting the start item makes the gallery call onItemSelected, which fills textview and
		// schedules the first preview load.
		galleryView.setSelection(index);
	}

	/**
	 * Decodes the full image for the current id into the preview and returns false if reading or
	 * parsing throws; if the stream cannot be decoded, decodeStream yields null and the preview is
	 * cleared.
	 */
	private boolean originalImage() {
		if (Global.DBG_DB) {
			Log.d(TAG, "originalImage() start");
		}

		boolean ret = false;
		try {

			imageview.setImageBitmap(BitmapFactory.decodeStream(DynamicWallPaperService.dim.getImage(Integer.parseInt((String) textview.getText()))));

			ret = true;
		} catch (Exception e) {
			Log.e(TAG, "originalImage()");
			e.printStackTrace();

		}
		return ret;
	}

	/**
	 * Same as originalImage but with the deco version of the current image.
	 */
	private boolean trimingImage() {
		if (Global.DBG_DB) {
			Log.d(TAG, "trimingImage() start");
		}

		boolean ret = false;
		try {

			imageview.setImageBitmap(BitmapFactory.decodeStream(DynamicWallPaperService.dim.getDecoImage(Integer.parseInt((String) textview.getText()))));

			ret = true;
		} catch (Exception e) {
			Log.e(TAG, "trimingImage()");
			e.printStackTrace();

		}
		return ret;
	}

	/**
	 * Asks for confirmation and returns true once the dialog is shown, not when the delete
	 * finishes; the delete itself runs on a worker thread after the delete button.
	 */
	private boolean deleteImage() {
		if (Global.DBG_DB) {
			Log.d(TAG, "deleteImage() start");
		}

		boolean ret = false;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(GalleryThumbnailActivity.this);
			builder.setTitle(R.string.do_delete_title);
			builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (progDlg != null) {
						// Display a dialog.
						progDlg.setMessage(getString(R.string.delete_wallpaper_message));
						progDlg.show();
					}

					// Deletes the image, resets the service's image ids and rebuilds the cursor
					// for the list on show, then hands the view updates to the UI thread through
					// handler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (Global.DBG) {
								Log.d(TAG, "Thread.Runn() start");
							}

							DynamicWallPaperService.dim.deleteUpdateImage(Integer.parseInt((String) textview.getText()));
							DynamicWallPaperService.resetImageIds();

							// The selection steps back one and stops at zero, e.g. deleting the
							// item at position 3 selects position 2, deleting position 0 keeps 0.
							position = position - 1;
							if (position < 0) {
								position = 0;
							}

							// The rebuilt list follows the active filter in this order: deco, then
							// favorites, then keyword, else the full list.
							if (btrimingImage) {
								cursor = DynamicWallPaperService.dim.getThumbnailImageDecoCursor();
							} else if (bfavoriteImage) {
								cursor = DynamicWallPaperService.dim.getThumbnailImageFavoriteCursor();
							} else if (mKeyword.length() > 0) {
								cursor = DynamicWallPaperService.dim.getThumbnailImageCursor(mKeyword);
							} else {
								cursor = DynamicWallPaperService.dim.getThumbnailImageCursor();
							}
							startManagingCursor(cursor);

							// If the current list is empty after the delete, an error toast is
							// posted and the activity finishes without rebinding the list.
							if (cursor.getCount() <= 0) {
								if (Global.DBG_DB) {
									Log.d(TAG, "deleteImage() cursor.getCount() is zero");
								}

								// Read once: the UI thread sets the static field to null meanwhile.
								ProgressDialog dlg = progDlg;
								if (dlg != null) {
									dlg.dismiss();
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (Global.DBG) {
											Log.d(TAG, "Handler().post.run(RESULT_CANCELED) start");
										}

										Toast.makeText(GalleryThumbnailActivity.this, R.string.delete_wallpaper_error, Toast.LENGTH_SHORT).show();
									}
								});
								finish();
								return;
							}

							// Adapter and selection changes are posted because views may only be
							// changed on the UI thread; the progress dialog is dismissed and the
							// done toast shown there too.
							handler.post(new Runnable() {
								@Override
								public void run() {
									adapter = new ThumbnailCursorAdapter(GalleryThumbnailActivity.this, cursor, R.layout.thumbnail_item);
									galleryView.setAdapter(adapter);
									galleryView.setSelection(position);

									if (progDlg != null) {
										progDlg.dismiss();
									}

									if (Global.DBG) {
										Log.d(TAG, "Handler().post.run(RESULT_CANCELED) start");
									}

									Toast.makeText(GalleryThumbnailActivity.this, R.string.delete_wallpaper_done, Toast.LENGTH_SHORT).show();
								}
							});

						}
					}).start();

				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				}
			});
			builder.create();
			builder.show();

			ret = true;
		} catch (Exception e) {
			Log.e(TAG, "deleteImage()");
			e.printStackTrace();

		}
		return ret;
	}

	/**
	 * Clears the keyword and every list flag and shows the full list; the selection reuses the
	 * position number from the list shown before, which here may be a different image.
	 */
	private boolean originalImageList() {
		if (Global.DBG_DB) {
			Log.d(TAG, "originalImageList() start");
		}

		boolean ret = false;

		try {
			mKeyword = "";

			cursor = DynamicWallPaperService.dim.getThumbnailImageCursor();
			startManagingCursor(cursor);

			adapter = new ThumbnailCursorAdapter(this, cursor, R.layout.thumbnail_item);
			galleryView.setAdapter(adapter);

			galleryView.setSelection(position);
			btrimingImage = false;
			bfavoriteImage = false;

			bviewtrimg = false;

			ret = true;
		} catch (Exception e) {
			Log.e(TAG, "originalImageList()");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Maps menu index item to array.get(item - 8) and strips the trailing count. Example: array
	 * ["cat (4)", "dog (2)"] and item 9 give "dog (2)"; scanning back from the end stops at the
	 * space at index 3, so mKeyword becomes "dog".
	 */
	private boolean keywordImageList(int item) {
		if (Global.DBG_DB) {
			Log.d(TAG, "keywordImageList(" + item + ") start");
		}
		boolean ret = false;

		try {
			// Rejects indices past the end of array; the method then returns false and the strip
			// is unchanged.
			if (array.size() > item - 8) {
				mKeyword = array.get(item - 8);
				// Cut off the trailing " (count)" part of the keyword.
				int i = mKeyword.length() - 1;
				while (i > 0) {
					if (mKeyword.charAt(i) == ' ') {
						break;
					}
					i--;
				}

				if (Global.DBG_DB) {
					Log.d(TAG, "mKeyword=" + mKeyword + ", i=" + i);
				}

				mKeyword = mKeyword.substring(0, i);

				if (Global.DBG_DB) {
					Log.d(TAG, "mKeyword=" + mKeyword);
				}

				cursor = DynamicWallPaperService.dim.getThumbnailImageCursor(mKeyword);
				startManagingCursor(cursor);

				adapter = new ThumbnailCursorAdapter(this, cursor, R.layout.thumbnail_item);
				galleryView.setAdapter(adapter);

				// A keyword list always starts at its first item.
				galleryView.setSelection(0);
				btrimingImage = false;
				bfavoriteImage = false;
				bviewtrimg = false;

				ret = true;
			} else {
				if (Global.DBG_DB) {
					Log.d(TAG, "error array_setting.size()=" + array.size() + ", item=" + item);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "keywordImageList()");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Shows only images with a deco version and sets bviewtrimg, since previews in this list come
	 * from getDecoImage; returns false only if a step throws.
	 */
	private boolean trimingImageList() {
		if (Global.DBG_DB) {
			Log.d(TAG, "trimingImageList() start");
		}
		boolean ret = true;

		try {
			mKeyword = "";

			cursor = DynamicWallPaperService.dim.getThumbnailImageDecoCursor();
			startManagingCursor(cursor);

			adapter = new ThumbnailCursorAdapter(this, cursor, R.layout.thumbnail_item);
			galleryView.setAdapter(adapter);

			galleryView.setSelection(0);
			btrimingImage = true;
			bfavoriteImage = false;
			bviewtrimg = true;
		} catch (Exception e) {
			Log.e(TAG, "trimingImageList()");
			e.printStackTrace();
			ret = false;

		}
		return ret;
	}

	/**
	 * Shows only favorite images with original previews; returns false only if a step throws.
	 */
	private boolean favoriteImageList() {
		if (Global.DBG_DB) {
			Log.d(TAG, "favoriteImageList() start");
		}
		boolean ret = true;

		try {
			mKeyword = "";

			cursor = DynamicWallPaperService.dim.getThumbnailImageFavoriteCursor();
			startManagingCursor(cursor);

			adapter = new ThumbnailCursorAdapter(this, cursor, R.layout.thumbnail_item);
			galleryView.setAdapter(adapter);

			galleryView.setSelection(0);
			btrimingImage = false;
			bfavoriteImage = true;
			bviewtrimg = false;
		} catch (Exception e) {
			Log.e(TAG, "favoriteImageList()");
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Asks for confirmation, then exports the current image on a worker thread and reports success
	 * or failure with a toast posted to the UI thread; returns true once the dialog is shown.
	 */
	private boolean exportImageList() {
		if (Global.DBG_DB) {
			Log.d(TAG, "exportImageList() start");
		}

		boolean ret = false;
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.do_export_title01);
			builder.setPositiveButton(R.string.button_export01, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (progDlg != null) {
						// Display of dialog.
						progDlg.setMessage(getString(R.string.export_wallpaper_message));
						progDlg.show();
					}
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (Global.DBG) {
								Log.d(TAG, "Thread.Runn() start");
							}

							// The id is read from textview when the thread runs, so it is the
							// image on show at that moment.
							boolean bret = DynamicWallPaperService.dim.exportImageSD(Integer.parseInt((String) textview.getText()));
							if (bret) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (progDlg != null) {
											progDlg.dismiss();
										}
										Toast.makeText(GalleryThumbnailActivity.this, R.string.export_wallpaper_done, Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (progDlg != null) {
											progDlg.dismiss();
										}
										Toast.makeText(GalleryThumbnailActivity.this, R.string.export_wallpaper_error, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				}
			});
			builder.create();
			builder.show();

			ret = true;
		} catch (Exception e) {
			Log.e(TAG, "exportImageList()");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Writes the bitmap on show in the preview as a JPEG at quality 100 to image.jpg in the share
	 * directory, then offers it through a chooser. Each share overwrites the same file. If the
	 * preview holds no BitmapDrawable, the failure is caught by the last catch and false is
	 * returned.
	 */
	private boolean shareImage() {
		if (Global.DBG_DB) {
			Log.d(TAG, "shareImage() start");
		}

		boolean ret = false;

		try {
			String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + Const.DYNAMIC_BACKUP_SHARE_DIR + "/image.jpg";

			if (Global.DBG_DB) {
				Log.d(TAG, "imagePath=" + imagePath);
			}

			File imagefile = new File(imagePath);
			imagefile.getParentFile().mkdirs();
			// The JPEG is built in memory first and then written in one call.
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			BitmapDrawable bd = (BitmapDrawable) imageview.getDrawable();
			Bitmap bmp = bd.getBitmap();

			bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.flush();

			byte[] w = os.toByteArray();
			os.close();

			FileOutputStream out = new FileOutputStream(imagefile);
			// The finally block closes the file stream even when the write throws.
			try {
				out.write(w, 0, w.length);
				out.flush();
			} finally {
				out.close();
			}

			Uri uri = Uri.fromFile(new File(imagePath));

			Intent send = new Intent(android.content.Intent.ACTION_SEND);

			send.setType("image/jpg");
			send.putExtra(Intent.EXTRA_STREAM, uri);
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// ACTION_SEND with EXTRA_STREAM pointing at the file; the chooser has no title.
			startActivity(Intent.createChooser(send, null));

			ret = true;
		} catch (IOException eio) {
			Log.e(TAG, "shareImage(1)");
			eio.printStackTrace();
		} catch (ActivityNotFoundException ex) {
			Log.e(TAG, "shareImage(2)");
			ex.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "shareImage(3)");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Specify Next.
	 * 
	 * @param bnext
	 */
	private void moveNext(boolean bnext) {
		// Moves the selection one step within [0, count); at either end nothing changes. Example:
		// count 5 and selection 4 with bnext true gives 5, which is out of range, so nothing
		// happens.
		if (Global.DBG_DB) {
			Log.d(TAG, "moveNext(" + bnext + ") start");
		}

		int cnt = galleryView.getCount();
		int item = galleryView.getSelectedItemPosition();

		if (Global.DBG_TOUCH) {
			Log.d(TAG, "cnt=" + cnt + ", item=" + item);
		}

		if (bnext) {
			item++;
		} else {
			item--;
		}

		if (cnt > item && item >= 0) {
			if (Global.DBG_TOUCH) {
				Log.d(TAG, "cnt=" + cnt + ", item=" + item);
			}

			galleryView.setSelection(item);

			// Set only after a real move, so the onItemSelected that setSelection triggers loads
			// the preview without the debounce.
			binner = true;
		}

	}

	/**
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key other than back goes straight to super with no result set.
		if (Global.DBG_DB) {
			Log.d(TAG, "onKeyDown() start");
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Global.DBG_DB) {
				Log.d(TAG, "KEYCODE_BACK");
			}

			Intent data = new Intent();
			// On back, the database id of the image on show is returned as the "dbid" extra with
			// RESULT_OK. The key is still passed on to super, which finishes the activity.
			data.putExtra("dbid", Integer.parseInt((String) textview.getText()));
			setResult(Activity.RESULT_OK, data);

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from started activities are only logged.
		if (Global.DBG) {
			Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ") start");
		}
	}

	/**
	 * (non Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View,
	 *      int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Records the time and position, then copies the id text from the item's R.id.text view
		// into textview, which every other action reads. A fling-driven selection loads the
		// preview at once; any other goes through setSelectedImage.
		if (Global.DBG_DB) {
			Log.d(TAG, "onItemSelected(position=" + position + ", id=" + id + ") start");
		}

		lastSelectedEvent = SystemClock.uptimeMillis();

		this.position = position;

		// With no item view only time and position are updated; textview keeps the previous id.
		if (view == null) {
			if (Global.DBG_DB) {
				Log.d(TAG, "onItemSelected() view is null");
			}
		} else {
			TextView text = (TextView) view.findViewById(R.id.text);
			if (text != null) {
				if (Global.DBG_DB) {
					Log.d(TAG, "text.id=" + text.getText());
				}

				textview.setText(text.getText());

				if (binner) {
					if (Global.DBG) {
						Log.d(TAG, "binner is true");
					}
					if (btrimingImage) {
						bviewtrimg = true;
						imageview.setImageBitmap(BitmapFactory.decodeStream(DynamicWallPaperService.dim.getDecoImage(Integer.parseInt((String) textview.getText()))));
					} else {
						bviewtrimg = false;
						imageview.setImageBitmap(BitmapFactory.decodeStream(DynamicWallPaperService.dim.getImage(Integer.parseInt((String) textview.getText()))));
					}

					// The checkbox is set after the preview so the favorite write fired by
					// setChecked uses the new id already in textview.
					boolean favorite = DynamicWallPaperService.dim.getFavorite(Integer.parseInt((String) textview.getText()));
					checkBox.setChecked(favorite);

					binner = false;
				} else {
					setSelectedImage();
				}

			}

		}

	}

	public void setSelectedImage() {
		// Debounce: the load runs 200 ms later only if no newer selection came within the last 190
		// ms. Example: selections at 0 and 100 ms; the first runnable runs at 200 and sees 100 ms,
		// so it skips; the second runs at 300, sees 200 ms and loads.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (Global.DBG) {
					Log.d(TAG, "setSelectedImage.run() start");
				}
				long now = SystemClock.uptimeMillis();
				if (now - lastSelectedEvent > 190) {
					if (Global.DBG) {
						Log.d(TAG, "190 < now - lastSelectedEvent=" + (now - lastSelectedEvent));
					}

					if (btrimingImage) {
						bviewtrimg = true;
						imageview.setImageBitmap(BitmapFactory.decodeStream(DynamicWallPaperService.dim.getDecoImage(Integer.parseInt((String) textview.getText()))));
					} else {
						bviewtrimg = false;
						imageview.setImageBitmap(BitmapFactory.decodeStream(DynamicWallPaperService.dim.getImage(Integer.parseInt((String) textview.getText()))));
					}

					boolean favorite = DynamicWallPaperService.dim.getFavorite(Integer.parseInt((String) textview.getText()));
					checkBox.setChecked(favorite);

					if (Global.DBG) {
						Log.d(TAG, "position=" + position);
					}
				} else {
					if (Global.DBG) {
						Log.d(TAG, "190 > now - lastSelectedEvent=" + (now - lastSelectedEvent));
					}
				}
			}
		}, 200);
	}

	/**
	 * (non Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (Global.DBG_DB) {
			Log.d(TAG, "onNothingSelected() start");
		}
	}

	/**
	 * (Non Java doc)
	 * 
	 * @return ArrayList<Bitmap>
	 */
	@SuppressWarnings("deprecation")
	private ArrayList<Bitmap> load() {
		// Queries every image in the external MediaStore through a managed cursor and returns a
		// micro thumbnail bitmap for each row, in cursor order.
		if (Global.DBG) {
			Log.d(TAG, "load() start");
		}

		ArrayList<Bitmap> list = new ArrayList<Bitmap>();

		ContentResolver cr = getContentResolver();
		// c: Return value with query
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor c = managedQuery(uri, null, null, null, null);
		if (Global.DBG) {
			Log.d(TAG, "c.getCount()=" + c.getCount());
		}
		// With zero rows the loop body never runs and an empty list is returned.
		c.moveToFirst();
		// Loop the number of sheets to get the bitmap
		for (int i = 0; i < c.getCount(); i++) {
			// Acquired ID of the database
			long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			// Get a Bitmap from an ID
			final int kind = MediaStore.Images.Thumbnails.MICRO_KIND;
			Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, null);
			// Store in ArrayList
			list.add(bmp);
			c.moveToNext();
		}
		return list;
	}

	/**
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	public void onUserLeaveHint() {

		// Dismisses the progress dialog when the user leaves and drops it; until onCreate runs
		// again, delete and export work without a progress dialog.
		super.onUserLeaveHint();

		if (Global.DBG) {
			Log.d(TAG, "onUserLeaveHint(not finish) start");
		}

		if (progDlg != null) {
			progDlg.dismiss();
			progDlg = null; // At the release a memory.
		}
	}

	/**
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Only logs; the strip and preview are not refreshed on resume.
		super.onResume();

		if (Global.DBG) {
			Log.d(TAG, "onResume() start");
		}
	}

	/**
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Only logs; nothing is saved on pause.
		super.onPause();

		if (Global.DBG) {
			Log.d(TAG, "onPause() start");
		}
	}

	/**
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog if still present and clears the static reference; the
		// managed cursors are closed by the activity itself.
		super.onDestroy();

		if (Global.DBG) {
			Log.d(TAG, "onDestroy() start");
		}

		if (progDlg != null) {
			progDlg.dismiss();
			progDlg = null; // At the release a memory.
		}
	}

}
