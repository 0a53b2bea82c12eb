/*
 * Carries one analytics event as a name and an epoch-millisecond time, and converts it to and from
 * a flat JSON object. fromJson reads back what toJson writes, so a round trip of a record with a
 * non-empty name gives an equal record. equals and hashCode compare by value, so a record rebuilt
 * from the same name and time matches a queued one. EventUploaderTest relies on this when it
 * removes stored events.
 */
package com.ixderia.analytics.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued event: its name and the time it happened, in milliseconds since the epoch. Stored and
 * sent as {"eventName":..., "timestamp":...}.
 */
public class EventRecord
{
	public String eventName;
	public long timestamp;

	public EventRecord(String eventName, long timestamp)
	{
		this.eventName = eventName;
		this.timestamp = timestamp;
	}

	/**
	 * @return the record as JSON, or null when it can't be written
	 */
	public JSONObject toJson()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("eventName", eventName);
			obj.put("timestamp", timestamp);
			return obj;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * @return the record, or null when the object has no event name
	 */
	public static EventRecord fromJson(JSONObject obj)
	{
		// optString with "" as its fallback folds a missing key and an empty name into one case,
		// and both give null rather than a nameless record.
		String name = obj.optString("eventName", "");
		if (name.length() == 0)
		{
			return null;
		}
		// A missing timestamp reads as 0.
		return new EventRecord(name, obj.optLong("timestamp"));
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof EventRecord))
		{
			return false;
		}
		EventRecord other = (EventRecord) o;
		// Both fields must match, so two events of the same name one millisecond apart are
		// distinct.
		return timestamp == other.timestamp
				&& (eventName == null ? other.eventName == null : eventName.equals(other.eventName));
	}

	@Override
	public int hashCode()
	{
		// Mixes the same two fields as equals, folding the long into an int the way Long.hashCode
		// does, so equal records hash alike.
		return 31 * (eventName == null ? 0 : eventName.hashCode()) + (int) (timestamp ^ (timestamp >>> 32));
	}
}
