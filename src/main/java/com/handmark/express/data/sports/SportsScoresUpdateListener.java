package com.handmark.express.data.sports;

/**
 * Gets the scoreboard of every league, as raw text.
 */
public interface SportsScoresUpdateListener
{
	void onScoresUpdated(String scores);
}
