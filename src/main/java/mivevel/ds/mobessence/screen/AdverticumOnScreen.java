package mivevel.ds.mobessence.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ds.framework.common.HttpRequest;
import ds.framework.io.BackgroundThread;
import ds.framework.io.ImageLoader;

import java.net.URLDecoder;

/**
 * This is a class for fetching ads from the Adverticum advertisement network
 * and for displaying them on the screen. The ad is loaded in a background thread.
 *
 */
public class AdverticumOnScreen {
    
    /**
     * Structure from which it is determined what and where to show AND structure into which it is put
     * when it is loaded from advertisement network
     *
     */
    public static class Ad {
        
        public String clickUrl;
        public Bitmap image;
        public String text;
    }
    
    /**
     * This is a class for loading an ad
     *
     */
    public static class AdLoader {

        /**
         * The loader thread fills this one Ad in place and hands it to the callback. Fields not
         * found in the response stay null.
         */
        final Ad mAd = new Ad();

        /** Thread on which it is loaded **/
        private BackgroundThread mThread;

        /** Application context which loads the ad **/
        private Context mContext;
        
        /** Adverticum zone ID URL parameter **/
        int mZoneId;
        /** Adverticum app ID URL parameter **/
        String mAppId;
        
        /** Adverticum user id **/
        String mId;
        
        /** Request handler **/
        HttpRequest mRequest;
        
        /**
         * AdLoader wants application context so that it can save information
         * about device
         * @param context Application context for providing SharedPreferences
         * @param zoneId Adverticum zone id URL parameter value
         * @param appId  Adverticum app id URL parameter value
         */
        public AdLoader(Context context, int zoneId, String appId) {
            mContext = context;
            mZoneId = zoneId;
            mAppId = appId;            
        }
        
        /**
         * Interrupt the thread which fetches the ad
         */
        public void interrupt() {
            // Before downloadAd has run there is no thread, so this does nothing.
            if (mThread != null) {
                mThread.requestInterrupt();
            }
        }
        
        /**
         * Download the ad; run this method on the UI thread
         * @param callback Object that implements call back methods
         * indicating whether the ad should be removed or shown
         */
        public void downloadAd(final ShowOnDownload callback) {
            
            // Make a thread for loading the image
            mThread = new BackgroundThread(false) {

                @Override
                protected boolean runCycle() {
                    // Make a request
                    if (mRequest == null) {
                        // The id may need a web round trip on first use, so it is obtained inside
                        // the loader thread rather than in downloadAd.
                        ensureId();
                        // Without a user id no request is built and mRequest stays null, so a
                        // later cycle tries to get the id again.
                        if (mId == null || mId.length() == 0) {
                            // There is no user id -- return failure
                            return false;
                        }
                        // The request and its parameters are built once per loader. Later cycles
                        // post the same request again.
                        mRequest = new HttpRequest();                        
                        mRequest.setUrl("http://forrest.adverticum.net/ia/");
                        // Set request parameters
                        mRequest.addData("userid", mId);
                        mRequest.addData("zoneid", mZoneId);
                        mRequest.addData("appid", mAppId);
                        mRequest.addData("width", "320");
                        mRequest.addData("height", "50");
                        mRequest.addData("types", "IMAGE");
                    }
                    // Make the request
                    try {
                        mRequest.post();
                        
                        // Get POST response and parse ad data from it
                        String response = mRequest.getResponse();
                        // The response is a '&'-separated key=value list, e.g.
                        // "a=1&image=x%2Fy.png&url=z" gives the image URL "x/y.png" and the click
                        // URL "z". Unknown keys are ignored, and a repeated key keeps its last
                        // value.
                        String[] descriptionParts = response.split("&");
                        for (String part : descriptionParts) {
                            // Image URL is one of the parts
                            if (part.length() > 6 && "image=".equals(part.substring(0, 6))) {
                                String imageUrl = part.substring(6);
                                imageUrl = URLDecoder.decode(imageUrl);
                                // Request the image from the generated URL
                                mAd.image = ImageLoader.getImage(imageUrl);
                            }
                            // Ad URL when the banner is clicked is another part
                            else if (part.length() > 4 && "url=".equals(part.substring(0, 4))) {
                                String clickUrl = part.substring(4);
                                mAd.clickUrl = URLDecoder.decode(clickUrl);
                            }
                        }
                        // Request has SUCCEEDED
                        return true;
                    } catch (Exception e) {
                        // Request FAILED
                        return false;
                    }
                }
    
                @Override
                protected void onFinished() {
                    // If the image is loaded invoke the APPEAR function
                    callback.showAd(mAd);
                }
    
                @Override
                protected void onFailure() {
                    // If loading has failed INVISIBILIZE
                    callback.removeAd();
                }
            };
    
            // Run the thread
            mThread.start();            
        }
        
