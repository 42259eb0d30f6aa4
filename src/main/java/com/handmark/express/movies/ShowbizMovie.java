/*
 * Holds one movie's listing fields and turns them into display values: star rating, "h hr m min"
 * runtime, release time in milliseconds, poster enclosure and cast line. Each derived value is
 * computed on first use and kept in a private field. requestDetails runs a MovieDetails request on
 * a new thread, with this object as its progress listener; the callbacks are passed on to the
 * caller's listener, and at the end the attached DataCache is saved. Serialize and Deserialize
 * write and read every field in one fixed order. playTrailer opens the cached trailer URL in the
 * YouTube app if it is installed, and otherwise in any app that can view the URL.
 */
package com.handmark.express.movies;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.handmark.express.common.SupercallProxyServer;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

class ShowbizMovie implements ISupportProgress {
  private static final String VIDEO_QUERY_SEARCH = " official HD movie trailer";
  private static final String TAG = "express:ShowbizMovie";
  
  String ID = "";
  String Name = "";
  String Runtime = "";
  String Genre1 = "";
  String Genre2 = "";
  String Advisory = "";
  String URL = "";
  String Rating = "";
  String Director = "";
  String Writer = "";
  String Producer = "";
  String Distributor = "";
  String Release = "";
  String Stars = "";
  String Review = "";
  String Photo = "";
  String Video = "";
  String DVDRelease = "";
  String VideoRelease = "";
  String ASF56 = "";
  String ASF100 = "";
  String ASF300 = "";
  String ASF700 = "";
  String RM56 = "";
  String RM100 = "";
  String RM300 = "";
  String RM700 = "";
  String FullReview="";
  /**
   * Actor names in listed order; getCast joins them and the stream methods write them after the
   * string fields.
   */
  ArrayList<String> mActors = new ArrayList<String>();
  
  /**
   * Cache this movie was loaded into; getTheaters falls back to the shared DataCache when it is
   * null.
   */
  DataCache mCache = null;
  
  /**
   * Caller's listener for a pending detail request; each progress callback below is passed on to
   * it while it is set.
   */
  ISupportProgress mListener = null;
  /**
   * Guards requestDetails so only one request is in flight; it is reset only when a request ends
   * without HTTP 200, which lets that request be made again.
   */
  boolean bDetailsRequested = false;
  private Enclosure mPosterEnc = null;
  /**
   * -1 means not yet parsed from Stars.
   */
  private float nStars = -1;
  /**
   * null means not yet formatted from Runtime.
   */
  private String strRuntime = null;
  /**
   * 0 means not yet parsed; a Release that fails to parse stays 0, so each later call parses it
   * again.
   */
  private long releasetimestamp = 0;
  
  public void requestDetails(ISupportProgress listener) {
	  if (!bDetailsRequested) {
		  bDetailsRequested = true;
		  mListener = listener;
		  // The proxy server reports progress back to this object, which relays it to mListener.
		  SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(this);
		  ps.Items.add(new MovieDetails(this));
		  new Thread(ps).start();
	  }
  }
  
  /**
   * Builds the enclosure once, under the object's lock, from the Photo field and this movie's ID.
   * It returns null while Photo is empty.
   */
  public Enclosure getPoster() {
    synchronized (this) {
      if (mPosterEnc==null && Photo.length()>0) {
        mPosterEnc =
          new Enclosure("image-direct", new PosterImage().getURL(Photo), ID);
      }
      return mPosterEnc;
    }
  }
  
  public float getStars() {
    if (nStars==-1)
      nStars = Utils.ParseFloat(Stars);
    return nStars;
  }
  
  public String getRuntime() {
    if (strRuntime==null) {
      // Expects "h:mm", so "2:15" becomes "2 hr 15 min". A Runtime without ':' is shown as it
      // stands.
      String[] parts = Runtime.split(":");
      strRuntime = parts.length > 1 ? parts[0] + " hr " + parts[1] + " min" : Runtime;
    }
    return strRuntime;
  }
  
  public long getReleaseTimestamp() {
    if (releasetimestamp==0) {
      Date dt = Utils.ParseDate(Release);
      if (dt!=null)
        releasetimestamp = dt.getTime();
    }
    return releasetimestamp;
  }
  
  /**
   * For example, Name "Up" with Distributor "Disney" gives "Up Disney official HD movie trailer".
   */
  public String videoQueryString() {
    return new StringBuilder(Name).append(" ").append(Distributor).append(VIDEO_QUERY_SEARCH).toString();
  }

