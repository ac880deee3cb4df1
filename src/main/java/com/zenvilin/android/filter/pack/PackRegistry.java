package com.zenvilin.android.filter.pack;

import android.content.Context;

import com.zenvilin.android.filter.model.FilterDefinition;
import com.zenvilin.android.filter.model.FilterPack;
import com.zenvilin.base.util.AppLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The filter packs of the process, keyed by pack id. Each pack text is one JSON object:
 * {"id", "name", "color", "locked", "filters": [{"id", "name", "type", "path", "blendMode",
 * "params", "locked"}]}. A filter without its own "locked" takes its pack's.
 */
public final class PackRegistry {

    /**
     * A LinkedHashMap keeps packs in load order. A later pack with the same id replaces the
     * earlier one but keeps its first place.
     */
    private static final Map<Integer, FilterPack> packs = new LinkedHashMap<>();
    private static boolean loaded;

    private PackRegistry() {
    }

    /**
     * Replaces the registered packs with those of the given texts. A null text (a missing asset)
     * is skipped; a text that does not parse is logged and skipped.
     */
    public static synchronized void load(Context context, String... packTexts) {
        // Cleared first, so after a load only the packs that parsed remain.
        packs.clear();
        for (String text : packTexts) {
            if (text == null) {
                continue;
            }
            try {
                FilterPack pack = parsePack(new JSONObject(text));
                packs.put(pack.getId(), pack);
            } catch (JSONException e) {
                AppLog.Logger.error("filter pack: " + e);
            }
        }
        // Set even when every text was null or failed to parse.
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static Map<Integer, FilterPack> getPacks() {
        // The live map itself; a later load clears and refills it.
        return packs;
    }

    /**
     * Returns "" for an unknown pack id.
     */
    public static String getPackName(int packId) {
        FilterPack pack = packs.get(packId);
        return pack != null ? pack.getName() : "";
    }

    private static FilterPack parsePack(JSONObject json) throws JSONException {
        int packId = json.getInt("id");
        // The default for each filter that has no "locked" of its own.
        boolean packLocked = json.optBoolean("locked", false);
        List<FilterDefinition> filters = new ArrayList<>();
        // "id", "name" and "filters", and each filter's "id" and "name", are required. A missing
        // one throws, and load skips the whole pack.
        JSONArray array = json.getJSONArray("filters");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            filters.add(new FilterDefinition.Builder()
                    .setId(item.getInt("id"))
                    .setName(item.getString("name"))
                    .setGroupId(packId)
                    .setType(item.optInt("type", 0))
                    .setPath(item.optString("path", ""))
                    .setBlendMode(item.optInt("blendMode", 0))
                    .setParams(item.optString("params", ""))
                    .setLocked(item.optBoolean("locked", packLocked))
                    .build());
        }
        return new FilterPack(packId, json.getString("name"), json.optString("color", "#c7c7c7"), filters);
    }
}
