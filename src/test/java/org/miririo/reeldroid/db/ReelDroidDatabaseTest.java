/*
 * Replaces the app's database file with an empty one marked as schema version 3, then writes an
 * event through EventDatabase; the insert can only succeed if opening the old file created the
 * events table.
 */
package org.miririo.reeldroid.db;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.miririo.reeldroid.event.Event;
import org.miririo.reeldroid.event.EventDatabase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The schema of an install made by an older version. */
@RunWith(RobolectricTestRunner.class)
public class ReelDroidDatabaseTest {

	@Test
	public void anUpgradeFromVersionThreeAddsTheEventsTable() {
		Context app = RuntimeEnvironment.getApplication();
		app.deleteDatabase("reeldroid.db"); // the one the application made at start
		SQLiteDatabase old = app.openOrCreateDatabase("reeldroid.db", Context.MODE_PRIVATE, null);
		// Version 3 with no tables makes the next open through the app's helper an upgrade from 3
		// rather than a fresh create.
		old.setVersion(3);
		old.close();
		Event event = new Event();
		event.set_eventType(Event.EVENT_TYPE_TIMESTAMP);
		event.set_eventName("EVENT_NAME_RECORD_IMPORT");
		event.set_eventTime(new Date());
		// A positive row id means the insert went through, so the events table exists after the
		// upgrade.
		assertTrue(new EventDatabase(app).insertEvent(event) > 0);
	}
}
