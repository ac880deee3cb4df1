/*
 * Builds the discover list of home UI items off the main thread and publishes it through a
 * LiveData. An id list is read as JSON, from shared preferences or, if that is empty, from an
 * asset, and is then shuffled. Item definitions come from the item tags of an XML resource, read
 * through a nested attribute reader, and only items whose ids are in that list are kept, in the
 * list's order. The preferences and the reader are created on the first load and reused
 * afterwards.
 */
package com.zenvilin.album.camera.home

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenvilin.album.camera.R
import com.zenvilin.album.camera.base.BaseViewModel
import com.zenvilin.album.camera.home.items.HomeUIItem
import com.zenvilin.album.camera.util.SingleLiveEvent
import com.zenvilin.album.camera.util.safeLet
import com.zenvilin.base.config.HtmlHelper
import com.zenvilin.base.util.DeviceUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.util.Random

class DiscoverViewModel : BaseViewModel() {

    /**
     * Created on the first load, so later loads keep reading the same preferences file.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Holds the Context from the first load, which later loads reuse for resource lookups.
     */
    private var reader: XmlAttributeReader? = null
    private val sections = MutableLiveData<List<HomeUIItem>>()
    private val refreshEvent = SingleLiveEvent<Void>()

    fun requestRefresh() {
        refreshEvent.call()
    }
    fun getRefreshEvent(): LiveData<Void> = refreshEvent
    fun getSections(): LiveData<List<HomeUIItem>> = sections

    /**
     * Item order is controlled by JSON.
     * Content definitions stay in xml.
     */
    fun loadDiscoverContents(context: Context) {
        if (reader == null) reader = XmlAttributeReader(context)
        if (prefs == null) prefs =
            context.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE)
        // The work runs on the io scheduler, and results are delivered on the main thread. A JSON
        // parse error or an XML error thrown inside goes to onError, and sections is then left
        // unchanged.
        addDisposable(Observable.create<List<HomeUIItem>> { emitter ->
            val orderIds =
                loadSectionOrder(context, "pref_home_discover_contents_v2", "home_discover_contents.json").apply {
                    // The shuffle means the JSON decides which items appear but not the order they
                    // are shown in, and that order changes on each load.
                    shuffle()
                }
            val items = readSections(
                context,
                "SECTION_DISCOVER_CONTENTS",
                R.xml.home_discover_contents,
                orderIds
            )
            val result = arrayListOf<HomeUIItem>()
            result.addAll(items)
            emitter.onNext(result)
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ it ->
            sections.postValue(it)
        }, { error ->
            onError(error)
        })
        )
    }

    /**
     * Read section xml and order with given order ids
     */
    private fun readSections(
        context: Context,
        section: String,
        xmlResId: Int,
        orderIds: List<String>,
    ): List<HomeUIItem> {
        val sections = arrayListOf<HomeUIItem>()

        val xml = context.resources.getXml(xmlResId)
        var event = xml.next()
        // If two item tags share an id, the later tag replaces the earlier one.
        val allById = LinkedHashMap<String, HomeUIItem>()

        while (event != XmlPullParser.END_DOCUMENT) {

            // Attributes are read only while the parser sits on an item start tag, so only tags
            // with that exact name count.
            if (event == XmlPullParser.START_TAG && xml.name == "item") {
                reader?.getAttribute(xml, "id")?.also { id ->
                    if (!orderIds.contains(id)) {
                        return@also
                    }


                    // The localized value is tried first, and the raw attribute text is the
                    // fallback when the resource lookup fails or gives an empty string.
                    val title = reader?.getLocalizedAttribute(xml, "title")
                        ?.takeIf { it.isNotEmpty() }
                        ?: reader?.getAttribute(xml, "title")

                    val subTitle = reader?.getLocalizedAttribute(xml, "subtitle")
                        ?.takeIf { it.isNotEmpty() }
                        ?: reader?.getAttribute(xml, "subtitle")

                    val image = reader?.getAttribute(xml, "image")
                    val color = reader?.getAttribute(xml, "color")
                    val imageCount = reader?.getAttribute(xml, "imageCount")
                    val type = reader?.getAttribute(xml, "type")
                    val more = reader?.getAttribute(xml, "more")
                    val isLock = reader?.getBooleanAttribute(xml, "isLock")
                    // The random index is either 1 or 2, because nextInt(2) returns 0 or 1.
                    safeLet(id, title) { itemId, itemTitle ->
                        allById[itemId] = HomeUIItem(
                            section,
                            itemId,
                            itemTitle,
                            subTitle,
                            image,
                            imageCount,
                            type,
                            color,
                            more,
                            isLock,
                            Random().nextInt(2) + 1
                        )
                    }
                }
            }
            event = xml.next()

        }
        // The output follows orderIds, so an id listed twice yields the same item twice, and
        // listed ids that have no XML item are dropped.
        for (id in orderIds) {
            allById[id]?.let { sections.add(it) }
        }

        return sections
    }

    /**
     * Load order from saved pref or assets
     */
    private fun loadSectionOrder(
        context: Context,
        cacheKey: String,
        assetFileName: String,
    ): MutableList<String> {
        val items = arrayListOf<String>()
        // A missing or empty cached value falls back to the bundled asset text.
        val contents = prefs?.getString(cacheKey, "").takeUnless(String?::isNullOrEmpty)
            ?: DeviceUtils.readAssetText(context, assetFileName)
        // An empty source gives an empty order list, so readSections then returns no items.
        if (contents.isNullOrEmpty()) {
            return items
        }
        // Malformed JSON throws here, and the error is passed through the Observable to onError.
        val jsonObject = JSONObject(contents)
        if (!jsonObject.isNull("items")) {
            val itemArray = jsonObject.getJSONArray("items")
            for (i in 0 until itemArray.length()) {
                // Empty strings are left out, so they never match an item id.
                itemArray.getString(i)?.takeIf { it.isNotEmpty() }?.also { items.add(it) }
            }
        }
        return items
    }

    private class XmlAttributeReader(private val context: Context) {
        fun getAttribute(xml: XmlPullParser, attributeName: String): String? =
            try {
                xml.getAttributeValue(null, attributeName)
            }catch (e:Exception){
                null
            }

        /**
         * The attribute value is treated as the name of a string resource. When no resource has
         * that name, getIdentifier returns 0, getString throws, and null is returned.
         */
        fun getLocalizedAttribute(xml: XmlPullParser, attributeName: String): String? =
            try {
                xml.getAttributeValue(null, attributeName)?.takeIf { it.isNotEmpty() }
                    ?.let {
                        resolveStringResource(it)
                    }
            } catch (e: Exception) {
                null
            }

        /**
         * Only a value equal to "true", ignoring case, gives true. A missing or empty value, or
         * any other text, gives false.
         */
        fun getBooleanAttribute(xml: XmlPullParser, attributeName: String): Boolean {
            return try {
                return if (xml.getAttributeValue(null, attributeName)
                        .isNullOrEmpty()
                ) false else xml.getAttributeValue(
                    null,
                    attributeName
                ).toBoolean()
            } catch (e: Exception) {
                false;
            }
        }

        fun resolveStringResource(key: String?): String? =
            try  {
                key?.let {
                context.getString(context.resources.getIdentifier(it, "string", context.packageName))
            }}catch (e:Exception){
                null
            }
    }
}
