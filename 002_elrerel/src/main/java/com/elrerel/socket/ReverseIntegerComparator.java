package com.elrerel.socket;

import java.util.Comparator;

/**
 * Orders integers from largest to smallest.
 */
final class ReverseIntegerComparator implements Comparator {
	public int compareValues(Integer left, Integer right) {
		return right.compareTo(left);
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareValues((Integer) object1, (Integer) object2);
	}
}
