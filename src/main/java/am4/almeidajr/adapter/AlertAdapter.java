/*
 * Declares an empty public class with no fields or methods.
 */
package am4.almeidajr.adapter;

public class AlertAdapter {
}
