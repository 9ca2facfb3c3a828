/*
 * Reads the wash count from the shared preferences and does nothing while it is below the
 * threshold. At or above it, the count is reset and committed first, then the rating dialog is
 * shown. The static displayRatingsPrompt builds that three-button dialog and also serves
 * YelpReviewManager, which passes its own URL.
 */
package com.jalbevel.Swiftwater.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Asks for a Google review once the washes counted in KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT
 * reach PROMPT_INTERACTION_COUNT. A good rating opens googlereviews.googleReviewsUrl, and the count
 * starts again whatever the answer.
 */
public class GoogleReviewsManager {

    /**
     * Counts 0 to 2 return early, and 3 or more prompt.
     */
    static final int PROMPT_INTERACTION_COUNT = 3;

    /**
     * startActivity goes through the fragment, while the dialog is built on the context.
     */
    Fragment fragment;
    Context context;

    public GoogleReviewsManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to 0 when no count has ever been stored.
        int interactionCount = sharedPreferences.getInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);

        Log.i("INFO", "Check Display Google Reviews Ratings Prompt... Interaction Count [" + interactionCount + "]");

        if (interactionCount < PROMPT_INTERACTION_COUNT) {
            return;
        }

        // Assumes appContent holds a "googlereviews" object; a missing URL key yields "".
        final String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

        // Start counting again
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
        // The reset is written before the dialog appears, so closing the app without answering
        // still starts the count over.
        editor.commit();

        displayRatingsPrompt(fragment, context, googleReviewsUrl);
    }

    /**
     * How do you like the app? A good rating opens the review page; the other answers only close
     * the prompt. YelpReviewManager asks the same way.
     */
    static void displayRatingsPrompt(final Fragment fragment, Context context, final String reviewsUrl) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // A "?" is appended to the localized question.
        alertDialog.setTitle(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?");

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ITS_GREAT"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Log.i("INFO", "Open Reviews URL [" + reviewsUrl + "]");
                // Requires the fragment to still be attached when the button is pressed.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewsUrl)));
            }
        });
        // The negative and neutral answers only dismiss, and neither touches the count again.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ITS_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
