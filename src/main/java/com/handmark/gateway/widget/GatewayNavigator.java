/*
 * Runs a channel-style navigation header that opens and closes overlays (channel list, module
 * detail and module list, large remote, guide and channel info) over the activity's content.
 * onCreate caches views from both this layout and the activity, wires the listeners and picks the
 * starting channel; every other method relies on those cached views. Each overlay handler animates
 * views and sets mState, and onBackKeyPressed and onRestoreInstanceState use mState to close or
 * rebuild the open overlay. setTopGroup, startSearch and showReadingList update the header from
 * adapter bookmarks and record mActiveChannel, which showChannelInfo and startPlayMode then read.
 * ModuleManager supplies the module views and is paused, resumed and rotated along with the
 * navigator.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.gateway.controller.GatewayPlaymode;
import com.handmark.gateway.modules.GatewayModule;
import com.handmark.gateway.modules.ModuleCallback;
import com.handmark.gateway.modules.ModuleManager;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSSBookmarkDelete;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.NavigatorLayoutBase;

public class GatewayNavigator extends NavigatorLayoutBase implements ModuleCallback
{
   private static final String TAG = "mpp:GatewayNavigator";

   /**
    * Shared by all instances and loaded by the first constructor that finds it null. It stays null
    * if the asset cannot be loaded, so every caller checks it before applying it.
    */
   private static Typeface mCustomFont = null;
   private ViewAnimator mModuleBar = null;
   private FrameLayout mSwitcher = null;
   private ListView mChannelList = null;
   private ListView mModuleList = null;
   private FrameLayout mModuleDetail = null;
   private EditText mFilterText = null;
   private TextView mModuleName = null;
   private GatewayPIP mPIP = null;
   private GatewayPIP mRemote = null;
   /**
    * Id of the bookmark shown in the header. setTopGroup, startSearch and showReadingList set it.
    * It stays empty until one of them runs, and startPlayMode passes it on as it is.
    */
   private String mActiveChannel = "";
   /**
    * The show handlers set this and onBackKeyPressed branches on it. A new overlay needs a value
    * here and a matching branch there, or the back key will not close it.
    */
   private int mState = 0; // 0 - normal, 1 - showing channels, 2 - showing modules,
                           // 3 - showing module list, 4 - Showing remote, 5 - Showing Guide


   public GatewayNavigator(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      // Any load error is swallowed and the field stays null. Views then keep their default
      // typeface, and a later constructor tries the load again.
      if (mCustomFont == null)
         try
         {
            mCustomFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueCondensedBold.ttf");
         }
         catch (Exception e)
         {
         }
   }

   public GatewayNavigator(Context context)
   {
      this(context, null);
   }

   @Override
   public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId)
   {
      Diagnostics.d(TAG, "onCreate");
      // A non-null id replaces the inherited top id. A top-level navigator left with an empty id
      // falls back to "G000".
      if (bookmarkId != null)
         mCurTopBookmarkId = bookmarkId;
      Context context = getContext();
      if (!isSubNavigator && mCurTopBookmarkId.length() == 0)
         mCurTopBookmarkId = "G000";
      mSwitcher = (FrameLayout)this.findViewById(R.id.view_switcher);
      mFilterText = (EditText)this.findViewById(R.id.filter_text);
      mModuleName = (TextView)this.findViewById(R.id.module_name);
      // These views live in the activity rather than under this navigator, so they are found
      // through getActivity(). Each one is used without a null check, apart from the overlay and
      // content layout.
      mModuleBar = (ViewAnimator)getActivity().findViewById(R.id.module_bar);
      mPIP = (GatewayPIP)getActivity().findViewById(R.id.channel_pip);
      mRemote = (GatewayPIP)getActivity().findViewById(R.id.channel_remote);
      mChannelList = (ListView)getActivity().findViewById(R.id.channel_list);
      mChannelList.setAdapter(new GatewayChannelAdapter(getContext(), this));
      mChannelList.setDivider(null);
      mModuleList = (ListView)getActivity().findViewById(R.id.module_list);
      mModuleList.setDivider(null);
      mModuleDetail = (FrameLayout)getActivity().findViewById(R.id.module_detail);
      View overlay = getActivity().findViewById(R.id.screen_overlay);
      if (overlay != null)
      {
         overlay.setOnClickListener(mOnClickBackground);
         // Alpha 180 of 255 dims the content behind the overlays. A tap on the overlay is handled
         // like the back key.
         overlay.getBackground().setAlpha(180);
      }
      TextView channelName = (TextView)this.findViewById(R.id.channel_name);
      if (mCustomFont != null)
         channelName.setTypeface(GatewayNavigator.getFont());
      TextView doneText = (TextView)this.findViewById(R.id.done_text);
      if (mCustomFont != null)
         doneText.setTypeface(GatewayNavigator.getFont());
      mPIP.setNavigator(this);
      mRemote.setNavigator(this);

      mFilterText.setOnEditorActionListener(mOnFilterChange);
      mModuleName.setOnClickListener(mOnClickModuleTitle);
      this.findViewById(R.id.channel_overlay).setOnClickListener(mOnClickCategoryTitle);
      this.findViewById(R.id.done_channels).setOnClickListener(mOnClickDoneChannels);
      this.findViewById(R.id.done_modules).setOnClickListener(mOnClickDoneModules);
      this.findViewById(R.id.settings_btn).setOnClickListener(mOnClickSettings);

      // The adapter holds the bookmarks (groups) that setTopGroup, startSearch, showReadingList
      // and showChannelInfo index into.
      mAdapter = new GatewayNavigatorAdapter(context, mCurTopBookmarkId);
      mAdapter.removedSavedItems();

      // Passes this navigator as the ModuleCallback, whose getModuleParent returns the module bar.
      ModuleManager.getInstance().addModuleViews(getContext(), this);

      int dfltIndex = mAdapter.getDefaultItemIndex();
      // The adapter's default item becomes both the stored top bookmark and the header channel,
      // unless mIgnoreDefaults is set.
      if (dfltIndex != -1 && !mIgnoreDefaults)
      {
         String groupId = mAdapter.getGroupId(dfltIndex);
         AppSettings.getInstance().setTopBookmark(groupId);
         setTopGroup(groupId);
      }
      String topBookmark = AppSettings.getInstance().getTopBookmark();
      // The special SEARCH and READINGLIST entries, or an empty value, are not kept as the start
      // channel. Item 1 is used instead, which skips the item 0 that startSearch shows. The
      // adapter must hold at least two items for this.
      if (topBookmark.length() == 0 || topBookmark.equals("SEARCH") || topBookmark.equals("READINGLIST"))
      {
         Bookmark bookmark = (Bookmark)mAdapter.getItem(1);
         AppSettings.getInstance().setTopBookmark(bookmark.Id);
         setTopGroup(bookmark.Id);
      }
      ContentViewGroup contentLayout = (ContentViewGroup)getActivity().findViewById(R.id.content_layout);
      if (contentLayout != null)
         contentLayout.setOnGestureListener(mOnGestureListener);
      mInitialized = true;
   }

    @Override
    public void onPause() {
        super.onPause();
        // Module work follows the navigator's lifecycle, so ModuleManager is paused here and
        // resumed in onResume.
        ModuleManager.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ModuleManager.getInstance().resume();
    }

   TextView.OnEditorActionListener mOnFilterChange = new TextView.OnEditorActionListener()
   {
      @Override
      public boolean onEditorAction(TextView tv, int actionId, KeyEvent event)
      {
         // Runs a search with the full field text on whatever channel adapter is attached.
         // Returning true consumes the editor action.
         GatewayChannelAdapter adapter = (GatewayChannelAdapter)mChannelList.getAdapter();
         adapter.doSearchWithQuery(tv.getText().toString());
         return true;
      }
   };

   OnClickListener mOnClickBackground = new OnClickListener()
   {
      public void onClick(View v)
      {
         onBackKeyPressed();
      }
   };

   /**
    * Opens the channel list (state 1). It clears the filter, dims the content, swaps the header to
    * the edit view and hides the small remote.
    */
   OnClickListener mOnClickCategoryTitle = new OnClickListener()
   {
      public void onClick(View v)
      {
      	if (v != null)
      		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
         // reset the filter text
         if (mFilterText != null)
            mFilterText.setText("");
         // slide in/out the list of channels
         showOverlayBackground(true);
         if (mSwitcher != null)
         {
            // animate slide out
            Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right);
            // Opening animations run for 500 ms and the matching closing handlers use 750 ms.
            in.setDuration(500);
            Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_2);
            out.setDuration(500);
            View outView = mSwitcher.findViewById(R.id.selected_channel);
            View inView = mSwitcher.findViewById(R.id.edit_channel);
            outView.startAnimation(out);
            // A view keeps drawing while its animation runs even after it is marked INVISIBLE. So
            // the slide-out still plays and the view stays hidden afterwards.
            outView.setVisibility(View.INVISIBLE);
            inView.startAnimation(in);
            inView.setVisibility(View.VISIBLE);
            mState = 1;
         }
         if (mChannelList != null)
         {
            // A fresh adapter on every open drops results left by an earlier filter search, which
            // matches the filter text being cleared above.
            mChannelList.setAdapter(new GatewayChannelAdapter(getContext(), GatewayNavigator.this));
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
            anim.setDuration(500);
            // Runs after the new adapter is set, because the height depends on its item count, and
            // before the slide starts, so the list animates at its final size.
            adjustChannelListHeight();
            mChannelList.startAnimation(anim);
            mChannelList.setVisibility(View.VISIBLE);
         }
         hideSmallRemote();
      }
   };

   /**
    * Closes the channel list and returns to state 0. It also brings the small remote back, which
    * showChannelInfo and the guide rely on as the normal resting layout.
    */
   OnClickListener mOnClickDoneChannels = new OnClickListener()
   {
      public void onClick(View v)
      {
      	if (v != null)
      		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
         hideOverlayBackground();
         if (mSwitcher != null)
         {
            // animate slide out
            Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
            in.setDuration(750);
            Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_2);
            out.setDuration(750);
            View outView = mSwitcher.findViewById(R.id.edit_channel);
            View inView = mSwitcher.findViewById(R.id.selected_channel);
            outView.startAnimation(out);
            outView.setVisibility(View.INVISIBLE);
            inView.startAnimation(in);
            inView.setVisibility(View.VISIBLE);
            mState = 0;
         }
         if (mChannelList != null)
         {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
            anim.setDuration(750);
            mChannelList.startAnimation(anim);
            mChannelList.setVisibility(View.INVISIBLE);
         }
         showSmallRemote();
      }
   };

   /**
    * Not attached to a view here. showModule calls it with a null view, which skips the haptic
    * tap, after filling the detail frame. It ends in state 2.
    */
   OnClickListener mOnClickModule = new OnClickListener()
   {
      public void onClick(View v)
      {
      	if (v != null)
      		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
         showOverlayBackground(true);
         if (mSwitcher != null)
         {
            // animate slide out
            Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right);
            in.setDuration(500);
            Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_2);
            out.setDuration(500);
            View outView = mSwitcher.findViewById(R.id.selected_channel);
            View inView = mSwitcher.findViewById(R.id.module_channel);
            outView.startAnimation(out);
            outView.setVisibility(View.INVISIBLE);
            inView.startAnimation(in);
            inView.setVisibility(View.VISIBLE);
            mState = 2;
         }
         if (mModuleDetail != null)
         {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
            anim.setDuration(500);
            mModuleDetail.startAnimation(anim);
            mModuleDetail.setVisibility(View.VISIBLE);
         }
         hideSmallRemote();
      }
   };

   OnClickListener mOnClickDoneModules = new OnClickListener()
   {
      public void onClick(View v)
      {
      	if (v != null)
      		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
         // if the module list is visible, close it
         if (mState == 3)
            mOnClickDoneModuleList.onClick(null);
         hideOverlayBackground();
         if (mSwitcher != null)
         {
            // animate slide out
            Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
            in.setDuration(750);
            Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_2);
            out.setDuration(750);
            View outView = mSwitcher.findViewById(R.id.module_channel);
            View inView = mSwitcher.findViewById(R.id.selected_channel);
            outView.startAnimation(out);
            outView.setVisibility(View.INVISIBLE);
            inView.startAnimation(in);
            inView.setVisibility(View.VISIBLE);
            mState = 0;
         }
         if (mModuleDetail != null)
         {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
            anim.setDuration(750);
            mModuleDetail.startAnimation(anim);
            mModuleDetail.setVisibility(View.INVISIBLE);
         }
         showSmallRemote();
      }
   };

   OnClickListener mOnClickModuleTitle = new OnClickListener()
   {
      public void onClick(View v)
      {
      	if (v != null)
      		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
         // The module title toggles the module list between state 3 (open) and state 2. Each open
         // fetches a new adapter from ModuleManager.
         if (mState == 3)
            mOnClickDoneModuleList.onClick(null);
         else
         {
            if (mModuleList != null)
            {
               mModuleList.setAdapter(ModuleManager.getInstance().getModuleListAdapter(getContext()));
               mModuleList.setOnItemClickListener(mOnClickModuleList);
               Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
               anim.setDuration(500);
               mModuleList.startAnimation(anim);
               mModuleList.setVisibility(View.VISIBLE);
            }
            mState = 3;
         }
      }
   };

   OnClickListener mOnClickDoneModuleList = new OnClickListener()
   {
      public void onClick(View v)
      {
      	if (v != null)
      		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
         if (mModuleList != null)
         {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
            anim.setDuration(750);
            mModuleList.startAnimation(anim);
            mModuleList.setVisibility(View.INVISIBLE);
         }
         mState = 2;
      }
   };

    AdapterView.OnItemClickListener mOnClickModuleList = new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
         // The list is closed (state 2) before the detail is replaced. A row whose tag is not a
         // GatewayModule only closes the list.
         mOnClickDoneModuleList.onClick(null);
         if (v.getTag() instanceof GatewayModule)
         {
            GatewayModule module = (GatewayModule)v.getTag();
            if (mModuleName != null)
               mModuleName.setText("  " + module.getName());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Clearing the frame first keeps exactly one detail view in it. It also lets the same
            // module's view be added again without still having this frame as its parent.
            mModuleDetail.removeAllViews();
            mModuleDetail.addView(module.getDetailViewItem(), params);
         }
      }

   };

   /**
    * Swipe left jumps to the reading list (last screen) and swipe right to search (first screen).
    * Swipe up shows channel info, swipe down opens the guide, and the end of a pinch starts play
    * mode.
    */
   ContentViewGroup.OnGestureListener mOnGestureListener = new ContentViewGroup.OnGestureListener()
   {
      @Override
      public void onSwipeLeft()
      {
         Diagnostics.d(TAG, "onSwipeLeft");
         showReadingList();
      }

      @Override
      public void onSwipeRight()
      {
         Diagnostics.d(TAG, "onSwipeRight");
         startSearch();
      }

      @Override
      public void onSwipeUp()
      {
         Diagnostics.d(TAG, "onSwipeUp");
         showChannelInfo();
      }

      @Override
      public void onSwipeDown()
      {
         Diagnostics.d(TAG, "onSwipeDown");
         showChannelGuide();
      }

      @Override
      public void onScale(float scaleFactor)
      {
      }

      @Override
      public void onEndScale()
      {
         Diagnostics.d(TAG, "onEndScale");
         startPlayMode();
      }
   };

   OnClickListener mOnClickSettings = new OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
      }
   };


   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      Diagnostics.d(TAG, "onSaveInstanceState mState=" + mState);
      // Only the overlay state is saved. onRestoreInstanceState rebuilds the views from it.
      outState.putInt("state", mState);
   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState)
   {
      int state = savedInstanceState.getInt("state", 0);
      Diagnostics.d(TAG, "onRestoreInstanceState state=" + state);
      // Views are rebuilt without animation only when the saved state differs from the current
      // one. The remote (4) and guide (5) views are re-shown whenever the state holds them.
      if (state != mState)
      {
         mState = state;
         if (mState == 1)
         {
            // channel list is open
            showOverlayBackground(false);
            View outView = mSwitcher.findViewById(R.id.selected_channel);
            View inView = mSwitcher.findViewById(R.id.edit_channel);
            outView.setVisibility(View.INVISIBLE);
            inView.setVisibility(View.VISIBLE);
            mChannelList.setVisibility(View.VISIBLE);
            // Called after the list is made visible, so its height matches the restored adapter's
            // item count.
            adjustChannelListHeight();
            mPIP.setVisibility(View.GONE);
         }
         else if (mState == 2 || mState == 3)
         {
            // module view is open
            showOverlayBackground(false);
            View outView = mSwitcher.findViewById(R.id.selected_channel);
            View inView = mSwitcher.findViewById(R.id.module_channel);
            outView.setVisibility(View.INVISIBLE);
            inView.setVisibility(View.VISIBLE);
            mModuleDetail.setVisibility(View.VISIBLE);
            mPIP.setVisibility(View.GONE);
            if (mState == 3)
               mModuleList.setVisibility(View.VISIBLE);
         }
      }
      if (mState == 4)
      {
         // remote is displayed
         getActivity().findViewById(R.id.channel_remote).setVisibility(View.VISIBLE);
         mPIP.setVisibility(View.GONE);
      }
      else if (mState == 5)
      {
         // guide is displayed
         ((GatewayGuide)getActivity().findViewById(R.id.channel_guide)).setNavigator(this);
         getActivity().findViewById(R.id.channel_guide_layout).setVisibility(View.VISIBLE);
         mPIP.setVisibility(View.GONE);
      }
   }

   @Override
   public void onHandleCheckStaleData()
   {
      // if no state is set
      if (mState == 0)
         // rotate the modules
         ModuleManager.getInstance().rotate();

   }

   /**
    * A large remote is recorded as state 4 so the back key closes it through closeRemote. Any
    * other remote size returns to state 0.
    */
   public void onShowRemote(boolean isLarge)
   {
      if (isLarge)
         mState = 4;
      else
         mState = 0;
   }

   @Override
   public void setTopGroup(String bookmarkId)
   {
      // An empty id selects the adapter's first group. The id is then mapped to a position and the
      // bookmark at that position drives the header.
      if (bookmarkId.length() == 0)
         bookmarkId = mAdapter.getGroupId(0);
      Diagnostics.d(TAG, "setTopGroup bookmarkId=" + bookmarkId);
      int position = mAdapter.getGroupIndex(bookmarkId);
      Bookmark bookmark = (Bookmark)mAdapter.getItem(position);
      TextView channelName = (TextView)this.findViewById(R.id.channel_name);
      channelName.setText(bookmark.Label.toUpperCase());
      TextView channelNumber = (TextView)this.findViewById(R.id.channel_number);
      channelNumber.setText(getChannelNumber(bookmarkId));
      setBackgroundColor(bookmark.getColor());
      // Listeners are told of the change before mActiveChannel is updated. The channel info panel
      // is hidden, because it described the old channel.
      notifyOnGroupChanged(bookmarkId);
      mActiveChannel = bookmarkId;
      hideChannelInfo();
   }

   @Override
   public boolean onBackKeyPressed()
   {
      boolean handled;
      // Each open state is closed by its own handler. State 0 returns false, so the caller's
      // default back handling runs.
      if (mState == 1)
      {
         mOnClickDoneChannels.onClick(null);
         handled = true;
      }
      else if (mState == 2)
      {
         mOnClickDoneModules.onClick(null);
         handled = true;
      }
      else if (mState == 3)
      {
         mOnClickDoneModuleList.onClick(null);
         handled = true;
      }
      else if (mState == 4)
      {
         // mState is not changed here. It only moves to 0 when onShowRemote reports a small
         // remote.
         GatewayPIP remote = (GatewayPIP)getActivity().findViewById(R.id.channel_remote);
         remote.closeRemote();
         handled = true;
      }
      else if (mState == 5)
      {
         hideChannelGuide(true);
         handled = true;
      }
      else
         handled = false;
      return handled;
   }

   @Override
   public ViewAnimator getModuleParent()
   {
      return mModuleBar;
   }

   /**
    * Returns null when the font asset failed to load.
    */
   public static Typeface getFont()
   {
      return mCustomFont;
   }

   @Override
   public void showModule(GatewayModule module)
   {
      // Fills the detail frame directly and then opens the module overlay, so this path does not
      // go through the module list.
      if (mModuleName != null)
         mModuleName.setText("  " + module.getName());
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      mModuleDetail.removeAllViews();
      mModuleDetail.addView(module.getDetailViewItem(), params);
      mOnClickModule.onClick(null);
   }

   public void hideSmallRemote()
   {
      if (mPIP != null)
      {
         // GONE rather than INVISIBLE, so the remote gives up its layout space while overlays are
         // open. It slides out over 1000 ms.
         Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_2);
         anim.setDuration(1000);
         mPIP.startAnimation(anim);
         mPIP.setVisibility(View.GONE);
      }
   }

   public void showSmallRemote()
   {
      if (mPIP != null)
      {
         Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
         anim.setDuration(1000);
         mPIP.startAnimation(anim);
         mPIP.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Callers pass false when restoring state, so the overlay appears at once.
    */
   public void showOverlayBackground(boolean withanimation)
   {
      View overlay = getActivity().findViewById(R.id.screen_overlay);
      if (overlay != null)
      {
         if (withanimation)
         {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_fast);
            anim.setDuration(500);
            overlay.startAnimation(anim);
         }
         overlay.setVisibility(View.VISIBLE);
      }
   }

   public void hideOverlayBackground()
   {
      View overlay = getActivity().findViewById(R.id.screen_overlay);
      // Hides at once, with no fade-out.
      if (overlay != null)
         overlay.setVisibility(View.INVISIBLE);
   }

   public void showChannelInfo()
   {
      // If the active channel matches no item, the null bookmark leaves the panel unchanged.
      int index = mAdapter.getGroupIndex(mActiveChannel);
      Bookmark bookmark = (Bookmark)mAdapter.getItem(index);
      if (bookmark != null)
         showChannelInfo(bookmark);
   }

   public void showChannelInfo(final Bookmark bookmark)
   {
      final LinearLayout chnl_info = (LinearLayout)getActivity().findViewById(R.id.channel_info_layout);
      if (chnl_info != null)
      {
         // set the background drop to go from the channel color to a light shade of it.
         int bkColor = bookmark.getColor();
         // Alpha is kept and each RGB channel is raised by 32, capped at 255. For example,
         // 0xFF2040E8 becomes red 0x40, green 0x60 and blue 232+32=264, which is capped to 255,
         // giving 0xFF4060FF.
         int alpha = Color.alpha(bkColor);
         int red = Math.min(255, Color.red(bkColor) + 32);
         int green = Math.min(255, Color.green(bkColor) + 32);
         int blue = Math.min(255, Color.blue(bkColor) + 32);
         int endColor = Color.argb(alpha, red, green, blue);

         GradientDrawable bkDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
               new int[] {bkColor, endColor});
         chnl_info.findViewById(R.id.channel_info_background).setBackgroundDrawable(bkDrawable);

         // Tapping anywhere on the panel hides it. The listeners are set again on each call so
         // they capture the current bookmark.
         chnl_info.setOnClickListener(new OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               hideChannelInfo();
            }
         });

         chnl_info.findViewById(R.id.remove_from_lineup).setOnClickListener(new OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // The panel slides away at once. The delete request then runs on a new thread and
               // reports progress to the activity, which must implement ISupportProgress or the
               // cast throws.
               Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2);
               anim.setDuration(500);
               chnl_info.startAnimation(anim);
               chnl_info.setVisibility(View.GONE);
               MppRSSBookmarkDelete ps = new MppRSSBookmarkDelete((ISupportProgress)getActivity(), bookmark.Id);
               new Thread(ps).start();
            }
         });

         TextView numberView = (TextView)chnl_info.findViewById(R.id.chnl_number);
         numberView.setText(getChannelNumber(bookmark.Id));
         // Large layouts get a fixed 16 text size for the number and the name.
         if (Configuration.isLargeLayout())
            numberView.setTextSize(16);

         TextView nameView = (TextView)chnl_info.findViewById(R.id.chnl_name);
         nameView.setText(bookmark.Label);
         if (Configuration.isLargeLayout())
            nameView.setTextSize(16);

         TextView parentView = (TextView)chnl_info.findViewById(R.id.chnl_parent);
         parentView.setText("");

         // Animates only from GONE. If the panel is already visible its contents change in place.
         // A panel that is INVISIBLE is not shown by this call.
         if (chnl_info.getVisibility() == View.GONE)
         {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top);
            anim.setDuration(500);
            chnl_info.startAnimation(anim);
            chnl_info.setVisibility(View.VISIBLE);
         }
      }
   }

   public void hideChannelInfo()
   {
      View chnl_info = getActivity().findViewById(R.id.channel_info_layout);
      // Only a visible panel is animated out, so repeated calls do nothing.
      if (chnl_info != null && chnl_info.getVisibility() == View.VISIBLE)
      {
         Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2);
         anim.setDuration(500);
         chnl_info.startAnimation(anim);
         chnl_info.setVisibility(View.GONE);
      }
   }

   public void showChannelGuide()
   {
      // State 5 is set only when the guide layout exists. The small remote and the info panel are
      // hidden either way.
      View channelGuide = getActivity().findViewById(R.id.channel_guide_layout);
      if (channelGuide != null)
      {
         GatewayGuide theGuide = (GatewayGuide)channelGuide.findViewById(R.id.channel_guide);
         theGuide.setNavigator(this);
         Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
         anim.setDuration(500);
         channelGuide.startAnimation(anim);
         channelGuide.setVisibility(View.VISIBLE);
         mState = 5;
      }
      hideSmallRemote();
      hideChannelInfo();
   }

   public void hideChannelGuide(boolean resetState)
   {
      // Passing false leaves mState for the caller to set. The back key passes true.
      if (resetState)
         mState = 0;
      View channelGuide = getActivity().findViewById(R.id.channel_guide_layout);
      if (channelGuide != null)
      {
         Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
         anim.setDuration(750);
         channelGuide.startAnimation(anim);
         channelGuide.setVisibility(View.INVISIBLE);
      }
      showSmallRemote();
      hideChannelInfo();
   }

   public void showReadingList()
   {
      ContentViewGroup contentLayout = (ContentViewGroup)getActivity().findViewById(R.id.content_layout);
      if (contentLayout != null)
      {
         // for reading list, scroll right to the last screen and update the header
         contentLayout.scrollToScreen(mAdapter.getCount() - 1);
         Bookmark bookmark = (Bookmark)mAdapter.getItem(mAdapter.getCount() - 1);
         TextView channelName = (TextView)this.findViewById(R.id.channel_name);
         channelName.setText(bookmark.Label.toUpperCase());
         TextView channelNumber = (TextView)this.findViewById(R.id.channel_number);
         channelNumber.setText(getChannelNumber(bookmark.Id));
         setBackgroundColor(bookmark.getColor());
         mActiveChannel = bookmark.Id;
         hideChannelInfo();
      }

   }

   public void startPlayMode()
   {
      // Play mode receives the active channel id under "BOOKMARKID". The id is empty if no channel
      // has been set yet.
      Intent intent = new Intent(getContext(), GatewayPlaymode.class);
      intent.putExtra("BOOKMARKID", mActiveChannel);
      getContext().startActivity(intent);
   }

   public void startSearch()
   {
      ContentViewGroup contentLayout = (ContentViewGroup)getActivity().findViewById(R.id.content_layout);
      if (contentLayout != null)
      {
         // for search, scroll left to the first screen and update the header
         contentLayout.scrollToScreen(0);
         Bookmark bookmark = (Bookmark)mAdapter.getItem(0);
         TextView channelName = (TextView)this.findViewById(R.id.channel_name);
         channelName.setText(bookmark.Label.toUpperCase());
         TextView channelNumber = (TextView)this.findViewById(R.id.channel_number);
         channelNumber.setText(getChannelNumber(bookmark.Id));
         setBackgroundColor(bookmark.getColor());
         mActiveChannel = bookmark.Id;
         hideChannelInfo();
      }
   }
   
   public void selectChannel(String bookmarkId)
   {
      // Closes the channel list before switching, so the header and the small remote are back in
      // place for the new channel.
      mOnClickDoneChannels.onClick(null);
      setTopGroup(bookmarkId);
   }
   
   public String getChannelNumber(String bookmarkId)
   {
      return "";
   }
   
   private void adjustChannelListHeight()
   {
   	// Only portrait changes the height. A list longer than its layout's threshold (9 normal, 13
   	// large, 18 xlarge) gets the fixed height, and a shorter one wraps its content. For example,
   	// 12 items on a normal layout gives 345 through Utils.getPixels, while 12 on a large layout
   	// wraps. Large is checked before xlarge, so a layout reporting both uses the large values.
   	if (Configuration.isPortrait())
   	{
	   	int nItems = mChannelList.getAdapter().getCount();
	   	int height = LinearLayout.LayoutParams.WRAP_CONTENT;
	   	// The cast requires the list's parent to be a LinearLayout.
	   	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mChannelList.getLayoutParams();
	   	if (Configuration.isLargeLayout())
	   	{
	   		if (nItems > 13)
	   			height = Utils.getPixels(getContext(), 495);
	   	}
	   	else if (Configuration.isXLargeLayout())
	   	{
	   		if (nItems > 18)
	   			height = Utils.getPixels(getContext(), 940);
	   	}
	   	else
	   	{
	   		if (nItems > 9)
	   			height = Utils.getPixels(getContext(), 345);
	   	}
	   	params.height = height;
	   	mChannelList.setLayoutParams(params);
   	}
   }

}
