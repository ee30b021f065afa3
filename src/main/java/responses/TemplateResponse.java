/*
 * Compiles the template text on each construction, fills it from the map, and sends the result as
 * UTF-8 HTML through TextResponse.
 */
package responses;

import app.response.TextResponse;

import com.samskivert.mustache.Mustache;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * An HTML page rendered from a Mustache template.
 */
public final class TemplateResponse extends TextResponse {
	public TemplateResponse(String template, HashMap data) {
		super(Mustache.compiler().compile(template).execute(data).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}
}
