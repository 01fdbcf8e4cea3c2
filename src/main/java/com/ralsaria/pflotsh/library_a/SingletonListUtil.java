package com.ralsaria.pflotsh.library_a;

import java.util.List;

public abstract class SingletonListUtil {
	/**
	 * Throws on null, because toUnmodifiableList rejects null elements.
	 */
	public static List singletonList(Object element) {
		return(ImmutableListUtil.toUnmodifiableList(new Object[]{element}));
	}
}
