/*
 * Shows one horoscope story as a detail view. initialize splits the story title on '-' into a sign
 * id and a star rating. It sets the sign image, then fills either a birthday section with lucky
 * numbers and a celebrity list, or a star-rating image. Splitting the body text is deferred:
 * initialize sets mSplitRequired, and the next dispatchDraw measures the laid-out image to put the
 * words that fit beside it in vText1 and the rest in vText2. The share button builds its title and
 * messages from the story through the static helpers.
 */
package com.handmark.express.horoscopes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.express.data.HoroscopeItem;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ItemView;

public class HoroscopeView extends ItemView implements View.OnCreateContextMenuListener {
	private static final String TAG = "express:HoroscopeView";
	
	private ImageView vImage = null;
	private TextView vText1 = null;
	private TextView vText2 = null;
	private boolean mSplitRequired = false;
	private int mBreakIdx = 0;
	
	
	public HoroscopeView(Context context) {
        this(context, null);
    }

    public HoroscopeView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	// Configuration.getActivityContext() must be an Activity, because it is cast. The
    	// background of its item_detail_rlayout is cleared only if that view exists.
    	setOrientation(LinearLayout.VERTICAL);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
    	this.setLayoutParams(params);
    	
    	RelativeLayout listLayout = (RelativeLayout) ((Activity) Configuration.getActivityContext()).findViewById(R.id.item_detail_rlayout);
        if (listLayout != null) {
            listLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.horoscope_detail, this, true);
    	
    	vText1 = (TextView)findViewById(R.id.content_desc_1);
    	vText2 = (TextView)findViewById(R.id.content_desc_2);
    	vImage = (ImageView)findViewById(R.id.content_image);
    	// All three text areas get this view as their context-menu listener.
    	findViewById(R.id.content_subtitle2).setOnCreateContextMenuListener(this);
    	vText1.setOnCreateContextMenuListener(this);
    	vText2.setOnCreateContextMenuListener(this);
    	
