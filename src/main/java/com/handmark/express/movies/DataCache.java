/*
 * Holds movie data in three separately locked collections: box-office entries, theaters and
 * movies. Theaters and movies are each kept both as an ordered list and as a map keyed by ID.
 * There are three lazily created instances: getInstance, which is loaded from and the only one
 * saved to moviescache.dat, and nearMe and searchCache, which stay in memory. Serialize and
 * Deserialize handle the three collections in a fixed order. Removing a theater also drops every
 * movie that no remaining theater shows.
 */
package com.handmark.express.movies;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ISerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DataCache implements ISerializable
{
   private static final String FILENAME = "moviescache.dat";
   protected static DataCache _Instance = null;
   protected static DataCache _NearMe = null;
   protected static DataCache _searchCache = null; 
   /**
    * Only when this is true does InternalSaveToCache write the file; getInstance is the only
    * factory that sets it to true.
    */
   protected boolean persist; 
   /**
    * Set by every add and clear method and reset after Deserialize.
    */
   protected boolean mDirty = false;
   protected ArrayList<BoxOfficeItem> mBoxOfficeItems = new ArrayList<BoxOfficeItem>();
   /**
    * The map and list hold the same theaters: the map answers lookups by ID, and the list keeps
    * insertion order for index access. Both change together under the mTheaters lock.
    */
   protected HashMap<String, MovieTheater> mTheaterMap = new HashMap<String, MovieTheater>();
   protected ArrayList<MovieTheater> mTheaters = new ArrayList<MovieTheater>();
   /**
    * Movies kept in the same way as theaters, with both collections guarded by the mMovies lock.
    */
   protected HashMap<String, ShowbizMovie> mMoviesMap = new HashMap<String, ShowbizMovie>();
   protected ArrayList<ShowbizMovie> mMovies = new ArrayList<ShowbizMovie>();
   protected boolean isNearMe = false;
   
   /**
    * On first use, the instance is filled from the file before persist is set to true.
    */
   public static DataCache getInstance()
   {
      if (_Instance == null)
      {
         _Instance = new DataCache();
         _Instance.LoadFromCache();
       _Instance.persist = true;
      }

      return _Instance;
   }

   public static DataCache nearMe()
   {
      if (_NearMe == null)
      {
         _NearMe = new DataCache();
         _NearMe.isNearMe = true;
       _NearMe.persist = false;
      }

      return _NearMe;
   }
   
   public static DataCache searchCache()
   {
      if (_searchCache == null)
      {
         _searchCache = new DataCache();
         _searchCache.isNearMe = false;
       _searchCache.persist = false;
      }

      return _searchCache;
   }
   
   public boolean isNearMe() {
	return isNearMe;
   }

   /**
    * A search cache is identified as an instance that is neither near-me nor persistent.
    */
   public boolean isSearch() {
	return isNearMe == false && persist==false;
   }
    
   public void setDirty()
   {
      mDirty = true;
   }
   
   protected boolean LoadFromCache()
   {
      boolean result = false;
      CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
      // The tool fills this instance through Deserialize and returns whether the load succeeded.
      result = tool.Load(this);
      return result;      
   }
   
   /**
    * Saves only the main instance, and returns false when it has not been created.
    */
   public static boolean SaveToCache()
   {
      boolean result = false;
      if (_Instance != null) 
         result = _Instance.InternalSaveToCache();
      return result;
   }
   
   boolean InternalSaveToCache()
   {
      // non-persistent caches count as saved
      boolean result = true;
      synchronized(this)
      {
    	  if (persist) {
		      CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
		      result = tool.Save(this);
    	  }
      }
      return result;
   }

   /**
    * Writes box-office entries, then theaters, then movies, each preceded by its count;
    * Deserialize must read them in that same order.
    */
   public boolean Serialize(DataOutputStream writer) throws IOException
   {
      int i = 0;
      writer.writeInt(mBoxOfficeItems.size());
      for (i=0; i < mBoxOfficeItems.size(); ++i)
      {
         mBoxOfficeItems.get(i).Serialize(writer);
      }
      writer.writeInt(mTheaters.size());
      for (i=0; i < mTheaters.size(); ++i)
      {
         mTheaters.get(i).Serialize(writer);
      }
      writer.writeInt(mMovies.size());
      for (i=0; i < mMovies.size(); ++i)
      {
         mMovies.get(i).Serialize(writer);
      }
      
      return true;
   }
   
   /**
    * Items are added through the add methods, so entries whose theater or movie ID is already
    * present are skipped. Existing contents are not cleared first. mDirty is reset because the
    * contents now match the file.
    */
   public boolean Deserialize(DataInputStream reader, int version) throws IOException
   {
      int count = reader.readInt();
      int i = 0;
      for (i=0; i < count; ++i)
      {
         BoxOfficeItem item = new BoxOfficeItem();
         item.Deserialize(reader, version);         
         addBoxOfficeItem(item);
      }
      
      count = reader.readInt();
      for (i=0; i < count; ++i)
      {
         MovieTheater item = new MovieTheater();
         item.Deserialize(reader, version);         
         addTheaterItem(item);
      }

      count = reader.readInt();
      for (i=0; i < count; ++i)
      {
         ShowbizMovie item = new ShowbizMovie();
         item.Deserialize(reader, version);         
         addMovieItem(item);
      }
      mDirty = false; 
      return true;
   }
   
   /**
    * Scans every theater and returns an empty list when none is playing the movie.
    */
   public ArrayList<MovieTheater> getTheatersForMovie(String ID)
   {
      ArrayList<MovieTheater> theaters = new ArrayList<MovieTheater>();
      for (MovieTheater theater : mTheaters)
      {
        if (theater.isPlaying(ID))
          theaters.add(theater);
      }
      return theaters;
   }

   
   public void clearBoxOfficeItems()
   {
     synchronized(mBoxOfficeItems)
     {
       mBoxOfficeItems.clear();
       setDirty(); 
     }
   }
   
   public void addBoxOfficeItem(BoxOfficeItem item)
   {
     synchronized(mBoxOfficeItems)
     {
       mBoxOfficeItems.add(item);
       setDirty(); 
     }
   }
   
   public int getBoxOfficeItemCount()
   {
     int result = 0;
     synchronized(mBoxOfficeItems)
     {
       result = mBoxOfficeItems.size();
     }
     return result;
   }

   /**
    * An index out of range returns null instead of throwing.
    */
   public BoxOfficeItem getBoxOfficeItem(int index)
   {
     BoxOfficeItem result = null;
     synchronized(mBoxOfficeItems)
     {
        if (index >= 0 && index < mBoxOfficeItems.size())
           result = mBoxOfficeItems.get(index);
     }
     return result;
   }

   
   public void clearMovies()
   {
     synchronized(mMovies)
     {
       mMovies.clear();
       mMoviesMap.clear();
       setDirty(); 
     }
   }

   public void addMovieItem(ShowbizMovie item)
   {
     synchronized(mMovies)
     {
        if (!mMoviesMap.containsKey(item.ID))
        {
          mMoviesMap.put(item.ID, item);
          mMovies.add(item);
          setDirty(); 
        }
     }
   }
   
   public int getMovieItemCount()
   {
     int result = 0;
     synchronized(mMovies)
     {
       result = mMovies.size();
     }
     return result;
   }

   public ShowbizMovie getMovieItem(int index)
   {
     ShowbizMovie result = null;
     synchronized(mMovies)
     {
        if (index >= 0 && index < mMovies.size())
        {
           result = mMovies.get(index);
           // Movies that have no cache, such as ones read from the file, are attached to this
           // cache when they are first fetched.
           if (result.mCache == null)
              result.setCache(this);
        }
     }
     return result;
   }

   public ShowbizMovie getMovieById(String ID)
   {
     ShowbizMovie result = null;
     synchronized(mMovies)
     {
        if (mMoviesMap.containsKey(ID))
        {
           result = mMoviesMap.get(ID);
           if (result.mCache == null)
              result.setCache(this);
        }
     }
     return result;
   }

   
   public void clearTheaters()
   {
     synchronized(mTheaters)
     {
       mTheaters.clear();
       mTheaterMap.clear();
       setDirty(); 
     }
   }

   public void addTheaterItem(MovieTheater item)
   {
     synchronized(mTheaters)
     {
        if (!mTheaterMap.containsKey(item.ID))
        {
          mTheaterMap.put(item.ID, item);
          mTheaters.add(item);
          setDirty(); 
        }
     }
   }
   
   /**
    * The call to purgeZombieMovies runs while mTheaters is held and then takes mMovies, so the
    * locks are taken in that order, theaters before movies.
    */
   public void removeTheaterItem(MovieTheater item)
   {
     synchronized(mTheaters)
     {
        if (mTheaterMap.containsKey(item.ID))
        {
          mTheaterMap.remove(item.ID);
          mTheaters.remove(item);
          purgeZombieMovies();
          setDirty(); 
        }
     }
   }

   // keeps only the movies still shown by a remaining theater
   private void purgeZombieMovies()
   {
      HashMap<String, ShowbizMovie> reachableMovieMap = new HashMap<String, ShowbizMovie>();
      ArrayList<ShowbizMovie> reachableMovieList = new ArrayList<ShowbizMovie>();
      
      for (MovieTheater theater : mTheaters)
      {
         for(MovieShowdate date : theater.ShowDates)
         {
            if (!reachableMovieMap.containsKey(date.ID))
            {
               // IDs that a theater shows but the cache lacks are skipped. Example: the remaining
               // theaters show A and B while the cache holds A, B and C, so only A and B are kept.
               ShowbizMovie movie = getMovieById(date.ID);
               if (movie == null) continue;
               reachableMovieList.add(movie);
               reachableMovieMap.put(date.ID, movie);               
            }
         }
      }
      
      // the lists are refilled, not swapped, so every thread keeps locking the same list
      synchronized(mMovies)
      {
         mMovies.clear();
         mMovies.addAll(reachableMovieList);
         mMoviesMap.clear();
         mMoviesMap.putAll(reachableMovieMap);
      }
   }
   
   public int getTheaterItemCount()
   {
     int result = 0;
     synchronized(mTheaters)
     {
       result = mTheaters.size();
     }
     return result;
   }

   public MovieTheater getTheaterItem(int index)
   {
     MovieTheater result = null;
     synchronized(mTheaters)
     {
        if (index >= 0 && index < mTheaters.size())
           result = mTheaters.get(index);
     }
     return result;
   }
   
   public MovieTheater getTheaterById(String ID)
   {
     MovieTheater result = null;
     synchronized(mTheaters)
     {
        if (mTheaterMap.containsKey(ID))
           result = mTheaterMap.get(ID);
     }
     return result;
   }
   

   /**
    * Empties all five collections together, so the maps and lists stay consistent; mDirty is not
    * changed.
    */
   public void clear()
   {
     mBoxOfficeItems.clear();
     mTheaterMap.clear();
     mTheaters.clear();
     mMoviesMap.clear();
     mMovies.clear();
   }
}
