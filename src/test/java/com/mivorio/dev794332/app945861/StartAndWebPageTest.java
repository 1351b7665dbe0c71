/*
 * Drives StartActivity's page list and the Custompage839527 web page through Robolectric's
 * shadows. The start test checks that the list shows one row per class name in
 * activity_000_classes and that a click starts that class. The page tests take the WebView and its
 * WebViewClient from openPage() and call the client's callbacks directly, then read loaded URLs,
 * history and dialogs from the shadows.
 */
package com.mivorio.dev794332.app945861;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAndWebPageTest {

    private static final String INDEX = "file:///android_asset/Custompage839527/index.html";
    private static final String SECOND = "file:///android_asset/Custompage839527/second.html";

    @Test
    public void startListsThePagesAndOpensOne() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.getListView();
        // Each entry is an activity class name, and the row at the same position shows that page's
        // label.
        String[] pages = start.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(pages.length, list.getAdapter().getCount());
        int about = java.util.Arrays.asList(pages).indexOf(Custompage839527.class.getName());
        assertEquals("About", list.getAdapter().getItem(about));
        shadowOf(list).performItemClick(about);
        assertEquals(Custompage839527.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    private Custompage839527 page;
    private WebView webView;
    private WebViewClient client;

    private void openPage() {
        page = Robolectric.buildActivity(Custompage839527.class).setup().get();
        webView = page.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsTheBundledPageFollowsALinkAndGoesBack() {
        openPage();
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        // false leaves the URL to the WebView itself, so bundled pages open in place.
        assertFalse("a bundled page loads inside", client.shouldOverrideUrlLoading(webView, SECOND));
        // Two history entries let the back key go back one page instead of finishing the activity.
        shadowOf(webView).pushEntryToHistory(INDEX);
        shadowOf(webView).pushEntryToHistory(SECOND);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void mailLinkStartsTheMailIntent() {
        openPage();
        // true means the client handled the mailto link itself, by starting an ACTION_VIEW
        // activity with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.org"));
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:support@example.org", intent.getDataString());
    }

    @Test
    public void failedPageShowsTheDialogAndRetryReloads() {
        openPage();
        client.onPageStarted(webView, INDEX, null);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "failed", INDEX);
        // On error the page is replaced with about:blank and a dialog is shown. Its positive
        // button reloads the URL last passed to onPageStarted.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button click is dispatched through a handler, so the looper must run before
        // the reload can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsThePage() {
        openPage();
        client.onPageStarted(webView, SECOND, null);
        // Loading about:blank makes the WebView's last URL differ, so the refresh must reload
        // SECOND, the URL from onPageStarted, and not just repeat the last load.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertEquals(SECOND, shadowOf(webView).getLastLoadedUrl());
    }
}
