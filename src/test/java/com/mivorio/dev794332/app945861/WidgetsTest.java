/*
 * Checks small custom views and app wiring one at a time against a bare Activity created for each
 * test. It covers a RecyclerView that drops its adapter on detach, a layout that records the
 * maximum texture size, attributes read by SlidingPanel and TintableImageView, the Glide module
 * declared in the manifest, and the manifest entry for SoundboardIntentReceiver.
 */
package com.mivorio.dev794332.app945861;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * A plain Activity is enough to host views and give them a themed context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // Removing the view from an attached window triggers its detach, which is where the
        // adapter is cleared.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void maxTextureSizeIsRecordedOnTheFirstAcceleratedDraw() {
        // The layout starts out drawing, so its first onDraw can read limits from the canvas.
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        // A stub canvas claims hardware acceleration and reports 4096 by 2048, so the test can see
        // those values copied into MaxTextureSize's static fields.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
        // After recording, the layout stops drawing, so later frames skip onDraw.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void slidingPanelReadsItsDurationAttribute() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "750").build());
        // duration is private, so it is read by reflection; "750" is parsed from the attribute set
        // into an int.
        assertEquals(750, (int) ReflectionHelpers.getField(panel, "duration"));
    }

    @Test
    public void tintableImageViewTintsByItsColourStateList() {
        TintableImageView image = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_light").build());
        activity.setContentView(image);
        // The expected tint is the state list's colour for the view's current, enabled state,
        // applied with SRC_IN.
        int enabled = image.getContext().getColorStateList(android.R.color.primary_text_light)
                .getColorForState(image.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());

        image.setEnabled(false);
        // Disabling changes the drawable state, which must pick another colour and replace the
        // filter.
        assertNotEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    @Test
    public void glideFindsTheModuleThatPrefersArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads GlideModule entries from the manifest's meta-data, and exactly one
        // must be declared.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // decodeFormat is private in GlideBuilder, so reflection shows that applyOptions set
        // ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }

    @Test
    public void soundboardReceiverTakesABroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("any").setClass(context, SoundboardIntentReceiver.class);
        // Exactly one manifest receiver must resolve for the explicit intent; the action string
        // plays no part when matching by class.
        assertEquals(1, context.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records every sent broadcast, so this confirms the send rather than the
        // receiver's work.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().contains(intent));
    }
}
