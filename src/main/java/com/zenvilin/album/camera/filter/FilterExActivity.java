/*
 * Hosts a single FragmentFilterExperience. On creation it first fills PackRegistry from eight
 * filter-pack JSON assets, unless the registry reports it is already loaded. It then sets the
 * isFilterEx preference and mounts the fragment in contentList under its TAG. Back presses and
 * results for request code 1003 are relayed to that fragment, which is found again by tag each
 * time. The fragment's cancel callback removes it and closes the activity.
 */
package com.zenvilin.album.camera.filter;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.edit.FragmentFilterExperience;
import com.zenvilin.android.filter.pack.PackRegistry;
import com.zenvilin.base.util.DeviceUtils;

public class FilterExActivity extends NaturalActivity {

    /**
     * Returns null when no fragment carries the tag or it is of another type, so every caller
     * null-checks before use.
     */
    private FragmentFilterExperience findExperienceFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG);
        if (fragment == null || !(fragment instanceof FragmentFilterExperience)) {
            return null;
        }

        return (FragmentFilterExperience) fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1003 is relayed to the fragment; any other result ends at the super
        // call.
        if (requestCode == 1003) {
            if (findExperienceFragment() != null) {
                findExperienceFragment().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment is asked first; when its onBackPressed returns true the press counts as
        // handled and the activity stays open.
        if (findExperienceFragment() != null && findExperienceFragment().onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_ex);

        if (!PackRegistry.isLoaded()) {
            // The pack texts are passed to PackRegistry.load by position, so reordering these
            // reads or the arguments changes which text fills which parameter.
            String packPremium = DeviceUtils.readAssetText(this, "filter_pack_premium.json");
            String packSelfie = DeviceUtils.readAssetText(this, "filter_pack_selfie.json");
            String packBasic = DeviceUtils.readAssetText(this, "filter_pack_basic.json");

            String packYumy = DeviceUtils.readAssetText(this, "filter_pack_yummy.json");
            String packBluehawaii = DeviceUtils.readAssetText(this, "filter_pack_bluehawaii.json");

            String packLimited = DeviceUtils.readAssetText(this, "filter_pack_limitededition.json");
            String packNewyork = DeviceUtils.readAssetText(this, "filter_pack_newyork.json");
            String packTrend = DeviceUtils.readAssetText(this, "filter_pack_trend.json");

            PackRegistry.load(
                    this,
                    packPremium,
                    packSelfie,
                    packBasic,
                    packYumy,
                    packBluehawaii,
                    packLimited,
                    packNewyork,
                    packTrend
            );
        }

        // preferences is inherited from NaturalActivity; apply writes asynchronously.
        preferences.edit().putBoolean("isFilterEx", true).apply();

        FragmentFilterExperience fragment = FragmentFilterExperience.newInstance();
        Bundle bundle = new Bundle();
        // These arguments tell the fragment which function to open and that this is a first use.
        bundle.putString("navFunction", "filter_experience_sight");
        bundle.putBoolean("isFirstUse", true);
        fragment.setArguments(bundle);
        fragment.setListener(new FragmentFilterExperience.EditCallback() {
            @Override
            public void onCancel() {
                // commitNow removes the fragment synchronously, so it is gone before finish()
                // runs.
                if (findExperienceFragment() != null) {
                    getSupportFragmentManager().beginTransaction().remove(findExperienceFragment()).commitNow();
                }
                finish();
            }

            // Selfie and sight selections have no effect in this host.
            @Override
            public void onSelfieSelected() {

            }

            @Override
            public void onSightSelected() {

            }
        });
        // replace drops whatever sits in contentList, so a fragment restored after recreation is
        // swapped for this new one. AllowingStateLoss keeps the commit from throwing if state was
        // already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentList, fragment, FragmentFilterExperience.TAG).commitNowAllowingStateLoss();
    }
}
