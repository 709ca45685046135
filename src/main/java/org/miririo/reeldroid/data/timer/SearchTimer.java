/*
 * Timer subtype that adds no fields or behaviour of its own.
 */
package org.miririo.reeldroid.data.timer;

public class SearchTimer extends Timer {

}
