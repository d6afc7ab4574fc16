package com.mul;

import android.content.Context;
import android.content.Intent;

import com.dalrora.activity.action.CallInActivity;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import java.util.List;

import avserver.AvServer;

/**
 * The app's audio-video calls: the context (login), invitations and the room. Every outcome goes
 * to the screens as a com.dalrora.ACTION_* broadcast; an invitation to this user starts
 * CallInActivity.
 */
public class QavsdkControl implements AvServer.Listener {
	/** enterRoom: already in a room. */
	public static final int AV_ERR_HAS_IN_ROOM = 1003;
	/** enterRoom: no audio-video context. */
	public static final int AV_ERR_NO_CONTEXT = 1101;
	/** exitRoom: not in a room. */
	public static final int AV_ERR_NOT_IN_ROOM = 1201;

	private Context mContext;
	private AvServer.Session mAVContext;
	private int mRoomId;

	public QavsdkControl(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Logs into the IM service, then starts the audio-video context. The outcome goes to the
	 * callback and as ACTION_START_CONTEXT_COMPLETE (av_error_result 0 or the error code). The
	 * Context is not used and may be null.
	 */
	public void startContext(Context context, final String identifier, String sig, final TIMCallBack callBack) {
		TIMManager.getInstance().login(identifier, sig, new TIMCallBack() {
			@Override
			public void onSuccess() {
				mAVContext = AvServer.login(identifier, QavsdkControl.this);
				sendBroadcast(new Intent("com.dalrora.ACTION_START_CONTEXT_COMPLETE").putExtra("av_error_result", 0));
				callBack.onSuccess();
			}

			@Override
			public void onError(int code, String desc) {
				sendBroadcast(new Intent("com.dalrora.ACTION_START_CONTEXT_COMPLETE").putExtra("av_error_result", code));
				callBack.onError(code, desc);
			}
		});
	}

	public AvServer.Session getAVContext() {
		return mAVContext;
	}

	public boolean hasAVContext() {
		return mAVContext != null;
	}

	/** Calls the peer; ACTION_INVITE_ARRIVE follows when it reaches the peer. */
	public void invite(String peer, String role) {
		AvServer.invite(self(), peer, role);
	}

	public void accept(String peer, int relationId) {
		AvServer.accept(self(), peer, relationId);
	}

	public void refuse(String peer) {
		AvServer.refuse(self(), peer);
	}

	public void cancel(String peer) {
		AvServer.cancel(self(), peer);
	}

	/**
	 * Joins room relationId; ACTION_ROOM_CREATE_COMPLETE (av_error_result 0) follows. The name
	 * is not used. Returns 0, AV_ERR_HAS_IN_ROOM or AV_ERR_NO_CONTEXT.
	 */
	public int enterRoom(Context context, int relationId, String name) {
		if (mAVContext == null) {
			return AV_ERR_NO_CONTEXT;
		}
		if (!AvServer.enterRoom(self(), relationId)) {
			return AV_ERR_HAS_IN_ROOM;
		}
		mRoomId = relationId;
		sendBroadcast(new Intent("com.dalrora.ACTION_ROOM_CREATE_COMPLETE").putExtra("av_error_result", 0));
		return 0;
	}

	/** Leaves the room and broadcasts ACTION_CLOSE_ROOM_COMPLETE; AV_ERR_NOT_IN_ROOM outside one. */
	public int exitRoom() {
		if (mAVContext == null || !AvServer.exitRoom(self())) {
			return AV_ERR_NOT_IN_ROOM;
		}
		mRoomId = 0;
		sendBroadcast(new Intent("com.dalrora.ACTION_CLOSE_ROOM_COMPLETE"));
		return 0;
	}

	/** The other members of the room. */
	public List<String> getMemberList() {
		return AvServer.members(mRoomId, self());
	}

	private String self() {
		return mAVContext == null ? null : mAVContext.getIdentifier();
	}

	private void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onInvited(String from, String role) {
		Intent intent = new Intent(mContext, CallInActivity.class);
		intent.putExtra("identifier", from);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public void onInviteArrived(String to) {
		sendBroadcast(new Intent("com.dalrora.ACTION_INVITE_ARRIVE"));
	}

	@Override
	public void onAccepted(String from, int relationId) {
		sendBroadcast(new Intent("com.dalrora.ACTION_INVITE_ACCEPTED").putExtra("relationId", String.valueOf(relationId)));
	}

	@Override
	public void onRefused(String from) {
		sendBroadcast(new Intent("com.dalrora.ACTION_INVITE_REFUSED"));
	}

	@Override
	public void onCanceled(String from) {
		sendBroadcast(new Intent("com.dalrora.ACTION_INVITE_CANCELED"));
	}

	@Override
	public void onMembersChanged(int room) {
		sendBroadcast(new Intent("com.dalrora.ACTION_MEMBER_CHANGE"));
	}
}
