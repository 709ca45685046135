/*
 * Sends text commands to the address and port of a Device over TCP. sendCmd returns the whole
 * reply, sendPlainCmd streams the reply line by line to a handler, and sendCmdNoReturn writes the
 * command on a background thread without waiting. Each of these opens its own socket, writes the
 * command and then QUIT, and reads until the server closes the stream. sendCmdNoReturnSeq instead
 * reuses one command socket across calls. A CountDownTimer closes that socket two seconds after
 * its most recent use, and the object's lock guards the socket, its printer, the timer and the
 * timer's looper.
 */
package org.miririo.reeldroid.network;

import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.miririo.reeldroid.data.device.Device;

public class Svdrp {

	private SharedPreferences m_preferences;
	private SvdrpHandler m_svdrpParser;
	public static final String SVDRP_CMD_LSTE = "LSTE ";
	public static final String SVDRP_CMD_LSTT = "LSTT ";
	public static final String SVDRP_CMD_LSTEG = "LSTE :groups";
	public static final String SVDRP_CMD_LSTS = "PLUG EPGSEARCH LSTS ";
	public static final String SVDRP_CMD_LSTC = "LSTC ";
	public static final String SVDRP_CMD_CHAN = "CHAN ";
	public static final String SVDRP_CMD_VOLUME = "VOLU ";
	public static final String SVDRP_CMD_DISK_STAT = "STAT disk";
	private int m_port;
	/**
	 * m_cmdSocket and m_cmdOutPrinter are the reusable connection for sendCmdNoReturnSeq;
	 * closeCmdSocket resets both.
	 */
	private Socket m_cmdSocket;
	private PrintWriter m_cmdOutPrinter;
	private CountDownTimer m_refreshTimer;
	/**
	 * This is the looper of the thread whose timer is current; it is quit when that timer is
	 * replaced or fires.
	 */
	private Looper m_timerLooper;
	private InetAddress m_serverAddr = null;
	
	public interface SvdrpHandler {
		void startOfData();
		void readLine(String linePart);
		void endOfData();
		void onError(Exception ex);
	}
	
	/**
	 * A port of 0 is replaced by 2001 and written back to the device. A null device, a missing IP
	 * or an unresolvable host leaves m_serverAddr null.
	 */
	public Svdrp(Device device) {
		if (device!=null && device.get_ip_address()!=null) {
			if (device.get_port()==0) {
				device.set_port(2001);
			}
			m_port = device.get_port();
			if (device.get_inetAddress()==null) {
				try {
					m_serverAddr = InetAddress.getByName(device.get_ip_address());
				} catch (UnknownHostException e) { }
			} else {
				m_serverAddr = device.get_inetAddress();
			}
		}
	}

	public double get_lineCounter() {
		return m_lineCounter;
	}

	private double m_lineCounter = 0;
	
	/**
	 * Blocks the caller for up to 2000 ms to connect and up to 2000 ms per read. Any IOException,
	 * including a read timeout partway through the reply, returns null and discards the partial
	 * reply.
	 */
	public String sendCmd(String cmd) {
		String ret = null;
		try {
			Socket socket = new Socket();
			SocketAddress sa = new InetSocketAddress(m_serverAddr, m_port);
			socket.connect(sa, 2000);
			socket.setSoTimeout(2000);
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));

			// QUIT is queued right after the command, so the server closes the stream after its
			// reply and reading until null gets the whole of it.
			out.print(cmd + "\n" + "QUIT" + '\n');
			out.flush();
			StringBuffer sb = new StringBuffer();
			String s;
			while ((s = in.readLine()) != null) {
				sb.append(s + '\n');
			}

