package com.jalbevel.Swiftwater.utilities;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * Asks for a Yelp review once the washes counted in KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT
 * reach PROMPT_INTERACTION_COUNT and the content gives a Yelp page (yelpreviews.yelpReviewsUrl). A
 * good rating opens that page, and the count starts again whatever the answer.
 */
public class YelpReviewManager {

    static final int PROMPT_INTERACTION_COUNT = 3;

    Fragment fragment;
    Context context;

    public YelpReviewManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayYelpRatingsPrompt() {

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPreferences.getInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);

        Log.i("INFO", "Check Display Yelp Reviews Ratings Prompt... Interaction Count [" + interactionCount + "]");

        if (interactionCount < PROMPT_INTERACTION_COUNT) {
            return;
        }

        // The Yelp page is optional content: without one there is nothing to ask for
        JSONObject yelpReviews = AppManager.getInstance().appContent.optJSONObject("yelpreviews");
        final String yelpReviewsUrl = (yelpReviews == null) ? "" : yelpReviews.optString("yelpReviewsUrl");
        if (yelpReviewsUrl.isEmpty()) {
            return;
        }

        // Start counting again
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        editor.commit();

        GoogleReviewsManager.displayRatingsPrompt(fragment, context, yelpReviewsUrl);
    }
}
