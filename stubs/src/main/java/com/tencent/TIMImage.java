// Stand-in for the IM SDK's TIMImage (a plain in-process replacement, see TIMManager).
package com.tencent;

/** One size of a received image; getImage hands its bytes over on the main thread. */
public class TIMImage {
	private final TIMImageType type;
	private final String uuid;
	private final byte[] data;

	TIMImage(TIMImageType type, String uuid, byte[] data) {
		this.type = type;
		this.uuid = uuid;
		this.data = data;
	}

	public TIMImageType getType() {
		return type;
	}

	public String getUuid() {
		return uuid;
	}

	public void getImage(final TIMValueCallBack<byte[]> cb) {
		TIMManager.post(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess(data);
			}
		});
	}
}
