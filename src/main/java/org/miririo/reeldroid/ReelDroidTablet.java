/*
 * Builds a two-pane tablet screen: a device pane and a record pane are each inflated from their
 * own layout and handed to a controller (MainDeviceView, MainRecordView) that fills and drives it.
 * The two panes are then placed side by side in a horizontal LinearLayout. Context-menu choices
 * come back through this activity and are passed to whichever controller owns the long-pressed
 * row.
 */
package org.miririo.reeldroid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.views.DeviceListView;
import org.miririo.reeldroid.views.MainDeviceView;
import org.miririo.reeldroid.views.MainRecordView;
import org.miririo.reeldroid.views.RecordListView;

public class ReelDroidTablet extends Activity {

    private LayoutInflater m_inflater;
    private Vibrator m_vib;

    private View m_deviceListViewGroup;
    private View m_recordListViewGroup;

    private MainDeviceView m_mainDeviceView;
    private MainRecordView m_mainRecordView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One Vibrator is fetched here and passed to both pane controllers.
        m_vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        m_inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Both groups are inflated with no parent, so layout params from the XML root are not
        // applied; each gets an equal share of the width when the views are added.
        m_deviceListViewGroup = m_inflater.inflate(R.layout.main_device_view, null, false);
        m_recordListViewGroup = m_inflater.inflate(R.layout.main_record_view, null, false);

        // The device-selected callback has an empty body, so picking a device in this pane
        // triggers nothing in the activity itself.
        m_mainDeviceView = new MainDeviceView(this, m_deviceListViewGroup, new MainDeviceView.DeviceSelectedListener() {
            @Override
            public void onDeviceSelected(Device device) {
            }
        }, m_inflater, m_vib);

        m_mainRecordView = new MainRecordView(this, m_recordListViewGroup, m_vib);


        // A width of 0 with weight 1 on both panes splits the width evenly; on a 1280-pixel-wide
        // screen each pane gets 640.
        ll.addView(m_deviceListViewGroup, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ll.addView(m_recordListViewGroup, 1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        setContentView(ll);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The panes are told apart by the class of the long-pressed row, as in ReelDroid.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // A row matching neither class reaches only the superclass. The cast above requires the
        // menu to come from an AdapterView, otherwise it throws ClassCastException.
        if (DeviceListView.class.isInstance(info.targetView)) {
            m_mainDeviceView.onContextItemSelected(item, item.getItemId());
        } else if (RecordListView.class.isInstance(info.targetView)) {
            m_mainRecordView.onContextItemSelected(item, item.getItemId());
        }
        // After dispatching to a pane, the superclass result is still what gets returned.
        return super.onContextItemSelected(item);
    }
}
