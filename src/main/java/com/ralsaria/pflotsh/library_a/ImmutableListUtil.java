package com.ralsaria.pflotsh.library_a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableListUtil {
	/**
	 * Copies the items, so later changes to the array do not affect the list; any null element
	 * throws NullPointerException.
	 */
	public static List toUnmodifiableList(Object[] items) {
		ArrayList mutable = new ArrayList(items.length);
		for(Object n : items) { Objects.requireNonNull(n); mutable.add(n); }
		return(Collections.unmodifiableList(mutable));
	}
}
