package com.solletia.nscreen.mobile.util;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes JSON objects straight to a Writer, key by key. Write errors come out as JSONException.
 */
public class JSONWriter {

	private final Writer writer;

	/** A member has been written in the open object, so the next one needs a comma. */
	private boolean comma;

	public JSONWriter(Writer writer) {
		this.writer = writer;
	}

	private JSONWriter write(String s) throws JSONException {
		try {
			writer.write(s);
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
		return this;
	}

	public JSONWriter beginObject() throws JSONException {
		comma = false;
		return write("{");
	}

	public JSONWriter key(String name) throws JSONException {
		write(comma ? "," : "");
		return write(JSONObject.quote(name) + ":");
	}

	public JSONWriter value(String value) throws JSONException {
		comma = true;
		return write(value == null ? "null" : JSONObject.quote(value));
	}

	public JSONWriter endObject() throws JSONException {
		comma = true;
		return write("}");
	}

	public void flush() throws JSONException {
		try {
			writer.flush();
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
	}

	public void close() {
		try {
			writer.close();
		} catch (IOException e) {
		}
	}
}
