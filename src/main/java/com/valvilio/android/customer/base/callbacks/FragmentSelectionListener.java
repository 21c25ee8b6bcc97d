package com.valvilio.android.customer.base.callbacks;

import android.os.Bundle;

/**
 * Interface for listening for fragment selection events.
 */
public interface FragmentSelectionListener {
    /**
     * Called when a fragment is selected.
     *
     * @param fragmentType The type of the selected fragment.
     * @param bundle A bundle containing data to pass to the fragment.
     */
    void onFragmentSelected(int fragmentType, Bundle bundle);

    /**
     * Called when a fragment is selected.
     *
     * @param fragmentType The type of the selected fragment.
     * @param bundle A bundle containing data to pass to the fragment.
     * @param isBackStackAvailable Whether the fragment has a back stack.
     */
    void onFragmentSelected(int fragmentType, Bundle bundle, boolean isBackStackAvailable);
}
