/*
 * Serves files obtained from a StaticContentLoadModule as response bodies, optionally
 * gzip-compressed, and keeps their bytes in memory per path. handleRequest reads the
 * Accept-Encoding attribute, picks the plain or gzip cache, looks the path up and returns a job.
 * On a miss the job opens the stream, takes the MIME type from the mime.types table loaded in
 * init, and reads or compresses the bytes. It stores the result in the matching cache. Content
 * type and encoding are reported by writing Response-prefixed attributes into the request context,
 * and anything not found ends as a 404 signal.
 */
package com.avast.web.handler;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.Signal;
import com.avast.cloud.annotations.QueryType;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.avast.web.StaticContentLoadModule;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class StaticContentService implements RequestHandler<ChannelBuffer, ChannelBuffer>
{

    private static final Logger logger = LoggerFactory.getLogger(StaticContentService.class);

    @QueryType
    private static int queryType = 3487;

    /**
     * When false, cache lookups are skipped and each request reads the file again; misses still
     * store their bytes into the maps.
     */
    @ConfigProperty(optional = true)
    private boolean cacheContent = true;

    @ConfigProperty
    private StaticContentLoadModule staticContentLoadModule;

    /**
     * Built in init from the classpath mime.types resource; null until init has run.
     */
    private MimetypesFileTypeMap map;

    /**
     * Both maps are keyed by request path; one holds raw bytes, the other gzip bytes, since one
     * path can be served either way. They are read in handleRequest and written inside jobs, hence
     * concurrent maps.
     */
    private Map<String,StaticContentHolder> contentCache = new ConcurrentHashMap<String, StaticContentHolder>();
    private Map<String,StaticContentHolder> zippedContentCache = new ConcurrentHashMap<String, StaticContentHolder>();

    @PostConstruct
    public void init()
    {
        try
        {
            // A missing resource gives a null URL, and the resulting exception is caught below and
            // fails startup; only the log keeps the original cause.
            URL url = getClass().getResource("/mime.types");
            map = new MimetypesFileTypeMap((InputStream)url.getContent());
        }
        catch (Exception ex)
        {
            logger.error("Problem loading mime.types file.",ex);
            throw new RuntimeException("Problem loading mime.types file.");
        }
    }

    @Override
    public RequestJob<? extends ChannelBuffer> handleRequest(final RequestContext requestContext, ChannelBuffer request) throws Exception
    {
        logger.debug("Serving static file: "+requestContext.getPath());

        final String contentPath = requestContext.getPath();
        // A plain substring test: a value such as "deflate, gzip" selects the compressed variant
        // and its cache.
        String acceptingEncodings = (String) requestContext.getAttributes().get("Request:Accept-Encoding");
        final boolean acceptsZip = acceptingEncodings != null && acceptingEncodings.contains("gzip");
        final StaticContentHolder holder;
        // The lookup runs before the job is built so the job, via the captured final holder,
        // already knows whether it is a hit.
        if (cacheContent) {
            if (acceptsZip) {
                holder = zippedContentCache.get(contentPath);
            }
            else {
                holder = contentCache.get(contentPath);
            }
        }
        else {
            holder = null;
        }


        return new RequestJob<ChannelBuffer>()
        {
            @Override
            public ChannelBuffer call() throws Exception
            {
                ChannelBuffer buffer = null;
                String mimeType = null;
                // On a hit the buffer wraps the cached array directly, so no file access or
                // compression happens.
                if (cacheContent && holder != null) {
                    logger.debug("Content for: "+contentPath+" found in cache.");
                    mimeType = holder.getMimeType();
                    buffer = ChannelBuffers.wrappedBuffer(holder.getContent());
                }
                else {
                    InputStream is = null;
                    // Any path with a .. segment skips loading entirely, leaving is null.
                    if (!hasParentSegment(contentPath)) {
                        try {
                            is = staticContentLoadModule.getInputStreamForPath(contentPath);
                        }
                        catch (FileNotFoundException e) {
                           //nothing to do with this
                        }
                    }
                    // is stays null for a .. path or when the loader throws FileNotFoundException;
                    // both end in the 404 below, while other loader exceptions propagate from
                    // call().
                    if (is != null)
                    {
                        logger.debug("Content for: "+contentPath+" not found in cache.");
                        logger.debug("Starting to recognize mime type for file:"+contentPath);
                        // Resolved from the file name by the mime.types table; names it doesn't
                        // map get the table's default type.
                        mimeType = map.getContentType(contentPath);
                        logger.debug("Mime type for file:"+contentPath+" recognized as: "+mimeType);


                        // Compression happens once per miss and the compressed bytes are what gets
                        // cached, so later gzip hits skip it.
                        if (acceptsZip) {
                            logger.debug("Starting to read and compress file.");
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                            GZIPOutputStream gout = new GZIPOutputStream(outStream);
                            try {
                                IOUtils.copy(is,gout);
                            } finally {
                                // The input stream is closed even if copying fails.
                                is.close();
                            }
                            // close() finishes the stream and releases its deflater; it must run
                            // before toByteArray() or the gzip trailer is missing and clients see
                            // a truncated stream.
                            gout.close();
                            byte[] content = outStream.toByteArray();


                            StaticContentHolder newHolder = new StaticContentHolder();
                            newHolder.setContent(content);
                            newHolder.setMimeType(mimeType);
                            // Concurrent misses on one path each load the file, and the later put
                            // replaces the earlier entry.
                            zippedContentCache.put(contentPath,newHolder);

                            buffer = ChannelBuffers.wrappedBuffer(newHolder.getContent());
                        }
                        else {
                            // readFile closes the stream itself, so no close is needed here.
                            byte[] content = StaticContentService.readFile(is);


                            StaticContentHolder newHolder = new StaticContentHolder();
                            newHolder.setContent(content);
                            newHolder.setMimeType(mimeType);
                            contentCache.put(contentPath,newHolder);

                            buffer = ChannelBuffers.wrappedBuffer(newHolder.getContent());
                        }
                    }
                }

                // buffer is null only after a miss where no stream was obtained.
                if (buffer != null) {
                    // Response headers are passed back as context attributes with a Response:
                    // prefix; gzip encoding is declared only when the compressed bytes were
                    // served.
                    if (acceptsZip) requestContext.getAttributes().put("Response:Content-Encoding", "gzip");
                    requestContext.getAttributes().put("Response:Content-Type", mimeType);

                    return buffer;
                }
                logger.debug("Static content: "+requestContext.getPath()+" not found");
                throw new Signal(HttpResponseStatus.NOT_FOUND.getCode());
            }

            @Override
            public boolean isAsynchronous() {

                // A hit only wraps an existing array, so the job reports synchronous; a miss reads
                // and may compress a file, so it reports asynchronous.
                if (cacheContent && holder != null) {
                    return false;
                }
                return true;
            
            }

            @Override
            public boolean isOneWay() {
                return false;
            }

            @Override
            public Object getOrderKey() {
                return null;
            }
        };
    }

    /**
     * Inner class pairing a MIME type with content bytes; the array is stored and returned by
     * reference, not copied.
     */
    public class StaticContentHolder
    {
        private String mimeType;
        private byte[] content;

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public byte[] getContent() {
            return content;
        }

        public void setContent(byte[] content) {
            this.content = content;
        }
    }


    /**
     * Splits on both / and \, so "a/../b" and "a\..\b" return true while "a..b" or "..." do not;
     * null returns false.
     */
    private static boolean hasParentSegment(String path)
    {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and closes the input in finally even on
     * error; an empty stream yields an empty array.
     */
    public static byte[] readFile(InputStream is) throws IOException
    {

        int r;
        int maxSize = 1024;

        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        byte[] bytes = new byte[maxSize];

        try {
            while ((r = is.read(bytes)) != -1)
            {
                out.write(bytes,0,r);
            }
        } finally {
            is.close();
        }
        out.close();

        return out.toByteArray();

    }
}
