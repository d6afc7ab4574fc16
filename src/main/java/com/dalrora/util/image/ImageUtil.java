/*
 * Stores received chat images and loads user avatars. saveTIMImageList asks each original-size
 * image for its bytes. The success callback writes the bytes to a cache file named by the image
 * uuid, records a message row that points at that path, and sends broadcasts. showImage sets the
 * default image first. Only for 11-character login names does it fetch the avatar from the server,
 * with memory and disk caching, and it falls back to the default image on failure.
 */
package com.dalrora.util.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.mul.Constant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dalrora.entity.MessageTable;
import com.dalrora.util.MyLog;
import com.dalrora.util.SimpleDateUtil;
import com.tencent.TIMImage;
import com.tencent.TIMImageType;
import com.tencent.TIMValueCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageUtil {
	Context context;

	public ImageUtil(Context context){
		this.context=context;
	}

	public void saveTIMImageList(ArrayList<TIMImage> images) {
		if (images != null && images.size() > 0) {
			for (TIMImage img : images) {
				// Thumbnails and other sizes are skipped, so only original images are downloaded.
				if (img.getType() == TIMImageType.Original) {
					//有大图，保存 
					MyLog.i("AVProgress", "===收到图片了，准备保存====");
					String uuid = img.getUuid();
					// Final so that the callback can read it. A uuid "abc" gives ORG_IMG_CACHE_DIR
					// + "abc.jpg".
					final String pathF = Constant.ORG_IMG_CACHE_DIR + uuid + ".jpg";
					img.getImage(new TIMValueCallBack<byte[]>() {
						@Override
						public void onError(int arg0, String arg1) {
							System.out.println("cc-> 获取图片失败..");
						}

						@Override
						public void onSuccess(byte[] data) {
							saveImage(pathF, data);
							// Sent after saveImage returns, even when writing the file or the row
							// failed, because saveImage catches its own IOException.
							context.sendBroadcast(new Intent("com.dalrora.message.unread"));
						}
					});
				}
			}
		}
	}

	private void saveImage(String path, byte[] data) {
		try {
			File file = new File(path);
			// Creates the cache directory the first time an image is saved.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
				fileOutputStream.write(data);
				fileOutputStream.flush();
			}
			MessageTable messageTab = new MessageTable();
			messageTab.setData(SimpleDateUtil.formatMessage(System.currentTimeMillis()));
			// The row stores the full file path in its uuid field, not the bare uuid.
			messageTab.setUuid(path);
			messageTab.setIsread(0);
			messageTab.setIscheck(0);
			boolean isSave=messageTab.save();
			MyLog.i("AVProgress", "======数据库保存成功==="+isSave);
			// This second broadcast goes out only when the row was saved. The unread broadcast in
			// the callback follows either way.
			if(isSave){
				context.sendBroadcast(new Intent("com.jc.msg"));
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("cc-> 存储消息文件出错:" + e.toString());
		}
	}
	
	
	public static void showImage(String loginName,final ImageView iv ,final int defaultImage) {
		iv.setImageResource(defaultImage);
		// Any other length keeps the default image and makes no network request.
		if (loginName.length() == 11) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultImage) // 设置图片下载期间显示的图片
					.showImageOnFail(defaultImage) // 设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
					.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
					.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片以如何的编码方式显示
					.build();
			String url_pic = "http://api.example:88/upload/usericon/" + loginName + ".jpg";

			ImageLoader.getInstance().displayImage(url_pic, iv, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
					iv.setImageResource(defaultImage);

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}
	}
	
}
