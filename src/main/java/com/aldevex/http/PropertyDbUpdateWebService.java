/*
 * Downloads a binary update for the local property cache and applies it to the GeocodeCache passed
 * in. The overridden hooks form a sequence: prepare opens the cache, buildParams and applyHeaders
 * shape the GET, checkStatus ends early on a 304 reply, parseResponse buffers the body while
 * reporting download progress and checks its MD5, and convert replays the encoded commands before
 * saving. A single ProgressInfo object is reused for every publish, with progress split evenly
 * between downloading and processing. Outcomes reach the optional listener through onSuccess,
 * onError and onCancelledResult.
 */
package com.aldevex.http;

import android.content.Context;

import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.PropertyDatabaseValidationException;
import com.aldevex.search.GeocodeCache;
import com.aldevex.util.BitReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import logging.util.Logger;

/**
 * Downloads the property database for the current market.
 */
public class PropertyDbUpdateWebService extends BaseWebService<Void, byte[], PropertyDbUpdateWebService.ProgressInfo, PropertyDbUpdateWebService.UpdateStatus> {
    public enum UpdateStatus {
        SUCCESS, ERROR, CHECKSUM_MISMATCH
   }
    private PropertyDbUpdateListener listener;
    private GeocodeCache database;
    /**
     * Shared mutable progress record. reportProgress raises its fraction only in steps of at least
     * 0.01, and every publish hands out this same instance.
     */
    private ProgressInfo progress;
    private String downloadMessage;
    private String processMessage;

    private static enum Stage {
        DOWNLOADING, PROCESSING
    }

    public PropertyDbUpdateWebService(Context context, GeocodeCache database) {
        setMethod(BaseWebService.HttpMethod.GET);
        this.database = database;

        downloadMessage = context.getString(StringResources.db_download_progress_message);
        processMessage = context.getString(StringResources.db_process_progress_message);

        progress = new ProgressInfo();

        BrandConfig config = BrandConfig.getInstance();
        String baseUrl = config.getString("mraGeocodeUpdateUrlBase");

        // With this flag set, the current serial becomes part of the path and buildParams omits
        // the current parameter, so the serial is sent exactly once.
        if (config.getBoolean("mraGeocodesUpdateAppendSerial")) {
            baseUrl += database.getCurrentSerialNumber();
        }

        setBaseUrl(baseUrl);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkStatus(HttpURLConnection conn) throws Exception {
        // A 304 reply means the local cache is current. Progress jumps to 1.0 with an empty
        // message, and the body is never read.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Logger.debug("Server response: No update needed");

            progress.update("", 1.0);
            publishProgress(progress);

            // skip further processing
            return false;
        }

        return super.checkStatus(conn);
    }

    /**
     * Only the presence of the header matters; its value is ignored.
     */
    protected boolean hasClearCacheHeader(HttpURLConnection conn) {
        return conn.getHeaderField("X-Clear-Detail-Cache") != null;
    }

