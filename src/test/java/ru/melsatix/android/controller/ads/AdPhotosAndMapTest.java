/*
 * Exercises the ad's full-screen photo viewer and its map. The gallery test taps the second image
 * of the page gallery by sending touch events to the scroll view at that image's centre. It then
 * launches the viewer from the started intent, swipes along the thumbnails and saves the current
 * photo. Another test turns image loading off in the settings and expects the viewer to close at
 * once with a message. The map test reports an OpenGL ES 2.0 device and sees the install prompt
 * while the map apps are missing. It then installs them and reads the marker and camera from the
 * map fragment once the map is ready.
 */
package ru.melsatix.android.controller.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.show.AdImageViewActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.MapActivity;
import ru.melsatix.android.view.MyViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad's photos full screen, and its place on the map. */
public class AdPhotosAndMapTest extends AdTestBase {

    @Test
    public void galleryPhotoOpensFullScreenSwipesAndSaves() {
        AdPageActivity page = showAd(siteLink("91003"));
        ViewGroup images = page.findViewById(R.id.ad_page_gallery_layout);
        // The tap position depends on the second image's layout, so the wait requires that image
        // to be visible and measured with a width above zero.
        waitUntil(() -> images.getChildAt(1).findViewById(R.id.ad_image_big_image).getVisibility() == View.VISIBLE
                && images.getChildAt(1).getWidth() > 0);
        View second = images.getChildAt(1);
        // The touch goes to the scroll view at the second image's horizontal centre, 5 pixels
        // down, so an image with left 300 and width 200 is touched at x = 400.
        touch(page.findViewById(R.id.ad_page_gallery_scroll), second.getLeft() + second.getWidth() / 2f, 5,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        Intent photos = nextStarted();
        assertEquals(AdImageViewActivity.class.getName(), photos.getComponent().getClassName());

        AdImageViewActivity viewer = launch(AdImageViewActivity.class, photos);
        MyViewPager pager = viewer.findViewById(R.id.ad_images_big_images);
        // The viewer opens at index 1, the second image that was tapped.
        assertEquals(1, pager.getCurrentItem());
        // a swipe to the left along the thumbnails shows the next photo
        View thumbs = viewer.findViewById(R.id.ad_images_gallery_thumbs);
        // A down event at x 200 followed by a move to x 100 is a 100-pixel drag to the left, and
        // the pager has moved on to index 2 without any up event.
        touch(thumbs, 200, 5, MotionEvent.ACTION_DOWN);
        touch(thumbs, 100, 5, MotionEvent.ACTION_MOVE);
        assertEquals(2, pager.getCurrentItem());

        viewer.findViewById(R.id.ad_image_tool_save).performClick();
        // Saving the photo reports success in a toast.
        assertEquals(string(R.string.image_save_success_msg), toast());
    }

    @Test
    public void photosCloseWhenImagesAreOff() {
        // commit writes the setting at once, so the viewer sees it as soon as it is launched.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putBoolean(string(R.string.setting_not_load_images), true).commit();
        // The image list is empty, and only the setting decides the outcome that is checked here.
        AdImageViewActivity viewer = launch(AdImageViewActivity.class, new Intent()
                .putExtra(string(R.string.images_extra_name), new java.util.ArrayList<>()));
        assertTrue(viewer.isFinishing());
        assertEquals(string(R.string.loading_images_disabled_msg), toast());
    }

    @Test
    public void mapButtonShowsAdPlaceOnceMapsAreInstalled() throws Exception {
        AdPageActivity page = showAd(siteLink("91001"));
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reports OpenGL
        // ES 2.0, which Google Maps needs in order to render.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) page.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        View mapButton = page.findViewById(R.id.ad_page_map_button);
        // The map button shows the ad's address as its text.
        assertEquals("Самара, ул. Ленина, 5\n", textOf(mapButton));

        // without Google Maps the app offers to install it
        mapButton.performClick();
        // With neither maps package installed, the button shows a dialog naming Google Maps
        // instead of starting the map.
        assertTrue(textOf(dialog()).contains("Google Maps"));
        // Both the maps app and Play services are added; no intent filters are given, only their
        // presence on the device.
        installApp("com.google.android.apps.maps", null, null, null);
        installApp("com.google.android.gms", null, null, null);
        mapButton.performClick();
        MapActivity map = launch(MapActivity.class, nextStarted());

        // A one-slot array lets the callback lambda hand back the map it receives.
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.ad_page_map)).getMapAsync(m -> shown[0] = m);
        waitUntil(() -> shown[0] != null && !shown[0].getMarkers().isEmpty());
        Marker marker = shown[0].getMarkers().get(0);
        // The marker's title is the ad's title without the trailing newline that the page text
        // adds.
        assertEquals("Toyota Camry, 2015", marker.getTitle());
        assertNull(marker.getSnippet()); // the place is exact
        assertEquals(53.2, marker.getPosition().latitude, 1e-9);
        assertEquals(50.15, marker.getPosition().longitude, 1e-9);
        // The marker's info window is already open when the map appears.
        assertTrue(marker.isInfoWindowShown());
        assertEquals(53.2, shown[0].getCameraPosition().target.latitude, 1e-9);
        // The camera is centred on the marker's latitude at zoom level 15.
        assertEquals(15f, shown[0].getCameraPosition().zoom, 0f);
    }
}
