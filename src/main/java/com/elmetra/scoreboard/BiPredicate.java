/*
 * A test that takes two values of given types and answers true or false.
 */
package com.elmetra.scoreboard;

public interface BiPredicate<T, U> {
	boolean test(T t, U u);
}