  /**
   * Returns true only if an activity start succeeded. It returns false on a 1xRTT-only network,
   * after a toast posted to the UI thread, and also when no trailer URL is cached, since
   * getTrailerUrl gives "" for unknown IDs. The intents are started from Configuration's activity
   * context, not from the activity argument.
   */
  public boolean playTrailer(final Activity activity) {
	  boolean result = false;
	  
	  if (Utils.only1xRttAvailable()) {
		  activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, R.string.network_lacking_support, Toast.LENGTH_SHORT).show();
				}
	    	});
	    	result = false;
	  } else {
		  String url = TrailerUrlCache.getTrailerUrl(ID);
		  if (url!=null && url.length()>0) {
		      Diagnostics.v(TAG, "Play "+url);

		      boolean gotApi = true;
		      //check if youtube api is installed
		      try {
		        // getApplicationInfo throws when the package is absent, and that exception is the
		        // signal that the YouTube app is not installed.
		        PackageManager pm = Configuration.getActivityContext().getPackageManager();
		        pm.getApplicationInfo( "com.google.android.youtube", 0 );
		      } catch( Exception e ) {
		        Diagnostics.e(TAG, e);
		        //then this app is not installed
		        gotApi = false;
		      }

		      if(gotApi){
		        try {
		          Intent i = new Intent(Intent.ACTION_VIEW);    
		          i.setClassName("com.google.android.youtube", "com.google.android.youtube.PlayerActivity");
		          i.setData(Uri.parse(url));
		          Configuration.getActivityContext().startActivity(i);
		          result = true;
		        } catch( Exception e){
		          // If PlayerActivity cannot be started, the WatchActivity entry point of the same
		          // package is tried.
		          try {                
		            Intent i = new Intent(Intent.ACTION_VIEW);    
		            i.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
		            i.setData(Uri.parse(url));
		            Configuration.getActivityContext().startActivity(i);
		            result = true;
		          }
		          catch( Exception e2 ){
		            gotApi = false;
		          }
		        }   
		      }

		      // Reached when the YouTube app is missing or neither of its activities would start.
		      // A plain ACTION_VIEW lets the system choose a handler for the URL.
		      if (!gotApi) {

		        try {
		          Intent i = new Intent(Intent.ACTION_VIEW);    
		          i.setData(Uri.parse(url));
		          Configuration.getActivityContext().startActivity(i);
		          result = true;
		        } catch( Exception e ){
		          Diagnostics.e(TAG, e);
		          result = false;
		        }               
		      }
		    }    
	  }
    return result;
  }
  
  public void setCache(DataCache cache) {
    mCache = cache;
  }
  
  /**
   * Joins the actors with ", ", so "A", "B" gives "A, B". No actors gives "".
   */
  public String getCast() {
    StringBuilder actors = new StringBuilder();
    for (String actor:mActors) {
      if (actors.length()>0) {
        actors.append(",");
        actors.append(" ");
      }
      actors.append(actor);      
    }
    return actors.toString();    
  }
  
  public ArrayList<MovieTheater> getTheaters() {
    return mCache!=null 
      ? mCache.getTheatersForMovie(ID)
      : DataCache.getInstance().getTheatersForMovie(ID);
  }

  /**
   * The write order here must match the read order in Deserialize exactly. A new field has to go
   * into both methods at the same position, or every later field would be read into the wrong
   * member.
   */
  public boolean Serialize(DataOutputStream writer) throws IOException {
    writer.writeUTF(ID);
    writer.writeUTF(Name);
    writer.writeUTF(Runtime);
    writer.writeUTF(Genre1);
    writer.writeUTF(Genre2);
    writer.writeUTF(Advisory);
    writer.writeUTF(URL);
    writer.writeUTF(Rating);
    writer.writeUTF(Director);
    writer.writeUTF(Writer);
    writer.writeUTF(Producer);
    writer.writeUTF(Distributor);
    writer.writeUTF(Release);
    writer.writeUTF(Stars);
    writer.writeUTF(Review);
    writer.writeUTF(Photo);
    writer.writeUTF(Video);
    writer.writeUTF(DVDRelease);
    writer.writeUTF(VideoRelease);
    writer.writeUTF(ASF56);
    writer.writeUTF(ASF100);
    writer.writeUTF(ASF300);
    writer.writeUTF(ASF700);
    writer.writeUTF(RM56);
    writer.writeUTF(RM100);
    writer.writeUTF(RM300);
    writer.writeUTF(RM700);
    writer.writeUTF(FullReview);
    writer.writeInt(mActors.size());
    for (String actor:mActors)
      writer.writeUTF(actor);
    return true;
  }

  public boolean Deserialize(DataInputStream reader, int version)
      throws IOException {
    ID = reader.readUTF();
    Name = reader.readUTF();
    Runtime = reader.readUTF();
    Genre1 = reader.readUTF();
    Genre2 = reader.readUTF();
    Advisory = reader.readUTF();
    URL = reader.readUTF();
    Rating = reader.readUTF();
    Director = reader.readUTF();
    Writer = reader.readUTF();
    Producer = reader.readUTF();
    Distributor = reader.readUTF();
    Release = reader.readUTF();
    Stars = reader.readUTF();
    Review = reader.readUTF();
    Photo = reader.readUTF();
    Video = reader.readUTF();
    DVDRelease = reader.readUTF();
    VideoRelease = reader.readUTF();
    ASF56 = reader.readUTF();
    ASF100 = reader.readUTF();
    ASF300 = reader.readUTF();
    ASF700 = reader.readUTF();
    RM56 = reader.readUTF();
    RM100 = reader.readUTF();
    RM300 = reader.readUTF();
    RM700 = reader.readUTF();
    FullReview = reader.readUTF();
    // The actor count is written after the string fields. Names are appended to mActors as they
    // are read.
    int count = reader.readInt();
    for (int i=0; i<count; ++i)
      mActors.add(reader.readUTF());
    return true;
  }

  @Override
  public void onStartProgress(MppServerBase ps) {
    if (mListener!=null)
      mListener.onStartProgress(ps);
  }

  /**
   * Forwards the result before clearing mListener. A non-200 completion code re-arms
   * requestDetails. Either way, the cache holding this movie is saved.
   */
  @Override
  public void onFinishedProgress(MppServerBase ps, int completionCode) {
    if (mListener!=null) {
      mListener.onFinishedProgress(ps, completionCode);
    }
    if (completionCode!=HttpURLConnection.HTTP_OK) {
      bDetailsRequested = false;
    }
    mListener = null;
    mCache.InternalSaveToCache();
  }

  @Override
  public void onCommandCompleted(ISupportSupercall sc) {
    if (mListener!=null)
      mListener.onCommandCompleted(sc);
  }

  @Override
  public void onCommandError(ISupportSupercall sc) {
    if (mListener!=null)
      mListener.onCommandError(sc);
  }

  @Override
  public void onAccountError(MppServerBase ps) {
    if (mListener!=null)
      mListener.onAccountError(ps);
  }
}
