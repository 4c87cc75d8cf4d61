/*
 * Fetches the latest mod versions from an HTTP endpoint on a background thread and keeps the
 * result for later callers. It also offers a helper that compares version strings. fetchAll sends
 * one GET request and accepts either a JSON array of project objects or a single object. It keeps
 * a Result only for projects whose versions map contains the requested Minecraft version.
 * isSameVersion lets callers decide whether a local version already matches the fetched one.
 */
package com.galvevo.booklinggear.update;

import com.galvevo.booklinggear.BooklingGear;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WorkerUpdater {

    /** The update server; the system property booklinggear.updateUrl points the check elsewhere. */
    private static final String ENDPOINT = System.getProperty("booklinggear.updateUrl", "https://mod-updates.example");
    /**
     * This client is shared by all requests. Its 10-second limit applies to connecting only; the
     * request sets no overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Holds the first future created. It is read and written only inside the synchronized
     * fetchAll.
     */
    private static CompletableFuture<List<Result>> CACHE;

    public record Result(String projectId, String latestVersion, String url) {}

    public static synchronized CompletableFuture<List<Result>> fetchAll(String mcVersion) {
        // Once a fetch has started, every later call gets that same future whatever mcVersion it
        // passes, so the endpoint is contacted at most once while the class is loaded.
        if (CACHE != null) return CACHE;

        CACHE = CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT))
                        .header("Accept", "application/json")
                        .header("User-Agent", "BooklingGearMod/5.0")
                        .build();

                String body = HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body();
                JsonElement root = JsonParser.parseString(body);
                List<Result> out = new ArrayList<>();

                if (root.isJsonArray()) {
                    for (JsonElement el : root.getAsJsonArray()) {
                        addIfMatches(el.getAsJsonObject(), mcVersion, out);
                    }
                } else {
                    addIfMatches(root.getAsJsonObject(), mcVersion, out);
                }
                return out;
            } catch (Exception e) {
                BooklingGear.LOGGER.debug("[UpdateChecker] Worker unreachable", e);
                return List.of();
            }
        });
        return CACHE;
    }

    /**
     * Expects projectId, url and a versions object mapping Minecraft version to mod version. For
     * example, versions {1.21.1: 2.3.0} with mcVersion 1.21.1 gives Result(projectId, 2.3.0, url).
     * Projects without that key are skipped.
     */
    private static void addIfMatches(JsonObject obj, String mcVersion, List<Result> list) {
        JsonObject versions = obj.getAsJsonObject("versions");
        if (!versions.has(mcVersion)) return;
        String id = obj.get("projectId").getAsString();
        String worker = versions.get(mcVersion).getAsString();
        String url = obj.get("url").getAsString();
        list.add(new Result(id, worker, url));
    }

    /**
     * Tries an exact string match first. Otherwise both strings must be purely numeric dotted
     * versions, compared part by part as BigInteger, so long parts cannot overflow and leading
     * zeros are ignored. For example, 1.02 equals 1.2, while 1.2-beta never equals 1.2 because it
     * fails the pattern.
     */
    public static boolean isSameVersion(String local, String worker) {
        if (local.equals(worker)) return true;

        if (!local.matches("[0-9]+(?:\\.[0-9]+)*") || !worker.matches("[0-9]+(?:\\.[0-9]+)*")) {
            return false;
        }

        String[] x = local.split("\\.");
        String[] y = worker.split("\\.");
        int max = Math.max(x.length, y.length);

        // Missing trailing components count as zero, so "1.2" equals "1.2.0"
        for (int i = 0; i < max; i++) {
            BigInteger xi = i < x.length ? new BigInteger(x[i]) : BigInteger.ZERO;
            BigInteger yi = i < y.length ? new BigInteger(y[i]) : BigInteger.ZERO;
            if (!xi.equals(yi)) return false;
        }
        return true;
    }
}
