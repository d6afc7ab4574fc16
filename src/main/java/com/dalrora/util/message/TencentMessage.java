/*
 * Builds and sends one-to-one chat messages through the TIM SDK. sendMessage dispatches on the
 * message type code. Text goes to the given peer, while picture and video always go to the bound
 * device id held by the application. sendVoice is only reached by calling it directly. Every
 * sender overwrites the shared conversation field and then sends asynchronously. Failures with
 * code 6013 call the listener's loginError, and 6012 shows a network toast.
 */
package com.dalrora.util.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalrora.RmApplication;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMFileElem;
import com.tencent.TIMImageElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMSoundElem;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TencentMessage {
	String TAG = "AVProgress";
	Context context;
	/**
	 * Overwritten by every send method, so it always refers to the last peer addressed.
	 */
	public TIMConversation conversation;
	 /**
	  * Counted in UTF-8 bytes, not characters. For example, 400 Chinese characters encode to 1200
	  * bytes and are rejected.
	  */
	 public static final int MAX_TEXT_MSG_LENGTH = 1024;

	public TencentMessage(Context context) {
		this.context = context;
	}

	public void sendMessage(MyMessage message, MessageErrorListener listener) {
		// The default peer is the bound device id taken from the application.
		String peerIdentifier = RmApplication.getInstance().getDeviceId_2();
		sendMessage(message, peerIdentifier, listener);
	}
	public void sendMessage(MyMessage message, String peerid, MessageErrorListener listener) {
		MyLog.i(TAG, "发送者 ==" + peerid);
		int type = message.getMessagetype();
		String desc=message.getMessagedesc();
		// The sound and file type codes have no case here, so such messages are ignored. The peer
		// id is used only for text.
		switch (type) {
		case MyMessage.MESSAGE_TEXT:
			sendRobotCode(desc, peerid, listener);
			break;
		case MyMessage.MESSAGE_VIDEO:
			sendVideo(desc, listener);
			break;
		case MyMessage.MESSAGE_PICTURE:
			sendPicture(desc, listener);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends text to the named account and sends nothing for empty text. Unlike sendRobotCode, it
	 * broadcasts nothing on failure.
	 */
	public void sendCodeMore(String text,String sendName,final MessageErrorListener listener) {// 向多人发送文字消息
		Log.i("main", "====发送成功"+text+"//"+sendName);
		if (text.length() != 0) {
			conversation = TIMManager.getInstance()
					.getConversation(TIMConversationType.C2C, sendName);
			
			try {
				byte[] byte_num;
				// Encoding by charset name can throw, so the size check sits in a try, and any
				// exception aborts the send.
				byte_num = text.getBytes("utf8");
				if(byte_num.length>MAX_TEXT_MSG_LENGTH){
					MyToastView.getInstance().Toast(context, "消息太长，最多1024个字符");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			TIMMessage msg = new TIMMessage();

			//添加文本内容
			TIMTextElem elem = new TIMTextElem();
			elem.setText(text);

			//将elem添加到消息
			int iRet = msg.addElement(elem);
			// A nonzero return means the element was not added. The send is dropped with only a
			// log line.
			if(iRet != 0) {
				Log.d(TAG, "add element error:" + iRet);
				return;
			}

			Log.d(TAG, "ready send text msg");

			conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {//发送消息回调

				@Override
				public void onError(int code, String desc) {//发送消息失败
					//错误码code和错误描述desc，可用于定位请求失败原因
					//错误码code含义请参考错误码表
					if(code == 85){
						desc="消息太长";
					}else if(code==6011){
						desc="对方账号不存在或未登陆过！";
					}
					Log.e(TAG, "send message failed. code: " + code + " errmsg: " + desc);
					int err_code=code;
					// Only 6013 and 6012 get a reaction. Every other code is just logged.
					if(err_code==6013){
						listener.loginError();;
					}else if(err_code==6012){
						MyToastView.getInstance().Toast(context, "网络不可用，请重连！");
					}
				}

				@Override
				public void onSuccess(TIMMessage arg0) {//发送消息成功
					MyLog.i(TAG, "发送消息成功Send text Msg ok");
				}
			});
		}
	}
	
	
	/**
	 * Sends text to CurrentPeerId. It returns silently when either the text or the peer is empty,
	 * so a null TextMessage description sends nothing.
	 */
	public void sendRobotCode(String text, String CurrentPeerId, final MessageErrorListener listener) {// 向机器人发送文字消息
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(CurrentPeerId)) {
			return;
		}
		String peerIdentifier = CurrentPeerId;
		if (TextUtils.isEmpty(peerIdentifier)) {
			MyToastView.getInstance().Toast(context, "您还没有绑定设备呢，先绑定设备吧！");
		} else {

			conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C,
					peerIdentifier);

			try {
				byte[] byte_num;
				byte_num = text.getBytes("utf8");
				// Too-long text shows a toast and returns before any message is built.
				if(byte_num.length>MAX_TEXT_MSG_LENGTH){
					
					MyToastView.getInstance().Toast(context, "消息太长，最多1024个字符");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			TIMMessage msg = new TIMMessage();

			// 添加文本内容
			TIMTextElem elem = new TIMTextElem();
			elem.setText(text);

			// 将elem添加到消息
			int iRet = msg.addElement(elem);
			if (iRet != 0) {
				Log.d(TAG, "add element error:" + iRet);
				return;
			}
			Log.d(TAG, "ready send text msg");

			conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {// 发送消息回调

						@Override
						public void onError(int code, String desc) {// 发送消息失败
							// 错误码code和错误描述desc，可用于定位请求失败原因
							// 错误码code含义请参考错误码表
							context.sendBroadcast(new Intent("com.dalrora.ACTION_ANSWER_FAIL"));

							if(code == 85){
								desc="消息太长";
							}else if(code==6011){
								desc="对方账号不存在或未登陆过！";
							}
							Log.e(TAG, "send message failed. code: " + code + " errmsg: " + desc);
							int err_code=code;
							// 6013 calls loginError and 6012 shows a network toast. Other codes
							// only reach the log.
							if(err_code==6013){
								listener.loginError();;
							}else if(err_code==6012){
								MyToastView.getInstance().Toast(context, "网络不可用，请重连！");
							}
						}

						@Override
						public void onSuccess(TIMMessage arg0) {// 发送消息成功
							MyLog.i(TAG, "消息发送成功=====");
						}
					});
		}
	}
	
	
	
	/** 向绑定设备发送图片消息
	 * @param path  图片路径
	 * @param listener  登录失效回调
	 */
	public void sendPicture(final String path, final MessageErrorListener listener) {
		// An empty path sends nothing and shows nothing.
		if (path.length() != 0) {
			// Any peer passed to sendMessage is ignored here, and the picture always goes to the
			// bound device.
			String peerIdentifier =RmApplication.getInstance().getDeviceId_2();
			if (TextUtils.isEmpty(peerIdentifier)) {
				MyToastView.getInstance().Toast(context, "您还没有绑定设备呢，先绑定设备吧！");
			} else {

				conversation = TIMManager.getInstance()
						.getConversation(TIMConversationType.C2C,peerIdentifier);

				TIMMessage msg = new TIMMessage();

				// 添加图片元素 path是图片路径
				try {
					TIMImageElem elem = new TIMImageElem();
					elem.setLevel(0);
					elem.setPath(path);
					if(msg.addElement(elem) != 0) {
						Log.e(TAG, "add image element error");
						return;
					}
				} catch (Exception e) {
					// If building the element throws, only the stack trace is printed and the send
					// still proceeds.
					e.printStackTrace();
				}
				
				conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>(){
					
					@Override
					public void onError(int code, String desc) {
						Log.i("main", "发消息失败"+desc);
						int err_code=code;
						if(err_code==6013){
							listener.loginError();;
						}else if(err_code==6012){
							MyToastView.getInstance().Toast(context, "网络不可用，请重连！");
						}
						// The generic failure toast appears for every error code, after any
						// code-specific reaction.
						MyToastView.getInstance().Toast(context, "分享图片失败");
					}
					
					@Override
					public void onSuccess(TIMMessage msg) {
						MyToastView.getInstance().Toast(context, "分享图片成功");
						
					}
				});
			}

		}
	}
	
	/**
	 * 向绑定设备发送文件消息（视频）
	 * @param filepath 文件路径
	 * @param listener 登录失效回调
	 */
	public void sendVideo(String filepath,final MessageErrorListener listener) {
		// Same guard order as sendPicture: the path must be non-empty, then a bound device id must
		// exist.
		if (filepath.length() != 0) {
			String peerIdentifier = RmApplication.getInstance().getDeviceId_2();
			if (TextUtils.isEmpty(peerIdentifier)) { 
				MyToastView.getInstance().Toast(context, "您还没有绑定设备呢，先绑定设备吧！");
			} else {
				conversation = TIMManager.getInstance()
						.getConversation(TIMConversationType.C2C,peerIdentifier);

				File f = new File(filepath);
				// A missing file also reports length 0, so both cases are skipped without notice.
				if (f.length() == 0) {// 文件大小不能为0
				} else {

					// The whole file is read into memory, with the buffer sized to the file
					// length.
					byte[] fileData = new byte[(int)f.length()];
					try {
						try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
							// readFully either fills the buffer exactly or throws. Either caught
							// exception ends the send.
							dis.readFully(fileData);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {

						e.printStackTrace();
						return;
					}

					final TIMMessage msg = new TIMMessage();

					// 添加文件元素
					try {
						TIMFileElem elem = new TIMFileElem();
						elem.setData(fileData);
						// The name is a fixed prefix plus the current time in milliseconds, for
						// example family_123456789.
						elem.setFileName("family"+"_"+System.currentTimeMillis());
						Log.d("TAG", "file size:" + fileData.length);

						// A nonzero result means the element was rejected, and nothing is sent.
						if(msg.addElement(elem) != 0) {
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {

						@Override
						public void onError(int code, String desc) {
							// Only 6013 and 6012 get a reaction. Every other failure is silent.
							int err_code=code;
							if(err_code==6013){
								listener.loginError();;
							}else if(err_code==6012){
								MyToastView.getInstance().Toast(context, "网络不可用，请重连！");
							}
						}

						@Override
						public void onSuccess(TIMMessage msg) {
							MyLog.i(TAG, "SendMsg ok "+msg.getSender());
						}
					});
				}

			}

		}

	}
	/** 向绑定设备发送语音消息
	 * @param filepath 文件路径
	 * @param mPttRecordTime 语音时长
	 * @param listener 登录失效回调
	 */
	public void sendVoice(String filepath, long mPttRecordTime,final MessageErrorListener listener) {
		// Same flow as sendVideo, except that the bytes go into a sound element carrying the
		// caller's duration.
		if (filepath.length() != 0) {
			String peerIdentifier = RmApplication.getInstance().getDeviceId_2();
			if (TextUtils.isEmpty(peerIdentifier)) {
				MyToastView.getInstance().Toast(context, "您还没有绑定设备呢，先绑定设备吧！");
			} else {
				conversation = TIMManager.getInstance()
						.getConversation(TIMConversationType.C2C,peerIdentifier);

				File f = new File(filepath);
				if (f.length() == 0) {// 文件大小不能为0
				} else {

					// The whole recording is loaded into a buffer of the file's length before the
					// element is built.
					byte[] fileData = new byte[(int)f.length()];
					try {
						try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
							dis.readFully(fileData);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {

						e.printStackTrace();
						return;
					}

					final TIMMessage msg = new TIMMessage();
					// 添加语音元素
					try {
					
						TIMSoundElem elem=new TIMSoundElem();
						elem.setData(fileData);
						elem.setDuration(mPttRecordTime);
						Log.d("TAG", "sound  size:" + fileData.length);

						// A nonzero result means the sound element was rejected, and nothing is
						// sent.
						if(msg.addElement(elem) != 0) {
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {

						@Override
						public void onError(int code, String desc) {
							// Only 6013 and 6012 get a reaction. Other failure codes are dropped.
							int err_code=code;
							if(err_code==6013){
								listener.loginError();;
							}else if(err_code==6012){
								MyToastView.getInstance().Toast(context, "网络不可用，请重连！");
								System.out.println("网络不可用，请重连！");
							}

						}

						@Override
						public void onSuccess(TIMMessage msg) {
							Log.e("service", "SendMsg ok");
						}
					});
				}

			}

		}

	}
	   /**
	    * Called only when a send fails with code 6013. Each sender then calls it without a null
	    * check, so callers whose sends can hit that code must pass a listener.
	    */
	   public interface MessageErrorListener{
			void loginError();
			}
}
