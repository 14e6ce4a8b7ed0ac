/*
 * An abstract class with no fields or methods, so it cannot be instantiated directly.
 */
package com.velladex.rummy;

public abstract class EmptyHolder {
}
