/*
 * Builds NavigationActivity from scratch and checks that the search screen shows its hint. It then
 * waits until the "keys" preference is stored, so the startup key fetch finishes within this test.
 */
package com.lorvara.likes.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.lorvara.likes.views.ui.activity.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSearchScreenWithHint() throws Exception {
        TestSupport.serve(TestSupport.channel("UC1", "Cooking", "a@x", "10", false), "");
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        TextView hint = activity.findViewById(R.id.textView_searchHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(activity.getString(R.string.search_hint), hint.getText().toString());
        // Ends only once the key fetch at startup has written its result.
        TestSupport.idleUntil(() -> activity.getSharedPreferences("keys", 0).getString("keys", null) != null);
    }
}
