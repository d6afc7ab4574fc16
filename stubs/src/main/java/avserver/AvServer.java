// Stand-in for the audio-video calling service (invitations, rooms, members): plain, in-process, no video.
package avserver;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the audio-video service that the app's QavsdkControl talks to. Each identifier
 * logs in with a Listener; invitations and their answers go from one identifier to another, and
 * rooms (by number) hold members. Every Listener call runs on the main thread. Video is not
 * carried.
 * <p>
 * App side: login(identifier, Listener) → the Session, logout(identifier); invite, accept,
 * refuse, cancel(from, to, ...): delivered when the receiver is logged in, else dropped (invite
 * then answers false and the sender hears no onInviteArrived); enterRoom(identifier, room) /
 * exitRoom(identifier): the other members hear onMembersChanged; members(room, except).
 * <p>
 * Peer side (for tests and the start command), playing the device or another user:
 * <ul>
 * <li>peer(identifier): logs that identifier in and returns its Peer;</li>
 * <li>Peer.accept(user, relationId), refuse(user): answer the user's invitation;</li>
 * <li>Peer.invite(user, role), cancel(user): call the user, withdraw the call;</li>
 * <li>Peer.enterRoom(room), exitRoom(): join or leave a room;</li>
 * <li>Peer.received(): what reached the peer, oldest first: "invite FROM ROLE",
 * "arrive TO", "accept FROM RELATIONID", "refuse FROM", "cancel FROM", "members ROOM";</li>
 * <li>reset(): logs everybody out and empties the rooms.</li>
 * </ul>
 */
public class AvServer {
	/** What a logged-in identifier hears, on the main thread. */
	public interface Listener {
		void onInvited(String from, String role);

		/** The invitation reached "to". */
		void onInviteArrived(String to);

		void onAccepted(String from, int relationId);

		void onRefused(String from);

		void onCanceled(String from);

		void onMembersChanged(int room);
	}

	/** One logged-in identifier: the audio-video context. room is 0 outside any room. */
	public static class Session {
		final String identifier;
		Listener listener;
		int room;

		Session(String identifier) {
			this.identifier = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}
	}

	private static final Map<String, Session> sessions = new HashMap<String, Session>();
	private static final Map<Integer, List<String>> rooms = new HashMap<Integer, List<String>>();

	/** Logs in; a second login of the same identifier keeps its session and takes the new listener. */
	public static synchronized Session login(String identifier, Listener l) {
		Session s = sessions.get(identifier);
		if (s == null) {
			s = new Session(identifier);
			sessions.put(identifier, s);
		}
		s.listener = l;
		return s;
	}

	public static synchronized void logout(String identifier) {
		exitRoom(identifier);
		sessions.remove(identifier);
	}

	public static synchronized void reset() {
		sessions.clear();
		rooms.clear();
	}

	/** Delivers the invitation; false when "to" is not logged in. */
	public static synchronized boolean invite(final String from, final String to, final String role) {
		final Session t = sessions.get(to);
		final Session f = sessions.get(from);
		if (t == null) {
			return false;
		}
		post(new Runnable() {
			public void run() {
				t.listener.onInvited(from, role);
				if (f != null) {
					f.listener.onInviteArrived(to);
				}
			}
		});
		return true;
	}

	public static synchronized void accept(final String from, String to, final int relationId) {
		final Session t = sessions.get(to);
		if (t != null) {
			post(new Runnable() {
				public void run() {
					t.listener.onAccepted(from, relationId);
				}
			});
		}
	}

	public static synchronized void refuse(final String from, String to) {
		final Session t = sessions.get(to);
		if (t != null) {
			post(new Runnable() {
				public void run() {
					t.listener.onRefused(from);
				}
			});
		}
	}

	public static synchronized void cancel(final String from, String to) {
		final Session t = sessions.get(to);
		if (t != null) {
			post(new Runnable() {
				public void run() {
					t.listener.onCanceled(from);
				}
			});
		}
	}

	/** Joins the room; false when not logged in or already in a room. */
	public static synchronized boolean enterRoom(String identifier, int room) {
		Session s = sessions.get(identifier);
		if (s == null || s.room != 0) {
			return false;
		}
		s.room = room;
		List<String> m = rooms.get(room);
		if (m == null) {
			m = new ArrayList<String>();
			rooms.put(room, m);
		}
		m.add(identifier);
		tellMembers(room, identifier);
		return true;
	}

	/** Leaves the room; false when in none. */
	public static synchronized boolean exitRoom(String identifier) {
		Session s = sessions.get(identifier);
		if (s == null || s.room == 0) {
			return false;
		}
		int room = s.room;
		s.room = 0;
		rooms.get(room).remove(identifier);
		tellMembers(room, identifier);
		return true;
	}

	/** The members of the room other than "except". */
	public static synchronized List<String> members(int room, String except) {
		List<String> list = new ArrayList<String>();
		if (rooms.containsKey(room)) {
			list.addAll(rooms.get(room));
		}
		list.remove(except);
		return list;
	}

	private static void tellMembers(final int room, String changed) {
		for (String id : members(room, changed)) {
			final Session s = sessions.get(id);
			post(new Runnable() {
				public void run() {
					s.listener.onMembersChanged(room);
				}
			});
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static Peer peer(String identifier) {
		Peer p = new Peer(identifier);
		login(identifier, p);
		return p;
	}

	/** The other side of a call, driven by tests and the start command. */
	public static class Peer implements Listener {
		public final String identifier;
		private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

		Peer(String identifier) {
			this.identifier = identifier;
		}

		public List<String> received() {
			return new ArrayList<String>(received);
		}

		public void accept(String user, int relationId) {
			AvServer.accept(identifier, user, relationId);
		}

		public void refuse(String user) {
			AvServer.refuse(identifier, user);
		}

		public boolean invite(String user, String role) {
			return AvServer.invite(identifier, user, role);
		}

		public void cancel(String user) {
			AvServer.cancel(identifier, user);
		}

		public boolean enterRoom(int room) {
			return AvServer.enterRoom(identifier, room);
		}

		public boolean exitRoom() {
			return AvServer.exitRoom(identifier);
		}

		public void onInvited(String from, String role) {
			received.add("invite " + from + " " + role);
		}

		public void onInviteArrived(String to) {
			received.add("arrive " + to);
		}

		public void onAccepted(String from, int relationId) {
			received.add("accept " + from + " " + relationId);
		}

		public void onRefused(String from) {
			received.add("refuse " + from);
		}

		public void onCanceled(String from) {
			received.add("cancel " + from);
		}

		public void onMembersChanged(int room) {
			received.add("members " + room);
		}
	}
}
