/*
 * A download callback that only logs the outcome. A null file is logged as failure and any
 * non-null file as success. The url and status arguments are ignored.
 */
package com.zenvilin.album.camera.util;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zenvilin.base.util.AppLog.Logger;

import java.io.File;

final class AdIconDownloadCallback extends AjaxCallback<File> {
    @Override public void callback(
            final String url,
            final File file,
            final AjaxStatus status
    ) {
        if (file == null) {
            Logger.info("Sam download ad icon failed");
        } else {
            Logger.info("Sam download ad icon success");
        }
    }
}
