package com.dratalia.inspections.Utils;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

public class ActivityUtils {
    /**
     * The static cache means a fragment is added only on its first call and just shown afterwards.
     * The previously shown fragment is hidden. The cache holds one fragment manager's fragments.
     */
    private static ArrayList<Fragment> cacheFragments = new ArrayList<>();
    private static Fragment preFragment;

    public static void addAndShowHideFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment addFragment, int frameId) {
        if (preFragment != null && preFragment.getFragmentManager() != fragmentManager) {
            // A new host (or a recreated one) starts its own cache: the old fragments are let go.
            cacheFragments.clear();
            preFragment = null;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (!cacheFragments.contains(addFragment)) {
            fragmentTransaction.add(frameId, addFragment);
            cacheFragments.add(addFragment);
        } else {
            fragmentTransaction.show(addFragment);
        }
        if (preFragment != null && preFragment != addFragment) {
            fragmentTransaction.hide(preFragment);
        }
        // This does not throw after onSaveInstanceState, but the change can be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
        preFragment = addFragment;
    }


}
