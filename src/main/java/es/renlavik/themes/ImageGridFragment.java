/*
 * Shows the theme catalogue as a grid of preview images and reloads it whenever connectivity
 * changes. onCreateView registers a NetworkReceiver. On each broadcast the receiver updates the
 * static connection flags and, when a connected Wi-Fi or mobile network is active, runs
 * DownloadXmlTask on URL_THEMES. That task's list becomes a new ImageAdapter for the grid. The
 * adapter loads each item's "<title>_main.jpg" with Universal Image Loader, drives a progress bar
 * per cell, and opens SimpleImageActivity on a tap.
 */
package es.renlavik.themes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.HashMap;

import es.renlavik.themes.activities.SimpleImageActivity;

public class ImageGridFragment extends AbsListViewBaseFragment {

	public static final int INDEX = 1;
	/**
	 * Caches the two child views of a recycled cell so getView does not search for them again.
	 */
	static class ViewHolder {
		ProgressBar progressBar;
		ImageView imageView;
	}
	
	/**
	 * Written only by updateConnectedFlags and read by loadPage.
	 */
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;
	public static boolean refreshDisplay = false;
	ImageAdapter adapter;
	/**
	 * The receiver registered in onCreateView; a recreated view unregisters the previous one first,
	 * and onDestroy unregisters the last.
	 */
	private NetworkReceiver receiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Registers BroadcastReceiver to track network connection changes.
	        	        
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	        if (receiver != null) getActivity().unregisterReceiver(receiver);
	        receiver = new NetworkReceiver();
	        // The connectivity broadcast is sticky, so registering delivers the current state at
	        // once, and that triggers the first load.
	        getActivity().registerReceiver(receiver, filter);
		
		View rootView = inflater.inflate(R.layout.image_grid, container, false);
		listView = ((GridView) rootView.findViewById(R.id.grid));
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// refresh comes from the base class; the grid is redrawn once and the flag cleared.
		if(refresh){
			if (adapter != null){
				adapter.notifyDataSetChanged(); 
			}
			refresh = false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AnimateFirstDisplayListener.displayedImages.clear();
		if (receiver != null) {
			// Balances the registration from the last onCreateView.
			getActivity().unregisterReceiver(receiver);
		}
	}
	

	public class NetworkReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Any active network sets refreshDisplay; only the absence of one shows connectionLost
	    	// and then unableToLoadContent. An active network that is not yet connected, or one
	    	// that is neither Wi-Fi nor mobile, sets refreshDisplay but leaves both flags false,
	    	// so loadPage does nothing and no toast appears.
	    	if(context != null){
	    		
	    		ConnectivityManager connMgr = (ConnectivityManager) 
		                context.getSystemService(Context.CONNECTIVITY_SERVICE);

		            // Checks the network connection and decides whether to refresh the display.
		            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
		                // Wi-Fi connection available: refresh the display.
		              refreshDisplay = true;
		            // Any other network connection (mobile): refresh the display.
		            } else if (networkInfo != null) {
		                refreshDisplay = true;

		            // Otherwise there is no network connection and content can't be downloaded.
		            } else {
		                refreshDisplay = false;
		                Toast.makeText(context, R.string.connectionLost, Toast.LENGTH_SHORT).show();
		            }
		            
	    		updateConnectedFlags();
	    		
