package com.quaravik.camera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.quaravik.camera.view.cropper.CropImageView;
import com.quaravik.camera.view.jcvideoplayer.JCVideoPlayer;
import com.quaravik.camera.view.jcvideoplayer.PlayerEvent;
import com.quaravik.camera.view.xlist.XListViewByAutoLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import album.adapter.base.BaseListAdapter;
import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static MotionEvent touch(int action, float x, float y) {
        // Down time, event time and meta state are 0; only action and coordinates matter here.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void listAdapterKeepsCallersListAndReportsChildClicks() {
        final int childId = View.generateViewId();
        BaseListAdapter<String> adapter = new BaseListAdapter<String>(activity, null) {
            @Override
            public View getItemView(int position, View convertView, ViewGroup parent) {
                FrameLayout row = new FrameLayout(context);
                View child = new View(context);
                child.setId(childId);
                row.addView(child);
                return row;
            }
        };
        // The adapter was built with a null list and must count 0.
        assertEquals(0, adapter.getCount());
        List<String> list = new ArrayList<String>(Arrays.asList("a", "b", "c"));
        adapter.setList(list);
        adapter.removeItem(0);
        // removeItem changed the caller's own list, so the adapter must hold that list, not a
        // copy.
        assertEquals(Arrays.asList("b", "c"), list);
        final Object[] clicked = new Object[2];
        adapter.setOnItemChildClickListener(childId, (itemView, child, position, item) -> {
            clicked[0] = position;
            clicked[1] = item;
        });
        adapter.getView(1, null, new FrameLayout(activity)).findViewById(childId).performClick();
        // After "a" was removed, position 1 holds "c"; the listener gets both.
        assertEquals(Arrays.asList(1, "c"), Arrays.asList(clicked));
        adapter.setList(null);
        // A null list again must give count 0 rather than an exception.
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void xListPullRefreshesAndFooterLoadsMoreOnlyWhenEnabledAndIdle() {
        XListViewByAutoLoad list = new XListViewByAutoLoad(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"x"}));
        final int[] calls = new int[2];
        list.setXListViewListener(new XListViewByAutoLoad.XListViewListener() {
            public void onRefresh() { calls[0]++; }
            public void onLoadMore() { calls[1]++; }
        });
        // The refresh header must be the only header view.
        assertEquals(1, list.getHeaderViewsCount());
        ListAdapter wrapped = list.getAdapter();
        // The footer is the last row of the wrapped adapter, after the single data row.
        View footer = wrapped.getView(wrapped.getCount() - 1, null, list);

        footer.performClick(); // load-more off
        list.setPullLoadEnable(true);
        list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // A 290-pixel drag down is far enough to trigger a refresh.
        list.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 300));
        list.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 300));
        // Load more is enabled but a refresh is running, so this click must not load.
        footer.performClick(); // refreshing
        assertEquals(Arrays.asList(1, 0), Arrays.asList(calls[0], calls[1]));

        list.stopRefresh();
        footer.performClick();
        // Only the first of these two clicks may call onLoadMore.
        footer.performClick(); // still loading
        list.stopLoadMore();
        footer.performClick();
        // One load before stopLoadMore and one after.
        assertEquals(2, calls[1]);
        // a short pull is not a refresh
        list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        list.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 30));
        list.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 30));
        // 20 pixels against 290 above, so the refresh count must stay 1.
        assertEquals(1, calls[0]);
    }

    @Test
    public void cropFrameMapsToImagePixelsAndStaysOnTheImage() {
        Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 750; x < 1000; x++)
            for (int y = 0; y < 500; y++)
                bitmap.setPixel(x, y, Color.RED);
        CropImageView view = new CropImageView(activity, null);
        view.setDrawable(new BitmapDrawable(activity.getResources(), bitmap), 320, 320);
        view.layout(0, 0, 500, 500);
        // shown at half size, 250 high: the 320 frame shrinks to 250, i.e. 500 image pixels
        Bitmap crop = view.getCropImage();
        // A blue pixel at (0,0) shows the first crop lies left of the red band, which starts at
        // image x 750.
        assertEquals(Arrays.asList(500, 500, Color.BLUE), Arrays.asList(crop.getWidth(), crop.getHeight(), crop.getPixel(0, 0)));
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 250));
        // A drag 200 right and 150 up would push the frame off the image.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 450, 100));
        crop = view.getCropImage();
        // The frame must stop at the right edge, image x 500 to 999, so image x 750 is crop x 250.
        assertEquals(Arrays.asList(Color.BLUE, Color.RED), Arrays.asList(crop.getPixel(249, 0), crop.getPixel(250, 0)));
    }

    @Test
    public void colorWheelReportsHueByAngleAndWhiteAtCentre() {
        ColorPickView wheel = new ColorPickView(activity, null);
        wheel.layout(0, 0, 200, 200);
        final List<Integer> colors = new ArrayList<Integer>();
        wheel.setOnColorChangedListener(color -> colors.add(color));
        // x 300 is past the rim, yet the hue still comes from the angle: 0 degrees, red.
        wheel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 100)); // right, beyond the rim
        wheel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200)); // bottom
        wheel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100)); // centre
        // Hue runs counter-clockwise on screen from the right, so straight down is 270; the centre
        // gives white.
        assertEquals(Arrays.asList(Color.RED, Color.HSVToColor(new float[]{270, 1, 1}), Color.WHITE), colors);
    }

    /**
     * EventBus finds onEventMainThread by name, so the method must stay public and the class
     * public static.
     */
    public static class Events {
        public PlayerEvent last;

        public void onEventMainThread(PlayerEvent event) {
            last = event;
        }
    }

    @Test
    public void playerShowsStartAgainOnBadUrlAndBackPostsFinish() {
        JCVideoPlayer player = new JCVideoPlayer(activity, null);
        player.setUp("file:///nowhere.mp4", "", "t");
        player.setState(JCVideoPlayer.STATE_NORMAL);
        player.startButton.performClick();
        // Nothing exists at that file URL, so playback fails and the start button must stay
        // visible.
        assertEquals(View.VISIBLE, player.startButton.getVisibility());
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            assertNull(events.last);
            player.backPress();
            assertEquals(PlayerEvent.FINISH_FULLSCREEN, events.last.type);
        } finally {
            // The default EventBus outlives the test, so the subscriber is removed even on
            // failure.
            EventBus.getDefault().unregister(events);
        }
    }
}
