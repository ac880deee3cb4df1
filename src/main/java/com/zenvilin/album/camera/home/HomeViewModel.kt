/*
 * Drives the home screen: ordered id lists are read from SharedPreferences or, when that entry is
 * empty, from a bundled JSON asset, then matched against tags in XML resources and published
 * through LiveData. loadSectionOrder reads the section id list and passes it to
 * readSectionHeaders. loadSection maps a section name to a pref key and asset file, and
 * readSectionIds hands the ids it reads to buildSectionItems. Parsing runs on the computation or
 * io scheduler, results are delivered on the main thread, and every subscription is handed to
 * addDisposable. The XmlAttributeReader and the SharedPreferences are created lazily and shared by
 * all loaders.
 */
package com.zenvilin.album.camera.home

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.base.BaseViewModel
import com.zenvilin.album.camera.home.items.HomeSectionItem
import com.zenvilin.album.camera.home.items.HomeUIItem
import com.zenvilin.album.camera.util.SingleLiveEvent
import com.zenvilin.album.camera.util.safeLet
import com.zenvilin.base.config.HtmlHelper
import com.zenvilin.base.display.DisplayHelper
import com.zenvilin.base.util.DeviceUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Random
import kotlin.math.abs
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

class HomeViewModel: BaseViewModel() {
    /**
     * One-shot events fired by the click and scroll handlers at the end of the class; they carry
     * no payload.
     */
    private val _refreshEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    private val _retryEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    private val _dismissEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    private val _settingsEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    private val _searchEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    private val _shareEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    private val _scrollDownEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    private val _scrollUpEvent: SingleLiveEvent<Void> = SingleLiveEvent()

    /**
     * Set once per matching section in readSectionHeaders, so observers see a sequence of headers
     * rather than a list.
     */
    private val _sectionHeader = MutableLiveData<HomeSectionItem>()
    /**
     * Holds one randomly chosen curation item, not the whole curation list.
     */
    private val _curationItem = MutableLiveData<HomeUIItem>()
    private val _collectionItems = MutableLiveData<List<HomeUIItem>>()
    private val _likeFilterItems = MutableLiveData<List<HomeUIItem>>()
    private val _featureItems = MutableLiveData<List<HomeUIItem>>()
    private val _familyItems = MutableLiveData<List<HomeUIItem>>()
    private val _titleText = MutableLiveData<String>()
    private val _subtitleText = MutableLiveData<String>()
    /**
     * Created on first use by loadSectionOrder or buildSectionItems. Until then, getDrawableId
     * returns -1 and readSectionHeaders emits nothing.
     */
    private var xmlHelper: XmlAttributeReader? = null
    private var prefs: SharedPreferences? = null
    private var displayHelper: DisplayHelper? = null

    val refreshEvent: LiveData<Void>
        get() = _refreshEvent
    val retryEvent: LiveData<Void>
        get() = _retryEvent
    val dismissEvent: LiveData<Void>
        get() = _dismissEvent
    val settingsEvent: LiveData<Void>
        get() = _settingsEvent
    val searchEvent: LiveData<Void>
        get() = _searchEvent
    val shareEvent: LiveData<Void>
        get() = _shareEvent
    val scrollDownEvent: LiveData<Void>
        get() = _scrollDownEvent
    val scrollUpEvent: LiveData<Void>
        get() = _scrollUpEvent

    val sectionHeader: LiveData<HomeSectionItem>
        get() = _sectionHeader
    val curationItem: LiveData<HomeUIItem>
        get() = _curationItem
    val collectionItems: LiveData<List<HomeUIItem>>
        get() = _collectionItems
    val likeFilterItems: LiveData<List<HomeUIItem>>
        get() = _likeFilterItems
    val featureItems: LiveData<List<HomeUIItem>>
        get() = _featureItems
    val familyItems: LiveData<List<HomeUIItem>>
        get() = _familyItems
    val titleText: LiveData<String>
        get() = _titleText
    val subtitleText: LiveData<String>
        get() = _subtitleText

    /**
     * Reads XML attributes and resolves resource names for the current package. Every method
     * returns null, false or -1 instead of throwing.
     */
    class XmlAttributeReader(private val context: Context) {
        fun readAttribute(xml: XmlPullParser, name: String) = try {
            xml.getAttributeValue(null, name)
        } catch (e: Exception) {
            null
        }

