package com.handmark.express.movies;

import java.util.Comparator;

/**
 * Theaters by name.
 * Items of other types compare equal, so a sort leaves them where they are.
 */
public class TheaterComparator implements Comparator<Object>
{
	public int compare(Object lhs, Object rhs)
	{
		if (lhs instanceof MovieTheater && rhs instanceof MovieTheater)
			return ((MovieTheater) lhs).Name.compareTo(((MovieTheater) rhs).Name);
		return 0;
	}
}
