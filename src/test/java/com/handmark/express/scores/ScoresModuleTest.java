/*
 * Checks the scores module on the main screen: the strip page backed by ModuleAdapter, the texts
 * of its four game items, and the detail panel opened by tapping one. text flattens a view tree
 * into "|"-terminated strings, so rows can be compared as regular expressions or exact strings.
 * Team names are filled in after the scores. The tests that check names wait for them before
 * asserting.
 */
package com.handmark.express.scores;

import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.widget.ContentViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scores module as the main screen's module strip shows it, over the stand-in proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresModuleTest
{
	/** The strip's page of the scores module, or null. */
	private static ContentViewGroup scores(Activity activity)
	{
		// Finds the page by its adapter type rather than assuming a position in the strip.
		ViewAnimator strip = (ViewAnimator)activity.findViewById(R.id.module_bar);
		for (int i = 0; i < strip.getChildCount(); i++)
		{
			ContentViewGroup page = (ContentViewGroup)strip.getChildAt(i);
			if (page.getAdapter() instanceof ModuleAdapter)
				return page;
		}
		return null;
	}

	/** Every text a view shows, each followed by "|". */
	private static String text(View view)
	{
		// A TextView's text is taken even when hidden. Only a group that is not visible is
		// skipped, and then all of its children's text is dropped.
		if (view instanceof TextView)
			return ((TextView)view).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				sb.append(text(((ViewGroup)view).getChildAt(i)));
		return sb.toString();
	}

	/** The main screen, once the strip shows the scores. */
	private static Activity mainWithScores() throws Exception
	{
		final Activity main = launchApp().get();
		// scores returns null until the strip has the page, so the null check must come before the
		// child count.
		waitFor(() -> scores(main) != null && scores(main).getChildCount() == 4);
		return main;
	}

	@Test
	public void theStripShowsOneItemPerGameWithItsScoreAndStatus() throws Exception
	{
		Activity main = mainWithScores();
		ContentViewGroup page = scores(main);
		// The ".*" parts skip the team names, which may not have arrived yet.
		assertTrue(text(page.getChildAt(0)).matches("MLB\\|.*\\|3\\|.*\\|5\\|Final\\|"));
		assertTrue(text(page.getChildAt(1)).matches("NBA\\|.*\\|78\\|.*\\|81\\|Q3 4:12\\|"));
		assertTrue(text(page.getChildAt(2)).startsWith("NCAAF|"));
		assertTrue(text(page.getChildAt(3)).matches("NHL\\|.*\\|2\\|.*\\|4\\|3rd 12:40\\|"));
	}

	@Test
	public void teamsAreNamedFromTheirSportsTeamList() throws Exception
	{
		final Activity main = mainWithScores();
		waitFor(() -> text(scores(main).getChildAt(1)).contains("Boston Celtics"));
		assertEquals("MLB|Boston Red Sox|3|New York Yankees|5|Final|", text(scores(main).getChildAt(0)));
		assertEquals("NHL|New York Rangers|2|Carolina Hurricanes|4|3rd 12:40|", text(scores(main).getChildAt(3)));
	}

	@Test
	public void tappingAGameInTheDetailShowsItsTeamsPlayersAndPenalties() throws Exception
	{
		final Activity main = mainWithScores();
		waitFor(() -> text(scores(main).getChildAt(0)).contains("Boston Red Sox"));
		scores(main).getChildAt(0).performClick();
		ViewGroup detail = (ViewGroup)main.findViewById(R.id.module_detail);
		assertEquals(View.VISIBLE, detail.getVisibility());
		final ViewGroup games = (ViewGroup)detail.findViewById(R.id.scores_games);
		// The games list starts with four rows. After the first row is expanded, the last game is
		// reached at index 4.
		assertEquals(4, games.getChildCount());

		games.getChildAt(0).performClick();
		waitFor(() -> text(games).contains("Sam Keller"));
		String baseball = text(games);
		assertTrue(baseball.contains("|Boston Red Sox|R 3  H 8  E 1  LOB 6|Tom Baker  AB 4  R 1  H 2  RBI 2  BB 0  SO 1  AVG .281\n"));
		assertTrue(baseball.contains("Sam Keller  IP 6.0  H 7  R 4  ER 4  BB 2  SO 5  ERA 3.85|"));
		assertTrue(baseball.contains("|New York Yankees|R 5  H 9  E 0  LOB 7|"));

		games.getChildAt(4).performClick();
		waitFor(() -> text(games).contains("Pete Mason"));
		String hockey = text(games);
		// Opening the hockey game removes the baseball details, so the baseball pitcher's name
		// must be gone from the text.
		assertFalse(hockey.contains("Sam Keller"));
		assertTrue(hockey.contains("|Carolina Hurricanes|G 4  SOG 35  PIM 6  PPG 1  FO% 52.5|"
			+ "Period 2 14:30, Erik Lind: Roughing (Minor)\nErik Lind  G 2\nNoah Grant  G 1\nAdam Shaw  G 1\nPete Mason  SV 26|"));
	}
}
