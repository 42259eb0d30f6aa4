package com.handmark.express.movies;

import java.util.Comparator;

/**
 * Movies by release date, the newest first.
 * Items of other types compare equal, so a sort leaves them where they are.
 */
public class ReleaseComparator implements Comparator<Object>
{
	public int compare(Object lhs, Object rhs)
	{
		if (lhs instanceof ShowbizMovie && rhs instanceof ShowbizMovie)
			return Long.compare(((ShowbizMovie) rhs).getReleaseTimestamp(), ((ShowbizMovie) lhs).getReleaseTimestamp());
		return 0;
	}
}
