package com.talralin.android.gtv.utility.gtv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Station;
import com.talralin.android.gtv.dish.DishRemoteStub;
import com.talralin.android.gtv.tv.Device;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.TextHelpers;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class TuningHelpers
{
  static String LOG_TAG = TuningHelpers.class.getName();
  
  /**
   * Cached id of the default device; it is null until init's service callback finds a default
   * device, and while it is set init reports it without binding again.
   */
  private static String DeviceId;  
  private static String DeviceModel;
  
  public static void setDeviceId(String deviceId)
  {
    DeviceId = deviceId;
  }

  public static void setDeviceModel(String deviceModel)
  {
    DeviceModel = deviceModel;
  }

  public static String getDeviceId()
  {
    return DeviceId;
  }

  public static String getDeviceModel()
  {
    return DeviceModel;
  }

  /**
   * Reports the device id through callback: at once when cached, otherwise after binding the
   * device-list service. The callback then gets whatever id was found, which is still null if no
   * device is default or the transaction fails. If bindService returns false, the callback is
   * never called.
   */
  public static void init(final Activity context, final TalraLinClient.DefaultApiCallback<String> callback)
  {
    if (null != getDeviceId())
    {
      callback.onCompleted(getDeviceId());  
    }
    else
    {
      // A service intent must name the platform package that holds the service.
      Intent intent = new Intent("com.google.tv.mediadevices.BIND_DEVICE_LIST_SERVICE").setPackage("com.google.tv.mediadevices");
      // One-element array so the anonymous connection can refer to itself when unbinding, because
      // a final local has to be assigned before the object that uses it exists.
      final ServiceConnection [] connection = new ServiceConnection[1];
      
      connection[0] = new ServiceConnection()
      {
          public void onServiceConnected(ComponentName name, IBinder service)
          {
            Logger.Log.v(LOG_TAG, "onServiceConnected");
            try
            {
              // Builds a call to transaction code 1 that carries only the interface token. The
              // reply is read as an exception header followed by a typed list of Device
              // parcelables.
              Parcel data = Parcel.obtain();
              String descriptor = service.getInterfaceDescriptor();
              data.writeInterfaceToken(descriptor);
              Parcel reply = Parcel.obtain();
              service.transact(1, data, reply, 0);
              // readException rethrows a failure reported by the remote side; the catch below logs
              // it and leaves the cached id unchanged.
              reply.readException();
              List<Device> devices = reply.createTypedArrayList(Device.CREATOR);
              
              for (Device device : devices)
              {
                if (device != null)
                {
                  Logger.Log.v(LOG_TAG, device.toString());
                  
                  if (device.isDefault())
                  {
                    if ((null == getDeviceId()) || (getDeviceId() != device.getId()))
                    {
                      TuningHelpers.setDeviceId(device.getId());
                      TuningHelpers.setDeviceModel(device.getModel());
                      // Stops at the first default device, so a later one in the list cannot
                      // replace it.
                      break;
                    }
                  }
                }
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
              Logger.Log.e(LOG_TAG, e.toString());
            }

            // The id is reported before unbinding, and the unbind is posted through runOnUiThread.
            // Each bind therefore serves a single device query.
            callback.onCompleted(TuningHelpers.getDeviceId());
            context.runOnUiThread(new Runnable()
            {
              public void run()
              {
                context.unbindService(connection[0]);
              }
            });
          }
  
          // When the service disconnects, the callback still fires with the current cached id,
          // which may be null, and the connection is released the same way.
          public void onServiceDisconnected(ComponentName name)
          {
            Logger.Log.v(LOG_TAG, "onServiceDisconnected");
            callback.onCompleted(TuningHelpers.getDeviceId());
            context.runOnUiThread(new Runnable()
            {
              public void run()
              {
                context.unbindService(connection[0]);
              }
            });
          }
      };

      // BIND_AUTO_CREATE starts the service if needed; a false return means no connection callback
      // will arrive, so the caller hears nothing.
      if (!context.bindService(intent, connection[0], Context.BIND_AUTO_CREATE))
      {
        Logger.Log.e(LOG_TAG, "Failed to bind to media service - tv will not be viewable.");
      }
    }
  }

  public static void showLiveTV(Context context)
  {
    Intent tv = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("tv://?deviceId=%s", URLEncoder.encode(DeviceId))));
    context.startActivity(tv);
  }

  /**
   * Returns true once a view intent has been started, either from the matching provider row's
   * channel_uri or through DishRemoteStub. For a number such as "007" with no exact row, the query
   * is repeated with TextHelpers.TrimLeadingZeros(channel), and that trimmed value is also what
   * the DishRemoteStub fallback parses.
   */
  public static boolean tuneToChannel(Activity context, String channel, Station station)
  {
    boolean result = false;
    Logger.Log.v(LOG_TAG, "TUNE Channel: " + channel);
    if (channel != null)
    {
      Cursor c = null;
      
      try
      {
        Uri streamUri = Uri.parse("content://com.google.android.tv.provider/channel_listing");
        ContentProviderClient p = context.getContentResolver().acquireContentProviderClient(streamUri);
        c = p.query(streamUri, null, "channel_number = ?", new String[] { channel }, null);
        // The retry runs only when the first query found nothing and the number starts with a
        // zero. The first cursor is closed before c is reassigned, so the finally block only has
        // to close the current one.
        if ((null == c) || (c.getCount() == 0))
        {
          if (channel.startsWith("0"))
          {
            if (c != null)
            {
              c.close();  
              c = null;
            }
            channel = TextHelpers.TrimLeadingZeros(channel);
            c = p.query(streamUri, null, "channel_number = ?", new String[] { channel }, null);
          }
        }
        // Only the first matching row is used.
        if ((null != c) && (c.getCount() > 0) && c.moveToNext())
        {
          int intentCol = c.getColumnIndex("channel_uri");
          String intentString = c.getString(intentCol);
          Intent tv = new Intent(Intent.ACTION_VIEW, Uri.parse(intentString));
          Logger.Log.v(LOG_TAG, "TUNE to intent: " + tv);
          context.startActivity(tv);
          result = true;
        }
        else
        {
          Logger.Log.v(LOG_TAG, "TUNE no channel at " + channel);
        }
        
        // The DishRemoteStub fallback runs only when the provider gave no match. Integer.parseInt
        // throws NumberFormatException for a non-numeric channel, and that exception is not a
        // RemoteException, so it reaches the caller.
        if (!result && DishRemoteStub.getHasChannels() && DishRemoteStub.getIsChannelValid(Integer.parseInt(channel)))
        {
          result = DishRemoteStub.tuneToChannel(Integer.parseInt(channel), context, station);
        }
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
      finally
      {
        if (c != null)
        {
          c.close();
        }
      }
    }

    return result;
  }

  /**
   * Any failure, such as no activity able to handle the URL, is printed and swallowed, so callers
   * cannot tell whether the view opened.
   */
  public static void tuneToUrl(Activity context, String url)
  {
    Logger.Log.i(LOG_TAG, "Tuning to URL: %s", url);
    try
    {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      context.startActivity(intent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Scans every row of the media-devices streams provider and starts a view intent for each url
   * whose recordingId query parameter equals programId; the scan continues after a match. If none
   * matched, DishRemoteStub.tuneToDVR is tried, and on success live TV is shown.
   */
  public static boolean tuneToDVR(Activity context, String programId)
  {
    Logger.Log.i(LOG_TAG, "Tuning to DVR: %s", programId);
    boolean result = false;
    
    Uri streamUri = Uri.parse("content://com.google.tv.mediadevices/streams");
    ContentProviderClient p = context.getContentResolver().acquireContentProviderClient(streamUri);
    Cursor c = null;
    try
    {
      c = p.query(streamUri, null, null, null, null);
      if (null != c)
      {
        int intentCol = c.getColumnIndex("url");
        while (c.moveToNext())
        {
          // The per-row try means one malformed or null url is logged and the scan moves on to the
          // next row.
          try
          {
            Uri intentUri = Uri.parse(c.getString(intentCol));
            String thisProgramId = intentUri.getQueryParameter("recordingId");
  
            // programId must be non-null; a url without recordingId gives null here and never
            // matches.
            if (programId.equals(thisProgramId))
            {
              Intent tv = new Intent(Intent.ACTION_VIEW);
              tv.setData(intentUri);
              context.startActivity(tv);
              result = true;
            }
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
      
      if (!result)
      {
        if (DishRemoteStub.tuneToDVR(programId))
        {
          showLiveTV(context);
          result = true;
        }
      }
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (null != c)
      {
        c.close();
      }
    }

    return result;
  }

  /**
   * Does the same lookup as tuneToChannel without tuning: true when the provider has a row for the
   * number or its zero-trimmed form, or else when DishRemoteStub reports the number valid. Any
   * exception, including a non-numeric channel reaching parseInt, is logged and yields false.
   */
  public static boolean getIsChannelValid(Activity activity, String channel)
  {
    boolean result = false;
    
    if (null == channel)
    {
      result = false;
    }
    else
    {
        Uri streamUri = Uri.parse("content://com.google.android.tv.provider/channel_listing");
        ContentProviderClient p = activity.getContentResolver().acquireContentProviderClient(streamUri);
        Cursor c = null;
        try
        {
          c = p.query(streamUri, null, "channel_number = ?", new String[] { channel }, null);
          if ((null == c) || (c.getCount() == 0))
          {
            if (channel.startsWith("0"))
            {
              if (c != null)
              {
                c.close();
                c = null;
              }
              channel = TextHelpers.TrimLeadingZeros(channel);
              c = p.query(streamUri, null, "channel_number = ?", new String[] { channel }, null);
            }
          }
          
          if ((c != null) && (c.getCount() > 0))
          {
            result = true;
          }
          else if (DishRemoteStub.getHasChannels() && DishRemoteStub.getIsChannelValid(Integer.parseInt(channel)))
          {
            result = true;
          }
        }
        catch (Exception e)
        {
          Logger.Log.e(LOG_TAG, "Failed to query content provider for channel data: " + e);
        }
        finally
        {
          if (c != null)
          {
            c.close();
          }
        }
      }

    return result;
  }

  /**
   * Maps each provider callsign to the upper-cased name used for matching. When the callsign
   * equals the channel number and channel_name is non-empty, the name is stored instead; for
   * example callsign "5", channel "5" and name "Abc" store "5" to "ABC". The first row for a
   * callsign wins. With no provider rows the map comes from DishRemoteStub, and on an exception
   * the map built so far is returned.
   */
  public static HashMap<String, String> getCallSignHash(Activity activity)
  {
    Uri streamUri = Uri.parse("content://com.google.android.tv.provider/channel_listing");
    HashMap<String, String> channels = new HashMap<String,String>();
    ContentProviderClient p = activity.getContentResolver().acquireContentProviderClient(streamUri);
    Cursor c = null;
    try
    {
      c = p.query(streamUri, null, null, null, null);
      if ((null != c) && (c.getCount() > 0))
      {
        while (c.moveToNext())
        {
          int callSignColumn = c.getColumnIndex("callsign");
          int channelColumn = c.getColumnIndex("channel_number");
          int channelNameColumn = c.getColumnIndex("channel_name");
          for (int i = 0; i < c.getColumnCount(); i++)
          {
            String callsign = c.getString(callSignColumn);
            String channel = c.getString(channelColumn);
            String channelName = c.getString(channelNameColumn);
            String callSignToStore = callsign;
            if (callSignToStore.equals(channel))
            {
              if ((null != channelName) && (channelName.length() > 0))
              {
                callSignToStore = channelName;
              }
            }
            if (!channels.containsKey(callsign))
            {
              channels.put(callsign,  callSignToStore.toUpperCase());
            }
          }
        }
      }
      else
      {
        if (DishRemoteStub.getHasChannels())
        {
          channels = DishRemoteStub.getCallSignHash();
        }
      }
    }
    catch (Exception e)
    {
      Logger.Log.e(LOG_TAG, "Failed to query content provider for channel data: " + e);
    }
    finally
    {
      if (c != null)
      {
        c.close();
      }
    }

    return channels;
  }

  /**
   * Logs every column name and value of every provider row, or delegates to DishRemoteStub when
   * the provider returns no rows.
   */
  public static void dumpChannelData(Activity activity)
  {
    Uri streamUri = Uri.parse("content://com.google.android.tv.provider/channel_listing");
    Cursor c = null;
    try
    {
      ContentProviderClient p = activity.getContentResolver().acquireContentProviderClient(streamUri);
      c = p.query(streamUri, null, null, null, null);
      if ((null != c) && (c.getCount() > 0))
      {
        while (c.moveToNext())
        {
          for (int i = 0; i < c.getColumnCount(); i++)
          {
            Logger.Log.v(LOG_TAG, "name=%s, value=%s", c.getColumnName(i), c.getString(i));
          }
        }
      }
      else
      {
        if (DishRemoteStub.getHasChannels())
        {
          DishRemoteStub.dumpChannelData();
        }
      }
    }
    catch (Exception e)
    {
      Logger.Log.e(LOG_TAG, "Failed to query content provider for channel data: " + e);
    }
    finally
    {
      if (c != null)
      {
        c.close();
      }
    }
  }

  /**
   * Appends matching entries to the two caller-owned lists, so index i of channels pairs with
   * index i of callSigns. The lists are not cleared first. It uses the same channel_name
   * substitution as getCallSignHash but does no upper-casing or de-duplication. Rows whose channel
   * or resulting name is empty are skipped.
   */
  public static void getChannelData(Activity activity, List<String> channels, List<String> callSigns)
  {
    Uri streamUri = Uri.parse("content://com.google.android.tv.provider/channel_listing");
    Cursor c = null;
    try
    {
      ContentProviderClient p = activity.getContentResolver().acquireContentProviderClient(streamUri);
      c = p.query(streamUri, null, null, null, null);
      if ((null != c) && (c.getCount() > 0))
      {
        int callsignColumn = c.getColumnIndex("callsign");
        int channelColumn = c.getColumnIndex("channel_number");
        int channelNameColumn = c.getColumnIndex("channel_name");
        
        while (c.moveToNext())
        {
          String channel = c.getString(channelColumn);
          String callSign = c.getString(callsignColumn);
          String channelName = c.getString(channelNameColumn);

          String desiredCallSign = callSign;
          if ((channel.equals(callSign)) && (null != channelName) && (channelName.length() > 0))
          {
            desiredCallSign = channelName;
          }

          if ((null != channel) && (channel.length() > 0) && (null != desiredCallSign) && (desiredCallSign.length() > 0))
          {
            channels.add(channel);
            callSigns.add(desiredCallSign);
          }              
        }
      }
      else
      {
        if (DishRemoteStub.getHasChannels())
        {
          DishRemoteStub.getChannelData(channels, callSigns);
        }
      }
    }
    catch (Exception e)
    {
      Logger.Log.e(LOG_TAG, "Failed to query content provider for channel data: " + e);
    }
    finally
    {
      if (c != null)
      {
        c.close();
      }
    }
  }

  /**
   * Returns true when a tune was started; a null format returns false.
   */
  public static boolean tuneToFormat(final Activity context, final ProgramFormat format)
  {
    boolean result = false;
    
    if (null == format)
    {
      // ignore null formats
    }
    else
    {
      switch (format.getViewType())
      {
        case Tuner:
          // live tv

          // First, look up the cached station
          final Station station = TalraLinClient.getInstance().getCachedStations(false).get(new Long(format.StationId));
          if (station != null)
          {
            // Check-in is sent only when ProgramId is not -1. It runs asynchronously and its
            // result is only logged, so it never affects the tune.
            if (format.ProgramId != -1)
            {
              TalraLinClient.getInstance().userCheckin((long) -1, format.ProgramId, -1)
              .beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>()
              {
                public void onCompleted(Boolean result)
                {
                  Logger.Log.v(LOG_TAG, "Checked into program %d with result: " + result, format.ProgramId);
                }
              });
            }

            // Stamped before tuning and reset to -1 below if every route fails, so a value other
            // than -1 marks a live tune that started.
            TuningHelpers.lastTuneTime = System.currentTimeMillis();
            // Channels are tried in order. Each is validated first, so invalid numbers never reach
            // tuneToChannel, and the first successful tune ends the loop.
            for (Station.Channel channel : station.Channels)
            {
              String number = channel.Number;
              if (TuningHelpers.getIsChannelValid(context, number))
              {
                Logger.Log.v(LOG_TAG, "TUNE to channel " + channel.Number);
                if (TuningHelpers.tuneToChannel(context, number, station))
                {
                  result = true;
                  break;
                }
              }
              else
              {
                Logger.Log.v(LOG_TAG, "TUNE - no channel to tune to at " + channel.Number);
              }
            }

            // Fall back to matching by call sign only if no channel could be tuned
            if (result || TuningHelpers.TuneToCallsign(context, station))
            {
              result = true;
            }
            else
            {
              TuningHelpers.lastTuneTime = -1;
            }
          }
          break;
  
        case DVR:
          // A DVR format names its recording in DvrId.
          result = TuningHelpers.tuneToDVR(context, format.DvrId);
          break;
  
        // Other view types tune only when GoogleTvUrl is set. They report true even though
        // tuneToUrl swallows failures.
        default:
          if (format.GoogleTvUrl != null)
          {
            TuningHelpers.tuneToUrl(context, format.GoogleTvUrl);
            result = true;
          }
      }
    }
    return result;
  }

  /**
   * Runs three passes, each returning the first hit in iteration order: exact equality, then
   * either string containing the other, then the same containment test on the text before the
   * first dash. For example, shortName "AB" and the single candidate "AB-CD" fail the first pass
   * and match in the second. Returns null when every pass fails. For values taken from a HashMap
   * the iteration order is unspecified, so ties in the later passes may pick any candidate.
   */
  public static String getCallsignFromStationShortName(Collection<String> callSigns, String shortName)
  {
    String result = null;
    
    for (String callSign : callSigns)
    {
      if (callSign.equals(shortName))
      {
        result = callSign;
        break;
      }
    }
  
    if (null == result)
    {
      for (String callSign : callSigns)
      {
        if ((callSign.indexOf(shortName) != -1) || (shortName.indexOf(callSign) != -1))
        {
          result = callSign;
          break;
        }
      }
    }
  
    if (null == result)
    {
      for (String callSign : callSigns)
      {
        int dashLocation = callSign.indexOf('-');
        if (-1 != dashLocation)
        {
          // For "AB-CD" the prefix is "AB". A dash at index 0 gives an empty prefix, which every
          // shortName contains, so that candidate matches.
          String munged = callSign.substring(0,dashLocation);
          if ((munged.indexOf(shortName) != -1) || (shortName.indexOf(munged) != -1))
          {
            result = callSign;
            break;
          }
        }
      }
    }
  
    return result;
  }

  /**
   * Millisecond timestamp of the last live tune that tuneToFormat started, or -1 before any tune
   * and after a failed one.
   */
  public static long lastTuneTime = -1;   
  /**
   * Matches station.ShortName against the stored names from getCallSignHash, then finds the
   * provider callsign key whose value equals the match. It queries the rows with that callsign and
   * tunes each row's channel number. When no rows come back, DishRemoteStub.tuneToCallsign
   * receives the matched name, which may be null.
   */
  public static boolean TuneToCallsign(Activity context, Station station)
  {
    boolean result = false;

    HashMap<String, String> callSignHash = getCallSignHash(context);
    Collection<String> callSignValues = callSignHash.values();
    
    String gtvCallSign = getCallsignFromStationShortName(callSignValues, station.ShortName);
    String providerCallSign = null;
    for (String key : callSignHash.keySet())
    {
      if ((null != gtvCallSign) && gtvCallSign.equals(callSignHash.get(key)))
      {
        providerCallSign = key;
        break;
      }
    }
    
    Logger.Log.v(LOG_TAG, "Tuning station %s to GTV station %s", station.ShortName, gtvCallSign);
    Uri streamUri = Uri.parse("content://com.google.android.tv.provider/channel_listing");
    Cursor c = null;
    try
    {
      ContentProviderClient p = context.getContentResolver().acquireContentProviderClient(streamUri);
      c = p.query(streamUri, null, "callsign = ?", new String[] { providerCallSign != null ? providerCallSign : "[none]" }, null);
      if ((null != c) && (c.getCount() > 0))
      {
        // Every matching row is tuned in turn, and result becomes true whether or not
        // tuneToChannel succeeded.
        while (c.moveToNext())
        {
          int channelColumn = c.getColumnIndex("channel_number");
          String channelNumber = c.getString(channelColumn);
          TuningHelpers.tuneToChannel(context, channelNumber, null);
          result = true;
        }
      }
      else
      {
        result = DishRemoteStub.tuneToCallsign(gtvCallSign, context, station);
      }
    }
    catch (Exception e)
    {
      Logger.Log.e(LOG_TAG, "Failed to query content provider for channel data: " + e);
    }
    finally
    {
      if (c != null)
      {
        c.close();
      }
    }

    return result;
  }

  
  /**
   * True when the provider returns at least one row or DishRemoteStub reports channels; a failed
   * query is logged and gives false.
   */
  public static boolean haveChannelData(Activity activity)
  {
    boolean result = false;
    
    Uri streamUri = Uri.parse("content://com.google.android.tv.provider/channel_listing");
    Cursor c = null;
    try
    {
      ContentProviderClient p = activity.getContentResolver().acquireContentProviderClient(streamUri);
      c = p.query(streamUri, null, null, null, null);
      if ((null != c) && (c.getCount() > 0))
      {
        result = true;
      }
      else
      {
        if (DishRemoteStub.getHasChannels())
        {
          result = true;
        }
      }
    }
    catch (Exception e)
    {
      Logger.Log.e(LOG_TAG, "Failed to query content provider for channel data: " + e);
    }
    finally
    {
      if (c != null)
      {
        c.close();
      }
    }

    return result;
  }
}