    	setBackgroundResource(R.drawable.background_horoscopes);
		setClickable(true);
		
    }
    
    @Override	
	public int getButtonBarContentId() {
		return -1;
	}
    
    @Override
    public void updateButtonBarButtons(View buttonBar) {
		// DO NOTHING
	}
    
    @Override
	public boolean isNavButtonEnabled(int navButtonId) {
		// Share is always enabled and save always disabled. Other buttons are decided by ItemView.
		if (navButtonId == R.id.nav_share)
			return true;
		else if (navButtonId == R.id.nav_save)
			return false;

		return super.isNavButtonEnabled(navButtonId);
	}
    

    
    @Override
	public void onClickNavButton(int navButtonId) {
		if (navButtonId == R.id.nav_share) {
			String urlThumb = "";
			// A story without a thumbnail is shared with an empty thumbnail URL.
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				urlThumb = thumb.getUrl();
			}

			Utils.ShareCustomStory(getContext(), getShareTitle(mStory), getShortShareMessage(mStory), getFullShareMessage(mStory), mStory.Link, urlThumb);
		} else {
			super.onClickNavButton(navButtonId);
		}
	}
    
    static String getShareTitle(Story story) {
		// Returns the title text before the first '-', so "ARIES-4" gives "ARIES". A title without
		// '-' is returned whole.
		String[] titleParts = story.getTitle().split("-");
		return titleParts[0];
	}
    
    static String getShortShareMessage(Story story) {
    	String[] titleParts = story.getTitle().split("-");
		StringBuilder sb = new StringBuilder();
		Resources res = Configuration.getActivityContext().getResources();
		
		// Id "0" gives the birthday caption, a colon and the story body. Otherwise the today_is_a
		// format is filled with the sign and rating, which needs at least two title parts; if
		// there are fewer, the result is empty.
		if (story.Id.equals("0")) {
			sb.append(res.getString(R.string.happy_birthday_caps)).append(":").append(story.Story);	
		} else if (titleParts.length > 1) {
			sb.append(String.format(res.getString(R.string.today_is_a), titleParts[0], titleParts[1]));
		}
		
		return sb.toString();
	}

	static String getFullShareMessage(Story story) {
		StringBuilder sb = new StringBuilder();
		Resources res = Configuration.getActivityContext().getResources();
		
		// The layout is a heading line with app name and horoscope, a check_out_this line, a blank
		// line, the short message, a blank line, then the story body.
		sb.append(res.getString(R.string.app_name)).append(" ").append(res.getString(R.string.horoscope)).append("\n");
		sb.append(String.format(res.getString(R.string.check_out_this), res.getString(R.string.app_name), res.getString(R.string.horoscope)));
		sb.append("\n").append("\n");
		sb.append(getShortShareMessage(story)).append("\n").append("\n");
		sb.append(story.Story);
		
		return sb.toString();
	}

    

	/**
	 * The body is empty, so registering this listener on the text views adds no menu items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
	
	}


	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The split is done at draw time because wrapContent needs the widths and heights that
		// exist only after layout. The flag is cleared afterwards, so it runs once per initialize.
		if (mSplitRequired) {
			splitContentText();
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public int getBackgroundResourceId() {
		return R.drawable.background_horoscopes;
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		Diagnostics.d(TAG, "init Story:"+storyID);
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		if (mStory != null) {
			
			// A non-birthday title without '-', such as "LEO", makes titleParts[1] throw
			// ArrayIndexOutOfBoundsException.
			String[] titleParts = mStory.TitleHtml.split("-");
			String id = titleParts[0];
			int resid = 0;
			
			if (!id.equals("BIRTHDAYS")) {
			int stars =  Utils.ParseInteger(titleParts[1]);
			
			// Ratings 1 to 5 pick a star drawable. Any other value leaves resid at 0, which is
			// still passed to setImageResource below.
			switch (stars) {
			case 1:
				resid = R.drawable.star_1;
				break;
			case 2:
				resid = R.drawable.star_2;
				break;
			case 3:
				resid = R.drawable.star_3;
				break;
			case 4:
				resid = R.drawable.star_4;
				break;
			case 5:
				resid = R.drawable.star_5;
				break;
			}
			}
			vImage.setImageResource(HoroscopeItem.getDrawableId(id));
			
			if (id.equals("BIRTHDAYS")) {
			
				 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				LinearLayout bLayout = (LinearLayout)findViewById(R.id.content_birthdays);
				// Clears entries from an earlier initialize so the birthday list is not
				// duplicated.
				bLayout.removeAllViews();
				// HtmlText holds the lucky numbers followed by comma-separated "name-age" entries
				int pos = mStory.HtmlText.indexOf(",");
				// If HtmlText has no comma, pos is -1 and substring throws. For example, "7 12
				// 33,Name-40" gives lucky numbers "7 12 33" and one celebrity entry "Name-40".
				String LuckNumbers = mStory.HtmlText.substring(0, pos);
				
				String[] celebs = (mStory.HtmlText.substring(pos+1)).split(",");
				
				for(String celebString : celebs) {
					// An empty list leaves one empty entry, which is skipped. Every other entry must
					// contain a '-', because celeb[1] is read without a check.
					if (celebString.length() == 0) {
						continue;
					}
					String[] celeb = celebString.split("-");
					View v = inflater.inflate(R.layout.birthday_item, null, false);
					TextView name = (TextView)v.findViewById(R.id.birthday_name);
	    			name.setText(celeb[0]);
	    			TextView age = (TextView)v.findViewById(R.id.birthday_age);
	    			age.setText(celeb[1]);
	    			bLayout.addView(v);
					
				}
				findViewById(R.id.content_subcontainer1).setVisibility(View.VISIBLE);
				
				TextView tv = (TextView)findViewById(R.id.content_subtitle2);
				tv.setText(R.string.happy_birthday_caps);
				TextView tv1 = (TextView)findViewById(R.id.content_numbers);
				tv1.setText(LuckNumbers);
				tv1.setVisibility(View.VISIBLE);
				ImageView iv = (ImageView)findViewById(R.id.content_stars);
				iv.setVisibility(View.GONE);
				
			} else {
				findViewById(R.id.content_subcontainer1).setVisibility(View.GONE);
				
				TextView tv = (TextView)findViewById(R.id.content_subtitle2);
				tv.setText(HoroscopeItem.getStringId(id));
				TextView tv1 = (TextView)findViewById(R.id.content_numbers);
				tv1.setVisibility(View.GONE);
				ImageView iv = (ImageView)findViewById(R.id.content_stars);
				iv.setImageResource(resid);
				iv.setVisibility(View.VISIBLE);
			}
			
			mViewInitialized = true;
			// Marks that the body text still has to be split on the next draw.
			mSplitRequired = true;
		}
	}
	
	void splitContentText() {
		String strContent = mStory.Story;
		wrapContent();
		// For example, mBreakIdx 120 puts characters 0 to 119 beside the image and the rest below
		// it.
		vText1.setText(strContent.subSequence(0, mBreakIdx));
		vText2.setText(strContent.subSequence(mBreakIdx, strContent.length()));
		mSplitRequired = false;
	}
	
	// Finds how much of the story fits in the lines beside the image, breaking on word boundaries
	void wrapContent() {
		// Reset so that a repeated split does not add to the previous offset.
		mBreakIdx = 0;
		LinearLayout imgLayout = (LinearLayout)findViewById(R.id.content_image_layout);
		int lineHeight = vText1.getLineHeight();
		// Width is the container width minus the image width minus 40 units converted by
		// Utils.getPixels. The line count is the image height divided by line height, rounded, so
		// 200 / 45 gives 4 lines.
		int mesuredWidth = imgLayout.getWidth() - vImage.getWidth() - Utils.getPixels( getContext(),40);
		int mesuredHeight = vImage.getHeight();
		int nmbLines = Math.round( (float)mesuredHeight/lineHeight);
		Paint paint = vText1.getPaint();
		String fullTextStr = mStory.Story;

		for (int i = 0; i < nmbLines; i++) {
			// breakText returns how many characters fit in the width. The line is then cut back
			// after its last space so words are not split, and a line with no space keeps the full
			// break. Once the text runs out, breakText is 0 and later iterations add nothing.
			int breakText = paint.breakText(fullTextStr.toCharArray(), 0, fullTextStr.length(), mesuredWidth, null);
			String shortTextLine = fullTextStr.substring(0, breakText).trim();
			int idx = shortTextLine.lastIndexOf(" ");
			if (idx > 0) {
				breakText = idx + 1;

			}
			fullTextStr = fullTextStr.substring(breakText);
			mBreakIdx += breakText;
		}
	}
	
}
