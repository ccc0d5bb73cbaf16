/*
 * Decodes cached images into bitmaps on background worker pools, fetching missing ones first, and
 * hands each result to an ImageLoaded callback. A load wraps its parameters in a Reader and queues
 * the Reader's loader task on the read workers. If the image is not local but can be obtained, the
 * loader queues the Reader's downloader task on the download workers once, and a successful obtain
 * queues the loader again. The loader ends by posting the Reader to the callback's handler, as do
 * the failure paths, where imageInfo stays null. The constructor's first read task sets
 * imageCacheDir and diskCache, which the loaders then use.
 */
package com.zenmelin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zenmelin.common.WorkerThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class ImageLoader {
	private final Context cxt;
	ImageCacheDiskCache diskCache;
	
	private File imageCacheDir;
	private final ImageLoaded callback;
	private static final String TAG = "ImageLoader";

	
	/**
	 * Field initializers run before this body, so workersRead already exists here; the cache
	 * directory and disk cache are set by a queued read task rather than in the constructor.
	 */
	ImageLoader(Context cxt, final int diskCacheSize,ImageLoaded loadedCallback){
		this.cxt = cxt;
		this.callback = loadedCallback;
		workersRead.put(new ExecuteOn<LocalReader>(){
				@Override
				public void execute(LocalReader buffer) {
					imageCacheDir = ImageCache.getImageCacheDir(cxt);
					diskCache = new ImageCacheDiskCache(cxt,diskCacheSize,imageCacheDir);
				}},true);
	}

	/**
	 * Acts on both pools; downloads are always queued with priority false.
	 */
	public void blockLowPriority(){
		workersRead.blockLowPriority();
		workersDownload.blockLowPriority();
	}
	
	public void unblockLowPriority(){
		workersRead.unblockLowPriority();
		workersDownload.unblockLowPriority();
	}
	
	public static class LocalReader {
		/**
		 * 16 KB scratch buffer given to BitmapFactory as inTempStorage for both the bounds pass
		 * and the decode.
		 */
		byte buffer [] = new byte[16 * 1024];
	}
	
	WorkerThread<ExecuteOn<LocalReader>,LocalReader>	workersRead = 
			new WorkerThread<ExecuteOn<LocalReader>,LocalReader>("ImageCacheLoad",true,1,4,8192){
		@Override @Nullable
		public LocalReader createLocal() {	return new LocalReader(); }
		@Override
		public void execute(ExecuteOn<LocalReader> task,LocalReader buffer) {
			task.execute(buffer);
		}
	};
	
	public static class LocalDownloader {
		/**
		 * 32 KB buffer handed to spec.obtain while downloading.
		 */
		byte buffer [] = new byte[32 * 1024];
	}
	
	WorkerThread<ExecuteOn<LocalDownloader>,LocalDownloader> workersDownload =
			new WorkerThread<ExecuteOn<LocalDownloader>,LocalDownloader>("ImageCacheStore",true,1,2,8192){
		@Override @Nullable
		public LocalDownloader createLocal() {
			return new LocalDownloader(); }
		@Override
		public void execute(ExecuteOn<LocalDownloader> task,LocalDownloader buffer) {
			task.execute(buffer);
		}
	};
		
	/**
	 * scale becomes inSampleSize directly, so no bounds pass is made.
	 */
	LoaderRequest load(final ImageCache.ImageSpec spec, int scale,boolean priority) {
		LoaderRequest request = new LoaderRequest();
		request.reader = new Reader(spec,scale,priority);
		workersRead.put(request.reader.loader,priority);
		return request;
	}
	
	LoaderRequest load(final ImageCache.ImageSpec spec, int targetWidth, int targetHeight,boolean crop,boolean priority) {
		LoaderRequest request = new LoaderRequest();
		request.reader = new Reader(spec,targetWidth,targetHeight,crop,priority);
		workersRead.put(request.reader.loader,priority);
		return request;
	}
	
	/**
	 * Returned by load so the caller can pass it to cancel.
	 */
	public class LoaderRequest {	Reader reader; }
	
	/**
	 * One load: the request parameters, the result in imageInfo, and the two tasks that move it
	 * between the pools; it is also the Runnable posted to the callback's handler.
	 */
	class Reader implements Runnable {
		ImageCache.ImageSpec spec;
		boolean readerPriority;
		
		private int targetWidth = 0 , targetHeight = 0;
		private boolean crop = true;
		private int scale = 0;
		/**
		 * Set when the downloader is queued, so the loader that runs after a download reports what
		 * it finds instead of queuing another download.
		 */
		private boolean triedDownload = false;

		ImageInfo imageInfo;
		
		Reader(ImageCache.ImageSpec spec,int targetWidth,int targetHeight,boolean crop,boolean priority){
			this.spec = spec;
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
			this.crop = crop;
			this.readerPriority = priority;
		}
		
		Reader(ImageCache.ImageSpec spec,int scale,boolean priority) {
			this.spec = spec;
			this.scale = scale;
			this.readerPriority = priority;
		}
		
		ExecuteOn<LocalReader> loader = new ExecuteOn<LocalReader>(){
				@Override
				public void execute(LocalReader localReader) {
					if (!spec.isAvailableLocally(cxt,imageCacheDir)) {
						if (!triedDownload && spec.isObtainable(cxt,imageCacheDir)) {
							workersDownload.put(downloader,false);
							triedDownload = true;
							return;
						} else {
							callback.callOn().post(Reader.this);
							return;
						}
					} 
					
					// Each local read refreshes the spec's disk cache entry; a newly downloaded
					// image is first added by the task queued in didFinishObtain.
					diskCache.updateDiskCache(spec.code);
					
					try {
						imageInfo = null;
						InputStream fis = spec.getStream(cxt,imageCacheDir);
						BufferedInputStream bi = new BufferedInputStream(fis,4*1024);
						final int READ_AHEAD = 4 * 1024;
						// The 4 KB mark lets the bounds pass rewind; if the header needs more than
						// that, reset throws and the stream is reopened below.
						bi.mark(READ_AHEAD);
						int sampleSize = 1;
						if (scale > 0)
							sampleSize = scale;
						else {
							BitmapFactory.Options o = new BitmapFactory.Options();
							o.inJustDecodeBounds = true;
							o.inTempStorage = localReader.buffer;
							BitmapFactory.decodeStream(bi, null, o);
							int w = o.outWidth,h = o.outHeight;
							// pick the largest power of two sample size that keeps the image near the target size
							if (crop) {
								// Example with crop, 1000x800 into 300x300: one halving gives
								// 500x400 and sampleSize 2, then 250 < 300 stops it, so halving
								// stops before either side would fall below the target.
								while(true) {
									if (w>>1<targetWidth) break;
									if (h>>1<targetHeight) break;
									w >>= 1;h >>= 1;sampleSize<<=1;
								}
							} else {
								// Without crop, halving goes on until the next halving would fit
								// both sides: 1000x800 into 200x200 goes to 500x400, then 250x200,
								// and stops at sampleSize 4 because 125x100 fits.
								while(true) {
									if (w>>1<=targetWidth && h>>1<=targetHeight) break;
									w >>= 1;h >>= 1;sampleSize<<=1;
								}
							}
						}

						try {bi.reset();} catch(IOException e2) {
							fis.close();
							fis = spec.getStream(cxt,imageCacheDir);
							bi = new BufferedInputStream(fis);
						}
						
						for(int s=0;s<=2&&imageInfo==null;s++) {
							// An attempt that hits OutOfMemoryError or returns a null bitmap
							// leaves imageInfo null, and the next shift is by the attempt number:
							// a start of 2 decodes at 2, then 4, then 16.
							sampleSize<<=s;
							try {
								// The attempt before closed the stream, so a retry reads a fresh one.
								if (s > 0) {
									fis = spec.getStream(cxt,imageCacheDir);
									bi = new BufferedInputStream(fis);
								}
								BitmapFactory.Options o = new BitmapFactory.Options();
								// RGB_565 stores two bytes per pixel instead of four, halving
								// bitmap memory.
								o.inPreferredConfig = Bitmap.Config.RGB_565;
								o.inTempStorage = localReader.buffer;
								o.inSampleSize = sampleSize;
								Bitmap bm = BitmapFactory.decodeStream(bi,null,o);
								if (bm != null) 
									imageInfo = new ImageInfo(bm,o.inSampleSize,o.outWidth,o.outHeight);
								continue;
							} catch(OutOfMemoryError err) {
							} finally {
								if (fis != null) try{fis.close();}catch(IOException e3){}								
							}
						}
					} catch(FileNotFoundException e) {
						Log.w(TAG, "tried image: " + spec + "; got: " + e);
					} catch(Exception e) {
						Log.w(TAG, "tried image: " + spec + "; got: " + e);
					} 
					
					// getDrawable is called here on the read worker, before the Reader is posted.
					if (imageInfo != null)
						imageInfo.getDrawable(cxt);
					callback.callOn().post(Reader.this);
				}};
		
		ExecuteOn<LocalDownloader> downloader = new ExecuteOn<LocalDownloader>(){
			@Override
			public void execute(LocalDownloader localDownloader) {
				// If the image is local by the time this runs, the loader is simply requeued at
				// the request's priority.
				if (spec.isAvailableLocally(cxt,imageCacheDir))
					workersRead.put(loader,readerPriority);
				else if (!spec.isObtainable(cxt,imageCacheDir))
					callback.callOn().post(Reader.this);
				else {
					ImageCache.ObtainComplete oc = new ImageCache.ObtainComplete() {
						@Override
						public void didFinishObtain(boolean success) {
							// On success a read task first records the file in the disk cache and
							// then runs the loader directly with its own LocalReader;
							// triedDownload is already true, so no second download follows.
							if (success) {
							workersRead.put(new ExecuteOn<LocalReader>(){
								@Override
								public void execute(LocalReader localReader) {
									diskCache.addToDiskCache(spec.code);
									loader.execute(localReader);
								}},readerPriority);
							}else
								callback.callOn().post(Reader.this);
						}
					};
					spec.obtain(cxt,imageCacheDir,localDownloader.buffer,oc);
				}
			}			
		};

		
		/**
		 * Runs on the callback's handler; imageInfo is null when the image could not be obtained
		 * or decoded.
		 */
		@Override
		public void run() {
			callback.loadedImage(spec, imageInfo);			
		}
	}
	
	/**
	 * Removes the request's two task objects from their pools by identity.
	 */
	public void cancel(final LoaderRequest r) {
		workersRead.remove(r.reader.loader);
		workersDownload.remove(r.reader.downloader);
	}

}
