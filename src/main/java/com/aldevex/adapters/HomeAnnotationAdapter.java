/*
 * Reads one JSON object into a HomeAnnotation with Gson's streaming reader, looking up each key in
 * the annotation's field-name map to get a canonical name and a PropertyField. Each value is first
 * read according to its token type; latitude and longitude are then held in locals, the two
 * open-house date lists go to their own setters, other mapped fields go to setField, and keys with
 * no mapping are logged and dropped. After the closing brace, one Coordinate is built from the
 * collected pair, so a record lacking either part gets 0.0 for it.
 */
package com.aldevex.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.util.ValueParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import timber.log.Timber;

public class HomeAnnotationAdapter extends TypeAdapter<HomeAnnotation> {
    /**
     * Called once at the start of every read, so a subclass can override it to have read fill a
     * HomeAnnotation subclass.
     */
    public HomeAnnotation createAnnotation() {
        return new HomeAnnotation();
    }

    @Override
    public HomeAnnotation read(JsonReader jsonReader) throws IOException {
        HomeAnnotation home = createAnnotation();
        Map<String, String> fieldNames = HomeAnnotation.getFieldNameMap();
        // Both start at 0.0 so the Coordinate built after the loop never needs a null check.
        Double lat = Double.valueOf(0.0d);
        Double lon = Double.valueOf(0.0d);
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            // Stays empty if nextName throws, and the empty name is then looked up in the map like
            // any other key.
            String name = "";
            Object value = null;
            try {
                name = jsonReader.nextName();
            } catch (IllegalStateException e) {
                // no name available, the empty name is used
            }
            JsonToken token = jsonReader.peek();
            // A key absent from the map gives a null canonical name; its value is still consumed
            // below, but it is only logged, never stored.
            String canonicalName = fieldNames.get(name);
            PropertyField field = PropertyField.fromString(canonicalName);
            switch (token) {
                case NUMBER:
                    // Fractional fields (bathrooms, extra fields, coordinates, acres) are read as
                    // doubles; other numbers as ints.
                    if (field == PropertyField.BATHROOMS || field == PropertyField.EXTRA_FIELD
                            || field == PropertyField.LATITUDE || field == PropertyField.LONGITUDE
                            || field == PropertyField.ACRES) {
                        value = jsonReader.nextDouble();
                        break;
                    }
                    // Every other number must be a whole value in int range, because Gson's
                    // nextInt throws NumberFormatException for something like 2.5.
                    value = jsonReader.nextInt();
                    break;
                case STRING:
                    value = jsonReader.nextString();
                    break;
                case BOOLEAN:
                    value = Boolean.valueOf(jsonReader.nextBoolean());
                    break;
                case BEGIN_ARRAY:
                    value = new ArrayList();
                    jsonReader.beginArray();
                    // Elements go through nextString, which accepts JSON strings and numbers but
                    // throws on nested objects, arrays or booleans.
                    while (jsonReader.hasNext() && jsonReader.peek() != JsonToken.END_ARRAY) {
                        ((ArrayList) value).add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                    break;
                case NULL:
                    // A JSON null is consumed and leaves value null, so the key is skipped
                    // entirely, not even logged.
                    jsonReader.nextNull();
                    break;
                default:
                    // Nested objects are skipped whole, which also leaves value null and stores
                    // nothing.
                    jsonReader.skipValue();
                    break;
            }
            if (value != null) {
                if (canonicalName != null) {
                    switch (field) {
                        case LATITUDE:
                            lat = Double.valueOf(ValueParser.toDouble(value));
                            // Inside this switch, continue moves on to the next key of the while
                            // loop, so a stored field never reaches the log call.
                            continue;
                        case LONGITUDE:
                            lon = Double.valueOf(ValueParser.toDouble(value));
                            continue;
                        case OPEN_HOUSE_DATES:
                            // A non-array value for a date field is dropped without logging.
                            if (!(value instanceof ArrayList)) {
                                continue;
                            }
                            home.setOpenHouseDates((ArrayList) value);
                            continue;
                        case BROKER_OPEN_HOUSE_DATES:
                            if (!(value instanceof ArrayList)) {
                                continue;
                            }
                            home.setBrokerOpenHouseDates((ArrayList) value);
                            continue;
                        default:
                            home.setField(field, canonicalName, value);
                            continue;
                    }
                }
                // Reached only for a non-null value whose key has no canonical name.
                logIgnoredField(home, token, name, value);
            }
        }
        jsonReader.endObject();
        home.setCoordinate(new Coordinate(lat.doubleValue(), lon.doubleValue()));
        return home;
    }

    public void logIgnoredField(HomeAnnotation home, JsonToken type, String name, Object value) throws IOException {
        Timber.d("ignoring " + name + "=" + value.toString());
    }

    @Override
    public void write(JsonWriter jsonWriter, HomeAnnotation home) throws IOException {
    }
}
