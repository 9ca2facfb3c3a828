package com.jalbevel.Swiftwater.fragments;

import android.app.Fragment;

/** In tests, takes the place of the Moneris payment page, which is not in this source, so a test can read what it was handed. */
public class BalanceMonerisPaymentFragment extends Fragment {
}
