package com.ralsaria.pflotsh.library_a;

import java.util.List;

public abstract class SingletonImmutableListUtil {
	/**
	 * Same behavior as SingletonListUtil.singletonList: an unmodifiable one-element list, null
	 * rejected.
	 */
	public static List singletonImmutableList(Object element) {
		return(ImmutableListUtil.toUnmodifiableList(new Object[]{element}));
	}
}
