package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.sports.ScoreEvent;

/**
 * A football game of a score feed: the two teams' points and the quarter or "Final".
 */
public class FootballEvent extends ScoreEvent
{
	/**
	 * Registered for items with the custom attribute "football".
	 */
	public static class Parser extends ScoreEvent.Parser
	{
		@Override
		protected ScoreEvent createEvent()
		{
			return new FootballEvent();
		}
	}
}