        /**
         * Treats the attribute value as a string resource name. For example, title="Summer" with
         * no string named Summer returns null, and callers then fall back to the raw text.
         */
        fun readStringResourceAttribute(xml: XmlPullParser, name: String) = try {
            val res = xml.getAttributeValue(null, name)
            if (!res.isNullOrEmpty()) getStringResource(res)
            else null
        } catch (e: Exception) {
            null
        }

        /**
         * Kotlin's toBoolean gives true only for "true" in any letter case, so "yes", "1" or a
         * missing attribute all give false.
         */
        fun readBooleanAttribute(xml: XmlPullParser, name: String) = try {
            val res = xml.getAttributeValue(null, name)
            if (!res.isNullOrEmpty()) xml.getAttributeValue(null, name).toBoolean()
            else false
        } catch (e: Exception) {
            false
        }

        /**
         * getIdentifier returns 0 for an unknown name, and getString(0) throws, which the catch
         * turns into null.
         */
        fun getStringResource(resName: String?) = if (resName != null) try {
            val nameId = context.resources.getIdentifier(resName, "string", context.packageName)
            context.getString(nameId)
        } catch (e: Exception) {
            null
        } else null

        /**
         * An unknown name gives 0 from getIdentifier rather than -1, so callers should treat both
         * 0 and -1 as not found.
         */
        fun getDrawableId(resName: String?) = if (resName != null) try {
            context.resources.getIdentifier(resName, "drawable", context.packageName)
        } catch (e: Exception) {
            -1
        } else -1
    }

    /**
     * kind is passed through unchanged so buildSectionItems knows which XML file and LiveData to
     * use.
     */
    private fun readSectionIds(context: Context, kind: String, prefKey: String, assetFile: String) {
        if (prefs == null)
            prefs = context.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE)

        val disposable = Observable.create<List<String>> { emitter ->
            val items = mutableListOf<String>()
            // A non-empty stored value takes precedence over the bundled asset.
            var text = prefs?.getString(prefKey, "")
            if (text.isNullOrEmpty())
                text = DeviceUtils.readAssetText(context, assetFile)

            if (!text.isNullOrEmpty()) {
                val json = JSONObject(text)
                // Without an "items" key nothing is emitted, only completion, so buildSectionItems
                // is never called for this section.
                if (!json.isNull("items")) {
                    val array = json.getJSONArray("items")
                    for (i in 0 until array.length()) {
                        val item = array.getString(i)
                        // Blank entries are skipped so they cannot match an item id.
                        if (!item.isNullOrEmpty())
                            items.add(item)
                    }
                    emitter.onNext(items)
                }
            }
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.computation())
            .subscribe({ ids ->
                buildSectionItems(context, kind, ids)
            }, { throwable ->
                onError(throwable)
            })

