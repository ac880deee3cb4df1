/*
 * Plans and drives collage recording. prepareCollage maps colNum and the rotation to a tile grid,
 * createRecInfo sizes the output frame and builds one CaptureParams per tile, and the tiles are
 * queued; consumeCommand then checks free space and hands the next tile to the camera view.
 * exportVideo records the next tile while any remain, and otherwise either mixes and encodes
 * several tiles through CollageExportSubscriber or stores the single output file in the media
 * store. recInfo and commandQueue carry state between these calls, so prepareCollage has to run
 * first. Many paths and flags live in static Constants fields.
 */
package com.zenvilin.android.engine.video;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.zenvilin.android.engine.base.gl.DeviceUtil;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.video.settings.CaptureParams;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.ConvertParams;
import com.zenvilin.android.engine.video.settings.FrameDispatcher;
import com.zenvilin.android.engine.video.settings.FrameSize;
import com.zenvilin.android.engine.video.settings.StopMode;
import com.zenvilin.android.engine.view.CameraView2;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.WeakHandler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Queue;

/**
 * Records collage videos: splits the output frame into tiles, queues one capture per tile
 * and exports the result to the media store.
 */
public class VideoCollageRecorder {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static VideoCollageRecorder instance;

    /**
     * Selects the grid in prepareCollage, where 1, 2, 3, 4 and 16 are handled; getDebugInfo prints
     * 3 as 2V.
     */
    private int colNum = 1;

    /**
     * Tiles still to record, in clip order; prepareCollage rebuilds it and each consumeCommand
     * removes one. It stays null until a prepareCollage passes the integrity check, and
     * getQueueSize reports null as 0.
     */
    private Queue<CaptureParams> commandQueue;

    /**
     * Recording size cap in MB, recomputed from free space on every consumeCommand.
     */
    private int targetMaxSizeMb;
    /**
     * Plan of the current collage; package access lets CollageExportSubscriber and
     * CollageSynthTask read its clips and encoder choice.
     */
    ConvertParams recInfo;

    public static String getTempDir() {
        return Constants.tempDir;
    }

