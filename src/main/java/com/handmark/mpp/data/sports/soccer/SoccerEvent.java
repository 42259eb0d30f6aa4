package com.handmark.mpp.data.sports.soccer;

import com.handmark.mpp.data.sports.ScoreEvent;

/**
 * A soccer game of a score feed: the two teams' goals and the minute or "FT".
 */
public class SoccerEvent extends ScoreEvent
{
	/**
	 * Registered for items with the custom attribute "soccer".
	 */
	public static class Parser extends ScoreEvent.Parser
	{
		@Override
		protected ScoreEvent createEvent()
		{
			return new SoccerEvent();
		}
	}
}
