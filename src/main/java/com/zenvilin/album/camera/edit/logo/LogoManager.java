/*
 * Keeps one shared set of date watermark drawables for the logo picker, built by applying a fixed
 * list of eleven date and time formats to a photo's capture time. readShotDate with the image path
 * comes first, then updateDateItems or refreshDate renders the slots; without a parsable EXIF date
 * the current time is used. The same instance stores the chosen watermark index in shared
 * preferences through CameraConfig.cameraId, and reads a tagged flag from the output image's EXIF
 * user comment into SaveInfo.
 */
package com.zenvilin.album.camera.edit.logo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Build;
import android.text.format.DateFormat;

import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.util.AppLog.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogoManager {
    private ThumbnailOption logoDrawer;
    /**
     * One slot per entry of dateFormats, handed to the adapter as this same list object; a slot
     * holds null until fillDateItems renders it.
     */
    private ArrayList<ThumbnailOption.LogoRenderer> dateItems;

    /**
     * Formatters use US symbols, so month and weekday names come out in English while some field
     * orders follow the user's locale.
     */
    private ArrayList<SimpleDateFormat> dateFormats;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private SaveInfo saveInfo;

    private static final Object lock = new Object();
    private static LogoManager instance;

    private ArrayList<SignData> signData;

    /**
     * Raw EXIF date-time text from the last readShotDate call, or null when none was read.
     */
    private String shotDate;

    /**
     * With refreshAll every slot is rendered from its format; otherwise only selectedIndex is, and
     * a negative index renders nothing. dateItems must already hold one slot per format because
     * set() is used, which updateDateItems ensures through clearDateItems.
     */
    private void fillDateItems(Date shotDate, int selectedIndex, boolean refreshAll) {
        ThumbnailOption.LogoRenderer logo;
        if (refreshAll) {
            for (int i = 0; i < dateFormats.size(); i++) {
                logo = logoDrawer.createDrawable(dateFormats.get(i).format(shotDate), ThumbnailOption.WatermarkStyle.DATE, 0.3f);
                dateItems.set(i, logo);
            }
        } else {
            if (selectedIndex > -1) {
                logo = logoDrawer.createDrawable(dateFormats.get(selectedIndex).format(shotDate), ThumbnailOption.WatermarkStyle.DATE, 0.3f);
                dateItems.set(selectedIndex, logo);
            }
        }
    }

    private LogoManager(Context context) {
        prefs = context.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        logoDrawer = new ThumbnailOption(context);
        // A saved index of -1 means no timestamp is chosen; any saved index of 0 or more also
        // turns on CameraConfig.smileShutter.
        CameraConfig.cameraId = prefs.getInt("isTimestampIndex", -1);

        if (CameraConfig.cameraId > -1) {
            CameraConfig.smileShutter = true;
        }

        dateItems = new ArrayList<ThumbnailOption.LogoRenderer>();
        initDateFormats(context);
        saveInfo = new SaveInfo();
    }

    /**
     * Empties the slots and refills them with one null per format, eleven in all, so the set()
     * calls in fillDateItems stay in range. The list is changed in place so the adapter's
     * reference sees the change.
     */
    private void clearDateItems() {
        if (dateFormats == null) {
            return;
        }

        if (dateItems != null) {
            dateItems.clear();

            for (int i = 0; i < dateFormats.size(); i++)
                dateItems.add(null);
        }
    }

    /**
     * getBestDateTimePattern needs API 18, and each caller checks SDK_INT before calling this.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private String getBestPattern(Locale locale, String pattern) {
        return DateFormat.getBestDateTimePattern(locale, pattern);
    }

    public static LogoManager getInstance(Context context) {
        // Locking the static object lets concurrent first calls build only one instance, and
        // keeping the application context stops the static from holding an Activity.
        synchronized (lock) {
            if (instance == null)
                instance = new LogoManager(context.getApplicationContext());

            return instance;
        }
    }

    private void initDateFormats(Context context) {
        if (dateFormats == null) {
            dateFormats = new ArrayList<>();
        }

        dateFormats.clear();
        Locale locale = Locale.US;

        Locale userLocale = null;

        if (context != null) {
            // From Android N the primary locale comes from the locale list; older versions use the
            // single configuration locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                userLocale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                userLocale = context.getResources().getConfiguration().locale;
            }
        }


        // Where the API allows, the skeleton is reordered for the user's locale, for example day
        // before month, while the formatter still uses US symbols; otherwise the pattern is used
        // as written.
        if (userLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(userLocale, "yyyy MM dd"), locale));
        } else {
            dateFormats.add(new SimpleDateFormat("yyyy MM dd", locale));
        }

        if (userLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(userLocale, "yy/MM/dd"), locale));
        } else {
            dateFormats.add(new SimpleDateFormat("yy/MM/dd", locale));
        }

        dateFormats.add(new SimpleDateFormat("MMM d ‘yy", locale));
        dateFormats.add(new SimpleDateFormat("EEE, MMM d", locale));
        // A newline inside a pattern yields a two-line watermark.
        dateFormats.add(new SimpleDateFormat("EEE, d\nMMM yyyy", locale));

        if (userLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(userLocale, "hh:mm aaa"), locale));
        } else {
            dateFormats.add(new SimpleDateFormat("hh:mm aaa", locale));
        }

        if (userLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Only the date part is localized here; the appended time part stays fixed.
            dateFormats.add(new SimpleDateFormat(getBestPattern(userLocale, "yy-MM-dd") + "\nhh:mm", locale));
        } else {
            dateFormats.add(new SimpleDateFormat("yy-MM-dd\nhh:mm", locale));
        }

        dateFormats.add(new SimpleDateFormat("MMM d ‘yy\nhh:mm aaa", locale));

        if (userLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(userLocale, "yyyy.MM.dd") + "\nHH:mm z", locale));
        } else {
            dateFormats.add(new SimpleDateFormat("yyyy.MM.dd\nHH:mm z", locale));
        }

        // Quoted text is literal and a doubled quote gives one apostrophe, so this prints the
        // hour, then o'clock, then the AM/PM marker.
        dateFormats.add(new SimpleDateFormat("EEE, MMM d\nh 'o''clock' a", locale));
        dateFormats.add(new SimpleDateFormat("h 'o''clock' a,\nzzzz", locale));
    }

    /**
     * Writes each entry's name as an object with a name key into a JSON array stored under
     * sign_data; nothing is written while signData is null or the editor is missing, and JSON
     * errors are only logged.
     */
    private void saveSignData() {
        if (signData == null) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < signData.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", signData.get(i).signName);
                jsonArray.put(jsonObject);
            }

            if (prefsEditor != null) {
                prefsEditor.putString("sign_data", jsonArray.toString());
                // apply updates the in-memory values at once and writes to disk in the background.
                prefsEditor.apply();
            }
        } catch (Exception e) {
            Logger.d("HJ", "History Save Failed : " + e.toString());
            e.printStackTrace();
        }
    }

    public void clearSaveInfo() {
        saveInfo.reset();
    }

    public void saveHistory() {
        saveSignData();
    }

    public ArrayList<ThumbnailOption.LogoRenderer> getDateItems() {
        return dateItems;
    }

    /**
     * Takes a file path; on a read error shotDate keeps its previous value, and a file without the
     * date tag sets it to null.
     */
    public void readShotDate(String uri) {
        if (uri == null)
            return;

        try {
            ExifInterface exif = new ExifInterface(uri);
            shotDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cropped image if there is one, else the output image, then resets SaveInfo and
     * marks it tagged when the EXIF user comment contains L. The listener runs only when reading
     * succeeds, and any exception skips it.
     */
    public void loadSaveInfo(OnFinishListener onFinishListener) {
        ExifInterface exif;
        try {
            if (CameraConfig.cropPath != null) {
                exif = new ExifInterface(CameraConfig.cropPath);
            } else {
                exif = new ExifInterface(CameraConfig.outputUri.getPath());
            }

            if (saveInfo != null) {
                clearSaveInfo();

                String comment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                if (comment != null) {
                    saveInfo.setTagged(comment.contains("L"));
                } else {
                    saveInfo.setTagged(false);
                }
            }

            if (onFinishListener != null) {
                onFinishListener.onFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SaveInfo getSaveInfo() {
        return saveInfo;
    }

    public boolean isTagged() {
        if (saveInfo != null)
            return saveInfo.isTagged();
        return false;
    }

    /**
     * Renders every slot through updateDateItems with refreshAll set.
     */
    public void refreshDate() {
        updateDateItems(0, true);
    }

    /**
     * All slots are cleared first, so with refreshAll false only selectedIndex ends up rendered
     * and the others stay null.
     */
    public void updateDateItems(int selectedIndex, boolean refreshAll) {
        if (dateItems == null)
            return;

        clearDateItems();
        Date shotDate;
        if (this.shotDate != null) {
            try {
                // Tries a dash-separated date first, then the colon form EXIF normally stores,
                // then falls back to the current time, so fillDateItems always gets a date.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                shotDate = format.parse(this.shotDate);
                fillDateItems(shotDate, selectedIndex, refreshAll);
            } catch (Exception e) {
                Logger.print("Failed parse method1 " + e.getLocalizedMessage());

                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    shotDate = format.parse(this.shotDate);
                    fillDateItems(shotDate, selectedIndex, refreshAll);
                } catch (Exception ee) {
                    Logger.print("Failed parse method2. Use default " + ee.getLocalizedMessage());
                    fillDateItems(new Date(), selectedIndex, refreshAll);
                }
            }
        } else {
            Logger.print("ShotDate is null. Use default");
            fillDateItems(new Date(), selectedIndex, refreshAll);
        }
    }

    public void savePreferences() {
        if (prefsEditor != null) {
            // isTimestamp mirrors whether an index is chosen: -1 stores false, and 0 or more
            // stores true.
            if (CameraConfig.cameraId > -1) {
                prefsEditor.putBoolean("isTimestamp", true);
            } else {
                prefsEditor.putBoolean("isTimestamp", false);
            }

            prefsEditor.putInt("isTimestampIndex", CameraConfig.cameraId);
            prefsEditor.putBoolean("isWaterMarkChange", true);
            prefsEditor.apply();
        }
    }

    /**
     * Sign entries compare equal by name alone.
     */
    private class SignData {
        private String signName;

        @Override
        public boolean equals(Object o) {
            return o instanceof SignData && ((SignData) o).signName.equals(signName);
        }
    }

    public interface OnFinishListener {
        void onFinish();
    }


    /**
     * Per-image result of loadSaveInfo; reset clears the renderer and the flag together.
     */
    public static class SaveInfo {
        private ThumbnailOption.LogoRenderer date;
        private boolean tagged;

        public void reset() {
            date = null;
            tagged = false;
        }

        public ThumbnailOption.LogoRenderer getDate() {
            return date;
        }

        public boolean isTagged() {
            return tagged;
        }

        public void setDate(ThumbnailOption.LogoRenderer date) {
            this.date = date;
        }

        public void setTagged(boolean tagged) {
            this.tagged = tagged;
        }

        @Override
        public String toString() {
            return "LogoSaveInfo date : " + date + ", isTag : " + tagged;
        }
    }
}
