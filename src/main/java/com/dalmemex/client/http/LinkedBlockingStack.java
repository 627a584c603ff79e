package com.dalmemex.client.http;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Unbounded task queue for the loaders' executors: with MediaLoader.LIFO (0) the newest task is
 * taken first, with any other method the oldest.
 */
public class LinkedBlockingStack<E> extends LinkedBlockingDeque<E> {
	private final boolean lifo;

	public LinkedBlockingStack(int method) {
		this.lifo = method == MediaLoader.LIFO;
	}

	@Override
	public boolean offer(E e) {
		return lifo ? offerFirst(e) : offerLast(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		return lifo ? offerFirst(e, timeout, unit) : offerLast(e, timeout, unit);
	}

	@Override
	public void put(E e) throws InterruptedException {
		if (lifo) {
			putFirst(e);
		} else {
			putLast(e);
		}
	}

	@Override
	public boolean add(E e) {
		if (lifo) {
			addFirst(e);
		} else {
			addLast(e);
		}
		return true;
	}
}
