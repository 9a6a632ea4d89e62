package com.pribetia.app.unicorn;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a file's bytes into a request without reading them into memory first; the stream is
 * closed once written.
 */
public class InputStreamRequestBody extends RequestBody {
    private final MediaType mMediaType;
    private final InputStream mInputStream;

    public InputStreamRequestBody(MediaType mediaType, InputStream inputStream) {
        mMediaType = mediaType;
        mInputStream = inputStream;
    }

    @Override
    public MediaType contentType() {
        return mMediaType;
    }

    @Override
    public void writeTo(@Nonnull BufferedSink sink) throws IOException {
        // Closing the source also closes the stream, so this body can be written only once. With
        // no contentLength override, the length is unknown (-1) and the body is sent chunked.
        try (Source source = Okio.source(mInputStream)) {
            sink.writeAll(source);
        }
    }
}
