package com.inet.helpdesk.android.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.HDRPCService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Manager to get an image lazy from server.
 * 
 */
public class ImageManager {

    public static final String IMAGE_PREFIX = "image_";
    
    private PreferencesManager manager;
    /**
     * This cache is unbounded and guarded by this. A null value means no image was found, so
     * setCachedImage shows nothing instead of fetching again.
     */
    private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
    /**
     * Weak keys drop requests of collected views. Each view keeps only its latest path, so a
     * reused view ignores images of older paths.
     */
    private WeakHashMap<ImageView, String> imageRequest = new WeakHashMap<ImageView, String>();
    private float dens = 160f;
    private Thread loader;
    private Queue<String> loaderQueue = new ConcurrentLinkedQueue<String>();
    private Context context;
    private RPCClient rpcClient;
    
	private File cacheDir;
    
    public ImageManager(Context context, PreferencesManager manager) {
    	this.context = context;
    	this.manager = manager;
    	dens = context.getResources().getDisplayMetrics().density;
    	cacheDir= context.getCacheDir();
    }
    
    public synchronized void cleanUp() {
    	rpcClient = null;
    }

    private synchronized RPCClient getRPCClient() throws URISyntaxException, IOException {
    	if (rpcClient!=null) {
    		return rpcClient;
    	}
    	return rpcClient =  RPCClient.createInstance(context, manager);
    }
    
    /**
     * Deletes the cached image files and clears the memory cache.
     */
	public void clearCache() {
		deleteContent(cacheDir);
		synchronized(this) {
			imageCache.clear();
		}
	}

