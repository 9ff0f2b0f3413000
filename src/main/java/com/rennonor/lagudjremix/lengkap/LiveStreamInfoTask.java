package com.rennonor.lagudjremix.lengkap;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a Shoutcast stream in the background from its server's status page,
 * 7.html, whose body reads "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
public class LiveStreamInfoTask extends MetadataLoader<String, ShoutcastMetadata> {

    public interface ItemCallback {
        void onResult(ShoutcastMetadata metadata);

        void onError(String html, int error);
    }

    private final ShoutcastMetadataCallback callback;

    public LiveStreamInfoTask(ShoutcastMetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * @return ShoutcastMetadata.empty() when the server gives no status page or one it cannot read.
     */
    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            // The page sits at the server's root whatever the stream's path.
            URL page = new URL(new URL(urls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers answer clients that are not browsers with the stream, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastMetadata.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }

    @SuppressWarnings("deprecation")
    private static ShoutcastMetadata parse(String html) {
        // The song title is last and may itself hold commas.
        String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        if (values.length < 7) {
            return ShoutcastMetadata.empty();
        }
        try {
            return new ShoutcastMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