        addDisposable(disposable)
    }

    /**
     * Builds a HomeUIItem for every XML item whose id appears in ids, then orders and publishes
     * the items according to kind.
     */
    private fun buildSectionItems(context: Context, kind: String, ids: List<String>) {
        if (xmlHelper == null)
            xmlHelper = XmlAttributeReader(context)

        val disposable = Observable.create<List<HomeUIItem>> { emitter ->
            val result = mutableListOf<HomeUIItem>()
            // SECTION_CURATION and SECTION_LIKE_FILTER share one XML file and differ only in the
            // id lists that filter it.
            val parser = when (kind) {
                "SECTION_FAMILY" -> context.resources.getXml(R.xml.home_family)
                "SECTION_CURATION",
                "SECTION_LIKE_FILTER" -> context.resources.getXml(R.xml.home_curation)
                "SECTION_DISCOVER_TOP" -> context.resources.getXml(R.xml.home_discover_top)
                "SECTION_DISCOVER_CONTENTS" -> context.resources.getXml(R.xml.home_discover_contents)
                "SECTION_COLLECTION" -> context.resources.getXml(R.xml.home_collection)
                "SECTION_FEATURE" -> context.resources.getXml(R.xml.home_feature)
                else -> context.resources.getXml(-1)
            }

            var eventType = parser.next()
            // Items are collected by id first, so if the XML repeats an id, the later tag replaces
            // the earlier one.
            val resultMapById = mutableMapOf<String, HomeUIItem>()

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "item") {
                    val id = xmlHelper?.readAttribute(parser, "id")
                    // When id is null, contains returns false, because ids holds only non-empty
                    // strings.
                    if (ids.contains(id)) {
                        // Fall back to the raw attribute when it is not a string resource name
                        var title = xmlHelper?.readStringResourceAttribute(parser, "title")
                        if (title.isNullOrEmpty())
                            title = xmlHelper?.readAttribute(parser, "title")
                        var subtitle = xmlHelper?.readStringResourceAttribute(parser, "subtitle")
                        if (subtitle.isNullOrEmpty())
                            subtitle = xmlHelper?.readAttribute(parser, "subtitle")
                        val image = xmlHelper?.readAttribute(parser, "image")
                        val imageCount = xmlHelper?.readAttribute(parser, "imageCount")
                        val type = xmlHelper?.readAttribute(parser, "type")
                        val color = xmlHelper?.readAttribute(parser, "color")
                        val more = xmlHelper?.readAttribute(parser, "more")
                        // readBooleanAttribute never returns null, so isLock is null only while
                        // xmlHelper is null.
                        val isLock = xmlHelper?.readBooleanAttribute(parser, "isLock")
                        // The block takes id and title as non-null Strings, so an item is built
                        // only when both are present.
                        safeLet(id, title) { keyId: String, name: String ->
                            resultMapById[keyId] = HomeUIItem(
                                section = kind,
                                id = keyId,
                                title = name,
                                subTitle = subtitle,
                                imageName = image,
                                imageRandomSize = imageCount,
                                type = type,
                                color = color,
                                more = more,
                                isLock = isLock,
                                imageIdx = Random().nextInt(2) + 1
                            )
                        }
                    }
                }
                eventType = parser.next()
            }

            // Keep the order given by the id list
            for (id in ids)
                // Walking ids rather than the map restores the stored order. Ids with no XML item
                // are skipped, and an id listed twice adds its item twice.
                resultMapById[id]?.also { result.add(it) }

            if (kind == "SECTION_LIKE_FILTER")
                // Runs after ordering, so like-filter items appear in a new random order on each
                // load.
                result.shuffle()

            emitter.onNext(result)
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.computation())
            .subscribe({ result ->
                when (kind) {
                    "SECTION_FAMILY" -> {
                        _familyItems.postValue(result)
                    }
                    "SECTION_CURATION" -> {
                        // nextInt(size) picks an index from 0 to size - 1. With three curation
                        // items, index is 0, 1 or 2.
                        val index = Random().nextInt(result.size)
                        _curationItem.postValue(result[index])
                    }
                    "SECTION_LIKE_FILTER" -> {
                        _likeFilterItems.postValue(result)
                    }
                    "SECTION_COLLECTION" -> {
                        _collectionItems.postValue(result)
                    }
                    "SECTION_FEATURE" -> {
                        _featureItems.postValue(result)
                    }
                }
            }, { throwable ->
                onError(throwable)
            })

        addDisposable(disposable)
    }

    /**
     * Emits one header per matching section tag, in the order of home_section.xml rather than the
     * order of ids.
     */
    private fun readSectionHeaders(context: Context, ids: List<String>) {
        val disposable = Observable.create<HomeSectionItem> { emitter ->
            val parser = context.resources.getXml(R.xml.home_section)
            var eventType = parser.next()

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "section") {
                    // Depends on loadSectionOrder having created xmlHelper before this runs;
                    // otherwise each section tag is passed over.
                    xmlHelper?.also {
                        val id = it.readAttribute(parser, "id")
                        if ((id != null) && ids.contains(id))
                            emitter.onNext(HomeSectionItem(id, it.readStringResourceAttribute(parser, "title"),
                                it.readStringResourceAttribute(parser, "subtitle"),
                                it.readStringResourceAttribute(parser, "more"),
                                it.readBooleanAttribute(parser, "clickable")))
                    }
                }
                eventType = parser.next()
            }
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ item ->
                _sectionHeader.setValue(item)
            }, { throwable ->
                onError(throwable)
            })

        addDisposable(disposable)
    }

    /**
     * Returns -1 until xmlHelper exists, and 0 for an unknown name once it does.
     */
    fun getDrawableId(name: String?) = xmlHelper?.getDrawableId(name) ?: -1

    /**
     * Entry point for one section. For a name not listed below, both keys stay null and nothing is
     * loaded.
     */
    fun loadSection(context: Context, section: String) {
        var prefKey: String? = null
        var assetFile: String? = null
        when(section) {
            "SECTION_FAMILY" -> {
                prefKey = "pref_home_family"
                assetFile = "home_family.json"
            }
            "SECTION_CURATION" -> {
                prefKey = "pref_home_curation_v2"
                assetFile = "home_curation.json"
            }
            "SECTION_LIKE_FILTER" -> {
                prefKey = "pref_home_like_filter"
                assetFile = "home_like_filter.json"
            }
            "SECTION_COLLECTION" -> {
                prefKey = "pref_home_collection"
                assetFile = "home_collection.json"
            }
            "SECTION_FEATURE" -> {
                prefKey = "pref_home_feature"
                assetFile = "home_feature.json"
            }
            "SECTION_DISCOVER_TOP" -> {
                prefKey = "pref_home_discover_top"
                assetFile = "home_discover_top.json"
            }
            "SECTION_DISCOVER_CONTENTS" -> {
                prefKey = "pref_home_discover_contents_v2"
                assetFile = "home_discover_contents.json"
            }
        }

        // Calls readSectionIds only with non-null String values; every named case sets both keys
        // together.
        safeLet(prefKey, assetFile) {
            prefKey1: String, assetFile1: String ->
            readSectionIds(context, section, prefKey1, assetFile1)
        }
    }

    /**
     * Entry point for the section layout. It creates the shared helper and preferences before any
     * asynchronous work, so readSectionHeaders can use xmlHelper.
     */
    fun loadSectionOrder(context: Context) {
        if (xmlHelper == null)
            xmlHelper = XmlAttributeReader(context)

        if (prefs == null)
            prefs = context.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE)

        val disposable = Observable.create<List<String>> { emitter ->
            val items = mutableListOf<String>()
            // Uses the same fallback as readSectionIds: a non-empty stored list takes precedence
            // over home_section.json.
            var text = prefs?.getString("pref_home_section", "")
            if (text.isNullOrEmpty())
                text = DeviceUtils.readAssetText(context, "home_section.json")

            if (!text.isNullOrEmpty()) {
                val json = JSONObject(text)
                if (!json.isNull("items")) {
                    val array = json.getJSONArray("items")
                    for (i in 0 until array.length()) {
                        val item = array.getString(i)
                        if (!item.isNullOrEmpty())
                            items.add(item)
                    }
                    // Emits the full id list once. readSectionHeaders then runs on the main thread
                    // and starts its own io work.
                    emitter.onNext(items)
                }
            }
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ ids ->
                readSectionHeaders(context, ids)
            }, { throwable ->
                onError(throwable)
            })

        addDisposable(disposable)
    }

    /**
     * Compares dy with max and fires scrollUpEvent when dy is larger and scrollDownEvent when it
     * is smaller, ignoring small differences.
     */
    fun onScrolled(context: Context, dy: Int, max: Int) {
        if (displayHelper == null)
            displayHelper = DisplayHelper(context)

        // Ignore changes smaller than 10dp
        val threshold = displayHelper!!.convertDpIntToPx(10)
        // Equal values also return here, so the else-if below never sees dy equal to max.
        if (abs(dy - max) < threshold)
            return

        if (dy > max) {
            _scrollUpEvent.call()
        } else if (dy < max) {
            _scrollDownEvent.call()
        }
    }

    /**
     * Shows the title and subtitle of the collection item at index.
     */
    fun updateTitleAt(index: Int) {
        // The ?. guards only against a list that has not been posted yet; index must still lie
        // within the posted list.
        _collectionItems.value?.get(index)?.also { item ->
            _titleText.postValue(item.title)
            _subtitleText.postValue(item.subTitle)
        }
    }

    fun onRefreshClicked() {
        _refreshEvent.call()
    }

    fun onShareClicked() {
        _shareEvent.call()
    }

    fun onSearchClicked() {
        _searchEvent.call()
    }

    fun onSettingsClicked() {
        _settingsEvent.call()
    }

    fun onDismissClicked() {
        _dismissEvent.call()
    }

    fun onRetryClicked() {
        _retryEvent.call()
    }
}