    public void setListener(PropertyDbUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void prepare(Void... params) throws Exception {
        // Opens the cache before the request so that serial lookups in buildParams and the later
        // command replay work against a live database.
        if (!database.isOpen()) {
            database.openDatabase();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String buildParams(Void request) {
        // Adds market when configured, then the current serial unless it is already in the path,
        // then dbv only when positive, and always protocol=2, in that order.
        StringBuilder query = new StringBuilder();
        BrandConfig config = BrandConfig.getInstance();

        if (config.getBoolean("mraUseMarketIdQualifier")) {
            appendParam(query, "market", String.valueOf(config.getIntegerValue("mraMarketNumber")));
        }

        if (!config.getBoolean("mraGeocodesUpdateAppendSerial")) {
            appendParam(query, "current", String.valueOf(database.getCurrentSerialNumber()));
        }

        int dbVersion = config.getIntegerValue("mraDatabaseVersion");

        if (dbVersion > 0) {
            appendParam(query, "dbv", Integer.toString(dbVersion));
        }

        appendParam(query, "protocol", "2");

        return query.toString();
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    protected static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255 before indexing. For example -81
            // becomes 175, which gives nibbles 10 and 15 and the text af.
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSuccess(UpdateStatus status) {
        if (listener != null) {
            listener.onUpdateStatus(status);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void applyHeaders(HttpURLConnection conn) {
        super.applyHeaders(conn);
        // Under HTTP, an empty Accept-Encoding asks for no content coding, so the bytes read are
        // the ones Content-Length counts and verifyChecksum hashes.
        conn.addRequestProperty("Accept-Encoding", "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] parseResponse(HttpURLConnection conn, InputStream input) throws IOException {
        // getContentLength returns -1 when the length is unknown. The buffer is presized only for
        // a positive length.
        int len = conn.getContentLength();
        ByteArrayOutputStream output;

        if (len > 0) {
            output = new ByteArrayOutputStream(len);
        } else {
            output = new ByteArrayOutputStream();
        }

        int total = 0;
        int nread;
        byte[] buf = new byte[4096];

        progress.message = downloadMessage;

        // The loop ends at end of stream, on a zero-length read, or on an abort. Progress is
        // computed from the byte count before the current chunk; for example, 4096 of 8192 bytes
        // reports 0.25 overall because downloading covers the first half.
        while (!isAborted() && (nread = input.read(buf)) > 0) {
            if (len >= 0) {
                reportProgress(Stage.DOWNLOADING, total / (double) len);
            }

            output.write(buf, 0, nread);
            total += nread;
        }

        byte[] data = null;

        // An aborted or empty download leaves data null and skips the checksum.
        if (!isAborted() && output.size() > 0) {
            data = output.toByteArray();

            if (!verifyChecksum(conn, data)) {
                throw new IOException("Property data checksum mismatch");
            }
        }

        // The detail cache is cleared whenever the header is present, even if no data came back.
        if (hasClearCacheHeader(conn)) {
            database.removeDetailCache();
        }

        return data;
    }

    /**
     * Passes when the server sent no X-Md5 header or when MD5 is unavailable. Otherwise the
     * lowercase hex digest must match the header, ignoring case.
     */
    protected boolean verifyChecksum(HttpURLConnection conn, byte[] data) {
        String remoteMd5 = conn.getHeaderField("X-Md5");

        if (remoteMd5 != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");

                digest.update(data);

                String computedMd5 = toHex(digest.digest());

                if (!remoteMd5.equalsIgnoreCase(computedMd5)) {
                    Logger.warn("Mismatched checksum received from server: " + remoteMd5 + "!=" + computedMd5);
                    return false;
                }
            } catch (NoSuchAlgorithmException e) {
                Logger.error("Could not compute MD5 hash of downloaded property data", e);
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected UpdateStatus convert(byte[] data) throws Exception {
        // Failures are raised as exceptions rather than returned as a status. Each step is skipped
        // once the task is aborted, and the cache is saved only after the command replay succeeds.
        BitReader reader = new BitReader(new ByteArrayInputStream(data), data.length);

        if (!isAborted() && !applyCommands(reader)) {
            throw new PropertyDatabaseValidationException("Error processing property data");
        }

        if (!isAborted() && !database.saveDatabase()) {
            throw new Exception("Error saving property data");
        }

        if (!isAborted()) {
            progress.update("", 1);
            publishProgress(progress);
        }

        return UpdateStatus.SUCCESS;
    }

    /**
     * The stream holds a 32-bit serial followed by repeated 8-bit command codes, each followed by
     * its own fields. Codes the switch does not handle consume no further bits. Returns false only
     * when a checksum command disagrees with the cache, and the remaining commands are still
     * applied in that case.
     */
    protected boolean applyCommands(BitReader reader) throws IOException {
        boolean result = true;

        reportProgress(Stage.PROCESSING, 0);

        // The serial is read before any command but stored only after the loop ends without an
        // exception, so a failed replay keeps the old serial.
        int serial = reader.readBits(32);

        try {
            while (!isAborted() && reader.hasMoreData()) {
                int command = reader.readBits(8);

                switch (command) {
                    case 1:
                        Logger.debug("ADD_COMMAND");

                        // An add block shares one 16-bit latitude integer across its records. Each
                        // record then supplies an id of getIdBits bits, 16-bit latitude and
                        // longitude fractions, and a detail value of getRangesEncodedBits bits.
                        int latInt = reader.readBits(16);
                        int recordCount = reader.readBits(16);

                        for (int i = 0; i < recordCount; i++) {
                            // Progress is published on records 0, 200, 400 and so on, which limits
                            // the number of update calls.
                            if (i % 200 == 0) {
                                reportProgress(Stage.PROCESSING, reader.getProgress());
                            }

                            int id = reader.readBits(database.getIdBits());
                            int latFrac = reader.readBits(16);
                            int lonFrac = reader.readBits(16);
                            int compressedDetailValue = reader.readBits(database.getRangesEncodedBits());
                            int locationKey = GeocodeCache.packKey(latInt, latFrac, lonFrac);

                            database.addEntry(id, locationKey, latFrac, lonFrac, compressedDetailValue);
                        }

                        reader.reset();
                        break;

                    case 2:
                        Logger.debug("REMOVE_COMMAND");

                        // A remove block holds a 16-bit count followed by that many ids. Each id
                        // loses both its location entry and any cached detail.
                        int count = reader.readBits(16);

                        for (int i = 0; i < count; i++) {
                            if (i % 200 == 0) {
                                reportProgress(Stage.PROCESSING, reader.getProgress());
                            }

                            int id = reader.readBits(database.getIdBits());

                            database.removeEntry(id);
                            database.removeDetail(id);
                        }

                        reader.reset();
                        break;

                    case 4:
                        Logger.debug("REMOVE_ALL_COMMAND");
                        // Clears every entry and the detail cache as well, whereas command 5
                        // clears only the details.
                        database.reset();
                        database.removeDetailCache();
                        break;

                    case 5:
                        Logger.debug("REMOVE_ALL_DETAILS_COMMAND");
                        database.removeDetailCache();
                        break;

                    case 3:
                        // Compares a 24-bit record count and a 32-bit index mask with
                        // getOccupancy()[0] and [1]. A mismatch is logged and recorded in result.
                        int expectedRecordCount = reader.readBits(24);
                        int expectedIndexMask = reader.readBits(32);
                        int[] occupancy = database.getOccupancy();

                        Logger.debug("CHECKSUM_COMMAND: " + expectedRecordCount + " " + occupancy[0]);
                        Logger.debug("CHECKSUM_COMMAND: " + expectedIndexMask + " " + occupancy[1]);

                        result &= (expectedRecordCount == occupancy[0] && expectedIndexMask == occupancy[1]);
                        break;
                }

                reportProgress(Stage.PROCESSING, reader.getProgress());
            }

            database.setCurrentSerialNumber(serial);
        } finally {
            // The reader is closed even when a read throws.
            reader.close();
        }

        return result;
    }

    /**
     * Maps a stage fraction into the overall range, with downloading covering 0 to 0.5 and
     * processing 0.5 to 1; processing at 0.4 therefore reports 0.7. A value is published only if
     * it is at least 0.01 above the last stored fraction, which also suppresses any backward move.
     */
    private void reportProgress(Stage stage, double percentComplete) {
        double progressValue = 0;
        String message = "";

        // allot 50% of completion to each stage
        percentComplete /= 2;

        switch (stage) {
            case DOWNLOADING:
                message = downloadMessage;
                progressValue = percentComplete;
                break;

            case PROCESSING:
                message = processMessage;
                progressValue = percentComplete + 0.5;
                break;
        }

        if (progressValue - progress.fraction >= 0.01) {
            progress.message = message;
            progress.fraction = progressValue;

            publishProgress(progress);
        }
    }

    @Override
    protected void onCancelledResult(UpdateStatus result) {
        if (listener != null) {
            listener.onUpdateCancelled();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onError(Exception ex) {
        if (listener != null) {
            listener.onUpdateError(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(ProgressInfo... values) {
        if (listener != null) {
            // Only the first value is forwarded to the listener, as its message and fraction.
            ProgressInfo progress = values[0];

            listener.onUpdateProgress(progress.message, progress.fraction);
        }
    }

    protected static class ProgressInfo {
        public double fraction;
        public String message;

        public void update(String message, double fraction) {
            this.message = message;
            this.fraction = fraction;
        }
    }
}
