/*
 * Drives a theater detail screen. It reads a theater ID and a bookmark ID from the launching
 * intent and finds the theater in the shared cache, then the near-me cache, then the search cache.
 * Once found, it fills in the name, phone, address, ticket prices, screen count and amenities.
 * Rows with no value are hidden, and tapping the phone or address dials or maps it. The screen
 * closes at once if no cache has the theater.
 */
package com.handmark.express.movies;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.ContentUtils;

public class TheaterDetailController extends BaseActivityController implements View.OnClickListener {
  private static final String DOLLAR_SIGN = "$";
  static final String EXTRA_THEATER_ID = "ExtraTheaterId";
  
  private static final String TAG = "express:TheaterDetailController";

  private String mBookmarkID;
  private MovieTheater mTheater;
  
  @Override
  public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
    super.onCreate(activity, savedInstanceState);
    
    Diagnostics.v(TAG, "onCreate");
    
    Intent intent = getIntent();
    String theaterId = intent.getStringExtra(EXTRA_THEATER_ID);
    
    mBookmarkID = intent.getStringExtra("BOOKMARKID");
    // Both extras are required; a missing one aborts creation with an exception instead of showing
    // an empty screen.
    if (theaterId==null || mBookmarkID==null)
      throw new IllegalStateException("Missing intent data for TheaterDetailController.");
    
    // Caches are tried in a fixed order, and the first hit wins, so a theater in several caches is
    // read from the shared one.
    mTheater = DataCache.getInstance().getTheaterById(theaterId);
    if (mTheater == null)
    	mTheater = DataCache.nearMe().getTheaterById(theaterId);
    if (mTheater == null)
    	mTheater = DataCache.searchCache().getTheaterById(theaterId);
    if (mTheater==null) {
      Diagnostics.e(TAG, "Unable to locate theater ID:"+theaterId);
      activity.finish();
      return;
    }
    
    // The view is filled only after mTheater is known to be non-null, because every row reads from
    // it.
    updateView();
    
    activity.setShowAdsTop(AppSettings.getInstance().ads_show_top_fixed());
    activity.setShowAdsBottom(AppSettings.getInstance().ads_show_bottom());
    activity.setAdsPlacement(0);
  }
  
  private void updateView() {
    ItemsDataCache.getInstance().addT2(mBookmarkID);
    
    TextView tview = (TextView)findViewById(R.id.mov_theater_name);
    if (tview!=null)
      tview.setText(mTheater.Name);
    
    tview = (TextView)findViewById(R.id.mov_theater_phone);
    // The phone row becomes clickable only when there is a number; an empty number hides the row.
    if (tview!=null) {
      if (mTheater.getPhone().length()>0) {
        tview.setText(mTheater.getPhone());
        tview.setOnClickListener(this);
      } else {
        tview.setVisibility(View.GONE);
      }
    }
    
    tview = (TextView)findViewById(R.id.mov_theater_address);
    if (tview!=null) {
      StringBuilder address = new StringBuilder();
      // The displayed address is "Address", then a line break, then "City,State Country". onClick
      // builds a comma-joined form for the map lookup instead.
      address.append(mTheater.Address).append("\n");
      address.append(mTheater.City).append(",")
        .append(mTheater.State).append(" ")
        .append(mTheater.Country);
    	tview.setText(address.toString());
        tview.setOnClickListener(this);
    }
    
    populateTextRow(R.id.mov_theater_adultlabel,R.id.mov_theater_adult,R.string.adult,mTheater.Adult,true);
    populateTextRow(R.id.mov_theater_seniorlabel,R.id.mov_theater_senior,R.string.senior,mTheater.Senior,true);
    populateTextRow(R.id.mov_theater_childlabel,R.id.mov_theater_child,R.string.child,mTheater.Child,true);
    populateTextRow(R.id.mov_theater_screenslabel,R.id.mov_theater_screens,R.string.screens,mTheater.NumScreens,false);
    populateTextRow(R.id.mov_theater_ammenitieslabel,R.id.mov_theater_ammenities,R.string.amenities_proper,getAmmenities(),false);
  }
  
  /**
   * Shows "Label:" and the value, prefixing "$" for prices. For example, Adult "9.50" shows as
   * "$9.50". An empty value hides both the label and the value views.
   */
  private void populateTextRow(int labelId, int valueId, int labelStringId, String value, boolean isPrice) {
    TextView tvLabel = (TextView) findViewById(labelId);
    TextView tvValue = (TextView) findViewById(valueId);

    if (value.length()>0) {
      tvValue.setText(isPrice? DOLLAR_SIGN + value : value);
      tvLabel.setText(new StringBuilder(getResources().getString(labelStringId)).append(":").toString());
    } else {
      tvLabel.setVisibility(View.GONE);
      tvValue.setVisibility(View.GONE);
    }
  }

  /**
   * Joins the amenities that are present with ", " and then cuts the trailing ", ". For example,
   * with only Disabled and Seating set, the result is the handicap-access text, ", ", then
   * Seating. With none set, the result is "", and the amenities row is hidden.
   */
  private String getAmmenities() {
    Resources res = getResources();
    StringBuilder sb = new StringBuilder();

    // build amenity list
    if (mTheater.Disabled.length()>0) {
      sb.append(res.getString(R.string.handicap_access)).append(",").append(" ");
    }
    if (mTheater.Listening.length()>0) {
      sb.append(res.getString(R.string.listening_devices)).append(",").append(" ");
    }
    if (mTheater.Seating.length()>0)
      sb.append(mTheater.Seating).append(",").append(" ");
    if (sb.length()>0)
      sb.setLength(sb.length()-2);
    return sb.toString();
  }  
  
  @Override
  public boolean onIsNavButtonEnabled(int nButtonID, View contentview) {
    if (nButtonID==R.id.nav_home)
      return true;
    return false;
  }

  @Override
  public void onClick(View v) {
    if (v.getId()==R.id.mov_theater_phone) {
      ItemsDataCache.getInstance().addT2(mBookmarkID);
      ContentUtils.dialPhone(mTheater.getPhone());
    }
    // The map query joins Address, City, State and Country with bare commas, such as "1 Main
    // St,Springfield,IL,USA".
    if (v.getId()==R.id.mov_theater_address) {
      ItemsDataCache.getInstance().addT2(mBookmarkID);
      StringBuilder address = new StringBuilder();
      address.append(mTheater.Address).append(",").append(mTheater.City);
      address.append(",").append(mTheater.State).append(",").append(mTheater.Country);
      ContentUtils.mapAddress(address.toString());
    }
  }
  
	@Override
	public String getBookmarkId() {
		return mBookmarkID;
	}
}
