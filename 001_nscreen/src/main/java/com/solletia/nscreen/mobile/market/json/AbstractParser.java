/*
 * Base for parsers that hold a raw string and turn it into an object through parse, which
 * subclasses implement.
 */
package com.solletia.nscreen.mobile.market.json;

import java.io.IOException;

import org.json.JSONException;

public abstract class AbstractParser
{

	protected String dataSource;

	protected static final String RESULT = "result";

	public AbstractParser(String data)
	{
		this.dataSource = data;
	}

	public abstract Object parse() throws IOException, JSONException;

}
