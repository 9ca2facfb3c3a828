/*
 * Builds the bottom bar at creation, one weighted tab per JSON object in AppManager.menuItems,
 * with each tab's MenuItem stored as its view tag. A tap on a tab, or the first tab on a fresh
 * start, highlights that tab and swaps in a fragment created by reflection from its fragment id.
 * selectedMenuItemId records the highlighted tab and is saved with the instance state. On
 * recreation only the highlight is reapplied, because the FragmentManager restores the fragment
 * that was shown.
 */
package com.jalbevel.Swiftwater.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts every screen of the app as a fragment above a bottom bar with one button per menu item
 * from AppManager.menuItems. A fragment id names the class in the fragments package, less its
 * "Fragment" suffix.
 */
public class TabsActivity extends BaseActivity {

    private static final int TAB_COLOR=Color.rgb(33,33,33);
    /**
     * Background of every tab whose id matches the selected one; all other tabs get TAB_COLOR.
     */
    private static final int TAB_SELECTED_COLOR=Color.rgb(0,122,204);

    /**
     * One button of the bottom bar, kept as the tag of its LinearLayout.
     */
    public static class MenuItem {
        private final String menuItemId;
        private final String fragmentId;
        private final String title;

        public MenuItem(String menuItemId, String fragmentId, String title) {
            this.menuItemId=menuItemId;
            this.fragmentId=fragmentId;
            this.title=title;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        public String getTitle() {
            return title;
        }
    }

    private LinearLayout bottomButtonBar;
    /**
     * The id last passed to highlightSelectedTab; null until a tab is highlighted.
     */
    private String selectedMenuItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside TabsActivity onCreate...");
        setContentView(R.layout.activity_tabs);
        bottomButtonBar=(LinearLayout) findViewById(R.id.tabs_bottom_button_bar);
        JSONArray menuItems=AppManager.getInstance().menuItems;
        // A null menu array gives an empty bar, and entries that are not JSON objects are skipped.
        for (int i=0; menuItems!=null && i<menuItems.length(); i++) {
            JSONObject item=menuItems.optJSONObject(i);
            if (item!=null) {
                addTab(new MenuItem(item.optString("menuItemId"),item.optString("fragmentId"),item.optString("title")));
            }
        }
        // Only a fresh start shows the first tab; with no menu items, nothing is displayed at all.
        if (savedInstanceState==null && bottomButtonBar.getChildCount()>0) {
            MenuItem first=(MenuItem) bottomButtonBar.getChildAt(0).getTag();
            highlightSelectedTab(first.getMenuItemId());
            displayFragment(first.getFragmentId(),first.getTitle(),false,null);
        } else if (savedInstanceState!=null) {
            // A saved id of null, or one no tab has, leaves every tab unhighlighted.
            highlightSelectedTab(savedInstanceState.getString("SELECTED_MENU_ITEM_ID"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SELECTED_MENU_ITEM_ID",selectedMenuItemId);
    }

    private void addTab(final MenuItem menuItem) {
        LinearLayout tab=new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setBackgroundColor(TAB_COLOR);
        // Vertical padding is 10 dp and horizontal padding is twice that.
        int padding=AppManager.getInstance().getPixelValueFromDpValue(10);
        tab.setPadding(2*padding,padding,2*padding,padding);
        // highlightSelectedTab and onCreate read the MenuItem back through this tag.
        tab.setTag(menuItem);
        TextView title=new TextView(this);
        title.setText(menuItem.getTitle());
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        tab.addView(title);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                highlightSelectedTab(menuItem.getMenuItemId());
                displayFragment(menuItem.getFragmentId(),menuItem.getTitle(),false,null);
            }
        });
        // Weight 1 on every tab shares the bar's spare width evenly among them.
        bottomButtonBar.addView(tab,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
    }

    public ViewGroup getBottomButtonBar() {
        return bottomButtonBar;
    }

    /**
     * Highlights every tab whose id equals menuItemId, so duplicate ids light up together. The ids
     * come from optString and are never null, so equals() is safe.
     */
    public void highlightSelectedTab(String menuItemId) {
        selectedMenuItemId=menuItemId;
        for (int i=0; i<bottomButtonBar.getChildCount(); i++) {
            View tab=bottomButtonBar.getChildAt(i);
            boolean selected=((MenuItem) tab.getTag()).getMenuItemId().equals(menuItemId);
            tab.setSelected(selected);
            tab.setBackgroundColor(selected ? TAB_SELECTED_COLOR : TAB_COLOR);
        }
    }

    /**
     * Shows the screen of this fragment id in place of the current one. The arguments carry the
     * id, the title, the back-button flag and the parameters map itself. An id with no class in
     * this app is logged and changes nothing.
     */
    public void displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, HashMap<String,String> params) {
        Fragment fragment;
        try {
            // The id "Home" becomes com.jalbevel.Swiftwater.fragments.HomeFragment, which needs a
            // public no-argument constructor.
            fragment=(Fragment) Class.forName("com.jalbevel.Swiftwater.fragments."+fragmentId+"Fragment").newInstance();
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException | ClassCastException e) {
            Log.i("INFO","No Screen for Fragment ID ["+fragmentId+"]... "+e);
            return;
        }
        Bundle arguments=new Bundle();
        arguments.putString("FRAGMENT_ID",fragmentId);
        arguments.putString("MENU_ITEM_TITLE",menuItemTitle);
        arguments.putBoolean("INCLUDE_BACK_BUTTON",includeBackButton);
        // params may be null; the map is then stored as null.
        arguments.putSerializable("BUNDLE_PARAMETERS_MAP",params);
        fragment.setArguments(arguments);
        Log.i("INFO","Display Fragment ["+fragmentId+"], Title ["+menuItemTitle+"], Back Button ["+includeBackButton+"]");
        // The tag lets callers find the fragment by its id. Since nothing is added to the back
        // stack, Back leaves the activity instead of returning to the previous screen.
        // commitAllowingStateLoss lets a tap after the state is saved still swap screens, though
        // the change may be lost if the activity is recreated.
        getFragmentManager().beginTransaction().replace(R.id.tabs_fragment_container,fragment,fragmentId).commitAllowingStateLoss();
    }
}
