/*
 * Shows one kind of weather detail for a story's parsed location as list rows: current conditions
 * followed by alerts, 48-hour segments, days of the week, alerts only, or marine segments, chosen
 * by the viewer type. The constructor builds the row list once from the location, and getView
 * inflates a fresh row on every call and sends it to one populate method per type. Those fill each
 * text field through small add helpers that share one StringBuilder and hide fields whose value is
 * empty. Icons that are not loaded yet arrive later through the image-ready callback, which posts
 * the bitmap through a Handler. Alert rows carry their alert index in the content description, and
 * onClick stores it and asks the activity to open the alert dialog.
 */
package com.handmark.express.weather;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.express.data.weather.CurrentItem;
import com.handmark.express.data.weather.DayOfWeekItem;
import com.handmark.express.data.weather.DetailItem;
import com.handmark.express.data.weather.LocationAlert;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.express.data.weather.MarineItem;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

class WeatherDetailAdapter implements ListAdapter, Enclosure.ImageReadyListener, View.OnClickListener
{
    private static final String TAG = "express:WeatherDetailAdapter";
    private Context mContext;
    /**
     * Chooses which rows the constructor builds, which populate method getView calls, and the
     * enabled and view-type answers.
     */
    private WeatherDetailController.ViewerType mType;
    private Story mStory;
    private LocationItem mLocation;
    /**
     * Layout inflated for every row except the alert rows mixed into the Current list, which use
     * the alert layout.
     */
    private int layoutId;
    private Resources r;
    /**
     * One buffer reused by every formatting helper, each of which starts with setLength(0). A
     * helper's text must be taken out of it before the next helper runs, which is why callers pass
     * sb.toString() into setTextView instead of sb.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Alert index counted over warnings then watches, not a list position; onClick parses it from
     * the clicked row's content description.
     */
    private int mClickPosition;
    /**
     * Created on the thread that builds the adapter; onImageReady posts through it so bitmaps are
     * set on that thread's looper.
     */
    Handler mHandler = new Handler();
    /**
     * Filled only in the constructor and read by getCount and getItem; the populate methods read
     * the location directly by position instead.
     */
    private ArrayList<Object> items;
    
    public WeatherDetailAdapter(Context context, WeatherDetailController.ViewerType type, Story story)
    {
        mContext = context;
        mType = type;
        mStory = story;
        mLocation = (LocationItem)mStory.getParsedContent();
        r = mContext.getResources();
        
        // get row layout
        // prepopulate list of items
        if (mType == WeatherDetailController.ViewerType.Current)
        {
            layoutId = R.layout.weather_daysegment_listitem;
            items = new ArrayList<Object>();
            
            // Current rows go first, then warnings, then watches. getView spots alerts by class
            // and subtracts getCurrentCount, and getAlert expects warnings before watches, so this
            // order must stay. With 2 current, 1 warning and 2 watches, rows 0 and 1 are current,
            // row 2 is warning 0 (alert index 0), and rows 3 and 4 are watches 0 and 1 (alert
            // indices 1 and 2).
            int size = mLocation.getCurrentCount();
            int i;
            for (i = 0; i < size; i++)
            {
                items.add(mLocation.getCurrent(i));
            }
            
            size = mLocation.getWarningsCount();
            for (i = 0; i < size; i++)
            {
                items.add(mLocation.getWarning(i));
            }
            
            size = mLocation.getWatchesCount();
            for (i = 0; i < size; i++)
            {
                items.add(mLocation.getWatch(i));
            }
    }
        else if (mType == WeatherDetailController.ViewerType.Detail)
        {
            layoutId = R.layout.weather_daysegment_listitem;
            // The first detail entry is left out, and populate48HourView adds 1 back to each
            // position; a count of 4 gives rows 0..2 showing details 1..3, and a count of 0 or 1
            // gives an empty list.
            int size = mLocation.getDetailCount();
            items = new ArrayList<Object>(size);
            // start with 1 because we ignore the first one
            for (int i = 1; i < size; i++)
            {
                items.add(mLocation.getDetail(i));
            }
        }
        else if (mType == WeatherDetailController.ViewerType.Day)
        {
            layoutId = R.layout.weather_daysegment_listitem;
            int size = mLocation.getDowCount();
            items = new ArrayList<Object>(size);
            for (int i = 0; i < size; i++)
            {
                items.add(mLocation.getDow(i));
            }
        }
        else if (mType == WeatherDetailController.ViewerType.Alert)
        {
            layoutId = R.layout.weather_alert_listitem;
            // Warnings then watches, the same order getAlert uses, so each list position here is
            // also the alert index that populateAlertView receives.
            int size = mLocation.getWarningsCount();
            items = new ArrayList<Object>(size);
            int i;
            for (i = 0; i < size; i++)
            {
                items.add(mLocation.getWarning(i));
            }
            
            size = mLocation.getWatchesCount();
            for (i = 0; i < size; i++)
            {
                items.add(mLocation.getWatch(i));
            }
            
        }
        else if (mType == WeatherDetailController.ViewerType.Marine)
        {
            layoutId = R.layout.weather_marinesegment_listitem;
            
            // One less than the marine count, so the last marine entry is never listed; a count of
            // 5 builds rows 0..3.
            int size = mLocation.getMarineCount() - 1;
            items = new ArrayList<Object>(size);
            for (int i = 0; i < size; i++)
            {
                items.add(mLocation.getMarine(i));
            }
            
        }
    }
    
