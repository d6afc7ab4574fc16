// Stand-in for the IM SDK's TIMManager: a plain in-process messaging service, no network.
package com.tencent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the IM SDK entry point: one user logs in, sends messages to peers and gets
 * theirs through the message listeners. Every callback and listener runs on the main thread.
 * <p>
 * App side (what the app calls): init(Context) readies it and unInit() undoes it (SDKHelper);
 * login(identifier, userSig, cb) needs init, and fails with 6017 when either value is empty;
 * logout(cb); getLoginUser() (null when logged out); getConversation(C2C, peer).sendMessage(msg, cb)
 * fails with 6013 (login expired) while nobody is logged in, else keeps the message for the peer
 * and succeeds with the sender set.
 * <p>
 * Peer side (for tests and the start command), playing a device or another user:
 * <ul>
 * <li>getSentMessages(peer) / getSentTexts(peer): what the app sent to the peer, oldest first;</li>
 * <li>setPeerListener(PeerListener): onMessage(peer, msg) on the main thread for each message the
 * app sends, so a scripted device can answer;</li>
 * <li>peerSendText(peer, text), peerSendSound(peer, bytes, durationSeconds),
 * peerSendImage(peer, bytes): a message from the peer to the logged-in user, handed to the
 * listeners on the main thread (the image comes in Original, Thumb and Large sizes of one uuid);
 * each returns false, dropping it, when nobody is logged in;</li>
 * <li>reset(): logs out and forgets the sent messages and every listener.</li>
 * </ul>
 */
public class TIMManager {
	/** Error code: not logged in, or the login expired. */
	public static final int ERR_NOT_LOGGED_IN = 6013;
	/** Error code: empty identifier or sig. */
	public static final int ERR_INVALID_PARAM = 6017;

	private static final TIMManager instance = new TIMManager();

	private Context context;
	private String loginUser;
	private final List<TIMMessageListener> listeners = new ArrayList<TIMMessageListener>();
	private final Map<String, List<TIMMessage>> sent = new HashMap<String, List<TIMMessage>>();
	private PeerListener peerListener;

	/** The peer side's view of the messages the app sends. */
	public interface PeerListener {
		void onMessage(String peer, TIMMessage msg);
	}

	public static TIMManager getInstance() {
		return instance;
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public synchronized void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public synchronized void unInit() {
		context = null;
		loginUser = null;
	}

	public synchronized void login(String identifier, String userSig, final TIMCallBack cb) {
		final int code;
		final String desc;
		if (context == null) {
			code = ERR_NOT_LOGGED_IN;
			desc = "SDK not initialized";
		} else if (identifier == null || identifier.length() == 0 || userSig == null || userSig.length() == 0) {
			code = ERR_INVALID_PARAM;
			desc = "identifier or sig is empty";
		} else {
			loginUser = identifier;
			code = 0;
			desc = "";
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (code == 0) {
					cb.onSuccess();
				} else {
					cb.onError(code, desc);
				}
			}
		});
	}

	public synchronized void logout(final TIMCallBack cb) {
		loginUser = null;
		post(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess();
			}
		});
	}

	public synchronized String getLoginUser() {
		return loginUser;
	}

	public TIMConversation getConversation(TIMConversationType type, String peer) {
		return new TIMConversation(type, peer);
	}

	public synchronized void addMessageListener(TIMMessageListener l) {
		listeners.add(l);
	}

	public synchronized void removeMessageListener(TIMMessageListener l) {
		listeners.remove(l);
	}

	synchronized void send(final String peer, final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
		if (loginUser == null) {
			post(new Runnable() {
				@Override
				public void run() {
					cb.onError(ERR_NOT_LOGGED_IN, "not logged in");
				}
			});
			return;
		}
		msg.sender = loginUser;
		List<TIMMessage> list = sent.get(peer);
		if (list == null) {
			list = new ArrayList<TIMMessage>();
			sent.put(peer, list);
		}
		list.add(msg);
		final PeerListener pl = peerListener;
		post(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess(msg);
				if (pl != null) {
					pl.onMessage(peer, msg);
				}
			}
		});
	}

	// ---- peer side ----

	public synchronized List<TIMMessage> getSentMessages(String peer) {
		List<TIMMessage> list = sent.get(peer);
		return list == null ? new ArrayList<TIMMessage>() : new ArrayList<TIMMessage>(list);
	}

	/** The texts of the text parts sent to the peer, oldest first. */
	public List<String> getSentTexts(String peer) {
		List<String> texts = new ArrayList<String>();
		for (TIMMessage msg : getSentMessages(peer)) {
			for (int i = 0; i < msg.getElementCount(); i++) {
				if (msg.getElement(i) instanceof TIMTextElem) {
					texts.add(((TIMTextElem) msg.getElement(i)).getText());
				}
			}
		}
		return texts;
	}

	public synchronized void setPeerListener(PeerListener l) {
		peerListener = l;
	}

	public boolean peerSendText(String peer, String text) {
		TIMTextElem elem = new TIMTextElem();
		elem.setText(text);
		return deliver(peer, elem);
	}

	public boolean peerSendSound(String peer, byte[] data, long duration) {
		TIMSoundElem elem = new TIMSoundElem();
		elem.setData(data);
		elem.setDuration(duration);
		return deliver(peer, elem);
	}

	public boolean peerSendImage(String peer, byte[] data) {
		TIMImageElem elem = new TIMImageElem();
		String uuid = UUID.randomUUID().toString();
		elem.getImageList().add(new TIMImage(TIMImageType.Thumb, uuid + "_thumb", data));
		elem.getImageList().add(new TIMImage(TIMImageType.Large, uuid + "_large", data));
		elem.getImageList().add(new TIMImage(TIMImageType.Original, uuid, data));
		return deliver(peer, elem);
	}

	public synchronized void reset() {
		loginUser = null;
		sent.clear();
		listeners.clear();
		peerListener = null;
	}

	private synchronized boolean deliver(String peer, TIMElem elem) {
		if (loginUser == null) {
			return false;
		}
		final TIMMessage msg = new TIMMessage();
		msg.addElement(elem);
		msg.sender = peer;
		final List<TIMMessageListener> ls = new ArrayList<TIMMessageListener>(listeners);
		post(new Runnable() {
			@Override
			public void run() {
				List<TIMMessage> msgs = new ArrayList<TIMMessage>();
				msgs.add(msg);
				for (TIMMessageListener l : ls) {
					l.onNewMessages(msgs);
				}
			}
		});
		return true;
	}
}
