package com.handmark.express.data.sports;

/**
 * Gets a game's details, the raw text that the sport's GameDetailsParser reads.
 */
public interface SportsGameListener
{
	void onDetailsAvailable(int sportCode, String details);
}
