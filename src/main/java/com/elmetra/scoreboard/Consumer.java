/*
 * A callback that takes one value of a given type and returns nothing.
 */
package com.elmetra.scoreboard;

public interface Consumer<T> {
	void accept(T t);
}
