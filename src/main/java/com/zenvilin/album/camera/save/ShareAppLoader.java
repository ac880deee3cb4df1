/*
 * Builds, on subscription, the list of apps that accept an image share, and keeps it in one
 * process-wide instance. loadShareItems asks the package manager, records the default SMS package,
 * skips repeats by package name and stores the list. getCachedItems then returns that list until
 * release frees the icons and clears it. getCachedItems and getSmsPackage return null until a load
 * has run.
 */
package com.zenvilin.album.camera.save;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import com.zenvilin.album.camera.folder.LabeledDrawable;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * The apps that take a shared picture (ACTION_SEND image/*): each as its package name with its
 * icon, the "..." chooser entry last. The list is kept once loaded.
 */
public class ShareAppLoader {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
     */
    private static ShareAppLoader instance;

    private ArrayList<LabeledDrawable> cachedItems;
    private String smsPackage;

    public static synchronized ShareAppLoader getInstance() {
        if (instance == null) {
            instance = new ShareAppLoader();
        }
        return instance;
    }

    public ArrayList<LabeledDrawable> getCachedItems() {
        return cachedItems;
    }

    public String getSmsPackage() {
        return smsPackage;
    }

    /** Loads the share targets; the default SMS app is listed only when includeSms. */
    public Observable<ArrayList<LabeledDrawable>> loadShareItems(Context context, boolean includeSms) {
        return Observable.fromCallable(() -> {
            PackageManager pm = context.getPackageManager();
            // Read inside the callable, so getSmsPackage reflects the latest subscription. When
            // this returns null, the equals check below skips nothing.
            smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            ArrayList<LabeledDrawable> items = new ArrayList<>();
            for (ResolveInfo info : infos) {
                String packageName = info.activityInfo.packageName;
                // One app can answer the intent with several activities; the label check keeps
                // only the first, whose icon is shown. && binds tighter than ||, so the SMS app is
                // skipped only when includeSms is false.
                if (packageName.equals(smsPackage) && !includeSms || contains(items, packageName)) {
                    continue;
                }
                LabeledDrawable item = new LabeledDrawable();
                item.setLabel(packageName);
                item.setDrawable(info.loadIcon(pm));
                items.add(item);
            }
            // Added after the loop, so it is last even when no app matched.
            LabeledDrawable more = new LabeledDrawable();
            more.setLabel("...");
            items.add(more);
            cachedItems = items;
            return items;
        });
    }

    /**
     * A linear scan over the labels, so the repeat check grows quadratically with the number of
     * activities found.
     */
    private static boolean contains(List<LabeledDrawable> items, String packageName) {
        for (LabeledDrawable item : items) {
            if (packageName.equals(item.getLabel())) {
                return true;
            }
        }
        return false;
    }

    /** Drops the kept list and its icons. */
    public void release() {
        if (cachedItems != null) {
            for (LabeledDrawable item : cachedItems) {
                item.clearDrawable();
            }
            cachedItems = null;
        }
    }
}
