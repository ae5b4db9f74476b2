/*
 * Shows one chat image full-screen in a zoomable PhotoView, with a title and an optional timestamp
 * taken from the launching intent. onCreate first sets up the Universal Image Loader singleton
 * with a disk cache in a fixed folder on external storage. It then loads the image from a file of
 * the given name in that folder if one exists, and otherwise from the image server. It finishes by
 * sending an "opened" analytics event.
 */
package com.fenvivex.android.chat;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenvivex.android.R;
import com.fenvivex.android.rest.Servers;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class ImageActivity extends MixpanelActivity {

	private final String SCREEN_TITLE ="Full Image Screen";

	private TextView actionTitle,dateTime;
	private PhotoView fullImage;
	private ImageLoader imageLoader;
	private String path;
	String fileName,userId,title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setMixpanelName(SCREEN_TITLE);
		
		setContentView(R.layout.activity_image);
		
		actionTitle = (TextView)findViewById(R.id.action_title);
		dateTime = (TextView)findViewById(R.id.date_time_message);
		fullImage = (PhotoView)findViewById(R.id.iv_photo);

		// The path ends with a separator, and the same folder serves both as the loader's disk
		// cache and as the place where the local copy is looked up.
		path=Environment.getExternalStorageDirectory()
				+File.separator+"tingtong"+File.separator;

		File cacheDir = new File(path);

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.progress_gray)
		.cacheOnDisk(true)		  
		.build();

		
		// Cached files are named after the last path segment of the image URI
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(defaultOptions)
		.diskCache(new UnlimitedDiskCache(cacheDir, null, new FileNameGenerator() {
			public String generate(String imageUri) {
				// The substring includes the '/' itself, so ".../42/a.jpg" yields "/a.jpg". A URI
				// containing no '/' gives lastIndexOf -1, and substring(-1) throws.
				return imageUri.substring(imageUri.lastIndexOf('/'));
			}
		}))
		.build();

		// The configuration must be passed to init before any displayImage call on the shared
		// loader.
		ImageLoader.getInstance().init(config);	  
		imageLoader = ImageLoader.getInstance();

		fileName = getIntent().getStringExtra("imageFile");
		// A missing userId extra becomes the string "0", which then goes into the server URL.
		userId = String.valueOf(getIntent().getLongExtra("userId", 0));
		title = getIntent().getStringExtra("imageTile");
		long dateLongVal = getIntent().getLongExtra("imageTime", 0);
		// A missing or zero time leaves the date view with its layout text.
		if(dateLongVal > 0){
			String dateString = Common.longToDateString(dateLongVal,"E, dd MMMM yyyy hh:mm:ss");
			dateTime.setText(dateString);
		}
		
		actionTitle.setText(title);

		File file = new File(path,fileName);
		// A local copy is wrapped as a file URI for the loader, and the network is used only when
		// no such file exists.
		if(file.exists()){
			Uri imageUri = Uri.fromFile(file);	
			imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(imageUri.getPath()), fullImage);
		} else{
			try {
				// For example, userId 42 and fileName "a.jpg" give IMAGES_URL + "42/a.jpg".
				String fullUrl = Servers.IMAGES_URL + userId + "/" + fileName;		
				imageLoader.displayImage(fullUrl, fullImage);
			    } catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		track(SCREEN_TITLE + ": Opened");
	}
}
