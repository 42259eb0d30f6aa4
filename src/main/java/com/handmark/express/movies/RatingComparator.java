package com.handmark.express.movies;

import java.util.Comparator;

/**
 * Movies by stars, the best first.
 * Items of other types compare equal, so a sort leaves them where they are.
 */
public class RatingComparator implements Comparator<Object>
{
	public int compare(Object lhs, Object rhs)
	{
		if (lhs instanceof ShowbizMovie && rhs instanceof ShowbizMovie)
			return Float.compare(((ShowbizMovie) rhs).getStars(), ((ShowbizMovie) lhs).getStars());
		return 0;
	}
}