	/**
	 * 
	 * Deletes the files with an IMAGE_PREFIX, recursing into sub directories.
	 * 
	 * @param dir
	 */
	private void deleteContent(File dir) {
		File[] a = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				// Directories are accepted so the walk can recurse into them. Only files carrying
				// IMAGE_PREFIX are deleted.
				return  file.isDirectory() || (file.isFile()&&file.getName().startsWith(IMAGE_PREFIX));
			}
		});
		if (a!=null) {
			for (File f : a) {
				if (f.isFile()) {
					f.delete();
				}
				else if (f.isDirectory()) {
					deleteContent(f);
					// Deleting a directory succeeds only if it has become empty.
					f.delete();
				}
			}
		}

	}

	/**
	 * Inserts the found image into the cache.
	 * 
	 * @param imagePath path to image.
	 * @param i image to cache
	 */
	private void insertIntoCache(String imagePath, Bitmap i) {
		synchronized(this) {
			imageCache.put(imagePath, i);
		}
		//also cache on disk

		File cacheFile = new File(cacheDir, IMAGE_PREFIX+imagePath);
		FileOutputStream fos;
		try {
			if (i!=null) {
				fos = new FileOutputStream(cacheFile);
				try {
					// PNG is lossless, so the quality value 90 is ignored.
					i.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			else {
				// The empty marker file decodes to null, so the next loader run asks the server
				// again.
				cacheFile.createNewFile();
			}
		} catch (FileNotFoundException e) {
			HDLog.i(e.getMessage(), e);
		} catch (IOException e) {
			HDLog.i(e.getMessage(), e);
		}
	}

	/**
	 * Get the image if fast available, or start a thread to get it to the form view.
	 * 
	 * @param v ImageView to set image to 
	 * @param imagePath image path for this image
	 */
	public synchronized void setCachedImage(ImageView v, String imagePath) {
		if (imageCache.containsKey(imagePath)) {
			v.setImageBitmap(imageCache.get(imagePath));
			synchronized(imageRequest) {
				imageRequest.remove(v);
			}
		} else {
			// The view is cleared first so a reused view does not keep showing an older image
			// while loading.
			v.setImageBitmap(null);
			fetchBitmapOnThread(imagePath, v);
		}
	}

	/**
	 * fetch all images by a single thread
	 * 
	 * @param imagePath path of the image
	 * @param v View to set image to
	 */
	public synchronized void fetchBitmapOnThread(String imagePath, ImageView v) {
		if (imagePath==null) {
			return;
		}
		// Each path is queued once. Several views can wait on it through imageRequest.
		if (!loaderQueue.contains(imagePath)) {
			loaderQueue.add(imagePath);
		}
		synchronized(imageRequest) {
			imageRequest.put(v, imagePath);
		}
		// Only one loader thread runs. A new one is started only after the previous one has ended.
		if (loader==null || !loader.isAlive()) {
			final Handler h = new ImageHandler(this);
			loader = new Thread("ImageLoader") {

				@Override
				public void run() {
					final Queue<String> q = loaderQueue;
					while (true) {
						synchronized(ImageManager.this) {
							if (q.isEmpty()) {
								if (loader == this) {
									loader = null;
								}
								return;
							}
						}
						// The path is peeked and only polled in finally, so it stays queued while
						// loading and the contains check cannot queue it twice.
						String lC = q.peek();
						Bitmap b = null;
						try {
							// A path already in memory is skipped without notifying the views.
							boolean cached;
							synchronized(ImageManager.this) {
								cached = imageCache.containsKey(lC);
							}
							if (!cached) {
								try {
									File f = new File(cacheDir, IMAGE_PREFIX+lC);
									if (f.isFile()) {
										b = BitmapFactory.decodeFile(f.getAbsolutePath());
									}
									if (b==null) {
										RPCClient rpcC = getRPCClient();
										if (rpcC!=null) {
											b = rpcC.getImage(lC);
										}
										if (b!=null) {
											// GIFs on API level 19 need their transparent color restored
											if (lC.toLowerCase(HDRPCService.getDefaultLocale()).endsWith(".gif") && Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) {
												Bitmap c = eraseTransparentColor(b);
												b.recycle();
												b=c;
											}
											// Icons are scaled to 18 dp square, e.g. density 2.0
											// gives 36×36 pixels.
											int size = Math.round(18*dens);
											Bitmap resizedBitmap =  Bitmap.createScaledBitmap(b, size, size, true);
											if (b!=null && b!=resizedBitmap) {
												b.recycle();
											}
											insertIntoCache(lC, resizedBitmap);
											b = resizedBitmap;
										}
									}
									insertIntoCache(lC, b);
								}
								catch (Throwable t) {
									// On any failure the thread ends, and the handler ignores
									// what=1. Remaining paths wait until the next fetch call
									// starts a new loader.
									h.sendEmptyMessage(1);
									return;
								}
								// The handler was created on the calling thread, which needs a
								// Looper. Views are updated there, not on the loader thread.
								Message m = Message.obtain();
								m.what = 0;
								m.obj = lC;
								h.sendMessage(m);

							}
						}
						finally {
							q.poll();
						}
					}
				}

			};
			loader.start();
		}
	}

	 /**
	  * Returns the InputStream for a Entity at URL
	  * 
	  * @param url url of the entity
	  * @return the InputStream ready to read for this entity
	  * @throws Throwable if loading the entity fails
	  */
	 public InputStream getEntityToURL(String url) throws Throwable {
		 RPCClient rpcC = getRPCClient();
		 if (rpcC!=null) {
			 return rpcC.getEntity(url);
		 }
		 return null;
	 }
	 
    /**
     * Replaces the most frequent color of the four corners with transparent pixels.
     * This method ignores the alpha channel.
     *
     * @param source to handle
     * @return a clean image
     */
    public static Bitmap eraseTransparentColor(Bitmap source) {
    	int width = source.getWidth();
    	int height = source.getHeight();
    	Bitmap clean = source.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
    	clean.setHasAlpha(true);
    	int pixels[] = new int[width * height];
    	source.getPixels(pixels, 0, width, 0, 0, width, height);
    	// Corners are top-left, top-right, bottom-left and bottom-right, e.g. width 4 and height 3
    	// give indices 0, 3, 8 and 11.
    	int corners[] = new int[]{pixels[0], pixels[width - 1], pixels[(height - 1) * width], pixels[(height * width) - 1]};
    	SparseIntArray colors = new SparseIntArray();
    	for (int i=0; i<corners.length; i++) {
    		colors.put(corners[i], colors.get(corners[i], 0)+1);
    	}
    	int maxi = Integer.MAX_VALUE;
    	int maxc = 0;
    	// The loop runs from the largest key down and replaces only on a strictly greater count,
    	// so on a tie the largest colour value wins.
    	for (int i=colors.size()-1; i>=0; i--) {
    		int key = colors.keyAt(i);
    		int val = colors.get(key);
    		if (val>maxc) {
    			maxi = key;
    			maxc = val;
    		}
    	}
    	if (maxi!=Integer.MAX_VALUE) {
    		for (int i=0; i<pixels.length; i++) {
    			if (pixels[i]==maxi) {
    				pixels[i] = 0;
    			}
    		}
    	}
    	
    	clean.setPixels(pixels, 0, width, 0, 0, width, height);
		return clean;
	}
    
    /**
     * The handler is static and holds a weak reference, so pending messages do not keep the
     * manager alive.
     */
    private static class ImageHandler extends Handler {

    	private WeakReference<ImageManager> imageManagerRef;
    	
		public ImageHandler(ImageManager imageManager) {
			imageManagerRef = new WeakReference<ImageManager>(imageManager);
		}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.what==1) {
    			return;
    		}
    		ImageManager imMan = imageManagerRef.get();
    		if (imMan==null) {
    			return;
    		}
    		final String imagePath = (String) msg.obj;
    		Bitmap b = null;
    		synchronized(imMan) {
    			b = imMan.imageCache.get(imagePath);
    		}
    		synchronized (imMan.imageRequest) {
    			for (Map.Entry<ImageView, String> imgs : imMan.imageRequest.entrySet()) {
    				if (imagePath.equals(imgs.getValue())) {
    					ImageView nextV = (ImageView) imgs.getKey();
    					// Views without a parent are skipped.
    					if (nextV!=null && nextV.getParent()!=null) {
    						nextV.setImageBitmap(b);
    					}
    				}
    			}
    		}
    	}
    }

}
