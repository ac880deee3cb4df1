/*
 * Tracks three sticker packs that can arrive either as Play asset packs or as separately installed
 * apps. It tells the UI which packs are usable, downloads or removes them, and loads their PNG
 * images. A state listener registered at construction forwards asset pack progress to one optional
 * StatusListener and, on completion, records the pack in PrefUtil; checkDownPack reads those saved
 * flags back. Each pack has two names, an asset pack id and a package name, and most public
 * methods accept either, converting through getTogglePackIdAndPackageName before calling the
 * AssetPackManager. The query and loading methods return RxJava Observables that subscribe on the
 * io scheduler and deliver on the main thread.
 */
package com.zenvilin.album.camera.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.AssetPackStates
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.zenvilin.album.camera.config.CameraConfig
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.io.FileInputStream
import org.koin.java.KoinJavaComponent.inject

class StickerPackCheckerUtil(val context: Context) {
    companion object {
        const val stickerPack1Id = "pack_ex_1"
        const val stickerPack2Id = "pack_ex_2"
        const val stickerPack3Id = "pack_ex_3"
        const val stickerPack1PackageName = "com.zenvilin.android.sticker.pack1"
        const val stickerPack2PackageName = "com.zenvilin.android.sticker.pack2"
        const val stickerPack3PackageName = "com.zenvilin.android.sticker.pack3"
    }

    /**
     * The single receiver for state updates. It stays null until setStatusListener is called, so
     * updates arriving before then reach no one, although a COMPLETED update still sets the saved
     * completion flag.
     */
    private var statusListener: StatusListener? = null

    /**
     * The state listener in init is registered on the instance held at construction, so assigning
     * a different manager later leaves that listener on the old one.
     */
    internal var assetPackManager: AssetPackManager = AssetPackManagerFactory.getInstance(context)

    /**
     * Resolved lazily from Koin on first use, so the container must provide PrefUtil before a pack
     * completes or a check method runs.
     */
    private val prefUtil: PrefUtil by inject(PrefUtil::class.java)

    init {
        assetPackManager.registerListener(object : AssetPackStateUpdateListener {
            override fun onStateUpdate(assetPackState: AssetPackState) {
                val packName = assetPackState.name()
                when (assetPackState.status()) {
                    AssetPackStatus.NOT_INSTALLED -> {
                        statusListener?.statusNotInstall(packName)
                    }

                    AssetPackStatus.PENDING -> {
                        statusListener?.statusPending(packName)
                    }

                    AssetPackStatus.DOWNLOADING -> {
                        val downloaded = assetPackState.bytesDownloaded()
                        val totalSize = assetPackState.totalBytesToDownload()
                        // Progress on a 0 to 100 scale, not a fraction: 5,242,880 of 20,971,520
                        // bytes gives 25.0.
                        val percent = 100.0 * downloaded.toDouble() / totalSize.toDouble()

                        statusListener?.statusDownloading(packName, percent)
                    }

                    AssetPackStatus.TRANSFERRING -> {
                        statusListener?.statusTransferring(packName)
                    }

                    AssetPackStatus.COMPLETED -> {
                        // Only the three known ids persist a completion flag; any other completed
                        // pack name is passed to the listener without being recorded.
                        when(packName) {
                            stickerPack1Id -> prefUtil.setCompleteStickerPack1(true)
                            stickerPack2Id -> prefUtil.setCompleteStickerPack2(true)
                            stickerPack3Id -> prefUtil.setCompleteStickerPack3(true)
                        }

                        statusListener?.statusCompleted(packName)
                    }

                    AssetPackStatus.FAILED -> {
                        statusListener?.statusFailed(packName)
                    }

                    AssetPackStatus.CANCELED -> {
                        statusListener?.statusPending(packName)
                    }

                    AssetPackStatus.WAITING_FOR_WIFI -> {
                        statusListener?.statusWaitingForWifi(packName)
                    }
                }
            }
        })
    }

