/*
 * A SeekBar subclass whose two-argument constructor lets layout XML inflate it.
 */
package org.miririo.reeldroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VolumeSeekBar extends SeekBar {

    public VolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
}
