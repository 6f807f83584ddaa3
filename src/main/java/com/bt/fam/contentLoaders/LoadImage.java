package com.bt.fam.contentLoaders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.bt.fam.util.StreamUtils;
import com.bt.fam.util.WebUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads posters on a single background thread. Bitmaps are cached in memory by image code and as
 * files in cacheDir named by that code.
 */
public class LoadImage {


	private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>()); 
	private File cacheDir;
	private Context context;
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();
	String strURL; 

	public LoadImage(Context context){
		this.context = context;
		//Make background thread low priority, to avoid affecting UI performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);

		//Find the dir to save cached images
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir=new File(Environment.getExternalStorageDirectory(),".GLITZPosters");
		else
			cacheDir=context.getCacheDir();
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		// Runs on every construction, so cached files only last for the life of one LoadImage.
		clearCache();
	}
	int loadImageId;
	int noImageId;
	/**
	 * The download URL is strUrl + imageCode + ".jpg", so base "posters/" and code "M12" give
	 * "posters/M12.jpg". strUrl and both resource ids are kept per instance, so the latest call's
	 * values apply to every queued load.
	 */
	public void DisplayImage(String imageCode, ImageView imageView,String strUrl, int loadImageId, int noImageId)
	{
		this.strURL = strUrl;
		this.loadImageId = loadImageId;
		this.noImageId = noImageId;
		if(cache.containsKey(imageCode))
			imageView.setImageBitmap(cache.get(imageCode));
		else
		{
			queuePhoto(imageCode, imageView);
			// The loading placeholder stays until the loader thread posts the bitmap.
			imageView.setImageResource(loadImageId);
		}
	}

	private void queuePhoto(String url, ImageView imageView)
	{
		//This ImageView might have been used for other images, so we clear 
		//the queue of old tasks before starting.
		photosQueue.Clean(imageView);
		
		PhotoToLoad moviePhoto = new PhotoToLoad(url, imageView);

		synchronized(photosQueue.photosToLoad){
			// Because this is a Stack, the most recent request is loaded first.
			photosQueue.photosToLoad.push(moviePhoto);
		photosQueue.photosToLoad.notifyAll();
		}
		//start thread if it's not started yet
		if(photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}


	private Bitmap getBitmap(String url) 
	{
		File f = new File(cacheDir, url);

		//Find the file in the cache, if it exists
		Bitmap currBitmap = decodeFile(f);
		if(currBitmap != null)
			return currBitmap;

		//Otherwise download it from the internet, and then decode the image
		try {
			// A null stream yields the noImageId bitmap, which is then cached in memory under this
			// code like a real image.
			InputStream is = WebUtilities.getStream(strURL + url + ".jpg");
			if (is == null)
				return BitmapFactory.decodeResource(context.getResources(), noImageId);//displays default image
			else{
				try {
					OutputStream os = new FileOutputStream(f);
					try {
						StreamUtils.CopyStream(is, os);
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
				return decodeFile(f);
			}
		} catch (Exception ex){
			Log.w("NoImage", "Stream Error Occured");
			return BitmapFactory.decodeResource(context.getResources(), noImageId);
		}
	}

	//Decodes the cached image file.
	public Bitmap decodeFile(File f)
	{
		Bitmap bitmap = null;
		
		try {
			FileInputStream fis = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(fis, null, null);
			fis.close();
		} 
		catch (IOException e) 
		{
			Log.w("NoImage", "File Error Occured");
		}

		return bitmap;
	}

	//Keeps track of the ImageView and the corresponding URL
	private class PhotoToLoad
	{
		public String url;
		public ImageView imageView;
		public PhotoToLoad(String url, ImageView imageView){
			this.url=url; 
			this.imageView=imageView;
		}
	}

	//The Java Thread that goes and gets the URL
	class PhotosLoader extends Thread 
	{
		@Override
		public void run() 
		{
			try{
				while(true)
				{
					if(WebUtilities.checkNetworkConnection(context)){
					//Wait if there's no entry in the queue
					synchronized(photosQueue.photosToLoad){
						if(photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if(photosQueue.photosToLoad.size() != 0)
					{
						PhotoToLoad photoToLoad;
						synchronized(photosQueue.photosToLoad){
							// Clean may have emptied the queue since the check above.
							if(photosQueue.photosToLoad.size() == 0)
								continue;
							photoToLoad=photosQueue.photosToLoad.pop();
						}
						Bitmap bmp=getBitmap(photoToLoad.url);
						cache.put(photoToLoad.url, bmp);
						Object tag = photoToLoad.imageView.getTag();
						//Make sure the the ImageView hasn't been used for another URL
						//Otherwise, the wrong image will be displayed (due to recycling of the View)
						if(tag != null && ((String)tag).equals(photoToLoad.url)){
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
							// The view's context must be an Activity, because the bitmap has to be
							// set on the UI thread.
							Activity activity =(Activity)photoToLoad.imageView.getContext();
							activity.runOnUiThread(bd);
						}
					}
					// stopThread's interrupt ends the loop here, or inside wait() as an
					// InterruptedException.
					if(Thread.interrupted())
						break;
				}
				}
			} catch(InterruptedException e){
				Log.w("Thread", "Thread exit ");
			}
		}
	}

	class PhotosQueue
	{
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		//Removes all instances of this ImageView
		public void Clean(ImageView image)
		{
			synchronized(photosToLoad){
				// j advances only when nothing is removed, because remove shifts later entries down.
				for(int j=0 ;j<photosToLoad.size();){
					if(photosToLoad.get(j).imageView==image)
						photosToLoad.remove(j);
					else ++j;
				}
			}
		}
	}

	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;
		public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
		@Override
		public void run()
		{
			if(bitmap!=null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(loadImageId);
		}
	}

	public void stopThread()
	{
		photoLoaderThread.interrupt();
	}

	/**
	 * Deletes every file in cacheDir, not only the images this class wrote.
	 */
	public void clearCache() {
		//clear cache in memory
		if(!cache.isEmpty()){
			cache.clear();
		}
		//clear cache on SDcard
		File[] files=cacheDir.listFiles();
		if (files!=null){
			for(File f:files)
				f.delete();
		}

	}

}
