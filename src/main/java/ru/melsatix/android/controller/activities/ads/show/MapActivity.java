/*
 * Shows one location on a Google map with a marker. It takes coordinates, zoom, title, snippet and
 * address from saved state or from the launching intent. When either coordinate is not positive,
 * it first geocodes the address, and closes with a message if that fails. Once the asynchronously
 * requested map is ready, the camera animates to the point and the marker's info window opens.
 */
package ru.melsatix.android.controller.activities.ads.show;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.StringUtils;

public class MapActivity extends FragmentActivity {

	/* Available map zooms */
	public static final float ZOOM_REGION = 5f;
	/**
	 * Google Maps zoom levels; higher values show a smaller area in more detail.
	 */
	public static final float ZOOM_REGION_DISTRICT = 6f;
	public static final float ZOOM_CITY_DISTRICT = 13f;
	public static final float ZOOM_STREET = 15.5f;
	public static final float ZOOM_HOUSE = 17.3f;

	/**
	 * Used when neither saved state nor the intent carries a zoom value.
	 */
	private static final float ZOOM_DEFAULT = 9f;
	private static final float ZOOM_LOCALITY = 9f;

	/* Available intent extras */
	public static final String EXTRA_NAME_LONGITUDE = "longitude";
	/**
	 * The same keys name both the intent extras and the saved-state entries.
	 */
	public static final String EXTRA_NAME_LATITUDE = "latitude";
	public static final String EXTRA_NAME_TITLE = "title";
	public static final String EXTRA_NAME_SNIPPET = "snippet";
	public static final String EXTRA_NAME_ADDRESS = "address";
	public static final String EXTRA_NAME_ZOOM = "zoom";

	private double longitude;
	private double latitude;
	private String title;
	private String snippet;
	private String address;
	private float zoom;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* hide notification bar capabilities */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {
			// If inflating the map layout throws, the user sees a message asking to update Google
			// Play services and the screen closes.
			setContentView(R.layout.page_ad_map);
		} catch (Exception e) {
			Toast.makeText(App.getContext(),
				R.string.msg_need_update_google_play_services,
				Toast.LENGTH_LONG)
				.show();
			finish();
			return;
		}

		/* dim system bars and hide status bar where available */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}


		/* Restore params from cache */
		if (savedInstanceState != null) {
			// Saved state takes priority over the intent. Because onSaveInstanceState stores
			// coordinates already geocoded, a recreated screen does not geocode again.
			longitude = savedInstanceState.getDouble(EXTRA_NAME_LONGITUDE, 0.0D);
			latitude = savedInstanceState.getDouble(EXTRA_NAME_LATITUDE, 0.0D);
			title = savedInstanceState.getString(EXTRA_NAME_TITLE);
			snippet = savedInstanceState.getString(EXTRA_NAME_SNIPPET);
			address = savedInstanceState.getString(EXTRA_NAME_ADDRESS);
			zoom = savedInstanceState.getFloat(EXTRA_NAME_ZOOM, ZOOM_DEFAULT);
		}
		/* Restore params from intent */
		else if (getIntent() != null) {
			Intent intent = getIntent();
			// Missing coordinates default to 0.0, and a missing zoom defaults to ZOOM_DEFAULT.
			longitude = intent.getDoubleExtra(EXTRA_NAME_LONGITUDE, 0.0D);
			latitude = intent.getDoubleExtra(EXTRA_NAME_LATITUDE, 0.0D);
			title = intent.getStringExtra(EXTRA_NAME_TITLE);
			snippet = intent.getStringExtra(EXTRA_NAME_SNIPPET);
			address = intent.getStringExtra(EXTRA_NAME_ADDRESS);
			zoom = intent.getFloatExtra(EXTRA_NAME_ZOOM, ZOOM_DEFAULT);
		}

		/* If coordinates were not found then try to detect them by address */
		if (longitude <= 0D || latitude <= 0D)
			try {
				// Reached when either coordinate is zero or negative; for example, an intent with
				// only an address leaves both at 0.0. The first of at most one geocoder match
				// supplies both values.
				Geocoder geocoder = new Geocoder(App.getContext());
				List<Address> addresses =
					geocoder.getFromLocationName(address, 1);

				// No match, like an I/O failure below, shows the not-found message and closes
				// without setting up the map.
				if (addresses == null || addresses.isEmpty()) {
					/* Inform user about error and don't do anything with map then */
					Toast.makeText(
						App.getContext(),
						R.string.coordinates_not_found_msg,
						Toast.LENGTH_LONG)
						.show();
					finish();
					return;
				}

				latitude = addresses.get(0).getLatitude();
				longitude = addresses.get(0).getLongitude();

			} catch (IOException e) {
				Report.sendExceptionReport(e);
				Toast.makeText(
					App.getContext(),
					R.string.coordinates_not_found_msg,
					Toast.LENGTH_LONG)
					.show();
				finish();
				return;
			}

		/* Request map */
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.ad_page_map);
		// Without a SupportMapFragment in the layout, the screen stays open with no map setup.
		if (!(fragment instanceof SupportMapFragment)) return;

		((SupportMapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if (googleMap == null) return;

				LatLng latLng = new LatLng(latitude, longitude);
				// Animates from the map's initial camera to the target point at the chosen zoom.
				googleMap.animateCamera(
					CameraUpdateFactory.newCameraPosition(
						new CameraPosition.Builder()
							.target(latLng)
							.zoom(zoom)
							.build()
					)
				);

				MarkerOptions marker = new MarkerOptions().position(latLng);
				// Title and snippet may hold HTML; fromHtml followed by toString keeps only the
				// plain text for the marker.
				if (!StringUtils.isEmpty(title))
					marker.title(Html.fromHtml(title).toString());
				if (!StringUtils.isEmpty(snippet))
					marker.snippet(Html.fromHtml(snippet).toString());

				// Opens the info window right away, so the title shows without tapping the marker.
				googleMap.addMarker(marker).showInfoWindow();
			}
		});
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble(EXTRA_NAME_LONGITUDE, longitude);
		outState.putDouble(EXTRA_NAME_LATITUDE, latitude);
		outState.putString(EXTRA_NAME_TITLE, title);
		outState.putString(EXTRA_NAME_SNIPPET, snippet);
		outState.putString(EXTRA_NAME_ADDRESS, address);
		outState.putFloat(EXTRA_NAME_ZOOM, zoom);
	}


	@Override
	public String toString() {
		return "MapActivity{" +
				"longitude=" + longitude +
				", latitude=" + latitude +
				", title='" + title + '\'' +
				", snippet='" + snippet + '\'' +
				", address='" + address + '\'' +
				", zoom=" + zoom +
				'}';
	}
}