    /**
     * Formats the time in the default zone as MOV_ followed by year, month, day, an underscore,
     * then hours, minutes, seconds and milliseconds, so names sort by time and differ for calls a
     * millisecond apart.
     */
    @SuppressLint("SimpleDateFormat")
    public static String buildFileName(long currentTimeMillis) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(currentTimeMillis);
        return "MOV_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(instance.getTime());
    }

    public static VideoCollageRecorder getInstance() {
        if (instance == null) {
            instance = new VideoCollageRecorder();
        }

        return instance;
    }

    static public String getOutputDir() {
        return Constants.getOutputDir();
    }

    static public long getMinFreeSpace() {
        return Constants.minFreeSpace;
    }

    /**
     * The derived temp paths move only when customDirEnabled is set; otherwise dir is not used.
     * currentDir is reset to defaultDir in both cases.
     */
    public static void setTempDir(File dir) {
        if (Constants.customDirEnabled) {
            Constants.tempDir = dir.getAbsolutePath();
            Constants.candyVideoPath = Constants.tempDir + "/candy.mp4";
            Constants.candyAudioPath = Constants.tempDir + "/candy.pcm";
            Constants.pngDir = Constants.tempDir + "/png";
            Constants.tempAudioPath = Constants.tempDir + "/temp_audio.mp4";
            Constants.bgmDir = Constants.tempDir + "/bgm";
        }

        Constants.currentDir = Constants.defaultDir;
    }

    static public boolean isPublicStorage() {
        return Constants.isPublicStorage();
    }

    /**
     * Builds the recording plan for a colX by numRow grid: output size, encoder choice, and one
     * clip per tile or a single clip when output goes to public storage. The size starts from the
     * default landscape video size and is then swapped, downsized or multiplied as below.
     */
    public static ConvertParams createRecInfo(PictureRatio mode, Rotation angle, int colX, int numRow, boolean isPreview, CollageSizeMode sizeMode, int screenWidth, int screenHeight, int screenMarginTop) {

        ConvertParams recInfo = new ConvertParams();
        recInfo.outputSize = RecordingRenderer.getDefaultVideoSize(Rotation.NORMAL, mode == PictureRatio.PIC_FULL);
        float screenAspect = 1.0F;
        if (mode == PictureRatio.PIC_FULL) {
            // Full mode uses the visible screen aspect including the top margin, e.g. 1080 / (1920
            // + 0) = 0.5625; 1X1 keeps 1.0.
            screenAspect = (float)screenWidth / (float)(screenHeight + screenMarginTop);
        } else if (mode == PictureRatio.PIC_4X3) {
            screenAspect = 0.75F;
        }

        boolean isMinDevice = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
        // True for any grid with more than one tile: 1 x 1 sums to 2, while 2 x 1 sums to 3.
        boolean isMultiCollage = colX+ numRow >2;
        boolean isLandscapeMode= Rotation.isLandscape(angle);
        CollageSizeMode collageSizeMode = sizeMode;
        // Forcing FIT_IN_OUTSIZE also turns off the small-size fallback for old devices below.
        if (Constants.forceMinSizeMode) {
            AppLog.Logger.info("Coll:change collage mode to FIT_IN_OUTSIZE due to VideoGlobal.COLLAGE_FORCE_MIN_SIZE_MODE:true");
            collageSizeMode = CollageSizeMode.FIT_IN_OUTSIZE;
        }

        if (!isLandscapeMode) {
            // portrait: exchange width and height
            FrameSize size = recInfo.outputSize;
            int width = size.width;
            size.width = size.height;
            size.height = width;
        }

        // Per-tile height used by the small sizes: 640 for full screen, 480 otherwise.
        int lowResHeightL = mode == PictureRatio.PIC_FULL ? 640 : 480;
        // Old devices recording several tiles get one fixed 360 x 640 or 360 x 480 frame for the
        // whole grid, not per tile.
        if (isMinDevice && isMultiCollage && !Constants.forceMinSizeMode) {
            AppLog.Logger.info("Coll:this is minDevice, change to small size");
            recInfo.outputSize = new FrameSize(360, lowResHeightL);
        } else {
            if (collageSizeMode == CollageSizeMode.MULTIPLE_OF_OUTSIZE) {
                // Wide tiles are capped to a width of 480, keeping the aspect, before the grid
                // multiplies them, e.g. 720 x 1280 becomes 480 x 853.
                if (Constants.restrictLargeSize && recInfo.outputSize.width > lowResHeightL && isMultiCollage) {
                    AppLog.Logger.info("Coll:restrict too large size due to irregular media player error");
                    float aspect = (float)recInfo.outputSize.height / (float)recInfo.outputSize.width;
                    recInfo.outputSize.width = 480;
                    recInfo.outputSize.height = Math.round(480 * aspect);
                }

                // Each tile keeps the full frame size, so a 480 x 853 tile in 2 columns and 1 row
                // gives 960 x 853.
                recInfo.outputSize.width *= colX;
                recInfo.outputSize.height *= numRow;
            } else if (collageSizeMode == CollageSizeMode.MIN_SIZE) {
                // Uses 360 per column and lowResHeightL per row, e.g. a 2 x 2 grid outside full
                // mode gives 720 x 960; FIT_IN_OUTSIZE leaves the size unchanged.
                recInfo.outputSize.width = colX * 360;
                recInfo.outputSize.height = lowResHeightL * numRow;
            }
        }

        // Tile rectangles within the output frame. Only the first one's width is checked, and at
        // 360 or less MediaCodec is turned off whatever Constants says.
        Rect[] trangles = RecordingRenderer.buildTileRects(recInfo.outputSize, colX, numRow, screenAspect, angle);
        boolean forceUseFFmpeg = trangles[0].width() <= 360;
        if (forceUseFFmpeg) {
            AppLog.Logger.warn("forceUseFFmpeg = true");
            recInfo.useMediaCodec = false;
        } else {
            recInfo.useMediaCodec = Constants.useMediaCodec;
        }

        AppLog.Logger.info("Coll:outSize:" + recInfo.outputSize + " collX:" + colX + " collY:" + numRow + " sizeMode:" + collageSizeMode + " mCollageSquare: USE_MEDIA_CODEC:" + Constants.useMediaCodec);
        // Public storage records straight into one timestamped file under Movies with no PCM path,
        // so even a grid yields a single clip. Otherwise each tile gets its own coll<i>.mp4 and
        // .pcm in the temp dir.
        if (Constants.isPublicStorage()) {
            long dateTaken = System.currentTimeMillis();
            File file;
            // Below Android R the folder is built from the external storage root; from R on, it is
            // built from the public Movies directory.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                file = new File(Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_MOVIES+"/NaturalCamera" );
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/NaturalCamera" );
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            // exportVideo's single-clip branch stores the file found at this path.
            Constants.outputPath = file.toString() + "/" + VideoCollageRecorder.buildFileName(dateTaken) + ".mp4";
            recInfo.clips.add(new CaptureParams(Constants.outputPath, null, trangles[0], angle, isPreview));
        } else {
            for(int i = 0; i < trangles.length; ++i) {
                recInfo.clips.add(new CaptureParams(Constants.tempDir + "/coll" + i + ".mp4", Constants.tempDir + "/coll" + i + ".pcm", trangles[i], angle, isPreview));
            }
        }

        return recInfo;
    }

    /**
     * Registers a finished video file with MediaStore and returns its Uri. Below Android R the row
     * points at the file through DATA and the file stays in place. From R on, the row is inserted
     * as pending, the file's bytes are copied into it, the row is published and the source file is
     * deleted. Returns null when the copy fails, after deleting the row.
     */
    final Uri insertVideoToMediaStore(ContentResolver contentResolver, String filename, String output, long dateTaken, int seconds, String fullPath, long fileSize, Location location) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, filename);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, output);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        // DATE_TAKEN is in milliseconds, these two in seconds
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? MediaStore.Video.Media.DATA : MediaStore.MediaColumns.RELATIVE_PATH , Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? fullPath : "Movies/NaturalCamera" );
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            values.put(MediaStore.MediaColumns.IS_PENDING,1);
        }

        // Any RuntimeException while reading the metadata, including a missing duration that
        // parseLong rejects, only leaves DURATION and RESOLUTION unset.
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(fullPath);
            String duration = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            long durationMS = Long.parseLong(duration);
            if (durationMS > 0L) {
                values.put(MediaStore.Video.Media.DURATION, durationMS);
                if (recInfo != null && recInfo.outputSize != null) {
                    // RESOLUTION comes from the file itself, while WIDTH and HEIGHT below come
                    // from the planned output size.
                    values.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
                }

                AppLog.Logger.log("query video : " + durationMS+" "+width+" "+height+" "+rotation);
            }
        } catch (RuntimeException e) {
        }

        if (recInfo != null && recInfo.outputSize != null) {
            values.put(MediaStore.MediaColumns.WIDTH, recInfo.outputSize.getWidth());
            values.put(MediaStore.MediaColumns.HEIGHT, recInfo.outputSize.getHeight());
        }

        if (location != null) {
            values.put(MediaStore.Video.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Video.Media.LONGITUDE, location.getLongitude());
        }
        AppLog.Logger.log("alex q : "+values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Inserts into the external volume before R and into the primary external volume from R
        // on.
        Uri uri = contentResolver.insert((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.getContentUri("external_primary"), values);

        // Before R nothing is copied or deleted, so the Uri of the inserted row is returned as is.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return uri;

        // from Android R on, the file is copied into the pending media store entry
        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri,"w");
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            File file = new File(fullPath);
            FileInputStream fis = new FileInputStream(file);
            // Copies in 8 KB chunks until read returns -1 at the end of the file.
            byte[] buffer = new byte[1*8*1024];
            int read = 0;
            while ((read=fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
            fos.close();
            fis.close();
            pfd.close();
        }catch (Exception e){
            AppLog.Logger.log("alex q File Write error : "+e.getMessage());
            if (uri != null) {
                contentResolver.delete(uri, null, null);
            }
            return null;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING,0);
            // Publishing the entry must come after the copy; a failed copy removes the entry and
            // keeps the source file instead.
            contentResolver.update(uri,values,null,null);
        }
        // The source is removed only after the copied entry has been published.
        File temp = new File(fullPath);
        temp.delete();



        return uri;
    }

    /**
     * Starts recording the next queued tile and returns the view's result. It returns false for a
     * null view, when free space in the temp dir is below minFreeSpace (after sending message
     * 6051), or when the queue is empty.
     */
    public boolean consumeCommand(CameraView2 glSurfaceView, WeakHandler csCallbackRef) {
        if (glSurfaceView == null) {
            return false;
        } else {
            int availableToStorageMB = (int)DeviceUtil.getAvailableStorageMb(new File(Constants.tempDir));
            if (availableToStorageMB < Constants.minFreeSpace) {
                csCallbackRef.sendEmptyMessage(6051);
                return false;
            } else {
                // The cap is the smaller of maxSizeMb and 90% of free space, e.g. 1000 MB free
                // gives 900 unless maxSizeMb is lower.
                this.targetMaxSizeMb =Math.min(Constants.maxSizeMb, (int) ((double) availableToStorageMB * 0.9));
                AppLog.Logger.info("mTargetMaxSizeMB:" + this.targetMaxSizeMb);
                RecordingRenderer.updateTargetFps();
                if (commandQueue.peek() != null) {
                    AppLog.Logger.debug("command:consume:videoPath:" + commandQueue.peek().videoPath + " mUseMediaCodec:" + recInfo.useMediaCodec);
                    // The tile leaves the queue whatever startRecording returns, so a start that
                    // fails is not tried again by this code.
                    return glSurfaceView.startRecording(commandQueue.poll(), this.recInfo.useMediaCodec);
                } else {
                    AppLog.Logger.warn("mCollageCommandQueue is empty");
                    return false;
                }
            }
        }
    }

    /**
     * Either records the next tile or exports the finished collage. The work runs on an io thread,
     * and the exported Uri, or Uri.EMPTY on failure, reaches rxSubscriber on the main thread.
     */
    public void exportVideo(CameraView2 glSurfaceView, WeakHandler weakHandler, ContentResolver contentResolver, Observer rxSubscriber, int layoutWidth, Location location) {
        int queueSize = getQueueSize();
        // While tiles are left, the next one is recorded and nothing is emitted.
        if (queueSize > 0) {
            consumeCommand(glSurfaceView, weakHandler);
        } else if (recInfo.clips.size() > 1) {
            if (weakHandler != null) {
                weakHandler.sendEmptyMessage(5882);
            }

            String videoPath = Constants.candyVideoPath;
            String audioPath = Constants.candyAudioPath;


            Observable observer = Observable.create(new CollageExportSubscriber(this, audioPath, videoPath, weakHandler, contentResolver, location)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            observer.subscribe(rxSubscriber);
        } else {
            // With a single clip, the display ratio is output width over layout width, e.g. 1080 /
            // 540 = 2.0. The file stored is Constants.outputPath, not the clip's path.
            Constants.displayRatio = (float)recInfo.outputSize.getWidth() / (float)layoutWidth;
            Constants.candyVideoPath = recInfo.clips.get(0).videoPath;
            Observable observer = Observable.create(new ObservableOnSubscribe<Uri>() {
                public void subscribe(ObservableEmitter<Uri> e) throws Exception {
                    File f = new File(Constants.outputPath);
                    Uri uri = null;
                    if (f.exists()) {
                        AppLog.Logger.log("content resolve save!! : " + f.getName());
                        uri = insertVideoToMediaStore(      contentResolver, f.getName(), f.getName(), System.currentTimeMillis(), 0, f.getPath(), f.length(), location);
                    }

                    e.onNext(uri != null ? uri : Uri.EMPTY);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            observer.subscribe(rxSubscriber);
        }

    }

    public int getQueueSize() {
        return commandQueue != null ? commandQueue.size() : 0;
    }

    public int getTargetMaxSizeMb() {
        return targetMaxSizeMb;
    }

    /**
     * Rebuilds recInfo and the queue for the current colNum and starts the first tile. Returns
     * false when the plan's coordinates fail the check or the first recording does not start.
     */
    public boolean prepareCollage(CameraView2 glSurfaceView, PictureRatio mode, int angle, boolean isPreview, WeakHandler weakHandler, int screenWidth, int screenHeight, int marginTop) {
        Rotation rotateAngle = Rotation.NORMAL;
        // Only 90, 180 and 270 rotate; any other angle, e.g. 45, counts as NORMAL.
        switch(angle) {
            case 90:
                rotateAngle = Rotation.ROTATION_90;
                break;
            case 180:
                rotateAngle = Rotation.ROTATION_180;
                break;
            case 270:
                rotateAngle = Rotation.ROTATION_270;
        }

        if (colNum == 1) {
            recInfo = createRecInfo(mode, rotateAngle, 1, 1, isPreview, CollageSizeMode.MULTIPLE_OF_OUTSIZE, screenWidth, screenHeight, marginTop);
        }else if (colNum == 2) {
            // For 2 and 3 tiles only NORMAL and ROTATION_90 build a plan, swapping columns and
            // rows between them. Other rotations keep the recInfo from an earlier call.
            if(rotateAngle == Rotation.NORMAL) {
                recInfo = createRecInfo(mode, rotateAngle, 2, 1, isPreview, CollageSizeMode.MULTIPLE_OF_OUTSIZE, screenWidth, screenHeight, marginTop);
            }else if(rotateAngle == Rotation.ROTATION_90){
                recInfo = createRecInfo(mode, rotateAngle, 1, 2, isPreview, CollageSizeMode.MULTIPLE_OF_OUTSIZE, screenWidth, screenHeight, marginTop);

            }
        }else if (colNum == 3) {
            if(rotateAngle == Rotation.NORMAL) {
                recInfo = createRecInfo(mode, rotateAngle, 1, 2, isPreview, CollageSizeMode.MULTIPLE_OF_OUTSIZE, screenWidth, screenHeight, marginTop);
            }else if(rotateAngle == Rotation.ROTATION_90){
                recInfo = createRecInfo(mode, rotateAngle, 2, 1, isPreview, CollageSizeMode.MULTIPLE_OF_OUTSIZE, screenWidth, screenHeight, marginTop);
            }
        } else if (colNum == 4) {
            // Four tiles use a 2 x 2 grid at minimum size, and sixteen use a 4 x 4 grid inside the
            // default frame.
            recInfo = createRecInfo(mode, rotateAngle, 2, 2, isPreview, CollageSizeMode.MIN_SIZE, screenWidth, screenHeight, marginTop);
        } else if (colNum == 16) {
            recInfo = createRecInfo(mode, rotateAngle, 4, 4, isPreview, CollageSizeMode.FIT_IN_OUTSIZE, screenWidth, screenHeight, marginTop);
        }

        boolean result = recInfo.checkCoordinateIntegrity();
        if(result) {
            // A fresh queue drops any tiles left over from an earlier collage.
            commandQueue = new ArrayDeque<>();
            for ( int i = 0; i < recInfo.clips.size(); i++) {
                AppLog.Logger.debug("command:add:videoPath:" + recInfo.clips.get(i).videoPath);
                commandQueue.add(recInfo.clips.get(i));
            }
            this.getDebugInfo();
            return this.consumeCommand(glSurfaceView, weakHandler);
        } else {
            AppLog.Logger.log("mRecInfo.checkCoordinateIntegrity() failed");
            return false;
        }
    }

    /**
     * Both stop methods only set the capture state on the view, and a null view does nothing.
     */
    public void cancel(CameraView2 glSurfaceView) {
        if (glSurfaceView != null) {
            glSurfaceView.setCaptureState(StopMode.CANCEL);
        }
    }

    public void finish(CameraView2 glSurfaceView) {
        if (glSurfaceView != null) {
            glSurfaceView.setCaptureState(StopMode.FINISH);
        }
    }

    /**
     * Builds a debug summary. Frame buffer memory is 4 bytes per pixel times the texture count,
     * shown in whole MB, e.g. 720 x 960 x 4 = 2,764,800 bytes with 3 textures gives 7.
     */
    public String getDebugInfo() {
        int w = 0;
        int h = 0;
        if (recInfo != null && recInfo.outputSize != null) {
            w = recInfo.outputSize.getWidth();
            h = recInfo.outputSize.getHeight();
        }
        int frameBufMem = w  * h  * 4;
        int texCount = FrameDispatcher.getInstance().getTextureCount();
        String msg = "numTex:" + texCount + " Mem:" + frameBufMem * texCount / 1024 / 1024;
        // frameLoss packs two counters, so 2005 prints as In 5 and Gap 2.
        msg += "\n" + "ColNum:" + (colNum==3? "2V" : colNum+"") +  " GL_THD:" + Constants.glThreadCount + " FPS:" + Constants.targetFps + " MediaCodec:" + Constants.useMediaCodec + "\n DLev:" + DeviceUtil.getPerformanceLevel()+"\n" + "FLoss:In/Gap(" + Constants.frameLoss%1000 + "/" + Constants.frameLoss/1000 +")"+" Enc TX"+Constants.encTx+" TS"+Constants.encTs;
        return msg;
    }


    /**
     * How createRecInfo sizes the frame: MULTIPLE_OF_OUTSIZE multiplies the frame per tile,
     * MIN_SIZE uses 360 by 480 or 640 per tile, and FIT_IN_OUTSIZE keeps the frame.
     */
    enum CollageSizeMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }
}
