/*
 * Sends text commands to a server over TCP and returns or streams its reply. The address and port
 * are static, so every instance shares whatever the most recent constructor set. The port comes
 * either from a constructor argument or from the "port" preference, and the host either from an
 * argument or from DeviceManager.getActiveDeviceIP(). Each command opens its own socket, writes
 * the command followed by QUIT, and reads until the server closes the stream. sendCmd waits for a
 * worker thread, sendCmdNoReturn does not wait, and sendPlainCmd and sendPlainCmd2 block the
 * caller's thread.
 */
package org.miririo.reeldroid.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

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

public class OldSvdrp {

	private SharedPreferences m_preferences;
	private SvdrpHandler m_svdrpParser;
	private String returnValue;
	public static final String SVDRP_CMD_LSTE = "LSTE :groups";
	public static final String SVDRP_CMD_LSTC = "LSTC ";
	static int s_port;
	static InetAddress s_serverAddr = null;
	private String m_inetAddr;

	public interface SvdrpHandler {
		void startOfData();
		void readLine(String linePart);
		void endOfData();
	}

	/**
	 * Rethrows when the host cannot be resolved; in that case neither static field is changed.
	 */
	public OldSvdrp(String iaddr, int portNum) throws UnknownHostException {
		try {
			s_serverAddr = InetAddress.getByName(iaddr);
			this.m_inetAddr = iaddr;
			s_port = portNum;
		} catch (UnknownHostException e) {
			throw e;
		}
	}
	
	/**
	 * The handler given here is the one sendPlainCmd2 reports to.
	 */
	public OldSvdrp(Context context, SvdrpHandler svdrpHandler) throws UnknownHostException {
		m_svdrpParser = svdrpHandler;
		init(context);
	}
	
	public OldSvdrp(Context context) throws UnknownHostException {
		init(context);
	}
	
	/**
	 * Both constructors that take a Context call this, so it overwrites the shared address and
	 * port for all instances.
	 */
	private void init(Context context) throws UnknownHostException {
		m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// A non-numeric "port" preference falls back to 2001.
			s_port = Integer.parseInt(m_preferences.getString("port", "2001"));
		} catch (NumberFormatException n) {
			s_port = 2001;
		}

		try {
			s_serverAddr = InetAddress.getByName(DeviceManager.getActiveDeviceIP());
			if (s_serverAddr==null) Log.e("SVDRP", "Missing server config!");
		} catch (UnknownHostException u) {
			Log.e("SVDRP", u.toString());
			throw u;
		}
	}

	/**
	 * The reply is read on a background thread, and this waits for that thread to end, so the
	 * value returned is this command's reply, or null when it failed.
	 */
	private String sendCmd(final String cmd) throws IOException {
		// Cleared first so that a failed connection returns null rather than an earlier reply.
		returnValue = null;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = new Socket();
					SocketAddress sa = new InetSocketAddress(s_serverAddr, s_port);
					// The connect timeout is 1000 ms, but no read timeout is set, so the read loop
					// and the caller's join last until the server closes the stream.
					socket.connect(sa, 1000);
					PrintWriter out = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(socket.getOutputStream())), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(
							socket.getInputStream()));

					// Commands end with a bare '\n' and not the platform line separator. QUIT
					// follows, so the server closes the stream after its reply and reading until
					// null gets the whole of it.
					out.print(cmd + '\n' + "QUIT" + '\n');
					out.flush();
					StringBuffer sb = new StringBuffer();
					String s;
					while ((s = in.readLine()) != null) {
						sb.append(s + '\n');
					}

					out.close();
					in.close();
					socket.close();
					returnValue = sb.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		// join makes the writer thread's value visible here.
		try {
			// If the wait is interrupted, this returns at once with returnValue as it stands,
			// which is null unless the thread has already finished.
			thread.join();
		} catch (InterruptedException e) {
		}
		return returnValue;
	}

	/**
	 * Returns as soon as the thread starts, so a caller never learns whether the command was
	 * delivered; failures are only printed.
	 */
	private void sendCmdNoReturn(final String cmd) throws IOException {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket socket = new Socket();
					SocketAddress sa = new InetSocketAddress(s_serverAddr, s_port);
					socket.connect(sa, 1000);
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
							socket.getOutputStream())), true);
					
					out.print(cmd + '\n');
					out.flush();
					out.print("QUIT\n");
					out.flush();
					out.close();
					socket.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread and sets no timeouts; on an IOException it prints the trace and
	 * returns null.
	 */
	public String sendPlainCmd(String cmd) throws IOException {
		String ret = null;
		try {
			Socket socket = new Socket(s_serverAddr, s_port);
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream())), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));

			out.print(cmd + '\n' + "QUIT" + '\n');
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
			e.printStackTrace();
		}
		return ret;
	}
	 /**
	  * The handler gets startOfData, one readLine per line, then endOfData once, also on an
	  * IOException.
	  */
	 public void sendPlainCmd2(String cmd) throws IOException {
		 try {
			 Socket socket = new Socket(s_serverAddr, s_port);
			 PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					 socket.getOutputStream())), true);
			 BufferedReader in = new BufferedReader(new InputStreamReader(
					 socket.getInputStream()));
			 
			 out.print(cmd + '\n' + "QUIT" + '\n');
			 out.flush();
			 // startOfData is called only after the command is written, so a failed connect
			 // produces endOfData without startOfData.
			 m_svdrpParser.startOfData();
			 String s;
			 while ((s = in.readLine()) != null) {
				 m_svdrpParser.readLine(s);
			 }
			 
			 out.close();
			 in.close();
			 socket.close();

		 } catch (IOException e) {
			 // Returning here keeps endOfData from being called a second time below.
			 m_svdrpParser.endOfData();
			 return;
		 }
		 m_svdrpParser.endOfData();
		}
	 
	/**
	 * Sends HITK with the argument appended, does not wait for a reply, and always returns null.
	 */
	public String HitKey(String cmd) throws IOException {
		this.sendCmdNoReturn("HITK " + cmd);
		return null;
	}

	public String Volume(int progress) throws IOException {
		return (sendCmd("VOLU " + progress));
	}

	/**
	 * For a reply containing "250 Audio volume is 128", this returns "128". If several lines
	 * match, the last one wins; if none match, the whole reply is returned unchanged.
	 */
	public String getVolume() throws IOException {
		String ret = sendPlainCmd("VOLU ");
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
	 * Sends CHAN with no argument and returns the raw reply.
	 */
	public String chnum() throws IOException {
		return (sendCmd("CHAN"));
	}

	public String chnum(String cmd) throws IOException {
		return (sendCmd("CHAN " + cmd));
	}

	protected void finalize() throws Throwable {
	}

}