        /**
         * Ensure device has User ID which is required. If the ID was not found request
         * from web.
         */
        final void ensureId() {
            // The id lives in private preferences ("adverticumads", key "id"), so it survives
            // restarts and is fetched from the web only while none is stored.
            SharedPreferences prefs = mContext.getSharedPreferences("adverticumads", Context.MODE_PRIVATE);
            // Read User ID
            mId = prefs.getString("id", null);
            if (mId == null) {
                // Request the ID from web since it was not found on device
                requireId();
                // Save ID on current device; an empty answer is no ID and is asked for again
                SharedPreferences.Editor editor = prefs.edit();
                // Only a non-empty id is stored. A null or empty answer saves nothing, so the next
                // call asks the web again.
                if (mId != null && mId.length() > 0) {
                    editor.putString("id", mId);
                    editor.commit();
                }
            }
        }
        
        /**
         * Connect to the web and get User ID for this app on current device
         */
        private void requireId() {
            HttpRequest request = new HttpRequest();                        
            request.setUrl("http://forrest.adverticum.net/iaur/");
            // Send request over HTTP GET
            try {
                request.get();
                // The whole response body is taken as the id, unparsed. On any exception mId stays
                // null, which callers treat as no id.
                mId = request.getResponse();
            } catch (Exception e) {
            }
        }
    
    }
    
    /** Container of the ad **/
    private static ViewGroup mAdHolder;
    
    /** Ad loader object that is currently active **/
    private static AdLoader mAdLoader;
    
    /**
     * Requests ad from the web and when it is loaded shows it in ViewGroup container. 
     * It replaces eventually previous ad
     * @param context Application context -- needed for fetching device ID
     * @param zoneId Adverticum zone id URL parameter value
     * @param appId  Adverticum app id URL parameter value
     * @param adHolder Container of the ad
     * @param imageView View into which the ad image is set
     */
    public static void showAd(final Context context, int zoneId, String appId, final ViewGroup adHolder, final ImageView imageView) {
        // Keep the container
        mAdHolder = adHolder;
        
        // Interrupt the previous load
        if (mAdLoader != null) {
            // Only one loader is tracked. The previous one is asked to stop before it is replaced.
            mAdLoader.interrupt();
        }
        
        // Load the ad
        mAdLoader = new AdLoader(context, zoneId, appId);
        mAdLoader.downloadAd(new ShowOnDownload() {
    
            @Override
            public void showAd(final Ad ad) {
                // The views may be gone by the time the load finishes. The NullPointerException is
                // then swallowed and the ad stays as it was.
                try {
                    // Set the ad image to the ImageView
                    imageView.setImageBitmap(ad.image);
                    // When the ad container is clicked the click URL is opened
                    adHolder.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // an ad without a click URL opens nothing
                            if (ad.clickUrl == null) return;
                            Uri uri = Uri.parse(ad.clickUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // the context may be the application's, which has no task of its own
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                    // Make the ad container visible
                    adHolder.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                    // Pointer has been released
                }
            }
    
            @Override
            public void removeAd() {
                try {
                    // A failed load hides the last container given to showAd, and hideAd also
                    // interrupts the current loader.
                    hideAd();
                } catch (NullPointerException e) {
                    // Pointer has been released
                }
            }
        });
    }
    
    /**
     * Hide the ad if it is loading or it has been already loaded
     */
    public static void hideAd() {
        // This can be called before any showAd. With no loader and no container it does nothing.
        try {
            // Interrupt the ad load if the load has been started
            if (mAdLoader != null) {
                mAdLoader.interrupt();
            }
            // Hide the ad
            if (mAdHolder != null) {
                mAdHolder.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            // Pointer has been released
        }
    }
    
    /**
     * Defines what to do when an ad is loaded
     *
     */
    public static interface ShowOnDownload {
        
        /**
         * The Ad passed here may have a null image or clickUrl. removeAd is called only when
         * loading fails.
         */
        void showAd(Ad ad);
        void removeAd();
        
    }
}
