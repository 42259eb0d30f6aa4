/*
 * Exercises the NewsWidgetLarge home-screen widget under Robolectric. A widget is placed through
 * ShadowAppWidgetManager, set up through WidgetConfigureActivity and filled by UpdateService, and
 * its buttons are clicked on the view the home screen holds for it. runServices plays the system's
 * part: it passes each service intent the app queued to one UpdateService, building a new one only
 * when none exists or the last has stopped itself. Widget state lives in WidgetDataCache, so tests
 * wait on its updating flag, and later tests build the widget or the configure list straight from
 * cache contents. After each test resetProcess clears static state so the next starts as a new
 * install.
 */
package com.handmark.mpp.PEX;

import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.widget.WidgetConfigureAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest
{
	private Application app;
	private ShadowAppWidgetManager home;
	/**
	 * The UpdateService the system is running: null until the first service intent, and replaced
	 * after it stops itself.
	 */
	private ServiceController<UpdateService> service = null;
	/**
	 * Start ids passed to startCommand, incremented before each call so the first is 1 and each is
	 * unique, as the system gives them.
	 */
	private int startId = 0;

	/**
	 * The next test, of this class or another, starts from a new install.
	 */
	@After
	public void uninstall() throws Exception
	{
		resetProcess();
	}

	@Before
	public void homeScreen()
	{
		app = RuntimeEnvironment.getApplication();
		home = shadowOf(AppWidgetManager.getInstance(app));
	}

	/**
	 * The system runs the services the app starts, and ends one that stopped itself.
	 */
	private void runServices()
	{
		Intent intent;
		// Drains every service intent queued so far; each must name UpdateService, so starting any
		// other service fails the test.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
			// A service that stopped itself is built and created again, so onCreate runs anew for
			// the next start, as the system would do.
			if (service == null || shadowOf(service.get()).isStoppedBySelf())
				service = Robolectric.buildService(UpdateService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private View view(int id, int viewId)
	{
		// getViewFor returns the view the home screen made from the widget's latest update, so
		// each lookup sees the newest state.
		return home.getViewFor(id).findViewById(viewId);
	}

	private String text(int id, int viewId)
	{
		return ((TextView)view(id, viewId)).getText().toString();
	}

	private int image(int id, int viewId)
	{
		// The resource id the drawable was created from, so icons are compared by their R.drawable
		// ids.
		return shadowOf(((ImageView)view(id, viewId)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id, int viewId)
	{
		// A click fires the widget's pending intent; runServices then delivers any service start
		// that followed.
		view(id, viewId).performClick();
		runServices();
	}

	private void refreshed(int id) throws Exception
	{
		// The widget counts as updating while its folder fetch runs; once the flag clears, the new
		// content is in place.
		waitFor(() -> !WidgetDataCache.getInstance().getServerUpdating(id));
	}

	private void opened(Class<? extends Activity> type, String storyId)
	{
		// Takes the next activity the app started and checks its class and its STORY_ID extra.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(storyId, intent.getStringExtra("STORY_ID"));
	}

	private ListView configure()
	{
		// The config click starts WidgetConfigureActivity, which is built with that intent so it
		// gets the intent's extras.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return (ListView)Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get().findViewById(R.id.widget_list);
	}

	/**
	 * What each row shows.
	 */
	private static List<String> rows(ListAdapter adapter)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, null);
			// A row is either a TextView itself, a group separator whose text is in group_label,
			// or a category row whose text is in group_title.
			rows.add(((TextView)(row instanceof TextView ? row : row.findViewById(row.getId() == R.id.group_separator ? R.id.group_label : R.id.group_title))).getText().toString());
		}
		return rows;
	}

	/**
	 * Added to the home screen and set to the category as a user would.
	 */
	private int addWidget(String label) throws Exception
	{
		// The first runServices delivers whatever the provider started for the new widget, before
		// the config button is clicked.
		int id = home.createWidget(NewsWidgetLarge.class, R.layout.widget_initial);
		runServices();
		click(id, R.id.widget_config);
		ListView list = configure();
		// Picks the row by its shown text, so tests name categories rather than positions.
		list.performItemClick(null, rows(list.getAdapter()).indexOf(label), 0);
		runServices();
		refreshed(id);
		return id;
	}

	@Test
	public void addedWidgetIsConfiguredAndShowsTheCategory() throws Exception
	{
		// The app is set up and then backgrounded, as when the user goes to the home screen to add
		// the widget.
		launchApp(false).pause().stop();
		int id = home.createWidget(NewsWidgetLarge.class, R.layout.widget_initial);
		runServices();
		click(id, R.id.widget_config);
		ListView list = configure();
		// A News heading, then the categories in alphabetical order, then a Scores heading with
		// the score categories, also in order.
		assertEquals(Arrays.asList("News", "Alerts", "Box Office", "Horoscopes", "Markets", "My Theaters", "Near Me", "Now Playing", "Photos", "Stocks",
			"Technology", "Top News", "Weather", "Scores", "Football Scores", "Soccer Scores"), rows(list.getAdapter()));
		// Row 11 is Top News; the test waits for its group_image_layout to become visible before
		// choosing it.
		final View topNews = list.getAdapter().getView(11, null, list);
		waitFor(() -> topNews.findViewById(R.id.group_image_layout).getVisibility() == View.VISIBLE);

		// Holding the B100 request keeps the widget updating, so the stop icon on refresh can be
		// seen before the reply.
		server().hold("folder=B100");
		list.performItemClick(null, 11, 0);
		Activity configure = (Activity)list.getContext();
		// Picking a row finishes the configure activity with RESULT_OK.
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		runServices();
		assertEquals(R.drawable.widget_stop_dark, image(id, R.id.refresh));
		server().release("folder=B100");
		refreshed(id);
		assertEquals("Top News", text(id, R.id.category));
		assertEquals("City council approves new transit plan", text(id, R.id.headline_title));
		assertEquals("The council voted 7-2 on Tuesday to fund light rail along the main corridor.Construction starts next spring.",
			text(id, R.id.story_summary));
		// The headline image starts as R.drawable.thumb; the wait is for the story's own image to
		// replace it.
		waitFor(() -> image(id, R.id.headline_image) != R.drawable.thumb);

		// Clicking the title reopens the configure screen with the current category, row 11,
		// checked.
		click(id, R.id.title_layout);
		assertEquals(11, configure().getCheckedItemPosition());
	}

	private View build(int id)
	{
		// Builds the widget's RemoteViews straight from cached data and inflates them, with no
		// service and no home screen, so each cache change can be checked at once.
		return NewsWidgetLarge.buildUpdate(app, id, 0, false).apply(app, null);
	}

	@Test
	public void widgetShowsStoriesScoresAndWhatIsMissing() throws Exception
	{
		launchApp(false);
		int id = home.createWidget(NewsWidgetLarge.class, R.layout.widget_initial);
		WidgetDataCache widgets = WidgetDataCache.getInstance();
		// With no category set, the widget shows its widget_config button.
		assertNotNull(build(id).findViewById(R.id.widget_config));

		// With B900 or B910 set, the view has score fields (participants, scores and event status)
		// in place of a headline.
		widgets.setCategoryId(id, "B900", NewsWidgetLarge.class.getName());
		View soccer = build(id);
		assertEquals("Rovers", ((TextView)soccer.findViewById(R.id.participant1)).getText().toString());
		assertEquals("1", ((TextView)soccer.findViewById(R.id.participant2_score)).getText().toString());
		assertEquals("FT", ((TextView)soccer.findViewById(R.id.event_status)).getText().toString());
		widgets.setCategoryId(id, "B910", NewsWidgetLarge.class.getName());
		assertEquals("Hawks", ((TextView)build(id).findViewById(R.id.participant2)).getText().toString());

		widgets.setCategoryId(id, "B200", NewsWidgetLarge.class.getName());
		// An unread story's title is bold; after reporting a full story view it turns normal, and
		// build shows the change with no refresh.
		assertEquals(Typeface.BOLD, titleStyle(build(id)));
		ItemsDataCache.getInstance().getBookmarkItemById("B200").getItem(0).reportFullStoryView();
		assertEquals(Typeface.NORMAL, titleStyle(build(id)));

		// An empty category shows No stories for news and No scores for scores, while the updating
		// flag makes the loading text show instead of No stories.
		ItemsDataCache.getInstance().getBookmarkItemById("B200").clear();
		assertEquals("No stories", ((TextView)build(id).findViewById(R.id.loading)).getText().toString());
		widgets.setServerUpdating(id, true);
		assertEquals("Loading headlines…", ((TextView)build(id).findViewById(R.id.loading)).getText().toString());
		widgets.setCategoryId(id, "B910", NewsWidgetLarge.class.getName());
		ItemsDataCache.getInstance().getBookmarkItemById("B910").clear();
		widgets.setServerUpdating(id, false);
		assertEquals("No scores", ((TextView)build(id).findViewById(R.id.loading)).getText().toString());
	}

	private static int titleStyle(View widget)
	{
		// The title must be styled text carrying a StyleSpan, and the first span's style tells
		// bold from normal.
		Spanned title = (Spanned)((TextView)widget.findViewById(R.id.headline_title)).getText();
		return title.getSpans(0, title.length(), StyleSpan.class)[0].getStyle();
	}

	@Test
	public void buttonsMoveRefreshPlayAndOpen() throws Exception
	{
		launchApp(false).pause().stop();
		int id = addWidget("Top News");
		// On the first story, previous shows its disabled icon and clicking it keeps the same
		// story.
		assertEquals(R.drawable.widget_previous_disabled, image(id, R.id.left));
		click(id, R.id.left);
		assertEquals("City council approves new transit plan", text(id, R.id.headline_title));
		// Four clicks right reach the last of B100's five stories, where next is disabled; one
		// click left enables previous again.
		for (int i = 0; i < 4; i++)
			click(id, R.id.right);
		assertEquals("Schools to open late on Monday", text(id, R.id.headline_title));
		assertEquals(R.drawable.widget_next_disabled, image(id, R.id.right));
		click(id, R.id.left);
		assertEquals(R.drawable.widget_previous, image(id, R.id.left));
		// S104 opens in ImageViewerActivity and S103 in ItemViewerActivity, so the viewer depends
		// on the story.
		click(id, R.id.story_layout);
		opened(ImageViewerActivity.class, "S104");
		click(id, R.id.left);
		click(id, R.id.story_layout);
		opened(ItemViewerActivity.class, "S103");

		// While the request is held, refresh shows the stop icon, and a second click leaves the
		// widget updating rather than ending the fetch.
		server().hold("folder=B100");
		click(id, R.id.refresh);
		assertEquals(R.drawable.widget_stop_dark, image(id, R.id.refresh));
		click(id, R.id.refresh);
		assertTrue(WidgetDataCache.getInstance().getServerUpdating(id));
		server().release("folder=B100");
		refreshed(id);
		assertEquals(R.drawable.widget_refresh, image(id, R.id.refresh));
		assertEquals("Watch: the mayor's address", text(id, R.id.headline_title));

		// Play mode moves on with the main looper's clock: 16 s later the Schools story shows and
		// 8 s after that City council again. After pause, another 16 s leave the story unchanged.
		click(id, R.id.play);
		assertEquals(R.drawable.widget_pause, image(id, R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals("Schools to open late on Monday", text(id, R.id.headline_title));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals("City council approves new transit plan", text(id, R.id.headline_title));
		click(id, R.id.play);
		assertEquals(R.drawable.widget_play, image(id, R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals("City council approves new transit plan", text(id, R.id.headline_title));
	}

	@Test
	public void removingTheWidgetsClearsTheirState() throws Exception
	{
		launchApp(false).pause().stop();
		int id = addWidget("Technology");
		// Play mode is switched on so the test can check that removal clears it.
		click(id, R.id.play);
		// The home screen outlives the app's process.
		resetProcess();
		// The disabled broadcast reaches NewsWidgetLarge after the process state is gone, and the
		// app must stop UpdateService in response.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, NewsWidgetLarge.class)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// A second reset and a new context make WidgetDataCache be built anew, so the checks read
		// what lasted beyond the process's memory.
		resetProcess();
		Configuration.setApplicationContext(app);
		assertEquals("", WidgetDataCache.getInstance().getCategoryId(id));
		assertFalse(WidgetDataCache.getInstance().isPlayMode(id));
	}

	@Test
	public void categoryListKeepsFeedGroupsNewsFirstThenScores() throws Exception
	{
		// On an empty cache the adapter shows one loading row, and getItemPosition for an id not
		// listed gives 0.
		resetProcess();
		Configuration.setApplicationContext(app);
		WidgetConfigureAdapter adapter = new WidgetConfigureAdapter(app);
		assertEquals(Arrays.asList("Loading headlines…"), rows(adapter));
		assertEquals(0, adapter.getItemPosition("B9"));

		// Folders of these kinds, and the one with no feeds, are all expected to stay off the
		// list.
		String[] kinds = {"saved", "store", "nolimit", "teams", "football", "upgrade"};
		StringBuilder xml = new StringBuilder("<folders><bookmark id='B9' parent='G000' label='Racing' feeds='1' kind='scores'/>"
			+ "<bookmark id='G1' parent='G000' label='world' feeds='1'/><bookmark id='G2' parent='G1' label='Europe' feeds='1'/>"
			+ "<bookmark id='B0' parent='G000' label='Empty' feeds='0'/><bookmark id='B8' parent='G000' label='Local' feeds='1'/>");
		for (String kind : kinds)
			xml.append("<bookmark id='K" + kind + "' parent='G000' label='" + kind + "' feeds='1' kind='" + kind + "'/>");
		// Feeds the folder list straight to GroupDataCache, without the server.
		GroupDataCache.getInstance().readFolders(DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.append("</folders>").toString().getBytes())).getDocumentElement(), true, false);
		// The adapter rebuilds its rows when ItemsDataCache reports changes; the idle runs what
		// that notice posted.
		ItemsDataCache.getInstance().registerObserver(adapter);
		ItemsDataCache.getInstance().notifyPossibleChanges();
		shadowOf(Looper.getMainLooper()).idle();
		// Expected: a News heading, Local, world and its subfolder as world - Europe, then a
		// Scores heading with Racing at row 5.
		assertEquals(Arrays.asList("News", "Local", "world", "world - Europe", "Scores", "Racing"), rows(adapter));
		assertEquals(5, adapter.getItemPosition("B9"));

		// With the only score folder gone, the Scores heading goes too, and with no score rows the
		// News heading is dropped as well.
		GroupDataCache.getInstance().removeBookmark("B9");
		adapter.onChanged();
		assertEquals(Arrays.asList("Local", "world", "world - Europe"), rows(adapter));
	}
}
