/*
 * Declares an empty public class with no fields or methods.
 */
package org.miririo.android;

public class ButtonListener {

}
