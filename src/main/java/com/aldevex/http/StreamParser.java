package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface defining a parser for an InputStream that returns an object of the specified type
 * in its parse method.
 *
 * @param <Output> the output
 */
public interface StreamParser<Output> {
    /**
     * Parse the input of the InputStream.
     *
     * @param input the input stream
     * @return the parsed object
     * @throws IOException
     * @throws AldeVexException
     */
    public Output parse(InputStream input) throws IOException, AldeVexException;
}