    /**
     * Replaces any earlier listener, so only one receives updates at a time.
     */
    fun setStatusListener(listener: StatusListener) {
        statusListener = listener
    }

    /**
     * Reports whether an app with the given package name is installed, judged by getPackageInfo
     * succeeding. The name is trimmed first, and NameNotFoundException means false.
     */
    private fun getInstallPackage(packageName: String): Boolean {
        var isInstall: Boolean

        try {
            val packageManager = context.packageManager
            packageManager.getPackageInfo(packageName.trim(), PackageManager.GET_META_DATA).applicationInfo
            isInstall = true
        } catch (e: PackageManager.NameNotFoundException) {
            isInstall = false
        }

        return isInstall
    }

    /**
     * Emits one map with an entry per pack, true when usable. A pack is usable when the state
     * listener has saved its completion flag or when its companion app is installed. The key
     * depends on which case applied: the pack id for a saved flag or a miss, the package name for
     * an installed app, so callers must look up both forms. For example, with only pack 2's app
     * installed and no flags saved, the keys are pack_ex_1, com.zenvilin.android.sticker.pack2 and
     * pack_ex_3.
     */
    fun checkDownPack(): Observable<Map<String, Boolean>> {
        return Observable.create(object : ObservableOnSubscribe<Map<String, Boolean>> {
            override fun subscribe(emitter: ObservableEmitter<Map<String, Boolean>>) {
                val result = mutableMapOf<String, Boolean>()

                val stickerPackList = listOf(stickerPack1Id, stickerPack2Id, stickerPack3Id)
                stickerPackList.forEach { packId ->
                    val isPremium = when(packId){
                        stickerPack1Id -> prefUtil.isCompleteStickerPack1()
                        stickerPack2Id -> prefUtil.isCompleteStickerPack2()
                        stickerPack3Id -> prefUtil.isCompleteStickerPack3()
                        else -> false
                    }
                    if (isPremium) {
                        result[packId] = true
                    } else {
                        val packageName = getTogglePackIdAndPackageName(packId)
                        if (getInstallPackage(packageName)) {
                            result[packageName] = true
                        } else {
                            result[packId] = false
                        }
                    }
                }
                emitter.onNext(result)
                emitter.onComplete()
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
    }

    // Maps each pack to (usable, download size in MB); usable packs report a size of 0
    fun checkStickerPack(): Observable<Map<String, Pair<Boolean, Int>>> {
        return Observable.create(object : ObservableOnSubscribe<Map<String, Pair<Boolean, Int>>> {
            override fun subscribe(emitter: ObservableEmitter<Map<String, Pair<Boolean, Int>>>) {
                val stickerPackList = listOf(stickerPack1Id, stickerPack2Id, stickerPack3Id)

                // Emission happens inside the task's completion callback, not in subscribe itself,
                // so the Observable emits only once the Play query finishes.
                assetPackManager.getPackStates(stickerPackList).addOnCompleteListener(object :
                    OnCompleteListener<AssetPackStates> {
                    override fun onComplete(task: Task<AssetPackStates>) {
                        try {
                            val resultMap = mutableMapOf<String, Pair<Boolean, Int>>()
                            // task.result throws when the query failed; the catch then builds a
                            // fallback map from installed apps alone.
                            val assetPackStates = task.result

                            stickerPackList.forEach {stickerPackId ->
                                val state = assetPackStates.packStates()[stickerPackId]

                                // A pack with no state in the reply gets no entry at all, so the
                                // map can hold fewer than three keys.
                                if (state != null) {
                                    if (state.status() == AssetPackStatus.COMPLETED) {
                                        // Usable here also needs CameraConfig.defaultFlag or
                                        // premiumFlag; a downloaded pack with both flags false
                                        // reports (false, 0).
                                        resultMap[stickerPackId] = Pair(CameraConfig.defaultFlag || CameraConfig.premiumFlag, 0)
                                    } else {
                                        val packageName = getTogglePackIdAndPackageName(stickerPackId)

                                        if (getInstallPackage(packageName)) {
                                            // As in checkDownPack, an installed companion app is
                                            // keyed by its package name rather than the pack id.
                                            resultMap[packageName] = Pair(CameraConfig.defaultFlag || CameraConfig.premiumFlag, 0)
                                        } else {
                                            val bytesPerMB = 1024 * 1024
                                            val totalBytesToDownload = state.totalBytesToDownload()
                                            // Whole megabytes by integer division, truncated:
                                            // 15,728,640 bytes gives 15, and a pack under
                                            // 1,048,576 bytes reports 0, the same size a usable
                                            // pack reports.
                                            val packSize = (totalBytesToDownload / bytesPerMB).toInt()

                                            resultMap[stickerPackId] = Pair(false, packSize)
                                        }
                                    }
                                }
                            }

                            emitter.onNext(resultMap)
                        } catch (e: Exception) {
                            // Fallback: every entry is keyed by package name and carries size 0,
                            // and is usable only when the app is installed and one of the
                            // CameraConfig flags is set.
                            val resultMap = mutableMapOf<String, Pair<Boolean, Int>>()

                            stickerPackList.forEach { packageName ->
                                val isInstall = getInstallPackage(getTogglePackIdAndPackageName(packageName))
                                val downloadStatus = isInstall && (CameraConfig.defaultFlag || CameraConfig.premiumFlag)
                                resultMap[getTogglePackIdAndPackageName(packageName)] = Pair(downloadStatus, 0)
                            }

                            emitter.onNext(resultMap)
                            e.printStackTrace()
                        }
                        // Runs after either branch, so subscribers get one map followed by
                        // completion.
                        emitter.onComplete()
                    }
                })
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
    }

    /**
     * Requests all three asset packs in one fetch; progress then arrives through the listener
     * registered in init.
     */
    fun downLoadStickerPackAll() {
        assetPackManager.fetch(listOf(stickerPack1Id, stickerPack2Id, stickerPack3Id))
    }

    /**
     * Accepts a pack id or a package name, converting the latter to its pack id before fetching;
     * any other string fetches nothing.
     */
    fun downLoadStickerPack(packId: String) {
        when (packId) {
            stickerPack1Id,
            stickerPack2Id,
            stickerPack3Id -> {
                assetPackManager.fetch(listOf(packId))
            }

            stickerPack1PackageName,
            stickerPack2PackageName,
            stickerPack3PackageName -> {
                assetPackManager.fetch(listOf(getTogglePackIdAndPackageName(packId)))
            }
        }
    }

    /**
     * Clears the saved completion flag first, using the pack id form of the argument, then removes
     * the asset pack; values of neither form change nothing. After this, checkDownPack no longer
     * reports the pack as usable through its flag, though an installed companion app still counts.
     */
    fun deleteStickerPack(packId: String) {
        when (if (isStickerPackageName(packId)) getTogglePackIdAndPackageName(packId) else packId) {
            stickerPack1Id -> prefUtil.setCompleteStickerPack1(false)
            stickerPack2Id -> prefUtil.setCompleteStickerPack2(false)
            stickerPack3Id -> prefUtil.setCompleteStickerPack3(false)
        }
        when (packId) {
            stickerPack1Id,
            stickerPack2Id,
            stickerPack3Id -> {
                assetPackManager.removePack(packId)
            }

            stickerPack1PackageName,
            stickerPack2PackageName,
            stickerPack3PackageName -> {
                assetPackManager.removePack(getTogglePackIdAndPackageName(packId))
            }
        }
    }

    /**
     * Builds a file URI for imageName.png inside the pack's assets directory; the path is only
     * assembled, not checked for a file.
     */
    fun getStickerPath(packId: String, imageName: String): String {
        val assetPackLocation = when {
            isStickerPackId(packId) -> assetPackManager.getPackLocation(packId)
            isStickerPackageName(packId) -> assetPackManager.getPackLocation(getTogglePackIdAndPackageName(packId))
            else -> assetPackManager.getPackLocation("")
        }

        return "file://${assetPackLocation?.assetsPath()}/$imageName.png"
    }

    /**
     * Scans the pack's assets directory for a file named imageName.png, emits it decoded as a
     * Bitmap, then completes; with no match it completes without emitting.
     */
    fun getStickerBitmap(packId: String, imageName: String): Observable<Bitmap> {
        return Observable.create (object : ObservableOnSubscribe<Bitmap> {
            override fun subscribe(emitter: ObservableEmitter<Bitmap>) {
                val assetPackLocation = when {
                    isStickerPackId(packId) -> assetPackManager.getPackLocation(packId)
                    isStickerPackageName(packId) -> assetPackManager.getPackLocation(getTogglePackIdAndPackageName(packId))
                    else -> assetPackManager.getPackLocation("")
                }

                File(assetPackLocation?.assetsPath()).listFiles().forEach {
                    if(it.isFile){
                        if (it.name == "$imageName.png") {
                            val fileInputStream = FileInputStream(it)
                            val size = fileInputStream.available()
                            val buffer = ByteArray(size)
                            fileInputStream.read(buffer)
                            fileInputStream.close()
                            val bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
                            emitter.onNext(bitmap)
                        }
                    }
                }

                emitter.onComplete()
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
    }

    /**
     * Works like getStickerBitmap but decodes through Drawable.createFromStream; when that returns
     * null nothing is emitted and the Observable just completes.
     */
    fun getStickerDrawable(packId: String, imageName: String): Observable<Drawable> {
        return Observable.create(object : ObservableOnSubscribe<Drawable>{
            override fun subscribe(emitter: ObservableEmitter<Drawable>) {
                val assetPackLocation = when {
                    isStickerPackId(packId) -> assetPackManager.getPackLocation(packId)
                    isStickerPackageName(packId) -> assetPackManager.getPackLocation(getTogglePackIdAndPackageName(packId))
                    else -> assetPackManager.getPackLocation("")
                }

                File(assetPackLocation?.assetsPath()).listFiles().forEach {
                    if (it.isFile) {
                        if (it.name == "$imageName.png") {
                            val fileInputStream = FileInputStream(it)
                            val drawable = Drawable.createFromStream(fileInputStream, null)
                            fileInputStream.close()
                            drawable?.let { emitter.onNext(it) }
                            // Completes right after the match; the later onComplete after the loop
                            // then has no further effect on the emitter.
                            emitter.onComplete()
                        }
                    }
                }
                emitter.onComplete()
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
    }

    /**
     * True only for the three asset pack ids.
     */
    fun isStickerPackId(packId: String): Boolean {
        return when (packId) {
            stickerPack1Id,
            stickerPack2Id,
            stickerPack3Id
            -> {
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * True only for the three companion package names.
     */
    fun isStickerPackageName(packageName: String): Boolean {
        return when (packageName) {
            stickerPack1PackageName,
            stickerPack2PackageName,
            stickerPack3PackageName -> {
                true
            }

            else -> {
                false
            }
        }
    }

    // Converts a pack id to its package name and back; unknown values give ""
    fun getTogglePackIdAndPackageName(packageName: String) = when (packageName) {
        stickerPack1Id -> stickerPack1PackageName
        stickerPack2Id -> stickerPack2PackageName
        stickerPack3Id -> stickerPack3PackageName
        stickerPack1PackageName -> stickerPack1Id
        stickerPack2PackageName -> stickerPack2Id
        stickerPack3PackageName -> stickerPack3Id
        else -> ""
    }

    /**
     * Callbacks fired from the state listener in init. packName is the asset pack name from the
     * manager's state update, so it is in id form rather than package name form.
     */
    interface StatusListener {
        fun statusNotInstall(packName: String)
        fun statusPending(packName: String)
        fun statusDownloading(packName: String, percent: Double)
        fun statusTransferring(packName: String)
        fun statusCompleted(packName: String)
        fun statusFailed(packName: String)
        fun statusWaitingForWifi(packName: String)
    }

    enum class PackType {
        PACKAGE,
        ASSET
    }
}
