package com.handmark.express.movies;

import java.util.Comparator;

/**
 * Box office entries by their weekend rank.
 * Items of other types compare equal, so a sort leaves them where they are.
 */
public class RankComparator implements Comparator<Object>
{
	public int compare(Object lhs, Object rhs)
	{
		if (lhs instanceof BoxOfficeItem && rhs instanceof BoxOfficeItem)
			return ((BoxOfficeItem) lhs).Rank - ((BoxOfficeItem) rhs).Rank;
		return 0;
	}
}