			out.close();
			in.close();
			socket.close();
			ret = sb.toString();
		} catch (IOException e) {
			
		}
		return ret;
	}

	/**
	 * Every outcome ends with exactly one endOfData. On failure, onError comes first and the lines
	 * already passed to readLine are not withdrawn.
	 */
	public void sendPlainCmd(String cmd, SvdrpHandler sh) {
		m_svdrpParser = sh;
		m_lineCounter =  0;
		try {
			Socket socket = new Socket();
			SocketAddress sa = new InetSocketAddress(m_serverAddr, m_port);
			// Timeouts here are 5000 ms, longer than sendCmd's, for replies that may run to many
			// lines.
			socket.connect(sa, 5000);
			socket.setSoTimeout(5000);
			PrintWriter out = new PrintWriter(new BufferedWriter(	new OutputStreamWriter(
					socket.getOutputStream())), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(	socket.getInputStream()));
			out.print(cmd + "\n" + "QUIT" + '\n');
			out.flush();
			
			sh.startOfData();
			String s;
			while ((s=in.readLine())!=null) {
				sh.readLine(s);
			}
			out.print("QUIT\n");
			out.flush();
			out.close();
			in.close();
			socket.close();
		} catch (Exception e) {
			sh.onError(e);
			sh.endOfData();
			return;
		}

		sh.endOfData();
	}

	/**
	 * Does nothing when no address was resolved. Errors are ignored, so the caller cannot tell
	 * whether the command arrived.
	 */
	public void sendCmdNoReturn(final String cmd) {
		if (m_serverAddr!=null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Socket socket = new Socket(m_serverAddr, m_port);
						PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
								socket.getOutputStream())), true);
						out.print(cmd + '\n');
						out.flush();
						out.print("QUIT\n");
						out.flush();
						out.close();
						socket.close();	
					} catch (IOException e) {}
				}
			}).start();
		}
	}

	/**
	 * Keeps one command socket open across rapid calls; each call starts a Looper thread so the
	 * CountDownTimer has a looper to post onFinish to. That loop quits when a later call replaces
	 * the timer or when the timer closes the socket. The calls share the socket one at a time.
	 */
	public void sendCmdNoReturnSeq(final String cmd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				boolean open;
				// The same lock guards closeCmdSocket, so a command cannot be written while the
				// timer is closing the socket.
				synchronized (Svdrp.this) {
					open = openCmdSocket();
					if (open) {
						m_cmdOutPrinter.print(cmd+'\n');
						m_cmdOutPrinter.flush();
					}
				}
				// The thread loops only when it has a timer to service. After a failed open it
				// ends at once.
				if (open)
					Looper.loop();
			}
		}).start();
	} 

	public void refreshDeviceInfo(final Device device) {
	
	} 

	/**
	 * Example: a reply "250 Audio volume is 64\n221 closing\n" yields "64". If nothing matches,
	 * the whole reply is returned.
	 */
	public String getVolume() {
		String ret = sendCmd(Svdrp.SVDRP_CMD_VOLUME);
		if (ret!=null) {
			Pattern p = Pattern.compile("250 Audio volume is (\\d+)");
			Matcher m = p.matcher(ret);
			while (m.find()) { 
				ret = m.group(1);
			}
			return (ret);
		} else {
			return null;
		}
	}

	/**
	 * Callers must hold the object's lock and run on a thread with a prepared Looper, because
	 * startSocketTimer binds the timer to that thread's looper.
	 */
	private boolean openCmdSocket() {
		boolean result = true;
		// closeCmdSocket sets m_cmdSocket to null, so a socket that has been closed is never
		// reused here.
		if (m_cmdSocket!=null && m_cmdSocket.isConnected()) {
			startSocketTimer();
		} else {
			m_cmdSocket = new Socket();
			SocketAddress sa = new InetSocketAddress(m_serverAddr, m_port);
			try {
				// On failure, m_cmdSocket stays an unconnected socket, so the next call tries to
				// connect again; no timer is started.
				m_cmdSocket.connect(sa, 1000);
				m_cmdOutPrinter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(m_cmdSocket.getOutputStream())), true);
			} catch (IOException e) {
				result = false;
				return result;
			}
			startSocketTimer();
		}	
		return result;
	}
	private synchronized void closeCmdSocket() {
		// Each step has its own try, so the socket is still closed and cleared even when writing
		// QUIT fails or the printer is null.
		try{m_cmdOutPrinter.print("QUIT\n"); m_cmdOutPrinter.close();} catch(Exception x) {}; 
		try{m_cmdSocket.close(); m_cmdSocket = null; } catch(Exception x){};
		m_refreshTimer = null;
		// Runs on the timer's thread, whose loop has nothing left to do.
		m_timerLooper = null;
		Looper.myLooper().quit();
	}

	public void startSocketTimer() {
		// Cancelling the pending timer means the two seconds are counted from the latest command
		// rather than the first.
		if (m_refreshTimer != null) m_refreshTimer.cancel();
		// The thread that ran the replaced timer has nothing left to do either.
		if (m_timerLooper != null) m_timerLooper.quit();
		m_timerLooper = Looper.myLooper();
		m_refreshTimer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				closeCmdSocket();
			}
		}.start();
	}

	/**
	 * Closes any command socket still open when the object is collected. A null socket's exception
	 * is ignored.
	 */
	protected void finalize() throws Throwable {
		try {
			m_cmdSocket.close();
			m_cmdSocket = null;
		} catch (Exception x){};
		super.finalize();
	}
}
