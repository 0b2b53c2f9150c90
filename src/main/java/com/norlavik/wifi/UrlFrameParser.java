package com.norlavik.wifi;

/**
 * Reads the URL of an Eddystone-URL beacon from a BLE scan record.
 */
public final class UrlFrameParser {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    public static class UrlFrame {
        public String url;
    }

    private UrlFrameParser() {
    }

    /**
     * Null unless the record holds Eddystone service data (UUID 0xFEAA) with a URL frame (0x10).
     */
    public static UrlFrame parseUrl(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xff;
            int end = Math.min(i + 1 + length, scanRecord.length);
            if (length >= 6 && (scanRecord[i + 1] & 0xff) == 0x16 && (scanRecord[i + 2] & 0xff) == 0xaa
                    && (scanRecord[i + 3] & 0xff) == 0xfe && (scanRecord[i + 4] & 0xff) == 0x10) {
                int scheme = scanRecord[i + 6] & 0xff;
                if (scheme >= SCHEMES.length) {
                    return null;
                }
                StringBuilder url = new StringBuilder(SCHEMES[scheme]);
                for (int j = i + 7; j < end; j++) {
                    int c = scanRecord[j] & 0xff;
                    url.append(c < EXPANSIONS.length ? EXPANSIONS[c] : String.valueOf((char) c));
                }
                UrlFrame frame = new UrlFrame();
                frame.url = url.toString();
                return frame;
            }
            i += 1 + length;
        }
        return null;
    }
}
