package org.op.tools.web;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class WebTools {
	/** releases the entity's content; null-safe */
	public static void consume(HttpEntity entity) {
		// Reads the rest of the content so the connection can be reused. IO errors are swallowed.
		EntityUtils.consumeQuietly(entity);
	}
}
