/*
 * Part of the Places stand-in (no such type in the SDK): reads the place-name file the stand-in
 * GeoDataClient predicts from. It is taken from the system property "standin.places" if set, else
 * stubs/places/places.txt relative to the working directory. Lines: place id, name, secondary
 * text, latitude, longitude, country code, separated by TABs; '#' starts a comment line.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PlaceNameFile {

    static final String PROPERTY = "standin.places";
    static final String DEFAULT_PATH = "stubs/places/places.txt";

    private static File loadedFrom;
    private static long loadedStamp;
    private static List<PlaceEntry> loaded;

    private PlaceNameFile() {
    }

    /**
     * Predictions and id lookups come from this local TAB file, read again whenever its path or
     * modification time changes. The real Places SDK asks Google's servers over the network
     * instead.
     */
    static synchronized List<PlaceEntry> places() throws IOException {
        File file = locate();
        long stamp = file.lastModified();
        if (loaded == null || !file.equals(loadedFrom) || stamp != loadedStamp) {
            loaded = Collections.unmodifiableList(read(file));
            loadedFrom = file;
            loadedStamp = stamp;
        }
        return loaded;
    }

    private static File locate() throws IOException {
        String configured = System.getProperty(PROPERTY);
        if (configured != null && !configured.isEmpty()) {
            File f = new File(configured);
            if (!f.isFile()) throw new IOException("place-name file " + f + " (from -D" + PROPERTY + ") not found");
            return f;
        }
        File f = new File(DEFAULT_PATH).getAbsoluteFile();
        if (!f.isFile()) {
            throw new IOException("place-name file not found: set -D" + PROPERTY + " or run from the"
                    + " project folder (" + DEFAULT_PATH + ")");
        }
        return f;
    }

    private static List<PlaceEntry> read(File file) throws IOException {
        List<PlaceEntry> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            String line;
            int n = 0;
            while ((line = r.readLine()) != null) {
                n++;
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                if (f.length < 6) {
                    throw new IOException(file + ":" + n + ": expected 6 TAB-separated fields, got " + f.length);
                }
                try {
                    LatLng pos = new LatLng(Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()));
                    out.add(new PlaceEntry(f[0].trim(), f[1].trim(), f[2].trim(), pos, f[5].trim()));
                } catch (NumberFormatException e) {
                    throw new IOException(file + ":" + n + ": bad coordinate", e);
                }
            }
        }
        return out;
    }
}
