/*
 * Orders Integers from largest to smallest, reversing their natural comparison.
 */
package com.elrerel.socket;

import java.util.Comparator;

final class ReverseIntegerComparator implements Comparator<Integer> {
	@Override
	public int compare(Integer left, Integer right) {
		return right.compareTo(left);
	}
}
