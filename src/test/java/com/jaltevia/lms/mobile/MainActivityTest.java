package com.jaltevia.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensThePortal() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("portal.example", activity.getActionBar().getSubtitle());
        assertEquals("Lumina Mobile", activity.getActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(5, menu.size());
        assertEquals("Check for update", menu.findItem(R.id.action_check_update).getTitle());
    }
}
