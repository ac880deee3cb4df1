/*
 * Builds a dialog that lists details about one photo or video file as title/value rows. Once the
 * layout is found, loadInfoData adds rows in a fixed order: name, MIME type and size from the
 * path, then camera and media details, then the full path. Each detail comes from a FileInfo
 * object, which reads one field from EXIF, the video metadata retriever or a MediaStore cursor.
 * addInfo(FileInfo) turns a FileInfo into a row only if the read finished. Rows are inflated into
 * ly_dialog_content_wrapper, which onInitLayout must find before any rows are added.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.util.LocationService;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomInfoDialog extends BaseAlertDialog {

	/**
	 * File being described; the file-name rows, the size row and every metadata source are read
	 * from it.
	 */
	private String mPath = null;
	/**
	 * Chooses video metadata (duration, size, rotation, location) over the matching EXIF image
	 * fields.
	 */
	private boolean mIsVideo;
	
	/**
	 * Kept from the constructor's context so getString can resolve labels.
	 */
	private Resources mResource;
	
	/**
	 * Container that receives every info row; while it is null, addInfo inflates rows but drops
	 * them.
	 */
	private LinearLayout ly_dialog_content_wrapper;
	
	/**
	 * Holds one label/value pair read in its constructor. mIsLoadData becomes true only when a
	 * loadData call reaches its end. An early return or an exception leaves it false, and then no
	 * row is shown.
	 */
	private class FileInfo {
		private boolean mIsLoadData = false;
		
		private String mTitle = null;
		private String mInfo = null;
		
		public FileInfo(final ExifInterface exif, final String tag) {
			loadData(exif,tag);
		}
		
		public FileInfo(final MediaMetadataRetriever metadata, final int tag) {
			loadData(metadata, tag);
		}
		
		public FileInfo(final Cursor cursor, final String type) {
			loadData(cursor, type);
		}
		
		/**
		 * Reverse-geocodes with the default locale and returns the first result's first address
		 * line. An IOException gives null. An empty result list throws, and the caller's catch
		 * absorbs it, so that lookup adds no row.
		 */
		private String getAddress(final double latitude, final double longitude) {
			final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
			try {
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			    final String streetAddress = addresses.get(0).getAddressLine(0);
			    final String city = addresses.get(0).getLocality();
			    final String srate = addresses.get(0).getAdminArea();
			    final String country = addresses.get(0).getCountryName();
			    final String postal = addresses.get(0).getPostalCode();
			    final String knownName = addresses.get(0).getFeatureName();
			    return streetAddress;
			} catch (IOException e) {
			    return null;
			}
		}
		
		/**
		 * Reads only the first cursor row, for the "latitude" key that loadInfoData passes as the
		 * video location fallback. A null cursor fails inside the try and leaves the item
		 * unloaded.
		 */
		private void loadData(final Cursor cursor, final String type) {
			try {
				switch (type) {
				/* latitude, longitude */
				case "latitude":
					if(cursor.moveToNext()) {
			            final double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE"));
			            final double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE"));
			            
			            final String address = getAddress(latitude, longitude);
			            
						// A missing or empty address returns before mIsLoadData is set, so no
						// location row is added.
						if(address != null && !address.isEmpty()) {
							mInfo = address;
							mTitle = getString(R.string.info_camera_title_location);
						} else 
							return;
					}
					break;
				}
				mIsLoadData = true;
			} catch (final Exception e) {
				
			}
		}
		
		private void loadData(final MediaMetadataRetriever metadata, final int tag) {
			try {
				switch (tag) {
				/* duration */
				case MediaMetadataRetriever.METADATA_KEY_DURATION:
					final String duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					
					if(duration != null && !duration.isEmpty()) {
						final long durations = Long.parseLong(duration);
						// Milliseconds are rounded to whole seconds first. For example, 3725400
						// gives 3725.4 and then 3725 s, which splits into 1 h, 2 min and 5 s and
						// shows as "01:02:05". 65400 gives 65 s and shows as "01:05", because zero
						// hours drops the hour field.
						final long secondsOverall = Math.round(durations / 1000F);
						mTitle = getString(R.string.info_camera_title_duration);
						if( durations > 0 ) {
							final long hours = secondsOverall / 3600;
				            long remainder = secondsOverall - hours * 60 * 60;
							final long minutes = remainder / 60;
							final long seconds = secondsOverall - ((hours * 60 * 60) + (minutes * 60));
							
							if( hours == 0 )
								mInfo = String.format("%02d:%02d", minutes, seconds);
							else
								mInfo = String.format("%02d:%02d:%02d", hours, minutes, seconds);
						}
					} else
						return;
					
					break;
				/* width, height */
				case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
					final String width =  metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					final String height =  metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					
					// Both dimensions must be present. The value shows as, for example,
					// "1920X1080".
					if((width == null || height == null) || (width.isEmpty() || height.isEmpty()))
						return;
					
					mTitle = getString(R.string.info_camera_title_size);
					mInfo = width + "X" + height;
					break;
				/* orientation */
				case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
					final String orientation = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					
					if(orientation == null || orientation.isEmpty())
						return;
					
					mTitle = getString(R.string.info_camera_title_orientation);
					mInfo = orientation;
					break;
				/* latitude, longitude */
				case MediaMetadataRetriever.METADATA_KEY_LOCATION:
					final String loc = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
					
					Logger.d("ZR","address : "+loc);
					/* read latitude and longitude from the location string */
					Pattern pattern = Pattern.compile("([+-]?\\d+\\.?\\d+)([+-]?\\d+\\.?\\d+)");
					final Matcher matcher = pattern.matcher(loc);
					
					if(matcher.find()) {
						final String address = getAddress(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
						
						if(address == null)
							return;
						
						mTitle = getString(R.string.info_camera_title_location);
						mInfo = address;
					} else
						return;
					
					break;
				}
				mIsLoadData = true;
			} catch (Exception e) {
			}
		}
		
		/**
		 * Each EXIF key has its own rule for turning the tag into a readable value. Most cases
		 * return early when the tag is absent, so no row appears for it.
		 */
		private void loadData(final ExifInterface exif, final String key) {
			try {
				switch (key) {
				/* date */
				case ExifInterface.TAG_DATETIME:
					mInfo = exif.getAttribute(key);
					if(mInfo == null)
						return;
					mTitle = getString(R.string.info_camera_title_date);
					break;
					
				/* width, height */
				case ExifInterface.TAG_IMAGE_WIDTH:
					int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
					int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
					if(width == 0 || height == 0)
						return;
					mTitle = getString(R.string.info_camera_title_size);
					mInfo = width + "X" + height;
					break;
					
				/* orientation */
				case ExifInterface.TAG_ORIENTATION:
					// Only the three rotate tags map to 90/180/270. The default 1 and any other
					// value, flips included, show 0, so this case always adds a row.
					final int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					int degree = 0;
					switch (orient) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							degree = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							degree = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							degree = 270;
							break;
					}
					mTitle = getString(R.string.info_camera_title_orientation);
					mInfo = degree+"";
					break;
					
				/* make */
				case ExifInterface.TAG_MAKE:
					mInfo = exif.getAttribute(ExifInterface.TAG_MAKE);
					if(mInfo == null)
						return;
					mTitle = getString(R.string.info_camera_title_make);
					break;
					
				/* model */
				case ExifInterface.TAG_MODEL:
					mInfo = exif.getAttribute(ExifInterface.TAG_MODEL);
					if(mInfo == null)
						return;
					mTitle = getString(R.string.info_camera_title_model);
					break;
					
				/* focal length */
				case ExifInterface.TAG_FOCAL_LENGTH:
					String foc = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
					if(foc == null || !foc.contains("/"))
						return;
					// EXIF focal length is a rational. For example, "4300/1000" gives 4.3 and
					// shows as "4.3mm". A part that is not an integer throws and the row is
					// skipped.
					String[] fArrays = foc.split("/");
					int f = Integer.parseInt(fArrays[0]);
					int l = Integer.parseInt(fArrays[1]);
					float focallength = (float)f/(float)l;
					mInfo = focallength+"mm";
					mTitle = getString(R.string.info_camera_title_focal_length);
					break;
					
				/* white balance */
				case ExifInterface.TAG_WHITE_BALANCE:
					final String balance = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
					if(balance == null)
						return;
					
					// The EXIF value "1" is shown as manual; any other value is shown as auto.
					if (balance.equalsIgnoreCase("1"))
						mInfo = getString(R.string.info_camera_text_balance_manual);
					else
						mInfo = getString(R.string.info_camera_text_balance_auto);
					
					mTitle = getString(R.string.info_camera_title_balance);
					break;
					
				/* f number */
				case ExifInterface.TAG_F_NUMBER:
					mInfo = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
					if(mInfo == null)
						return;
					mTitle = getString(R.string.info_camera_title_f_number);
					break;
					
				/* exposure time */
				case ExifInterface.TAG_EXPOSURE_TIME:
					mInfo = exif.getAttribute(key);
					if(mInfo == null)
						return;
					mTitle = getString(R.string.info_camera_title_exposure_time);
					break;
					
				/* ISO Speed Ratings */
				case ExifInterface.TAG_ISO_SPEED_RATINGS:
					mInfo = exif.getAttribute(key);
					if(mInfo == null)
						return;
					mTitle = getString(R.string.info_camera_title_iso);
					break;
					
				/* location */
				case ExifInterface.TAG_GPS_LATITUDE:
					String coordinate1 = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
					String coordinate2 = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
					if(coordinate1 == null || coordinate2 == null)
						return;
					float latitude=0;
					float longitude=0;
					// Convert coordinates to degrees
	
					latitude = LocationService.convertToDegree(coordinate1).floatValue();
					longitude = LocationService.convertToDegree(coordinate2).floatValue();
					if("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)))
						latitude = -latitude;
					if("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)))
						longitude = -longitude;
					
					mInfo = getAddress(latitude, longitude);
					mTitle = getString(R.string.info_camera_title_location);
					break;
				}
				
				mIsLoadData = true;
			} catch (Exception e) {
			}
		}
		
		/**
		 * Called by addInfo once the pair has been copied into a row.
		 */
		public void clear() {
			mTitle = null;
			mInfo = null;
		}
		
		public String getInfo() {
			return mInfo;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public boolean isLoadData() {
			return mIsLoadData;
		}
		
	}
	
	@Override
	protected int getChideLayoutRes() {
		return R.layout.dialog_file_info_line;
	}
	
	/**
	 * Applies the navigation bar height to the button panel and the regular font to the title and
	 * positive button. When the display helper is scaled, it also sets the content margins, the
	 * gap under the title and an 80dp button height. The scaled branch needs
	 * ly_dialog_content_wrapper, tv_title and btn_posi already found by onInitLayout.
	 */
	@Override
	protected void resizeLayout() {
		if(getContext() != null)
			DisplayHelper.setViewHeight(mDisHelper.getNavBarHeight(), findViewById(R.id.button_pannel));
		
		mDisHelper.setTextTypeface(
				FontLoader.getRegular(getContext()),
				R.dimen.confirm_title_text_size, tv_title
		);
		
		if(btn_posi != null && btn_posi instanceof TextView) {
			mDisHelper.setTextTypeface(
				FontLoader.getRegular(getContext()),
				R.dimen.confirm_title_text_size, ((TextView)btn_posi)
			);
		}
		
		if(mDisHelper.isScaled()) {
			/* 배경 margin */
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)ly_dialog_content_wrapper.getLayoutParams();
			int margin = (int)mDisHelper.convertDimenToPx(R.dimen.confirm_content_margin);
			params.rightMargin = params.leftMargin = params.topMargin = margin;
			ly_dialog_content_wrapper.setLayoutParams(params);
			
			/* Title bottom */
			params = (ViewGroup.MarginLayoutParams)tv_title.getLayoutParams();
			params.bottomMargin = (int)mDisHelper.convertDimenToPx(R.dimen.confirm_content_margin);
			tv_title.setLayoutParams(params);
			
			/* 버튼 높이 */
			params = (ViewGroup.MarginLayoutParams)btn_posi.getLayoutParams();
			params.height = mDisHelper.convertDpIntToPx(80);
			btn_posi.setLayoutParams(params);
		}
	}
	
	@Override
	protected void onInitLayout() {
		btn_posi = findViewById(R.id.btn_posi);
		if (btn_posi != null) {
			btn_posi.setOnClickListener(this);
		}
		
		ly_dialog_content_wrapper = ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
		tv_title = ly_dialog_content_wrapper.findViewById(R.id.tv_title);
		
		loadInfoData();
	}
	
	/**
	 * Both result callbacks only dismiss, so the dialog's buttons just close it.
	 */
	public CustomInfoDialog(Context context,  String path,  boolean video) {
		super(context);
		setOnDialogResult(new DialogResultListener() {
			
			@Override
			public void onResultPositive(BaseAlertDialog dialog) {
				if(dialog != null)
					dialog.dismiss();
			}
			
			@Override
			public void onResultNegative(BaseAlertDialog dialog) {
				if(dialog != null)
					dialog.dismiss();
			}
		});
		mPath = path;
		mIsVideo = video;
		mResource = context.getResources();
	}
	
	/**
	 * The order of the calls below is the order of the rows on screen.
	 */
	private void loadInfoData() {
		ExifInterface exif = null;
		MediaMetadataRetriever metadata = null;
		try {
			exif = new ExifInterface(mPath);
		} catch(Exception e){
		}
		
		// dismiss is requested, but the method keeps going. With a null exif each EXIF lookup
		// fails inside FileInfo and adds no row, while the name, size and path rows still appear.
		if(mPath == null || exif == null)
			dismiss();
		
		// A retriever is opened only for videos. If setDataSource throws, metadata stays null and
		// the image-style EXIF size and orientation branch is used instead.
		try {
			if(mIsVideo) {
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(mPath);
				metadata = retriever;
			}
		} catch (Exception e) {
		}
		
		addTitleAndMime();
		addFileSize();
		
		checkAndAddInfo(exif, ExifInterface.TAG_DATETIME);
		
		if (mIsVideo && metadata != null)
		{
			checkAndAddInfo(metadata, MediaMetadataRetriever.METADATA_KEY_DURATION);
			checkAndAddInfo(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			checkAndAddInfo(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		}
		else
		{
			checkAndAddInfo(exif, ExifInterface.TAG_IMAGE_WIDTH);
			checkAndAddInfo(exif, ExifInterface.TAG_ORIENTATION);
		}
		
		checkAndAddInfo(exif, ExifInterface.TAG_MAKE);
		checkAndAddInfo(exif, ExifInterface.TAG_MODEL);
		checkAndAddInfo(exif, ExifInterface.TAG_FOCAL_LENGTH);
		checkAndAddInfo(exif, ExifInterface.TAG_WHITE_BALANCE);
		checkAndAddInfo(exif, ExifInterface.TAG_F_NUMBER);
		checkAndAddInfo(exif, ExifInterface.TAG_EXPOSURE_TIME);
		if (mIsVideo) {
			// The retriever's location comes first. When that fails, including when metadata is
			// null, MediaStore is queried for rows whose DATA column equals mPath, and FileInfo
			// reads the first row's coordinates. The cursor is closed here after reading.
			if(!checkAndAddInfo(metadata, MediaMetadataRetriever.METADATA_KEY_LOCATION)) {
				final String [] LATITUDE_LONGITUDE = new String[] {
		    			MediaStore.Video.Media.LATITUDE,
		    			MediaStore.Video.Media.LONGITUDE
		    		};
				final Cursor cur = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, LATITUDE_LONGITUDE,MediaStore.Video.Media.DATA + "=?", new String[] { mPath }, null);
				checkAndAddInfo(cur, MediaStore.Video.Media.LATITUDE);
				if(cur!=null)
					cur.close();
			}
		}
		else
		{
			checkAndAddInfo(exif, ExifInterface.TAG_GPS_LATITUDE);
		}
		checkAndAddInfo(exif, ExifInterface.TAG_ISO_SPEED_RATINGS);
		
		addInfo(getString(R.string.info_camera_title_location_file), mPath);
	}

	private String getString(@StringRes int id) {
		return mResource.getString(id);
	}
	
	/**
	 * Both values come from the last path segment. For "/DCIM/IMG_01.jpg" the title is "IMG_01"
	 * and the MIME row shows "jpeg". A name without a dot makes substring(0, -1) throw, and then
	 * neither row is added.
	 */
	private void addTitleAndMime() {
		try {
			String title = mPath.substring(mPath.lastIndexOf("/")+1);
			title = title.substring(0, title.lastIndexOf("."));
			String mime = mPath.substring(mPath.lastIndexOf("/")+1);
			mime = mime.substring(mime.lastIndexOf(".")+1);
			if(mime != null) mime = mime.replace("jpg", "jpeg");
			if(title != null && !title.isEmpty())
				addInfo(getString(R.string.info_camera_title_title), title);
			if(mime != null && !mime.isEmpty())
				addInfo(getString(R.string.info_camera_title_mime_type), mime);
		} catch (Exception e) {
		}
	}
	
	/**
	 * File.length gives 0 for a missing file, so getFileSize returns "0" and the row still shows.
	 */
	private void addFileSize() {
		try {
			String size = getFileSize(new File(mPath).length());
			if(size != null && !size.isEmpty())
				addInfo(getString(R.string.info_camera_title_size_file), size);
		} catch(Exception e){
		}
	}
	
	/**
	 * The boolean result tells the video location step whether it needs the MediaStore fallback.
	 */
	private boolean addInfo(final FileInfo info) {
		if(info != null && info.isLoadData()) {
			addInfo(info.getTitle(), info.getInfo());
			info.clear();
			return true;
		}
		else
			return false;
	}
	
	private boolean checkAndAddInfo(final MediaMetadataRetriever metadata, final int key) {
		return addInfo(new FileInfo(metadata, key));
	}
	
	private boolean checkAndAddInfo(final ExifInterface exif, final String key) {
		return addInfo(new FileInfo(exif, key));
	}
	
	private boolean checkAndAddInfo(final Cursor cursor, final String key) {
		return addInfo(new FileInfo(cursor, key));
	}
	
	/**
	 * The unit index is floor(log1024(size)). For example, 1536 gives 1.06, so index 1, and
	 * 1536/1024 is formatted as "1.5 kB". 500 gives index 0 and shows "500 Byte". The format
	 * groups thousands and keeps at most two decimals.
	 */
	public String getFileSize(final long size) {
		if(size <= 0)
			return "0";
		
	    final String[] units = new String[] { "Byte", "kB", "MB", "GB", "TB" };
	    final int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    final DecimalFormat lNoLeadFormat = new DecimalFormat("#,##0.##");
	    return lNoLeadFormat.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups]; 
	}
	
	/**
	 * Each call inflates a new row from inner_dialog_image_info_row, fills the tag and value, and
	 * applies the regular font with the item letter spacing. Rows are appended, so the call order
	 * sets the display order.
	 */
	private void addInfo(final String title, final String info) {
		final View view = getLayoutInflater().inflate(R.layout.inner_dialog_image_info_row, null, false);
		final View row = view.findViewById(R.id.ly_info);
		final TextView tag = (TextView)row.findViewById( R.id.tv_tag );
		final TextView text = (TextView)row.findViewById( R.id.tv_info );
		tag.setText(title);
		text.setText(info);
		
		mDisHelper.setTextTypeface(FontLoader.getRegular(getContext()),
				R.dimen.item_text_letter_spacing, tag,text);
		
		if(this.ly_dialog_content_wrapper != null)
			this.ly_dialog_content_wrapper.addView(view);
	}
	
}
