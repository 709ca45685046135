/*
 * Shows one Timer as a list row. onFinishInflate caches the title, channel and date text views
 * once the layout is inflated. setTimerEntry keeps the timer and copies its title, channel name
 * and formatted date into whichever of those views were found.
 */
package org.miririo.reeldroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.timer.Timer;

public class TimerListView extends RelativeLayout
{

    private TextView m_title;
    private TextView m_channelName;
    private TextView m_startDate;
    private TextView m_StartTime;
    /**
     * Holds the timer from the most recent setTimerEntry call.
     */
    private Timer m_timer;

    public TimerListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Children are looked up once after inflation; an id missing from the layout leaves its
        // field null, and setTimerEntry skips null fields.
        if( m_title == null )
        {
            m_title = ( TextView ) findViewById( R.id.title );
        }

        if( m_channelName == null )
        {
            m_channelName = ( TextView ) findViewById( R.id.channel_name );
        }

        if( m_startDate == null )
        {
            m_startDate = ( TextView ) findViewById( R.id.date );
        }
    }

    public void setTimerEntry(Timer timer)
    {
        m_timer = timer;

        if( m_title != null )
        {
            m_title.setText( m_timer.get_title() );
        }

        if( m_channelName != null )
        {
            m_channelName.setText( m_timer.get_channelName() );
        }

        if( m_StartTime != null
                && m_timer.get_startTime() != null )
        {
            m_StartTime.setText( m_timer.get_startTime() );
        }

        if( m_startDate != null
                && timer.get_date() != null )
        {
            // Formats as day, abbreviated month, year and 24-hour hour:minute, with month names in
            // the default locale.
            SimpleDateFormat format = new SimpleDateFormat( "dd MMM yyyy HH:mm" );

            try
            {
                m_startDate.setText( format.format( timer.get_date() ) );
            }
            catch (Exception e)
            {}
        }

    }
}
