package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import dk.dalretec.customers.vd.core.fragments.NewAreaActivity;
import dk.dalretec.customers.vd.core.fragments.NewRouteActivity;

/**
 * Asks whether the new push subscription is a map area or a route and opens NewAreaActivity or
 * NewRouteActivity for it. Their RESULT_OK intent ("area", "newArea") is passed back unchanged to
 * this screen's caller. If the user backs out of the chosen screen, the choice is shown again;
 * backing out of the choice returns RESULT_CANCELED.
 */
public class AreaOrRouteActivity extends AppCompatActivity {

	private static final int REQUEST_NEW_AREA = 1;
	private static final int REQUEST_NEW_ROUTE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_or_route_activity);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.area_or_route_title);
		}

		findViewById(R.id.area_or_route_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(AreaOrRouteActivity.this, NewAreaActivity.class), REQUEST_NEW_AREA);
			}
		});

		findViewById(R.id.area_or_route_route).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(AreaOrRouteActivity.this, NewRouteActivity.class), REQUEST_NEW_ROUTE);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.getInstance().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.getInstance().activityStopped(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == REQUEST_NEW_AREA || requestCode == REQUEST_NEW_ROUTE) && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
}
