package com.solletia.nscreen.mobile.navi.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Thread-safe double-ended queue that holds at most the given number of entries.
 */
public class Deque<E> extends LinkedBlockingDeque<E> {
	public Deque(int capacity) {
		super(capacity);
	}
}
