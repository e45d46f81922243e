package com.aldevex.mappers;

import com.aldevex.http.StreamParser;

/**
 * The name the parsers of several packages go by: it is {@link StreamParser} itself, so that any
 * of them can be handed to the HTTP services.
 *
 * @param <T> the parsed object
 */
public interface StreamMapper<T> extends StreamParser<T> {
}
