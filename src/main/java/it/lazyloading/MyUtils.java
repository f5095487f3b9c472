/*
 * Declares an empty public class with no fields or methods.
 */
package it.lazyloading;

public class MyUtils {
}
