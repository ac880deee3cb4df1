/*
 * Tells the data-binding runtime which generated binding class to build for each of sixteen
 * layouts. A static table turns a layout resource id into a local constant from 1 to 16.
 * getDataBinder switches on that constant and checks the root view's tag before constructing the
 * matching binding. getLayoutId does the reverse lookup, from tag string to resource id. Two
 * nested holders supply the tag-to-layout table and the names of binding-variable ids. Layouts
 * that are not in the table give null or 0, and collectDependencies names one further mapper.
 */
package com.zenvilin.album.camera;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvilin.album.camera.binding.DialogVipAdBindingImpl;
import com.zenvilin.album.camera.binding.FragmentExitBindingImpl;
import com.zenvilin.album.camera.binding.FragmentHomeUiBindingImpl;
import com.zenvilin.album.camera.binding.FragmentRewardVipBindingImpl;
import com.zenvilin.album.camera.binding.FragmentTryFilterBindingImpl;
import com.zenvilin.album.camera.binding.FragmentVipExitBindingImpl;
import com.zenvilin.album.camera.binding.HomeItemDiscoverTopBinding;
import com.zenvilin.album.camera.binding.HomeItemCollectionBinding;
import com.zenvilin.album.camera.binding.HomeItemDiscoverContentsBinding;
import com.zenvilin.album.camera.binding.HomeItemFamilyBinding;
import com.zenvilin.album.camera.binding.HomeItemFeatureBinding;
import com.zenvilin.album.camera.binding.HomeItemLikeFilterBindingImpl;
import com.zenvilin.album.camera.binding.ItemFoldAlbumBindingImpl;
import com.zenvilin.album.camera.binding.ItemVipImageSliderBindingImpl;
import com.zenvilin.album.camera.binding.FragmentFoldAlbumBindingImpl;
import com.zenvilin.album.camera.binding.FragmentHomeDiscoverBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The local constants start at 1 because SparseIntArray.get returns 0 for a missing key. That
   * keeps 0 free to mean that the layout is not one of these.
   */
  private static final int LAYOUT_DIALOGVIPAD = 1;

  private static final int LAYOUT_FRAGMENTEXIT = 2;

  private static final int LAYOUT_FRAGMENTFOLDALBUM = 3;

  private static final int LAYOUT_FRAGMENTHOMEDISCOVER = 4;

  private static final int LAYOUT_FRAGMENTHOMEUI = 5;

  private static final int LAYOUT_FRAGMENTREWARDVIP = 6;

  private static final int LAYOUT_FRAGMENTTRYFILTER = 7;

  private static final int LAYOUT_FRAGMENTVIPEXIT = 8;

  private static final int LAYOUT_HOMEITEMCOLLECTION = 9;

  private static final int LAYOUT_HOMEITEMDISCOVERCONTENTS = 10;

  private static final int LAYOUT_HOMEITEMDISCOVERTOP = 11;

  private static final int LAYOUT_HOMEITEMFAMILY = 12;

  private static final int LAYOUT_HOMEITEMFEATURE = 13;

  private static final int LAYOUT_HOMEITEMLIKEFILTER = 14;

  private static final int LAYOUT_ITEMFOLDALBUM = 15;

  private static final int LAYOUT_ITEMVIPIMAGESLIDER = 16;

  /**
   * Keyed by R.layout id; its capacity of 16 matches the sixteen put calls below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(16);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_vip_ad, LAYOUT_DIALOGVIPAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_exit, LAYOUT_FRAGMENTEXIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_fold_album, LAYOUT_FRAGMENTFOLDALBUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home_discover, LAYOUT_FRAGMENTHOMEDISCOVER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home_ui, LAYOUT_FRAGMENTHOMEUI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_reward_vip, LAYOUT_FRAGMENTREWARDVIP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_try_filter, LAYOUT_FRAGMENTTRYFILTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_vip_exit, LAYOUT_FRAGMENTVIPEXIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.home_item_collection, LAYOUT_HOMEITEMCOLLECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.home_item_discover_contents, LAYOUT_HOMEITEMDISCOVERCONTENTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.home_item_discover_top, LAYOUT_HOMEITEMDISCOVERTOP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.home_item_family, LAYOUT_HOMEITEMFAMILY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.home_item_feature, LAYOUT_HOMEITEMFEATURE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.home_item_like_filter, LAYOUT_HOMEITEMLIKEFILTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_fold_album, LAYOUT_ITEMFOLDALBUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_vip_image_slider, LAYOUT_ITEMVIPIMAGESLIDER);
  }

  /**
   * Worked example: layoutId R.layout.fragment_exit maps to 2. A tag equal to
   * "layout/fragment_exit_0" returns a FragmentExitBindingImpl, any other tag throws
   * IllegalArgumentException, and a null tag throws RuntimeException.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // Any id missing from the table comes back as 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Every value stored in the table is 1 to 16 and has its own case below. The switch therefore
    // always returns or throws for a known id, and only unknown ids reach the final return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A null tag is rejected for every known layout before any string is compared.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DIALOGVIPAD: {
          // The string literal is the receiver of equals, so a tag object of any type is compared
          // without a cast. Only this one exact string is accepted for this layout.
          if ("layout/dialog_vip_ad_0".equals(tag)) {
            return new DialogVipAdBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_vip_ad is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTEXIT: {
          if ("layout/fragment_exit_0".equals(tag)) {
            return new FragmentExitBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_exit is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFOLDALBUM: {
          if ("layout/fragment_fold_album_0".equals(tag)) {
            return new FragmentFoldAlbumBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_fold_album is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOMEDISCOVER: {
          if ("layout/fragment_home_discover_0".equals(tag)) {
            return new FragmentHomeDiscoverBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home_discover is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOMEUI: {
          if ("layout/fragment_home_ui_0".equals(tag)) {
            return new FragmentHomeUiBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home_ui is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTREWARDVIP: {
          if ("layout/fragment_reward_vip_0".equals(tag)) {
            return new FragmentRewardVipBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_reward_vip is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTRYFILTER: {
          if ("layout/fragment_try_filter_0".equals(tag)) {
            return new FragmentTryFilterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_try_filter is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIPEXIT: {
          if ("layout/fragment_vip_exit_0".equals(tag)) {
            return new FragmentVipExitBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_vip_exit is invalid. Received: " + tag);
        }
        // These four cases construct the binding class named without the Impl suffix. Their tag
        // check and exception follow the same pattern as the others.
        case  LAYOUT_HOMEITEMCOLLECTION: {
          if ("layout/home_item_collection_0".equals(tag)) {
            return new HomeItemCollectionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for home_item_collection is invalid. Received: " + tag);
        }
        case  LAYOUT_HOMEITEMDISCOVERCONTENTS: {
          if ("layout/home_item_discover_contents_0".equals(tag)) {
            return new HomeItemDiscoverContentsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for home_item_discover_contents is invalid. Received: " + tag);
        }
        case  LAYOUT_HOMEITEMDISCOVERTOP: {
          if ("layout/home_item_discover_top_0".equals(tag)) {
            return new HomeItemDiscoverTopBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for home_item_discover_top is invalid. Received: " + tag);
        }
        case  LAYOUT_HOMEITEMFAMILY: {
          if ("layout/home_item_family_0".equals(tag)) {
            return new HomeItemFamilyBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for home_item_family is invalid. Received: " + tag);
        }
        case  LAYOUT_HOMEITEMFEATURE: {
          if ("layout/home_item_feature_0".equals(tag)) {
            return new HomeItemFeatureBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for home_item_feature is invalid. Received: " + tag);
        }
        case  LAYOUT_HOMEITEMLIKEFILTER: {
          if ("layout/home_item_like_filter_0".equals(tag)) {
            return new HomeItemLikeFilterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for home_item_like_filter is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFOLDALBUM: {
          if ("layout/item_fold_album_0".equals(tag)) {
            return new ItemFoldAlbumBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_fold_album is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVIPIMAGESLIDER: {
          if ("layout/item_vip_image_slider_0".equals(tag)) {
            return new ItemVipImageSliderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_vip_image_slider is invalid. Received: " + tag);
        }
      }
    }
    // Null means this mapper has no binding for the id. The runtime can then consult other
    // mappers, such as the one from collectDependencies.
    return null;
  }

  /**
   * Multi-root form. A null or empty array returns null, and only the first view's tag is checked.
   * A null tag there throws, but the switch has no cases, so a known layout with a tag still falls
   * through to null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder. A null or unrecognised tag returns 0 rather than
   * throwing; for example, "layout/fragment_exit_0" returns R.layout.fragment_exit.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxes only when the lookup found an entry, which avoids a NullPointerException on a
    // missing key.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns null for any id other than 0 or 1, because SparseArray.get gives null for a missing
   * key.
   */
  @Override
  public String convertBrIdToString(int id) {
    String tmpVal = InnerBrLookup.sKeys.get(id);
    return tmpVal;
  }

  /**
   * Lists the base-adapters mapper from the data-binding library as this mapper's one dependency.
   * A new list and a new mapper instance are built on every call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * As a nested holder, it is initialised only when convertBrIdToString first reads sKeys, so the
   * table is not built when the outer class loads.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 2 matches the two ids put below; id 0 is the "_all" entry.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "vm");
    }
  }

  /**
   * Initialised on the first call to getLayoutId. Its keys must stay identical to the tag strings
   * checked in getDataBinder; otherwise a tag accepted there would not map back to its layout
   * here.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Capacity 16 matches the sixteen layouts; each value is the same R.layout id used as a key in
     * INTERNAL_LAYOUT_ID_LOOKUP.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);

    static {
      sKeys.put("layout/dialog_vip_ad_0", R.layout.dialog_vip_ad);
      sKeys.put("layout/fragment_exit_0", R.layout.fragment_exit);
      sKeys.put("layout/fragment_fold_album_0", R.layout.fragment_fold_album);
      sKeys.put("layout/fragment_home_discover_0", R.layout.fragment_home_discover);
      sKeys.put("layout/fragment_home_ui_0", R.layout.fragment_home_ui);
      sKeys.put("layout/fragment_reward_vip_0", R.layout.fragment_reward_vip);
      sKeys.put("layout/fragment_try_filter_0", R.layout.fragment_try_filter);
      sKeys.put("layout/fragment_vip_exit_0", R.layout.fragment_vip_exit);
      sKeys.put("layout/home_item_collection_0", R.layout.home_item_collection);
      sKeys.put("layout/home_item_discover_contents_0", R.layout.home_item_discover_contents);
      sKeys.put("layout/home_item_discover_top_0", R.layout.home_item_discover_top);
      sKeys.put("layout/home_item_family_0", R.layout.home_item_family);
      sKeys.put("layout/home_item_feature_0", R.layout.home_item_feature);
      sKeys.put("layout/home_item_like_filter_0", R.layout.home_item_like_filter);
      sKeys.put("layout/item_fold_album_0", R.layout.item_fold_album);
      sKeys.put("layout/item_vip_image_slider_0", R.layout.item_vip_image_slider);
    }
  }
}
