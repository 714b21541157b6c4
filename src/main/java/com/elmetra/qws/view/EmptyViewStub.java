/*
 * An empty class with no fields, methods or behavior of its own.
 */
package com.elmetra.qws.view;

public class EmptyViewStub {
}