    /**
     * Resolves the index stored by the last onClick through getAlert; -1 stands for no selection
     * and gives null.
     */
    LocationAlert getClickedAlert()
    {
        if (mClickPosition != -1)
        {
            return getAlert(mClickPosition);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * The row's content description holds the alert index written by populateAlertView.
     * mClickPosition is set before showDialog so that code handling the dialog can read it through
     * getClickedAlert. The context must be a BaseActivity or the cast throws ClassCastException.
     */
    public void onClick(View v)
    {
        String s = (String)v.getContentDescription();
        mClickPosition = Integer.parseInt(s);
        BaseActivity ba = (BaseActivity)mContext;
        ba.showDialog(WeatherDetailController.DLG_WEATHER_ALERT_ID);
    }
    
    /**
     * convertView is never reused: a new row is inflated with no parent on every call, so in
     * Current mode an alert row and a condition row can never receive each other's layout.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        boolean isAlert = false;
        View v;
        // In Current mode alert rows are recognised by the item's class, not by comparing the
        // position with the count.
        if ((mType == WeatherDetailController.ViewerType.Current) && items.get(position) instanceof LocationAlert)
        {
            isAlert = true;
            v = LayoutInflater.from(mContext).inflate(R.layout.weather_alert_listitem, null);
        }
        else
        {
            LayoutInflater layout = LayoutInflater.from(mContext);
            v = layout.inflate(layoutId, null);
        }
        
        if (mType == WeatherDetailController.ViewerType.Detail)
        {
            populate48HourView(v, position);
        }
        else if (mType == WeatherDetailController.ViewerType.Day)
        {
            populateDayView(v, position);
        }
        else if (mType == WeatherDetailController.ViewerType.Marine)
        {
            populateMarineView(v, position);
        }
        else if (mType == WeatherDetailController.ViewerType.Alert)
        {
            populateAlertView(v, position);
        }
        else if (mType == WeatherDetailController.ViewerType.Current)
        {
            if (isAlert)
            {
                // Turns the list position into an alert index by removing the current rows ahead
                // of it; with 2 current rows, position 3 becomes alert index 1.
                populateAlertView(v, position - mLocation.getCurrentCount());
            }
            else
            {
                populateCurrentView(v, position);
            }
        }
        
        return v;
    }
    
    /**
     * Nothing is done on failure, so the icon view keeps whatever the layout shows.
     */
    public void onImageError(Enclosure item, int errorcode)
    {
    }
    
    /**
     * Does not touch the view here; the work is posted to mHandler and runs later on that
     * handler's thread.
     */
    public void onImageReady(Enclosure item)
    {
        mHandler.post(new setWeatherImage(item));
        
    }
    
    /**
     * Runnable posted by onImageReady. It sets the bitmap into the ImageView that addIcon attached
     * to the enclosure, and it detaches the adapter as listener so the enclosure no longer reports
     * to it.
     */
    class setWeatherImage implements Runnable
    {
        Enclosure mEnclosure;
        
        setWeatherImage(Enclosure item)
        {
            mEnclosure = item;
        }
        
        public void run()
        {
            if (mEnclosure != null)
            {
                // The view reference is read before the listener is cleared on the next line.
                ImageView imageView = (ImageView)mEnclosure.imageView;
                mEnclosure.setImageReadyListener(null, null);
                if (imageView != null)
                {
                    Bitmap bitmap = mEnclosure.getBitmap();
                    // A null bitmap leaves the image view unchanged.
                    if (bitmap != null)
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }
    
    // ////////////////////////////////////////////////////////
    // Detail View logic
    // ////////////////////////////////////////////////////////
    private void populateDayView(View detailView, int position)
    {
        // Day rows map one to one onto the location's days, so the list position is the day index.
        DayOfWeekItem item = mLocation.getDow(position);
        
        TextView tview = (TextView)detailView.findViewById(R.id.wea_segment_name);
        if (tview != null)
        {
            tview.setText(getDOW(item.DayOfWeek));
        }
        
        View view = detailView.findViewById(R.id.wea_condition_group);
        // Every day row uses the background for segment "0" rather than a segment of its own.
        String ds = "0";
        // The group view is not null-checked, so the row layout must contain wea_condition_group.
        view.setBackgroundDrawable(r.getDrawable(PEXWeatherItemView.getBackgroundDrawableByDaySegment(ds)));
        
        ImageView iview = (ImageView)detailView.findViewById(R.id.wea_condition_icon);
        addIcon(iview, Integer.toString(item.Image));
        
        // Day rows put the UV index into the visibility field, and the low temperature goes into
        // the second temperature field after the high.
        tview = (TextView)detailView.findViewById(R.id.wea_condition_visibility);
        addUV(tview, item.UV_Index, item.UV_Description);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_temp);
        addTemp(tview, item.HighTemp);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_temp2);
        addTemp2(tview, item.LowTemp);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_comfort);
        addComfort(tview, item.Comfort);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_precip);
        addPrecipitation(tview, item.Precip_Probability, item.Rainfall, item.Snowfall);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_humidity);
        addHumidity(tview, item.Humidity);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_wind);
        addWind(tview, item.WindSpeed, item.WindDirection);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_dewpoint);
        addDewPoint(tview, item.DewPoint);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_desc);
        if (tview != null)
        {
            tview.setText(item.Description);
        }
    }
    
    private void populateMarineView(View detailView, int position)
    {
        // Marine rows start at entry 0, so the list position is the marine index.
        MarineItem item = mLocation.getMarine(position);
        
        TextView tview = (TextView)detailView.findViewById(R.id.wea_segment_name);
        if (tview != null)
        {
            // Joins the day name and segment name with a space; DayOfWeek "1" and DaySegment "1"
            // give the monday and afternoon strings.
            sb.setLength(0);
            sb.append(getDOW(item.DayOfWeek));
            sb.append(" ");
            sb.append(getDaySegment(item.DaySegment));
            tview.setText(sb.toString());
        }
        
        View view = detailView.findViewById(R.id.wea_condition_group);
        String ds = item.DaySegment;
        view.setBackgroundDrawable(r.getDrawable(PEXWeatherItemView.getBackgroundDrawableByDaySegment(ds)));
        
        ImageView iview = (ImageView)detailView.findViewById(R.id.wea_marine_waveicon);
        addIcon(iview, item.WaveImage);
        
        tview = (TextView)detailView.findViewById(R.id.wea_marine_temp);
        // Each value is built in sb and turned into a String before setTextView reuses sb to add
        // the label.
        sb.setLength(0);
        sb.append(item.SeaSurfaceTemp);
        sb.append("°");
        setTextView(tview, r.getString(R.string.sea_temp), sb.toString());
        
        tview = (TextView)detailView.findViewById(R.id.wea_marine_height);
        sb.setLength(0);
        sb.append(item.WaveHeight);
        sb.append(" ");
        sb.append(r.getString(R.string.feet));
        setTextView(tview, r.getString(R.string.wave_height), sb.toString());
        
        // Gives direction, slash, period and the seconds abbreviation; direction "NW" and period
        // "8" give "NW / 8 " followed by that abbreviation.
        tview = (TextView)detailView.findViewById(R.id.wea_marine_mean);
        sb.setLength(0);
        sb.append(item.MeanWaveDirection);
        sb.append(" ");
        sb.append("/");
        sb.append(" ");
        sb.append(item.MeanWavePeriod);
        sb.append(" ");
        sb.append(r.getString(R.string.second_abbrev));
        setTextView(tview, r.getString(R.string.mean_wave), sb.toString());
        
        tview = (TextView)detailView.findViewById(R.id.wea_marine_peak);
        sb.setLength(0);
        sb.append(item.PeakWaveDirection);
        sb.append(" ");
        sb.append("/");
        sb.append(" ");
        sb.append(item.PeakWavePeriod);
        sb.append(" ");
        sb.append(r.getString(R.string.second_abbrev));
        setTextView(tview, r.getString(R.string.peak_wave), sb.toString());
        
        tview = (TextView)detailView.findViewById(R.id.wea_marine_windwave);
        sb.setLength(0);
        sb.append(item.WindWaveDirection);
        sb.append(" ");
        sb.append("/");
        sb.append(" ");
        sb.append(item.WindWavePeriod);
        sb.append(" ");
        sb.append(r.getString(R.string.second_abbrev));
        setTextView(tview, r.getString(R.string.wind_wave), sb.toString());
        
        tview = (TextView)detailView.findViewById(R.id.wea_marine_surf);
        setTextView(tview, r.getString(R.string.surf), item.SurfDescription);
        
        tview = (TextView)detailView.findViewById(R.id.wea_marine_wind);
        sb.setLength(0);
        sb.append(item.WindSpeed);
        sb.append(" ");
        sb.append(r.getString(R.string.mph));
        sb.append(" ");
        sb.append(item.WindDirection);
        setTextView(tview, r.getString(R.string.wind), sb.toString());
        
        tview = (TextView)detailView.findViewById(R.id.wea_marine_desc);
        // Builds a sentence from sea state, wind description and wave description, each part ended
        // with a period.
        sb.setLength(0);
        sb.append(item.SeaState);
        // The seas word is added only when the sea state does not already end with it, so it never
        // appears twice.
        if (!item.SeaState.endsWith(r.getString(R.string.seas)))
        {
            sb.append(" ");
            sb.append(r.getString(R.string.seas));
        }
        sb.append(".");
        sb.append(" ");
        sb.append(item.WindDescription);
        String desc = item.WaveDescription;
        // An empty wave description leaves out the "and" clause, so the text ends after the wind
        // description.
        if (desc.length() > 0)
        {
            sb.append(" ");
            sb.append(r.getString(R.string.and));
            sb.append(" ");
            // If the description does not end with the waves string but ends with the
            // wave_no_translate string, that word and the character before it are cut off and the
            // waves string is put in its place; otherwise the description is kept unchanged.
            if (!desc.endsWith(r.getString(R.string.waves)))
            {
                String waveStr = r.getString(R.string.wave_no_translate);
                if (desc.endsWith(waveStr))
                {
                    desc = desc.substring(0, desc.lastIndexOf(waveStr) - 1);
                }
                sb.append(desc);
                sb.append(" ");
                sb.append(r.getString(R.string.waves));
            }
            else
            {
                sb.append(desc);
            }
        }
        sb.append(".");
        // An empty label makes setTextView show the sentence with no "label: " prefix.
        setTextView(tview, "", sb.toString());
        
    }
    
    private void populateAlertView(View detailView, int position)
    {
        // The whole row listens for clicks, and its content description carries the alert index
        // that onClick parses back.
        detailView.setOnClickListener(this);
        detailView.setContentDescription(String.valueOf(position));
        
        // The position here is already an alert index; getView subtracts the current rows before
        // calling in Current mode.
        LocationAlert alert = getAlert(position);
        TextView tview = (TextView)detailView.findViewById(R.id.wea_alertlist_title);
        if (tview != null)
        {
            tview.setText(alert.Title);
        }
        
        tview = (TextView)detailView.findViewById(R.id.wea_alertlist_issued);
        if (tview != null)
        {
            sb.setLength(0);
            sb.append(r.getString(R.string.issued) + ":").append(" ").append(alert.IssueTime);
            tview.setText(sb.toString());
        }
        
        tview = (TextView)detailView.findViewById(R.id.wea_alertlist_expiration);
        if (tview != null)
        {
            sb.setLength(0);
            sb.append(r.getString(R.string.expires) + ":").append(" ").append(alert.ExpirationTime);
            tview.setText(sb.toString());
        }
        
    }
    
    private void populateCurrentView(View detailView, int position)
    {
        
        // Current rows come first in the list, so the list position is also the current-item
        // index.
        CurrentItem item = mLocation.getCurrent(position);
        
        TextView tview = (TextView)detailView.findViewById(R.id.wea_segment_name);
        if (tview != null)
        {
            tview.setText(item.Name);
        }
        
        View view = detailView.findViewById(R.id.wea_condition_group);
        // The background is chosen from the location's local update time, and that call returns a
        // drawable directly, unlike the day-segment lookups that go through r.getDrawable.
        String time = mLocation.LocalTimeAtUpdate;
        view.setBackgroundDrawable(PEXWeatherItemView.getBackgroundColorByTime(time));
        
        ImageView iview = (ImageView)detailView.findViewById(R.id.wea_condition_icon);
        addIcon(iview, Integer.toString(item.Image));
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_temp);
        addTemp(tview, item.Temperature);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_comfort);
        addComfort(tview, item.ComfortLevel);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_humidity);
        addHumidity(tview, item.Humidity);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_wind);
        addWind(tview, item.WindSpeed, item.WindDirection);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_dewpoint);
        addDewPoint(tview, item.DewPoint);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_visibility);
        addVisibility(tview, item.Visibility);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_pressure);
        addPressure(tview, item.BarometricPressure, item.BarometricTendency);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_desc);
        if (tview != null)
        {
            tview.setText(item.Description);
        }
        
    }
    
    private void populate48HourView(View detailView, int position)
    {
        // Adds back the one entry the constructor left out, so list position 0 shows detail 1.
        DetailItem item = mLocation.getDetail(position + 1);
        
        TextView tview = (TextView)detailView.findViewById(R.id.wea_segment_name);
        if (tview != null)
        {
            sb.setLength(0);
            sb.append(getDOW(item.DayOfWeek));
            sb.append(" ");
            sb.append(getDaySegment(item.DaySegment));
            tview.setText(sb.toString());
        }
        
        View view = detailView.findViewById(R.id.wea_condition_group);
        String ds = item.DaySegment;
        view.setBackgroundDrawable(r.getDrawable(PEXWeatherItemView.getBackgroundDrawableByDaySegment(ds)));
        
        ImageView iview = (ImageView)detailView.findViewById(R.id.wea_condition_icon);
        addIcon(iview, Integer.toString(item.Image));
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_temp);
        addTemp(tview, item.HighTemp);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_comfort);
        addComfort(tview, item.Comfort);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_precip);
        addPrecipitation(tview, item.Precip_Probability, item.Rainfall, item.Snowfall);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_humidity);
        addHumidity(tview, item.Humidity);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_wind);
        addWind(tview, item.WindSpeed, item.WindDirection);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_dewpoint);
        addDewPoint(tview, item.DewPoint);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_visibility);
        addVisibility(tview, item.Visibility);
        
        tview = (TextView)detailView.findViewById(R.id.wea_condition_desc);
        if (tview != null)
        {
            tview.setText(item.Description);
        }
    }
    
    // ////////////////////////////////////////////////////////
    // Helper View logic
    // ////////////////////////////////////////////////////////
    private LocationAlert getAlert(int position)
    {
        // warnings come first, watches follow them
        if (position >= mLocation.getWarningsCount())
        {
            // Watches follow the warnings, so their count is subtracted; with 3 warnings, alert
            // index 4 is watch 1 and index 2 is warning 2.
            position = position - mLocation.getWarningsCount();
            return mLocation.getWatch(position);
        }
        else
        {
            return mLocation.getWarning(position);
        }
    }
    
    /**
     * Shows "label: value", or just the value when the label is empty, and hides the view when the
     * value is null or empty. The value must already be a String because sb is cleared here.
     */
    private void setTextView(TextView view, String label, String value)
    {
        if (view != null)
        {
            if ((value != null) && (value.length() > 0))
            {
                view.setVisibility(View.VISIBLE);
                sb.setLength(0);
                if (label.length() > 0)
                {
                    sb.append(label).append(":").append(" ");
                }
                sb.append(value);
                view.setText(sb.toString());
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Every call makes a new Enclosure for the icon URL, tagged with the story id. A ready bitmap
     * is shown at once; otherwise the adapter registers as listener together with the view, and
     * onImageReady sets the image later.
     */
    private void addIcon(ImageView iview, String image)
    {
        if ((iview != null) && (image != null))
        {
            Enclosure weatherIcon = new Enclosure("image-direct", LocationItem.getImageUrl(image, 
            		true), mStory.Id);
            Bitmap icon = weatherIcon.getBitmap();
            if (icon != null)
            {
                iview.setImageBitmap(icon);
            }
            else
            {
                weatherIcon.setImageReadyListener(this, iview);
            }
        }
    }
    
    /**
     * Only the pressure decides whether the line is shown; the tendency is added after it as it
     * is.
     */
    private void addPressure(TextView tview, String pressure, String tendency)
    {
        if (tview != null)
        {
            if ((pressure != null) && (pressure.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(r.getString(R.string.pressure) + ":").append(" ");
                sb.append(pressure).append(" ").append(tendency);
                tview.setText(sb.toString());
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Appends a degree sign, so "72" shows as "72°".
     */
    private void addTemp(TextView tview, String temp)
    {
        if (tview != null)
        {
            if ((temp != null) && (temp.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(temp);
                sb.append("°");
                tview.setText(sb);
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The second temperature follows the first, so "55" shows as "/ 55°".
     */
    private void addTemp2(TextView tview, String temp)
    {
        if (tview != null)
        {
            if ((temp != null) && (temp.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append("/").append(" ");
                sb.append(temp);
                sb.append("°");
                tview.setText(sb);
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    private void addComfort(TextView tview, String comfort)
    {
        if (tview != null)
        {
            if ((comfort != null) && (comfort.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(r.getString(R.string.feels_like) + ":").append(" ");
                sb.append(comfort);
                sb.append("°");
                tview.setText(sb.toString());
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Shows the chance, then one amount; rain is used when it has text, otherwise snow is shown
     * even if empty. Chance "40" and rain "0.25" give the precipitation label, "40% 0.25", the
     * inches string and the rain string.
     */
    private void addPrecipitation(TextView tview, String precipProb, String rain, String snow)
    {
        if (tview != null)
        {
            if ((precipProb != null) && (precipProb.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(r.getString(R.string.precipitation) + ":").append(" ");
                sb.append(precipProb);
                sb.append("%");
                sb.append(" ");
                
                // either rain or snow, prefer rain
                if (rain.length() > 0)
                {
                    sb.append(rain);
                    sb.append(r.getString(R.string.inches));
                    sb.append(" ");
                    sb.append(r.getString(R.string.rain));
                }
                else
                {
                    sb.append(snow);
                    sb.append(r.getString(R.string.inches));
                    sb.append(" ");
                    sb.append(r.getString(R.string.snow));
                }
                
                tview.setText(sb.toString());
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    private void addHumidity(TextView tview, String humidity)
    {
        if (tview != null)
        {
            if ((humidity != null) && (humidity.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(r.getString(R.string.humidity) + ":").append(" ");
                sb.append(humidity).append("%");
                tview.setText(sb.toString());
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The line is shown only when both speed and direction have text; either missing hides it.
     */
    private void addWind(TextView tview, String wind, String windDirection)
    {
        if (tview != null)
        {
            if ((wind != null) && (wind.length() != 0) && (windDirection != null) && (windDirection.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(r.getString(R.string.wind) + ":").append(" ");
                sb.append(wind).append(" ").append(r.getString(R.string.mph)).append(" ").append(windDirection);
                tview.setText(sb.toString());
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    private void addDewPoint(TextView tview, String dewpoint)
    {
        if (tview != null)
        {
            if ((dewpoint != null) && (dewpoint.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(r.getString(R.string.dew_point) + ":").append(" ");
                sb.append(dewpoint).append("°");
                tview.setText(sb.toString());
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The description is added after the index only when it has text.
     */
    private void addUV(TextView tview, String uvIndex, String uvDescription)
    {
        if (tview != null)
        {
            if ((uvIndex != null) && (uvIndex.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(r.getString(R.string.uv_index) + ":").append(" ");
                sb.append(uvIndex);
                if (uvDescription.length() > 0)
                {
                    sb.append(" ").append(uvDescription);
                }
                tview.setText(sb.toString());
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    private void addVisibility(TextView tview, String vis)
    {
        if (tview != null)
        {
            if ((vis != null) && (vis.length() != 0))
            {
                tview.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(r.getString(R.string.visibility) + ":").append(" ");
                sb.append(vis).append(" ").append(r.getString(R.string.mile_abbrev));
                tview.setText(sb.toString());
            }
            else
            {
                tview.setVisibility(View.GONE);
            }
        }
    }
    
    // ////////////////////////////////////////////////////////
    // Adapter control logic
    // ////////////////////////////////////////////////////////
    
    public boolean areAllItemsEnabled()
    {
        return (false);
    }
    
    /**
     * Only the alert rows after the current rows in Current mode count as enabled; in Alert mode
     * every row reports disabled, and clicks there reach onClick through the listener set on each
     * row view.
     */
    public boolean isEnabled(int position)
    {
        return ((mType == WeatherDetailController.ViewerType.Current) && position >= mLocation.getCurrentCount());
    }
    
    public int getCount()
    {
        return (items.size());
    }
    
    public Object getItem(int position)
    {
        return (items.get(position));
    }
    
    public long getItemId(int position)
    {
        return (position);
    }
    
    public int getItemViewType(int position)
    {
        // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows in a Current list with alerts are not
        // kept for recycling.
        if ((mType == WeatherDetailController.ViewerType.Current) && mLocation.hasAlerts())
        {
            return -1;
        }
        else
        {
            return R.id.wea_segment_item;
        }
    }
    
    public int getViewTypeCount()
    {
        if ((mType == WeatherDetailController.ViewerType.Current) && mLocation.hasAlerts())
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }
    
    /**
     * Ids are positions, and the row list does not change after construction.
     */
    public boolean hasStableIds()
    {
        return (true);
    }
    
    public boolean isEmpty()
    {
        // Checks for null as well, since items stays null when the type matches no branch in the
        // constructor.
        return ((items == null) || (items.size() == 0));
    }
    
    /**
     * Observers are ignored because the rows are fixed at construction and the adapter never
     * announces changes.
     */
    public void registerDataSetObserver(DataSetObserver observer)
    {
        ;
    }
    
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        ;
    }
    
    /**
     * Maps "0" to "6" onto Sunday to Saturday. Text that does not parse is logged and gives an
     * empty string, and a number outside 0 to 6 gives an empty string without a log.
     */
    private String getDOW(String sday)
    {
        try
        {
            int day = Integer.parseInt(sday);
            
            final Resources r = mContext.getResources();
            
            switch (day)
            {
                case 0:
                    return r.getString(R.string.sunday);
                case 1:
                    return r.getString(R.string.monday);
                case 2:
                    return r.getString(R.string.tuesday);
                case 3:
                    return r.getString(R.string.wednesday);
                case 4:
                    return r.getString(R.string.thursday);
                case 5:
                    return r.getString(R.string.friday);
                case 6:
                    return r.getString(R.string.saturday);
            }
            
        }
        catch (Exception e)
        {
            Diagnostics.e(TAG, "Unable to parse " + sday);
        }
        
        return "";
    }
    
    /**
     * Maps "0" to "3" onto morning, afternoon, evening and night, and other numbers to an empty
     * string. Unlike getDOW it does not catch a NumberFormatException from text that does not
     * parse.
     */
    private String getDaySegment(String daySegment)
    {
        String segment = "";
        int ds = Integer.parseInt(daySegment);
        
        final Resources r = mContext.getResources();
        
        switch (ds)
        {
            case 0:
            {
                segment = r.getString(R.string.morning);
                break;
            }
            case 1:
            {
                segment = r.getString(R.string.afternoon);
                break;
            }
            case 2:
            {
                segment = r.getString(R.string.evening);
                break;
            }
            case 3:
            {
                segment = r.getString(R.string.night);
                break;
            }
        }
        return segment;
    }
}
