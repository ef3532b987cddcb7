/*
 * Turns a decoded Result into a ResultHandler: the URI type gets URIResultHandler, and every other
 * parsed type falls back to TextResultHandler.
 */
package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

/** Parses a decoded result and picks the handler for its type. */
public final class ResultHandlerFactory {

	private ResultHandlerFactory() {
	}

	public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
		ParsedResult result = ResultParser.parseResult(rawResult);
		if (result.getType() == ParsedResultType.URI) {
			return new URIResultHandler(activity, result);
		}
		return new TextResultHandler(activity, result);
	}
}
