package com.handmark.mpp.data.sports.baseball;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsFactory;

/**
 * A baseball team's pitcher, whose stats are pitching stats.
 */
public class BaseballPitcher extends Player
{
	public BaseballPitcher()
	{
		super(SportsFactory.BASEBALL);
	}
}
