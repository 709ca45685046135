/*
 * Takes server reply lines through the handler callbacks but ignores each one and keeps no data.
 */
package org.miririo.reeldroid.data.timer;

import org.miririo.reeldroid.network.Svdrp;

public class SearchTimerData implements Svdrp.SvdrpHandler {

	@Override
	public void readLine(String line) {

	}

	@Override
	public void startOfData() {

	}

	@Override
	public void endOfData() {

	}

	@Override
	public void onError(Exception e) {

	}

}