	    		if(refreshDisplay) loadPage() ;
	    		else{
	    			Toast.makeText(getActivity(), R.string.unableToLoadContent, Toast.LENGTH_SHORT).show();
	    			dismissProgressBar();
	    		}
	    	}
	    }
	}
	
	// Checks the network connection and sets the wifiConnected and mobileConnected variables accordingly.
		private void updateConnectedFlags() {
		    ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);  
		 
		    NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		    // Both flags become false unless the active network is actually connected; at most one
		    // of them is true.
		    if (activeInfo != null && activeInfo.isConnected()) {
		        wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
		        mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		    } else {
		        wifiConnected = false;
		        mobileConnected = false;
		    }
		}
		
		// Uses AsyncTask subclass to download the themes XML feed.
		// This avoids UI lock up. To prevent network operations from
		// causing a delay that results in a poor user experience, always perform
		// network operations on a separate thread from the UI.
		private void loadPage() {	   
		    // Starts a new download on every qualifying broadcast; earlier tasks are not
		    // cancelled.
		    if(wifiConnected || mobileConnected) {
		        new DownloadXmlTask().execute(URL_THEMES);
		    }
		}
		
		// Implementation of AsyncTask, to fetch the data in the background away from
		// the UI thread.
		private class DownloadXmlTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
				@Override
			    protected ArrayList<HashMap<String, String>> doInBackground(String... urls) {
					ArrayList<HashMap<String, String>> xml = null;
			    	try {
			            // Any error gives null, which onPostExecute reports through onCancelled with
			            // a "cancelled" toast.
			            xml = loadXmlFromNetwork(urls[0]);
			        } catch (Exception e) {}
			    	
			        return xml;
			    }
			    
			    
			    @Override
			    protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			    	dismissProgressBar();
			    	// onCancelled is called directly here, so a failed load gets the same toast as
			    	// a cancelled one.
			    	if(result == null)
			    		onCancelled();
			    	else{
			    		// A result arriving after the fragment has detached is dropped without
			    		// building an adapter.
			    		if(listView != null && getActivity() != null){
			    			adapter = new ImageAdapter(getActivity(), result);
						((GridView) listView).setAdapter(adapter);
			    		}
			    		updatedImages.clear();
			    	}
			    }
			    
			    @Override
				protected void onCancelled() {
					 dismissProgressBar();
					if (getActivity() != null) Toast.makeText(getActivity(), R.string.cancelled, Toast.LENGTH_SHORT).show();
				}
		    }
		
		private void dismissProgressBar(){
		}

		/**
		 * Static, so it holds only the context and the data it is given; each cell shows one
		 * preview image.
		 */
		public static class ImageAdapter extends BaseAdapter {
		        
			private ArrayList<HashMap<String, String>> data;
			private Context mContext;
			private DisplayImageOptions options;
			private LayoutInflater inflater;

		        ImageAdapter(Context context, ArrayList<HashMap<String, String>> d) {
				mContext = context;
				data=d;
				inflater = LayoutInflater.from(context);
				 // Previews are kept in the disk cache only, not in memory, and decoded as RGB_565
				 // to halve their memory use.
				 options = new DisplayImageOptions.Builder()
                 .showImageOnLoading(R.drawable.ic_stub)
                 .showImageForEmptyUri(R.drawable.ic_empty)
                 .showImageOnFail(R.drawable.ic_error)
                 .cacheInMemory(false)
                 .cacheOnDisk(true)
                 .considerExifParams(true)
                 .bitmapConfig(Bitmap.Config.RGB_565)
                 .build();
		        }

		        @Override
		        public int getCount() {
		            return data.size();
		        }

		        @Override
		        public Object getItem(int position) {
		            return null;
		        }

		        @Override
		        public long getItemId(int position) {
		            return position;
		        }

		        @Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
				    convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
				    holder = new ViewHolder();
				    assert convertView != null;
				    holder.imageView = convertView.findViewById(R.id.image);
				    holder.progressBar = convertView
					    .findViewById(R.id.progress);
				    convertView.setTag(holder);
				} else {
				    holder = (ViewHolder) convertView.getTag();
				}
				String title = "";
				if(data != null && data.size() > 0)
					title = data.get(position).get("title");
				// For title "Blue" the image is URL + "Blue_main.jpg"; URL is inherited from the
				// base class.
				final String url = URL+title+"_main.jpg";
				// The anonymous listeners need a final reference to this cell's holder.
				final ViewHolder holderRef = holder;
				ImageLoader.getInstance()
					.displayImage(url, holder.imageView, options, new AnimateFirstDisplayListener() {
				            @Override
				            public void onLoadingStarted(String imageUri, View view) {
				        	holderRef.progressBar.setProgress(0);
				            }

				            @Override
				            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				        	holderRef.progressBar.setVisibility(View.GONE);
				            }

				            @Override
				            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				        	holderRef.progressBar.setVisibility(View.GONE);        
				            }
				        }, new ImageLoadingProgressListener() {
					    @Override
					    public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// The bar becomes visible once bytes arrive; 512 of 2048 bytes shows 25.
						if(current > 0)
						holderRef.progressBar.setVisibility(View.VISIBLE);
						holderRef.progressBar.setProgress(Math.round(100.0f * current / total));
					    }
					});
				
				holder.imageView.setTag(url);
				holder.imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// Opens the full view with the preview URL, a fixed position of 0
								// and a fragment index of 2.
								Intent intent = new Intent(mContext, SimpleImageActivity.class);
								intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", url);
								intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
								intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
								mContext.startActivity(intent);
							}
						});
				return convertView;
			    }
		    }
}
