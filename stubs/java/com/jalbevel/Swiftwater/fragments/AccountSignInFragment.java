// Stand-in for the account screens and the account service (see README): the "AccountSignIn" id of the sign-in stand-in.
package com.jalbevel.Swiftwater.fragments;

/**
 * The screen of the id "AccountSignIn": the same stand-in as AccountOverviewFragment, showing the
 * title it was opened with and KEY_ACCOUNT_SIGN_IN_DESCRIPTION.
 */
public class AccountSignInFragment extends AccountOverviewFragment {
}
