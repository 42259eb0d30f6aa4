package com.handmark.express.movies;

import java.util.Comparator;

/**
 * Box office entries by cumulative gross, the highest first.
 * Items of other types compare equal, so a sort leaves them where they are.
 */
public class GrossComparator implements Comparator<Object>
{
	public int compare(Object lhs, Object rhs)
	{
		if (lhs instanceof BoxOfficeItem && rhs instanceof BoxOfficeItem)
			return Double.compare(((BoxOfficeItem) rhs).getCumulativeValue(), ((BoxOfficeItem) lhs).getCumulativeValue());
		return 0;
	}
}
