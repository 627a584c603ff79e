/*
 * Converts Dates to and from UTC strings such as "1970-01-01T00:00:00+0000" for Gson. On reading,
 * it can produce a Date, Timestamp or java.sql.Date, depending on the requested type.
 */
package com.dalmemex.dm.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * GsonTypeAdapter for ISO 8601 date format serialization.
 * </p>
 */
public class ISO8601Adapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

	public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Locale.US keeps digits and formatting independent of the device language, and the
	 * constructor fixes the zone to UTC, so the Z part is always written as +0000.
	 */
	private final DateFormat iso8601Format = new SimpleDateFormat(ISO8601_FORMAT, Locale.US);

	public ISO8601Adapter() {
		super();
		iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JsonElement serialize(Date src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
		String format = iso8601Format.format(src);
		return new JsonPrimitive(format);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
		// Only primitive JSON values are accepted; objects and arrays fail with
		// JsonParseException.
		if (!(json instanceof JsonPrimitive)) {
			throw new JsonParseException("The date should be a string value");
		}

		// Parses first, then wraps the millisecond value in the requested type; any other target
		// type is rejected.
		Date date = deserializeToDate(json);
		if (typeOfT == Date.class) {
			return date;
		} else if (typeOfT == Timestamp.class) {
			return new Timestamp(date.getTime());
		} else if (typeOfT == java.sql.Date.class) {
			return new java.sql.Date(date.getTime());
		} else {
			throw new IllegalArgumentException(getClass() + " cannot deserialize to " + typeOfT);
		}
	}

	private Date deserializeToDate(JsonElement json) {
		try {
			// Input with another offset, such as +0900, still parses to the correct instant; parse
			// failures are rethrown as JsonSyntaxException carrying the text that could not be
			// parsed.
			return iso8601Format.parse(json.getAsString());
		} catch (ParseException e) {
			throw new JsonSyntaxException(json.getAsString(), e);
		}
	}

}
