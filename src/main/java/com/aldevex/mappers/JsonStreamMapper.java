package com.aldevex.mappers;

import com.aldevex.http.StreamParser;

/**
 * A {@link StreamParser} whose input is a JSON body.
 *
 * @param <T> the parsed object
 */
public interface JsonStreamMapper<T> extends StreamParser<T> {
}
