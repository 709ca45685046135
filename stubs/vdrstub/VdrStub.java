/*
 * VdrStub: a stand-in for a VDR (Linux video disk recorder) that speaks VDR 1.7's SVDRP, for
 * running and testing ReelDroid without a real recorder. It is not part of the app.
 *
 * It serves only the commands the app sends, on 127.0.0.1, each connection in its own thread,
 * with real state loaded from the files beside it (channels.conf, epg.data and timers.conf in
 * VDR's own formats, recordings in this stand-in's own) and changed by the commands.
 *
 * Run alone: java stubs/vdrstub/VdrStub.java [port]   (from the project root; port 2001 by default)
 */
package vdrstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VdrStub {
	public static final String NAME = "vdrstub";
	private static final Path DATA = Paths.get("stubs", "vdrstub");

	/** One channels.conf entry, or a group separator (number 0, name after the colon). */
	static class Channel {
		int number;
		String line;
		String id;
		String name;
		List<Event> events = new ArrayList<>();
	}

	static class Event {
		long start, duration;
		List<String> lines = new ArrayList<>(); // E, T, S, D as in epg.data
	}

	static class Recording {
		String date, name;
		boolean isNew;
		List<String> info = new ArrayList<>(); // C, E, T, S, D as in a recording's info file
	}

	private final List<Channel> m_entries = new ArrayList<>(); // channels and group separators
	private final List<Recording> m_recordings = new ArrayList<>();
	private final List<String> m_timers = new ArrayList<>();
	private final List<String> m_commands = Collections.synchronizedList(new ArrayList<>());
	private int m_current = 1;
	private int m_volume = 128;
	private int m_volumeBeforeMute = -1;
	private ServerSocket m_server;

	public VdrStub() throws IOException {
		loadChannels();
		loadEpg();
		loadRecordings();
		for (String line : Files.readAllLines(DATA.resolve("timers.conf"), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				m_timers.add(line);
	}

	public static void main(String[] args) throws IOException {
		VdrStub stub = new VdrStub();
		stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 2001);
		System.out.println("VDR stand-in on 127.0.0.1:" + stub.getPort());
	}

	/** Listens on 127.0.0.1 (port 0: any free one) and serves in the background. */
	public void start(int port) throws IOException {
		m_server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!m_server.isClosed()) {
				try {
					Socket s = m_server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
				}
			}
		});
		t.start();
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	public void stop() throws IOException {
		m_server.close();
	}

	/** Every command received so far, in order. */
	public List<String> getCommands() {
		synchronized (m_commands) {
			return new ArrayList<>(m_commands);
		}
	}

	public synchronized List<String> getTimers() {
		return new ArrayList<>(m_timers);
	}

	public synchronized int getVolume() {
		return m_volume;
	}

	public synchronized int getCurrentChannel() {
		return m_current;
	}

	private void serve(Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
						StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),
						StandardCharsets.UTF_8))) {
			out.print("220 " + NAME + " SVDRP VideoDiskRecorder 1.7.27; "
					+ new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy").format(new Date()) + "; UTF-8\r\n");
			out.flush();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				System.out.println("SVDRP: " + line);
				m_commands.add(line);
				String[] w = line.split("\\s+", 2);
				String cmd = w[0].toUpperCase();
				String arg = w.length > 1 ? w[1].trim() : "";
				if (cmd.equals("QUIT")) {
					out.print("221 " + NAME + " closing connection\r\n");
					break;
				}
				for (String reply : handle(cmd, arg))
					out.print(reply + "\r\n");
				out.flush();
			}
			out.flush();
		} catch (IOException e) {
		}
	}

	/** Answers one command as the server does, without a connection. */
	public synchronized List<String> handle(String cmd, String arg) {
		List<String> r = new ArrayList<>();
		switch (cmd) {
		// STAT gives a fixed disk figure here; VDR reports the real space of its video disks.
		case "STAT":
			r.add("250 476940MB 238470MB 50%");
			break;
		// Only a number is accepted here; VDR's VOLU also takes +, - and mute, which this stub
		// answers with 501.
		case "VOLU":
			if (!arg.isEmpty()) {
				try {
					m_volume = Math.max(0, Math.min(255, Integer.parseInt(arg)));
				} catch (NumberFormatException e) {
					r.add("501 Unknown option: \"" + arg + "\"");
					break;
				}
			}
			r.add(m_volume == 0 ? "250 Audio is mute" : "250 Audio volume is " + m_volume);
			break;
		// Only a channel number selects a channel here; VDR also takes +, -, a channel ID or a
		// channel name, which this stub answers with 550.
		case "CHAN":
			if (!arg.isEmpty()) {
				Channel c = channel(arg);
				if (c == null) {
					r.add("550 Unable to find channel \"" + arg + "\"");
					break;
				}
				m_current = c.number;
			}
			r.add("250 " + m_current + " " + channel(String.valueOf(m_current)).name);
			break;
		// Any key, even an unknown or empty one, is accepted here and only the volume and mute
		// keys change state; VDR answers an unknown key name with an error and lists the valid
		// keys when none is given.
		case "HITK":
			hitKey(arg);
			r.add("250 Key \"" + arg + "\" accepted");
			break;
		case "LSTC":
			boolean groups = arg.equals(":groups");
			List<Channel> shown = new ArrayList<>();
			for (Channel c : m_entries)
				if (groups || c.number > 0)
					shown.add(c);
			for (int i = 0; i < shown.size(); i++)
				r.add("250" + (i < shown.size() - 1 ? "-" : " ") + shown.get(i).number + " "
						+ shown.get(i).line);
			break;
		// Only "now" and "next" are understood here; VDR's LSTE also takes "at" with a time.
		case "LSTE":
			lste(arg, r);
			break;
		case "LSTR":
			lstr(arg, r);
			break;
		// PLAY only answers here and starts nothing; VDR begins playing the recording.
		case "PLAY":
		case "DELR":
			Recording rec = recording(arg.split(" ")[0]);
			if (rec == null) {
				r.add("550 Recording \"" + arg + "\" not found");
			} else if (cmd.equals("PLAY")) {
				r.add("250 Playing recording \"" + arg.split(" ")[0] + "\" [" + rec.name + "]");
			} else {
				m_recordings.remove(rec);
				r.add("250 Recording \"" + arg + "\" deleted");
			}
			break;
		case "LSTT":
			if (m_timers.isEmpty())
				r.add("550 No timers defined");
			for (int i = 0; i < m_timers.size(); i++)
				r.add("250" + (i < m_timers.size() - 1 ? "-" : " ") + (i + 1) + " " + m_timers.get(i));
			break;
		case "NEWT":
			newTimer(arg, r);
			break;
		case "DELT":
			int n = number(arg);
			if (n < 1 || n > m_timers.size()) {
				r.add("501 Timer \"" + arg + "\" not defined");
			} else {
				m_timers.remove(n - 1);
				r.add("250 Timer \"" + n + "\" deleted");
			}
			break;
		default:
			r.add("500 Command unrecognized: \"" + cmd + "\"");
		}
		return r;
	}

	private void hitKey(String key) {
		if (key.equals("Volume+"))
			m_volume = Math.min(255, m_volume + 10);
		else if (key.equals("Volume-"))
			m_volume = Math.max(0, m_volume - 10);
		else if (key.equals("Mute")) {
			if (m_volumeBeforeMute < 0) {
				m_volumeBeforeMute = m_volume;
				m_volume = 0;
			} else {
				m_volume = m_volumeBeforeMute;
				m_volumeBeforeMute = -1;
			}
		}
	}

	/** LSTE [channel] [now|next]: the whole schedule, or the event running now or the one after. */
	private void lste(String arg, List<String> r) {
		String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
		String at = a.length > 0 && (a[a.length - 1].equals("now") || a[a.length - 1].equals("next"))
				? a[a.length - 1] : null;
		List<Channel> channels = new ArrayList<>();
		if (a.length > (at == null ? 0 : 1)) {
			Channel c = channel(a[0]);
			if (c == null) {
				r.add("550 Channel \"" + a[0] + "\" not defined");
				return;
			}
			channels.add(c);
		} else {
			for (Channel c : m_entries)
				if (c.number > 0 && !c.events.isEmpty())
					channels.add(c);
		}
		long now = System.currentTimeMillis() / 1000;
		for (Channel c : channels) {
			r.add("215-C " + c.id + " " + c.name);
			for (int i = 0; i < c.events.size(); i++) {
				Event e = c.events.get(i);
				if (at == null || (at.equals("now") && runs(e, now))
						|| (at.equals("next") && i > 0 && runs(c.events.get(i - 1), now))) {
					for (String l : e.lines)
						r.add("215-" + l);
					r.add("215-e");
				}
			}
			r.add("215-c");
		}
		r.add("215 End of EPG data");
	}

	private static boolean runs(Event e, long now) {
		return e.start <= now && now < e.start + e.duration;
	}

	private void lstr(String arg, List<String> r) {
		if (!arg.isEmpty()) {
			Recording rec = recording(arg);
			if (rec == null) {
				r.add("550 Recording \"" + arg + "\" not found");
				return;
			}
			for (String l : rec.info)
				r.add("215-" + l);
			r.add("215 End of recording information");
			return;
		}
		if (m_recordings.isEmpty())
			r.add("550 No recordings available");
		for (int i = 0; i < m_recordings.size(); i++) {
			Recording rec = m_recordings.get(i);
			r.add("250" + (i < m_recordings.size() - 1 ? "-" : " ") + (i + 1) + " " + rec.date
					+ (rec.isNew ? "*" : "") + " " + rec.name);
		}
	}

	/** NEWT flags:channel:day:start:stop:priority:lifetime:file[:aux] */
	private void newTimer(String settings, List<String> r) {
		String[] f = settings.split(":", -1);
		boolean ok = f.length >= 8 && f.length <= 9 && f[7].length() > 0
				&& channel(f[1]) != null && f[3].matches("\\d{4}") && f[4].matches("\\d{4}");
		try {
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			day.setLenient(false);
			day.parse(f[2]);
			Integer.parseInt(f[0]);
			Integer.parseInt(f[5]);
			Integer.parseInt(f[6]);
		} catch (ParseException | RuntimeException e) {
			ok = false;
		}
		if (!ok) {
			r.add("501 Error in timer settings");
			return;
		}
		String timer = String.join(":", f) + (f.length == 8 ? ":" : "");
		for (int i = 0; i < m_timers.size(); i++) {
			String[] t = m_timers.get(i).split(":", -1);
			if (t[1].equals(f[1]) && t[2].equals(f[2]) && t[3].equals(f[3]) && t[4].equals(f[4])) {
				r.add("550 Timer already defined: " + (i + 1) + " " + m_timers.get(i));
				return;
			}
		}
		m_timers.add(timer);
		r.add("250 " + m_timers.size() + " " + timer);
	}

	private Channel channel(String number) {
		int n = number(number);
		for (Channel c : m_entries)
			if (c.number > 0 && c.number == n)
				return c;
		return null;
	}

	private Recording recording(String number) {
		int n = number(number);
		return n < 1 || n > m_recordings.size() ? null : m_recordings.get(n - 1);
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** channels.conf: a ":Name" line (":@n Name" also sets the next number) starts a group. */
	private void loadChannels() throws IOException {
		int next = 1;
		for (String line : Files.readAllLines(DATA.resolve("channels.conf"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			Channel c = new Channel();
			c.line = line;
			if (line.startsWith(":")) {
				if (line.startsWith(":@"))
					next = Integer.parseInt(line.substring(2).split("\\s+")[0]);
				m_entries.add(c);
				continue;
			}
			String[] f = line.split(":");
			c.number = next++;
			c.name = f[0].split("[,;]")[0];
			c.id = f[3] + "-" + f[10] + "-" + f[11] + "-" + f[9] + (f[12].equals("0") ? "" : "-" + f[12]);
			m_entries.add(c);
		}
	}

	/** epg.data, shifted so that its first event begins at the start of the current hour. */
	private void loadEpg() throws IOException {
		Channel channel = null;
		Event event = null;
		long first = Long.MAX_VALUE;
		for (String line : Files.readAllLines(DATA.resolve("epg.data"), StandardCharsets.UTF_8)) {
			if (line.startsWith("C ")) {
				channel = null;
				for (Channel c : m_entries)
					if (c.number > 0 && line.split(" ")[1].equals(c.id))
						channel = c;
			} else if (line.startsWith("E ") && channel != null) {
				event = new Event();
				String[] e = line.split(" ");
				event.start = Long.parseLong(e[2]);
				event.duration = Long.parseLong(e[3]);
				first = Math.min(first, event.start);
				channel.events.add(event);
				event.lines.add(line);
			} else if (line.matches("[TSD] .*") && event != null) {
				event.lines.add(line);
			}
		}
		long shift = System.currentTimeMillis() / 1000 / 3600 * 3600 - first;
		for (Channel c : m_entries)
			for (Event e : c.events) {
				e.start += shift;
				String[] f = e.lines.get(0).split(" ");
				f[2] = String.valueOf(e.start);
				e.lines.set(0, String.join(" ", f));
			}
	}

	/** recordings: "R dd.mm.yy hh:mm[*] name" (with ~ between folders), then its info lines. */
	private void loadRecordings() throws IOException {
		Recording rec = null;
		for (String line : Files.readAllLines(DATA.resolve("recordings"), StandardCharsets.UTF_8)) {
			if (line.startsWith("R ")) {
				rec = new Recording();
				String[] f = line.split(" ", 4);
				rec.isNew = f[2].endsWith("*");
				rec.date = f[1] + " " + f[2].replace("*", "");
				rec.name = f[3];
				m_recordings.add(rec);
			} else if (rec != null && !line.isBlank()) {
				rec.info.add(line);
			}
		}
	}
}
