package com.handmark.express.movies;

import java.util.Comparator;

/**
 * Movies by title.
 * Items of other types compare equal, so a sort leaves them where they are.
 */
public class TitleComparator implements Comparator<Object>
{
	public int compare(Object lhs, Object rhs)
	{
		if (lhs instanceof ShowbizMovie && rhs instanceof ShowbizMovie)
			return ((ShowbizMovie) lhs).Name.compareTo(((ShowbizMovie) rhs).Name);
		return 0;
	}
}
