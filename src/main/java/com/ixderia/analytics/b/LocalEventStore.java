/*
 * Keeps event records, a per-day upload count and the last login time in a private
 * SharedPreferences file. Events live under one key as JSON strings joined by "###", so each save
 * or removal reloads the whole list, edits it and rewrites the full string with a synchronous
 * commit. Reads parse each piece back into an EventRecord and sort the records by timestamp.
 */
package com.ixderia.analytics.b;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixderia.analytics.a.EventRecord;

public final class LocalEventStore
{
	private SharedPreferences prefs;
	
	public LocalEventStore(Context context)
	{
		// A null context is rejected at once, so prefs is set for every constructed instance.
		if (context == null)
		{
			throw new IllegalArgumentException("context is null");
		}
		
		long start = System.currentTimeMillis();
		
		prefs = context.getSharedPreferences("SGAME_PREFERENCES", Context.MODE_PRIVATE);
		
		long end = System.currentTimeMillis();
		
		Logger.info("SharedPrefManager", "read local data time:" + (end - start));
	}
	
	/**
	 * 
	 * @param key
	 *            SharedPref key
	 * @return true if the stored value is missing or empty else false
	 */
	public boolean isEmpty(String key)
	{
		// A missing key reads as "", so it counts as empty too.
		return EmptyChecks.isEmpty(prefs.getString(key, ""));
	}

	/**
	 * 
	 * @param strategy
	 *            1 means at most the 5 newest stored entries, any
	 *            other value means all
	 */
    public List<EventRecord> loadEvents(int strategy)
    {
        List<EventRecord> records;

        String[] jsonStrs = null;
        if (prefs == null)
        {
            System.err.println("please init SharedPrefManager");
            jsonStrs = new String[] {};
        }
        else
        {
            long start = System.currentTimeMillis();
			String all = prefs.getString("EVENTS", "");
			long end = System.currentTimeMillis();
			Logger.info("SharedPrefManager", "read event data time:" + (end - start));
            
			if (all.length() == 0)
			{
				jsonStrs = new String[] {};
			}
			else
			{
				// Pieces cannot contain the delimiter, because serializeEvents escapes every '#'
				// when it writes them.
				jsonStrs = all.split("###");
			}
			
            switch (strategy)
            {
            case 1:
                // For example, with 8 stored pieces, indices 3 to 7 are kept: the five most
                // recently appended.
                if (jsonStrs.length > 5)
                {
                    String[] newest = new String[5];
                    System.arraycopy(jsonStrs, jsonStrs.length - 5, newest, 0, 5);
                    jsonStrs = newest;
                }
                break;
            default:
                break;
            }
        }

        records = new ArrayList<EventRecord>(jsonStrs.length);
        for (String jsonStr : jsonStrs)
        {
            try
            {
                // Pieces that fail to parse, or for which fromJson returns null, are dropped
                // without notice.
                EventRecord record = EventRecord.fromJson(new JSONObject(jsonStr));
                if (record != null)
                {
                    records.add(record);
                }
            }
            catch (JSONException e)
            {
            }

        }

        // Sorted oldest first; Collections.sort is stable, so equal timestamps keep their stored
        // order.
        Collections.sort(records, new Comparator<EventRecord>()
        {
            @Override
            public int compare(EventRecord lhs, EventRecord rhs)
            {
                return lhs.timestamp < rhs.timestamp ? -1 : (lhs.timestamp == rhs.timestamp ? 0 : 1);
            }
        });
		
		return records;
    }

	public synchronized void saveEvent(EventRecord record)
	{
		List<EventRecord> events = loadEvents(0);
		Logger.info("SharedPrefManager", "当前事件缓存数:" + events.size());
		if (events.size() >= AppConfig.MAX_LOCAL_EVENTS)
		{
			Logger.warn("SharedPrefManager", "本地缓存超过最大限度，将删除部分最旧数据...");
			// The list is sorted oldest first, so the five oldest records are dropped. For
			// example, with a limit of 100 and 100 stored, 95 are kept and the new record makes
			// 96. Adding through the subList view appends to the backing list.
			events = events.subList(5, events.size());
			events.add(record);
			prefs.edit().putString("EVENTS", serializeEvents(events, "###")).commit();
		}
		else
		{
			events.add(record);
			prefs.edit().putString("EVENTS", serializeEvents(events, "###")).commit();
		}

		Logger.info("SharedPrefManager", "添加" + record.eventName + "事件成功");

		if (record.eventName.equals("login"))
		{
			// The save time is recorded, not the record's own timestamp; addEvent compares new
			// logins against this value.
			setLoginTime(System.currentTimeMillis() + "");
		}
	}

	public synchronized void removeEvents(Collection<EventRecord> records)
	{
		if (!EmptyChecks.isEmpty(records))
		{
			List<EventRecord> events = loadEvents(0);
			// Matching uses EventRecord's equals. When nothing matches, the stored string is left
			// untouched.
			boolean ret = events.removeAll(records);
			if (ret)
			{
				prefs.edit().putString("EVENTS", serializeEvents(events, "###")).commit();
				Logger.info("SharedPrefManager", "删除本地数据成功");
			}
			else
			{
				Logger.info("SharedPrefManager", "删除本地数据失败");
			}
		}
	}

    private static String serializeEvents(Collection<EventRecord> records, String delimiter)
    {
        List<String> jsonList = new ArrayList<String>();
        for (EventRecord record : records)
        {
            // '#' is written as its JSON unicode escape, so no name or value can hold the delimiter.
            jsonList.add(record.toJson().toString().replace("#", "\\u0023"));
        }
        return joinStrings(jsonList, delimiter);
    }

    private static String joinStrings(Collection<String> collection, String delimiter)
    {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (String s : collection)
        {
            sb.append(s);
            // The delimiter goes only between items, so an empty collection joins to "".
            if (++index < collection.size())
            {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

	/**
	 * Returns 0 when nothing is stored, the value has no '#', or the stored day is not today. For
	 * example, "19675#17" read on day 19675 gives 17, and read on day 19676 gives 0.
	 */
	public int getTodayCount()
	{
        int ret = 0;
		String stored = prefs.getString("TODAY_COUNT", "");
		if (!stored.equals(""))
		{
			String[] values = stored.split("#");
            
			if (values != null && values.length > 1)
			{
				long today = System.currentTimeMillis() / 1000 / 86400;

				if (today - Integer.parseInt(values[0]) == 0)
				{
					ret = Integer.parseInt(values[1]);
				}
			}
		}

        return ret;
	}
	
	public synchronized void setTodayCount(String value)
	{
		prefs.edit().putString("TODAY_COUNT", value).commit();
	}
	
	private synchronized void setLoginTime(String value)
	{
		prefs.edit().putString("LOGIN_TIME", value).commit();
	}
	
	public synchronized long getLoginTime()
	{
		String stored = prefs.getString("LOGIN_TIME", "");
		// -1 stands for no login recorded; addEvent checks for it before comparing days.
		return EmptyChecks.isEmpty(stored) ? -1 : Long.parseLong(stored);
	}
	
	public synchronized void clear()
	{
		// Removes all three keys in a single commit.
		prefs.edit().remove("EVENTS").remove("TODAY_COUNT").remove("LOGIN_TIME").commit();

		Logger.info("SharedPrefManager", "清除所有数据");
	}
}
