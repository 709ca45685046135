/*
 * Displays one Record as a list row, either as a folder entry or as a single recording. After
 * inflation, onFinishInflate caches the child views. setRecordEntry then compares the record's
 * path with the current path position to decide which of two child groups is visible, and fills
 * that group's text fields. The two-argument overload stores the position, and later one-argument
 * calls reuse it.
 */
package org.miririo.reeldroid.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.record.Record;

public class RecordListView extends RelativeLayout
{

    private TextView m_recordId;
    private TextView m_channelName;
    private TextView m_shortStartTime;
    private TextView m_directoryName;
    private TextView m_directoryCount;
    private View m_recordView;
    private View m_directoryView;
    /**
     * Index into the record's path that this row represents; it stays 0 unless the two-argument
     * setRecordEntry sets it, and then it persists.
     */
    private int m_pathPosition = 0;

    public RecordListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // findViewById returns null when the inflated layout has no view with that id, so any of
        // these fields can stay null.
        if( m_recordId == null )
        {
            m_recordId = ( TextView ) findViewById( R.id.rectitle );
        }

        if( m_channelName == null )
        {
            m_channelName = ( TextView ) findViewById( R.id.channel_name );
        }

        if( m_shortStartTime == null )
        {
            m_shortStartTime = ( TextView ) findViewById( R.id.record_date );
        }

        if( m_recordView == null )
        {
            m_recordView = findViewById( R.id.record_entries );
        }

        if( m_directoryView == null )
        {
            m_directoryView = findViewById( R.id.record_dir );
        }

        if( m_directoryName == null )
        {
            m_directoryName = ( TextView ) findViewById( R.id.directory_name );
        }

        if( m_directoryCount == null )
        {
            m_directoryCount = ( TextView ) findViewById( R.id.directory_count );
        }
    }

    public void setRecordEntry(Record p_record)
    {
        //record is in a deeper path
        if( p_record.get_directory() && p_record.get_path().length > ( m_pathPosition + 1 ) )
        {
            // A directory record shows as a folder only while its path is longer than position +
            // 1. With path {"Movies","Action","Film"} at position 0, 3 > 1, so "Movies" is shown.
            // At position 2, 3 > 3 fails and the record itself is shown.
            if( m_directoryView != null
                    && m_directoryName != null )
            {
                String[] t_dir = p_record.get_path();
                m_directoryView.setVisibility( View.VISIBLE );
                m_recordView.setVisibility( View.GONE );
                m_directoryName.setText( t_dir[m_pathPosition] );

                if( m_directoryCount != null )
                {
                    // Rendered as new count over total count, so 2 and 5 give "2/5".
                    m_directoryCount.setText( Integer.toString( p_record.get_dir_othersNewCount() ) + "/" + Integer.toString( p_record.get_dir_othersCount() ) );
                }
            }
        }

        else
        {
            m_directoryView.setVisibility( View.GONE );
            m_recordView.setVisibility( View.VISIBLE );

            if( m_recordId != null )
            {
                // New records are drawn bold and all others in the sans-serif face.
                if( p_record.get_newFlag() )
                {
                    m_recordId.setText( p_record.get_title() );
                    m_recordId.setTypeface( Typeface.DEFAULT_BOLD );
                }

                else
                {
                    m_recordId.setText( p_record.get_title() );
                    m_recordId.setTypeface( Typeface.SANS_SERIF );
                }
            }

            if( m_channelName != null )
            {
                m_channelName.setText( p_record.get_channelName() );
            }

            if( m_shortStartTime != null )
            {
                // Only day, abbreviated month and year are shown; the month name follows the
                // default locale.
                SimpleDateFormat format = new SimpleDateFormat( "dd MMM yyyy" );
                m_shortStartTime.setText( format.format( p_record.get_date() ) );
            }
        }
    }

    public void setRecordEntry(Record p_record, int p_pathPosition)
    {
        m_pathPosition = p_pathPosition;
        setRecordEntry( p_record );
    }
}
